/*
 * Feeds a list of ClientListItem entries to a ListView, inflating or reusing a row layout per
 * position and filling its icon, label and click handler from the item.
 */
package com.talrovel.client.common.activities.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrovel.client.common.AppResources;

import java.util.ArrayList;

public class ClientListAdapter extends BaseAdapter {
	private Context context;
	private int itemLayout;
    private ArrayList<ClientListItem> items;
        
    /**
     * The adapter keeps the caller's list itself rather than a copy, so getCount and getView read
     * whatever that list holds at the time.
     */
    public ClientListAdapter(Context context, int itemLayout, ArrayList<ClientListItem> items) {
    	this.context = context;
    	this.itemLayout = itemLayout;
        this.items = items;
    }

    @Override
    public int getCount() {
    	return items.size();
    }

    @Override
    public Object getItem(int position) {
    	return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id, since items carry no identifier of their own.
        return position;
    }

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled row is reused as is; only a null convertView is inflated, without attaching
		// it to the parent.
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			view = inflater.inflate(itemLayout, parent, false);
		}
		
		ClientListItem item = (ClientListItem)getItem(position);
		
		ImageView icon = (ImageView) view.findViewById(AppResources.Id.iv1);
        TextView text = (TextView)view.findViewById(AppResources.Id.tv1);
        
        if (item.icon != null) {
        	 icon.setImageDrawable(item.icon);
        	 icon.setVisibility(View.VISIBLE);
        } else {
        	icon.setVisibility(View.INVISIBLE);
        }
        
        text.setText(item.label);
        // The listener goes on the whole row, so tapping anywhere in it runs the item's action.
        view.setOnClickListener(item.clickListener);
		return view;
	}
}
