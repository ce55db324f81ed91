/*
 * Title-less progress dialog on the progress_dialog layout; its title and message setters write
 * straight into the layout's text views, not the window title. It keeps the owning Activity so
 * that, when finishOnBack is set, releasing the back key finishes that activity instead of just
 * closing the dialog.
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

public class ProgressMessageDialog extends Dialog {

	public ProgressMessageDialog(Activity activity) {
		// The one-argument form finishes the activity on back.
		this(activity, true);
	}
	
	public ProgressMessageDialog(Activity activity, boolean finishOnBack) {
		super(activity);
		
		this.activity = activity;
		this.finishOnBack = finishOnBack;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(AppResources.Layout.progress_dialog);
		
		FontLoader.applyFont(findViewById(AppResources.Id.top_view), this.activity.getAssets());
	}
	
	@Override
	public void setTitle(CharSequence title) {
		// Overridden because the window title bar is removed; the yes_no_view_title view in the
		// layout shows the title instead.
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
	public void setMessage(int messageId) {
		TextView messageView = (TextView) findViewById(AppResources.Id.message);

		messageView.setText(this.getContext().getString(messageId));
	}
	
	@Override
	public boolean onKeyUp(int code, KeyEvent event) {
		// Returning true before calling super skips the Dialog's own back handling; with
		// finishOnBack false, back behaves as it does for a normal dialog.
		if(this.finishOnBack && code == KeyEvent.KEYCODE_BACK) {
		    this.activity.finish();
		    return true;
		} else {
		    return super.onKeyUp(code, event);
		}
	}
	
	private final Activity activity;
	private final boolean finishOnBack;
}
