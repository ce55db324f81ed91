/*
 * Shows a single-choice dialog of startup modes when a list row is clicked. The stored preference
 * for the given enum preselects its ordinal in a ChoiceListView. Picking a row converts the
 * position to a StartupOption through valueAt, saves it with setEnumPreference and dismisses the
 * dialog kept in the dialog field. A new dialog is built on every click.
 */
package com.talrovel.client.common.activities.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.protocol.StartupOption;
import com.talrovel.accuroam.core.support.FontLoader;
import com.talrovel.client.ChoiceListView;

public class NetworkModeDialogListener implements AdapterView.OnItemClickListener {
	private final Context context;
	private final Enum choice;
	private int titleId;
	private String[] choices;
	
	private AlertDialog dialog;

	public NetworkModeDialogListener(Context context, int titleId, String choices[], Enum choice) {
		this.context = context;
		this.choice = choice;
		this.titleId = titleId;
		this.choices = choices.clone();
	}
	
	/**
	 * Converts a position to an enum by ordinal, so choices must be labelled in StartupOption
	 * declaration order: position 1 yields StartupOption.values()[1].
	 */
	protected Enum valueAt(int index) {
		return StartupOption.values()[index];
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Enum startupMode = AccuRoamPreferences.getEnumPreference(context, choice);
		
		ChoiceListView choicesView = new ChoiceListView(context, choices, startupMode.ordinal(), new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Enum startupMode = valueAt(position);

				AccuRoamPreferences.setEnumPreference(context, startupMode);
				
				dialog.dismiss();
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		
		builder.setTitle(this.titleId);
		builder.setView(choicesView);
		
		// Assigned before show, so the dialog exists by the time the inner listener dismisses it.
		this.dialog = builder.create();
		this.dialog.show();
		
		View dialogContentView = this.dialog.findViewById(android.R.id.content);
		if(dialogContentView != null)
			FontLoader.applyFont(dialogContentView, context.getAssets());

	}
}
