/*
 * Shows a list of string choices with at most one row drawn as checked, as the body of a
 * single-choice dialog. The constructor builds a ChoiceAdapter over the items, sizes the list to
 * its parent's width and its content's height, removes dividers and hands row clicks straight to
 * the caller's listener. The adapter marks the row whose position equals the given selected index.
 */
package com.talrovel.client;

import android.content.Context;
import android.content.res.AssetManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.talrovel.accuroam.core.support.FontLoader;
import com.talrovel.client.common.AppResources;

public class ChoiceListView extends ListView {

	public ChoiceListView(Context context, String[] items, int selected, OnItemClickListener listener) {
		super(context);
		ChoiceAdapter adapter = new ChoiceAdapter(context, items, selected);

		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setAdapter(adapter);
		setDivider(null);
		setDividerHeight(0);
        setOnItemClickListener(listener);
	}
	
	public class ChoiceAdapter extends ArrayAdapter<String> {
		private final Context context;
		private final String[] choices;
		private final int selectedIndex;

		public ChoiceAdapter(Context context, String[] items, int selected) {
			super(context, AppResources.Layout.alert_dialog_choice, items);
			this.context = context;
			this.choices = items;
			this.selectedIndex = selected;
		}

		/**
		 * Inflates a fresh row for every position and ignores convertView, so the checked state is
		 * set explicitly on each call. A selected index outside the array's range leaves every row
		 * unchecked.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	    	// 1. Create inflater 
	        LayoutInflater inflater = (LayoutInflater) context
	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // 2. Get rowView from inflater
	        
	        View rowView = inflater.inflate(AppResources.Layout.alert_dialog_choice, parent, false);

	        CheckedTextView tv = (CheckedTextView)rowView.findViewById(AppResources.Id.textDialog);
	        tv.setText(choices[position]);
	        if (position == selectedIndex) {
	        	tv.setChecked(true);
	        }
	        else {
	        	tv.setChecked(false);
	        }

            AssetManager am = context.getAssets();
            FontLoader.applyFont(rowView, am);
	        return rowView;
		}
	}
}
