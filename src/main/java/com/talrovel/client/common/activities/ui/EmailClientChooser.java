/*
 * Finds installed apps that handle mailto links and lets the user pick one from a list dialog, or
 * shows an error dialog when none qualify. Each app becomes a ClientListItem whose click either
 * sends a prepared message with attachments to that app's activity or simply launches the app. The
 * finish flag is carried into each click and dialog close so the calling activity can end with
 * RESULT_OK afterwards.
 */
package com.talrovel.client.common.activities.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.text.validation.StringUtils;
import com.talrovel.client.FeatureFlags;
import com.talrovel.client.common.AppResources;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EmailClientChooser {
	private static final String TAG = FeatureFlags.logTag(EmailClientChooser.class);
	
	public static void showChooser(final Activity activity, List<ResolveInfo> resolveInfos, final boolean finish) {
		// Plain launch mode: no send data is passed, so each click just opens the chosen app.
		showChooser(activity, resolveInfos, finish, false, null, null, null, null);
	}
	
	public static void showChooser(final Activity activity, List<ResolveInfo> resolveInfos, final boolean finish, final boolean multiple, 
			final String to, final String subject, final String body, final ArrayList<Uri> imageUris) {
		// Collate list of apps to offer the user as being able to handle the intent
		final ArrayList<ClientListItem> items = new ArrayList<ClientListItem>();
		final PackageManager pm = activity.getPackageManager();
		
		for (Iterator<ResolveInfo> rit = resolveInfos.iterator(); rit.hasNext(); ) {
			ResolveInfo res = (ResolveInfo) rit.next();
			final String packageName = res.activityInfo.packageName;
			final String activityName = res.activityInfo.name;
			
			// skip the system's fallback handler
			if(packageName.equals("com.android.fallback")) {
				continue;
			}

			Drawable d = null;
			String label = (String) res.loadLabel(pm).toString();
			
			try {
				// A failed icon lookup leaves d null, which makes the row's icon invisible in
				// ClientListAdapter.
				d = pm.getApplicationIcon(packageName);
			} catch (Exception e) {}

			View.OnClickListener clickListener = new View.OnClickListener() {
			    @Override
                public void onClick(View v) {
			    	Intent startIntent;
			    	
			    	// In multiple mode the intent is aimed at the exact activity that answered the
			    	// query, and each extra is added only when it has content.
			    	if (multiple) {
			    		startIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			    		startIntent.setClassName(packageName, activityName);

			            if (!StringUtils.isEmpty(to)) {
			                // EXTRA_EMAIL takes an array of addresses, so the single recipient is
			                // wrapped in one.
			                startIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
			            }
			            if (!StringUtils.isEmpty(subject)) {
			                startIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			            }
			            if (!StringUtils.isEmpty(body)) {
			            	startIntent.putExtra(Intent.EXTRA_TEXT, body);
			            }
			            if (imageUris != null) {
			            	startIntent.putExtra(Intent.EXTRA_STREAM, imageUris);
			            }
			    	} else {
			    		// Without multiple, no message data is passed and the app opens at its
			    		// launch entry.
			    		startIntent = pm.getLaunchIntentForPackage(packageName);		            	
			    	}
			    	
					activity.startActivity(startIntent);
					finishIfNeeded(activity, finish);
                }
            };
            
			ClientListItem item = new ClientListItem(d, label, clickListener);
			if (AppLog.debugEnabled) {
				AppLog.logDebug(TAG, "Adding client package: " + packageName + ", label: " + label);
			}
			items.add(item);
		}
		
		if (items.isEmpty()) {			
			// if nothing relevant found, tell the user and bail
			final MessageDialog messageDialog = new MessageDialog(activity, AppResources.Strings.error_title, 
				AppResources.Strings.email_client_not_found_error, AppResources.Strings.button_okay) {
					@Override
					protected void onClosed() {
						// With finish set, closing the error dialog also ends the calling
						// activity.
						finishIfNeeded(activity, finish);
						dismiss();
					}
			};
			if (!activity.isFinishing()) {
				messageDialog.show();
			}
			return;
		}
		
		// show a dialog for the user to select an app
		final ListDialog listDialog = new ListDialog(activity, AppResources.Strings.select_email_client) {
			@Override
			protected void onClosed() {
				finishIfNeeded(activity, finish);
			}
		};

	    // fill the dialog's list with the found clients
	    ListView lv = listDialog.getListView();
	    lv.setAdapter(new ClientListAdapter(activity, AppResources.Layout.email_selection_item, items));

		// Touching outside does not close the chooser.
		listDialog.setCanceledOnTouchOutside(false);
	
		listDialog.show();
	}

    /**
     * Both a row click and a dialog close may call this; the isFinishing guard makes a later call
     * do nothing, so the result is set and finish called once.
     */
    private static void finishIfNeeded(Activity activity, boolean finish) {
        if (finish && !activity.isFinishing()) {
            activity.setResult(Activity.RESULT_OK, null);
            activity.finish();
        }
    }
	
	public static List<ResolveInfo> queryEmailClients(Context context) {
		// The mailto scheme is what selects email apps; the address only completes the URI for the
		// query.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "abc@gmail.com", null));
        return context.getPackageManager().queryIntentActivities(intent, 0);
	}
	
	public static void showEmailChooser(final Activity activity, final boolean finish, final boolean multiple, 
			final String to, final String subject, final String body, final ArrayList<Uri> imageUris) {
		
		List<ResolveInfo> resolveInfos = queryEmailClients(activity);
		showChooser(activity, resolveInfos, finish, multiple, to, subject, body, imageUris);
	}
}
