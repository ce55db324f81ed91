/*
 * Title-less dialog built from the progress_bar_dialog layout: a TextProgressBar whose 0-100
 * progress is mirrored as percent text, plus title and message text views. The constructor starts
 * the bar at 0%, and setProgress updates the text and the bar together. Releasing the back key
 * finishes the owning Activity when finishOnBack is true, which is the default.
 */
package com.talrovel.client.common.activities.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import com.talrovel.accuroam.core.support.FontLoader;
import com.talrovel.client.common.AppResources;

public class ProgressPercentDialog extends Dialog {
	public ProgressPercentDialog(Activity activity) {
		this(activity, true);
	}
	
	public ProgressPercentDialog(Activity activity, boolean finishOnBack) {
		super(activity);
		this.activity = activity;
		this.finishOnBack = finishOnBack;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(AppResources.Layout.progress_bar_dialog);
		
		FontLoader.applyFont(findViewById(AppResources.Id.top_view), this.activity.getAssets());
		
		progressBar = (TextProgressBar) findViewById(AppResources.Id.progressBar1); //get the progress bar
		// A maximum of 100 makes progress a percentage directly: setProgress(42) shows "42%" and
		// fills 42 of 100.
		progressBar.setMax(100); // Set max value
		progress = 0;
		progressBar.setText(Integer.toString(progress)+"%"); // display its value
		progressBar.setProgress(progress);   //set the progress
	}
	
	/**
	 * Text and bar are set together so the label matches the bar's position.
	 */
	public void setProgress(int progress) {
		 progressBar.setText(Integer.toString(progress)+"%");
		progressBar.setProgress(progress);
	}
	
	@Override
	public void setTitle(CharSequence title) {
		TextView titleView = (TextView) findViewById(AppResources.Id.yes_no_view_title);
		titleView.setText(title);
	}

	@Override
	public void setTitle(int titleId) {
		TextView titleView = (TextView) findViewById(AppResources.Id.yes_no_view_title);

		titleView.setText(this.getContext().getResources().getString(titleId));
	}
	
	public void setMessage(String message) {
		TextView messageView = (TextView) findViewById(AppResources.Id.message);

		messageView.setText(message);
	}
	
	@Override
	public boolean onKeyUp(int code, KeyEvent event) {
		// Consuming the key-up skips the dialog's own back handling, so only the activity
		// finishes.
		if (this.finishOnBack && code == KeyEvent.KEYCODE_BACK) {
			this.activity.finish();
			return true;
		}
		return super.onKeyUp(code, event);
	}

	private final Activity activity;
	private final boolean finishOnBack;
	private TextProgressBar progressBar;
	private int progress;
}
