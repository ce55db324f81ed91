/*
 * ProgressMessageDialog preset with the loading title and message; it keeps finishOnBack true, so
 * back finishes the activity.
 */
package com.talrovel.client.common.activities.ui;

import android.app.Activity;

import com.talrovel.client.common.AppResources;

public class LoadingDialog extends ProgressMessageDialog {
    public LoadingDialog(Activity activity) {
	super(activity);
	this.setTitle(AppResources.Strings.dialog_loading_title);
	this.setMessage(AppResources.Strings.dialog_loading_message);
    }
}
