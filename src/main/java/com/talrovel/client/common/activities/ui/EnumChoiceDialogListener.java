/*
 * Opens a single-choice dialog when a list row is clicked and stores the picked option as an enum
 * preference. The outer click reads the current value to preselect its ordinal in a
 * ChoiceListView. The inner click maps the picked position back to a ConnectPromptMode constant
 * through valueAt, saves it and dismisses the dialog held in the dialog field.
 */
package com.talrovel.client.common.activities.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.protocol.ConnectPromptMode;
import com.talrovel.accuroam.core.support.FontLoader;
import com.talrovel.client.ChoiceListView;

public class EnumChoiceDialogListener implements AdapterView.OnItemClickListener {
	private final Context context;
	private final Enum choice;
	private int titleId;
	private String[] choices;
	
	private AlertDialog dialog;

	public EnumChoiceDialogListener(Context context, int titleId, String choices[], Enum choice) {
		this.context = context;
		this.choice = choice;
		this.titleId = titleId;
		this.choices = choices.clone();
	}
	
	/**
	 * Maps a list position to an enum by ordinal, so the choices array must list its labels in
	 * ConnectPromptMode declaration order; being protected, it can be overridden for another enum.
	 */
	protected Enum valueAt(int index) {
		return ConnectPromptMode.values()[index];
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Enum enumChoice = AccuRoamPreferences.getEnumPreference(context, choice);
		
		ChoiceListView choicesView = new ChoiceListView(context, choices, enumChoice.ordinal(), new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Enum enumChoice = valueAt(position);

				AccuRoamPreferences.setEnumPreference(context, enumChoice);
				
				dialog.dismiss();
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		
		builder.setTitle(this.titleId);
		builder.setView(choicesView);
		
		this.dialog = builder.create();
		this.dialog.show();
		
		View dialogContentView = this.dialog.findViewById(android.R.id.content);
		if(dialogContentView != null)
			FontLoader.applyFont(dialogContentView, context.getAssets());

	}
}
