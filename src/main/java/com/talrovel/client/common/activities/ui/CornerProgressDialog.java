/*
 * Shows a bare spinning ProgressBar in a dialog themed with the loading_dialog style and pins its
 * window to the top-right corner of the screen.
 */
package com.talrovel.client.common.activities.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.talrovel.client.common.AppResources;

public class CornerProgressDialog extends Dialog {

	public CornerProgressDialog(Context context) {
		super(context, AppResources.Style.loading_dialog);
		
		addContentView(new ProgressBar(context), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.gravity = Gravity.TOP | Gravity.RIGHT;
		
		// Window margins are fractions of the screen: 0.20 moves the spinner down a fifth of the
		// height, and 0.02 moves it two percent of the width in from the right edge.
		lp.verticalMargin = 0.20f;
		lp.horizontalMargin = 0.02f;
		
		getWindow().setAttributes(lp);
	}
}
