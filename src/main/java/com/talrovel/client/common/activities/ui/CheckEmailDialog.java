/*
 * Shows a dialog asking whether to check email now or later, and turns each way of leaving it into
 * one of three abstract callbacks that a subclass implements. Every path dismisses the dialog
 * before its callback runs.
 */
package com.talrovel.client.common.activities.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.talrovel.accuroam.core.support.FontLoader;
import com.talrovel.client.common.AppResources;

public abstract class CheckEmailDialog extends Dialog {

	public CheckEmailDialog(Context context) {
		super(context);
		
		// Window features must be requested before setContentView, so this call has to stay ahead
		// of the layout inflation below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		getWindow().setBackgroundDrawable(new ColorDrawable(0));

		setContentView(AppResources.Layout.check_email_now_dialog);		
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		
		Button nowButton = (Button)findViewById(AppResources.Id.now_button);
		nowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();				
				onNowSelected();
			}
		});

		Button laterButton = (Button)findViewById(AppResources.Id.later_button);
		laterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				onLaterSelected();
			}
		});
		
		// Cancelling, for example by touching outside the dialog, is reported as choosing later.
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onLaterSelected();
			}
		});
		
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onLaterSelected();				
			}
		});
		
		// apply the custom font
		FontLoader.applyFont(findViewById(AppResources.Id.top_view), context.getAssets());
	}
	
	/**
	 * Overriding back replaces the default cancel with dismiss, so the cancel listener does not
	 * fire and back gets its own callback.
	 */
	@Override
	public void onBackPressed() {
		dismiss();
		onBackSelected();
	}
	
	abstract public void onLaterSelected();	
	abstract public void onBackSelected();	
	abstract public void onNowSelected();
		
}
