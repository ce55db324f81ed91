/*
 * Shows the updated terms and conditions saved in preferences and makes the user either accept
 * them or leave the screen. While the screen is up, the "stopWispr" preference is true. Accepting
 * sets it back to false, clears the stored terms and returns RESULT_OK. Declining, or pressing
 * back, opens a message dialog, and closing that dialog returns RESULT_CANCELED and finishes. Any
 * link followed inside the web content opens in an external viewer.
 */
package com.talrovel.client.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.client.FeatureFlags;
import com.talrovel.client.HtmlUtils;
import com.talrovel.client.common.activities.ui.MessageDialog;
import com.talrovel.client.utils.ToastUtils;
import com.br.vivo.travelwifi.R;

public class AcceptNewTermsAndConditionsActivity extends Activity
{
	private final static String TAG = FeatureFlags.logTag(AcceptNewTermsAndConditionsActivity.class);
	@Override
	public void onBackPressed()
	{
		// show dialog indicating that user must agree to new terms and conditions in order to proceed
		if (!isFinishing())
		{
			// Back does not finish the activity. It opens the same decline dialog that the decline
			// button uses. The isFinishing check stops a dialog from being shown on an activity
			// that is already closing.
			showDialog(103043);			
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The title bar is removed only when the "is_dts_build" preference is false.
		if (!AccuRoamPreferences.getBoolean(this, "is_dts_build"))
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		setContentView(R.layout.terms_and_conditions_view);
		// This flag stays true until the accept handler clears it. Declining leaves it set.
		AccuRoamPreferences.setBoolean(this, "stopWispr", true);

		Button accept_button = (Button) findViewById(R.id.accept_button);
		accept_button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				AccuRoamPreferences.setBoolean(AcceptNewTermsAndConditionsActivity.this, "stopWispr", false);
				// Clearing the stored terms stops them from being shown again after they have been
				// accepted.
				AccuRoamPreferences.setString(AcceptNewTermsAndConditionsActivity.this, "updateTermsAndConditions", null);
				setResult(RESULT_OK);
				finish();
			}
		});

		Button decline_button = (Button) findViewById(R.id.decline_button);
		decline_button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (!isFinishing())
				{
					showDialog(103043);
				}
			}
		});

		((TextView) findViewById(R.id.links)).setMovementMethod(LinkMovementMethod.getInstance());

		WebView web_view = (WebView) findViewById(R.id.web_view);
		// JavaScript is turned on for the HTML terms content.
		web_view.getSettings().setJavaScriptEnabled(true);
		web_view.setBackgroundColor(Color.TRANSPARENT);
		web_view.setWebViewClient(new WebViewClient()
		{
			// Every navigation is sent to an ACTION_VIEW intent. Returning true keeps the WebView
			// from loading the URL itself. If launching fails, the user sees a toast and the
			// method returns false, so the WebView loads the page inline instead.
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				try
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(intent);
					return true;
				}
				catch (SecurityException ex)
				{
					// SecurityException is caught before the general Exception, so a permission
					// failure gets its own message.
					if (AppLog.errorEnabled)
					{
						AppLog.logError(TAG, "SecurityException launching browser", ex);	
					}
					
					ToastUtils.showToast(AcceptNewTermsAndConditionsActivity.this, getString(R.string.failed_to_launch_browser_due_to_permissions), Toast.LENGTH_LONG);
				}
				catch (Exception ex)
				{
					if (AppLog.errorEnabled)
					{
						AppLog.logError(TAG, "Exception launching browser", ex);
					}
					
					ToastUtils.showToast(AcceptNewTermsAndConditionsActivity.this, getString(R.string.failed_to_launch_browser_general), Toast.LENGTH_LONG);
				}
				
				return false;
			}
		});

		// On recreation the WebView restores its page from the bundle filled by
		// onSaveInstanceState. Otherwise it loads the stored HTML, or a built-in error page if the
		// key is missing.
		if (savedInstanceState != null)
		{
			web_view.restoreState(savedInstanceState);
		}
		else
		{
			web_view.loadDataWithBaseURL(null, HtmlUtils.addDefaultStyle(AccuRoamPreferences.getString(this,  "updateTermsAndConditions", "<html><head><title>Application Error</title><body><p>Application Error</p></body></html>")), "text/html", "UTF-8", null);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			// Both back and decline use id 103043. The Activity builds the dialog once and reuses
			// it for later showDialog calls.
			case 103043:
				dialog = new MessageDialog(
					this,
					R.string.dialog_new_terms_and_conditions_declined_title,
					R.string.dialog_new_terms_and_conditions_declined_message,
					R.string.button_okay)
				{
					@Override
					protected void onClosed()
					{
						// Closing this dialog is the only way declining ends the screen.
						setResult(RESULT_CANCELED);
						finish();
					}
				};
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		WebView web_view = (WebView) findViewById(R.id.web_view);
		// Saves the WebView state so that onCreate can restore it instead of reloading.
		web_view.saveState(outState);
	}
}
