/*
 * Lets the user pick an open-hotspot policy from a single-choice dialog opened by a list-row
 * click. The stored enum preference preselects its ordinal. Choosing a row maps the position to a
 * ConnectPromptPolicy, saves it, mirrors it into the autoConnectOpenHotspots and showOpenHotspots
 * booleans, and dismisses the dialog.
 */
package com.talrovel.client.common.activities.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.protocol.ConnectPromptPolicy;
import com.talrovel.accuroam.core.support.FontLoader;
import com.talrovel.client.ChoiceListView;

public class OpenHotspotDialogListener implements AdapterView.OnItemClickListener {
	private final Context context;
	private final Enum choice;
	private int titleId;
	private String[] choices;
	
	private AlertDialog dialog;

	public OpenHotspotDialogListener(Context context, int titleId, String choices[], Enum choice) {
		this.context = context;
		this.choice = choice;
		this.titleId = titleId;
		this.choices = choices.clone();
	}
	
	/**
	 * Converts a list position to ConnectPromptPolicy by ordinal, so the choice labels must follow
	 * that enum's declaration order.
	 */
	protected Enum valueAt(int index) {
		return ConnectPromptPolicy.values()[index];
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Enum option = AccuRoamPreferences.getEnumPreference(context, choice);
		
		ChoiceListView choicesView = new ChoiceListView(context, choices, option.ordinal(), new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Enum option = valueAt(position);

				AccuRoamPreferences.setEnumPreference(context, option);
				
				// Keep the boolean preferences in step with the chosen option
				if(option == ConnectPromptPolicy.DONT_SHOW_DONT_AUTO) {
					// DONT_SHOW_DONT_AUTO sets auto false and show false, SHOW_DONT_AUTO sets auto
					// false and show true, and SHOW_AND_AUTO sets both true. A constant matching
					// none of the three leaves both booleans as they were. Identity comparison
					// works because enum constants are singletons.
					AccuRoamPreferences.setBoolean(context, "autoConnectOpenHotspots", false);
					AccuRoamPreferences.setBoolean(context, "showOpenHotspots", false);
				} else if(option == ConnectPromptPolicy.SHOW_DONT_AUTO) {
					AccuRoamPreferences.setBoolean(context, "autoConnectOpenHotspots", false);
					AccuRoamPreferences.setBoolean(context, "showOpenHotspots", true);
				} else if(option == ConnectPromptPolicy.SHOW_AND_AUTO) {
					AccuRoamPreferences.setBoolean(context, "autoConnectOpenHotspots", true);
					AccuRoamPreferences.setBoolean(context, "showOpenHotspots", true);
				}
				
				dialog.dismiss();
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		
		builder.setTitle(this.titleId);
		builder.setView(choicesView);
		
		// The inner listener dismisses through this field, so it must be set before a row can be
		// clicked.
		this.dialog = builder.create();
		this.dialog.show();
		
		View dialogContentView = this.dialog.findViewById(android.R.id.content);
		if(dialogContentView != null)
			FontLoader.applyFont(dialogContentView, context.getAssets());

	}
}
