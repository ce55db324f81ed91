/*
 * Adapts a list of DrawerItem objects to drawer rows that each show an icon and a title. A
 * ViewHolder kept in the row view's tag lets recycled rows skip view lookups. Every bind resets
 * the icon, the title and the title's font.
 */
package com.talrovel.client.activities.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrovel.accuroam.core.support.FontLoader;
import com.br.vivo.travelwifi.R;

import java.util.List;

/**
 * Array adapter for a simple navigation drawer.
 */
public class DrawerItemAdapter extends ArrayAdapter<DrawerItem> {

    Context context;

	/**
	 * The context is kept for inflating rows and loading fonts from its assets.
	 */
	public DrawerItemAdapter(Context context, int resource, List<DrawerItem> items) {
		super(context, resource, items);
        this.context = context;
	}

	/**
	 * View holder for the items in the list.
	 */
	private class ViewHolder {
		ImageView icon;
		TextView title;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		final DrawerItem rowItem = getItem(position);

		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflates and builds a holder only for new rows; a recycled convertView already carries
		// the holder set here, so the getTag cast below finds one in both cases.
		if (convertView == null) {
			// Inflates with a null parent, so the row is not attached here; the list attaches the
			// returned view.
			view = mInflater.inflate(R.layout.drawer_item, null);
			final ViewHolder holder = new ViewHolder();
			holder.title = (TextView) view.findViewById(R.id.title);
			holder.icon = ((ImageView) view.findViewById(R.id.icon));
			view.setTag(holder);
		}

        final ViewHolder holder = (ViewHolder) view.getTag();
		holder.title.setText(rowItem.getTitle());
        holder.icon.setImageResource(rowItem.getIcon());
        
        // Apply the app font to the title
        FontLoader.applyFont(holder.title, context.getAssets());

		// FontLoader runs on every bind, including for recycled rows.
		return view;
	}
}
