/*
 * Screen with three buttons and a text whose embedded links are made clickable. The first button
 * views a web link read from a string resource, the second views a phone number resource, and the
 * third closes the screen with RESULT_OK. linkifyText swaps each URLSpan in the text for a
 * LinkSpan. A LinkSpan opens PassportBundlesActivity for the EULA url, a mail app for mailto
 * links, and the default handler for anything else. Every launch failure shows a long toast, with
 * SecurityException separated from other exceptions.
 */
package com.talrovel.client.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.talrovel.client.utils.SpanTransformer;
import com.talrovel.client.utils.ToastUtils;
import com.br.vivo.travelwifi.R;

public class NoValidPlanActivity extends Activity {

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

        // Must be called before setContentView for the title bar to be dropped.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
		setContentView(R.layout.no_valid_plan_view);
		
		// Also called on every resume, so the text's links are rebuilt each time the screen
		// returns.
		linkifyText();

		Button button = (Button) findViewById(R.id.goto_button);
		button.setEnabled(true);
		button.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				try {
					Uri mobileAccountLink = Uri.parse(getString(R.string.myatt_link));
					Intent i = new Intent(Intent.ACTION_VIEW, mobileAccountLink);
					startActivity(i);
				}
				catch (SecurityException e) {
					ToastUtils.showToast(NoValidPlanActivity.this,
							getString(R.string.failed_to_launch_browser_due_to_permissions),
							Toast.LENGTH_LONG);
				}
				catch (Exception e) {
					ToastUtils.showToast(NoValidPlanActivity.this,
							getString(R.string.failed_to_launch_browser_general),
							Toast.LENGTH_LONG);
				}
			}
		});

		Button callButton = (Button) findViewById(R.id.call_button);
		callButton.setEnabled(true);
		callButton.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				// The number is parsed outside the try, so only the launch itself is guarded.
				Uri number = Uri.parse(getString(R.string.att_customer_care_number));
				try {
					Intent dialIntent = new Intent(Intent.ACTION_VIEW, number);
					startActivity(dialIntent);
				}
				catch (SecurityException e) {
					ToastUtils.showToast(NoValidPlanActivity.this,
							getString(R.string.failed_to_launch_browser_due_to_permissions),
							Toast.LENGTH_LONG);
				}
				catch (Exception e) {
					ToastUtils.showToast(NoValidPlanActivity.this,
							getString(R.string.failed_to_launch_browser_general),
							Toast.LENGTH_LONG);
				}
			}
		});

		Button doneButton = (Button) findViewById(R.id.close_button);
		doneButton.setEnabled(true);
		doneButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Return to the previous screen
				NoValidPlanActivity.this.setResult(RESULT_OK);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		linkifyText();
	}

	/**
	 * Passed to SpanTransformer.mapSpans; builds one LinkSpan from each URLSpan it is given,
	 * keeping the same url.
	 */
	private class LinkSpanFactory implements
	SpanTransformer.StyleMapper<URLSpan, LinkSpan> {
		@Override
		public LinkSpan mapStyle(URLSpan style) {
			return new LinkSpan(style.getURL());
		}
	}

	/**
	 * Stores the url in its own field so onClick can pick its action from it.
	 */
	public class LinkSpan extends URLSpan {
		String url;

		public LinkSpan(String url) {
			super(url);
			this.url = url;
		}

		@Override
		public void onClick(View widget) {
			// If this is the eula link, launch the webview
			if (url.equals(getString(R.string.config_registration_eula_url))) {
				Intent intent = new Intent(NoValidPlanActivity.this,
						PassportBundlesActivity.class);
				// Only SHOW_BACK_BUTTON is set, so PassportBundlesActivity takes its resource
				// branch with showEula false, loads config_passport_bundles_url, and shows its
				// back button.
				intent.putExtra("SHOW_BACK_BUTTON", true);
				startActivity(intent);
				// otherwise, open mailto links in the relevant native app
			} else if (url.startsWith("mailto:")) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				}
				catch (SecurityException e) {
					ToastUtils.showToast(NoValidPlanActivity.this,
							getString(R.string.failed_to_launch_browser_due_to_permissions),
							Toast.LENGTH_LONG);
				}
				catch (Exception e) {
					ToastUtils.showToast(NoValidPlanActivity.this,
							getString(R.string.failed_to_launch_browser_general),
							Toast.LENGTH_LONG);
				}
			} else {
				// otherwise, treat as a standard link and allow default
				// behavior, which is to launch the default web browser
				super.onClick(widget);
			}
		}
	}

	/**
	 * The text is cast to Spanned, so the layout must supply text that carries spans.
	 */
	private void linkifyText() {
		TextView textView = (TextView) findViewById(R.id.text_with_link);

		// Without LinkMovementMethod the TextView would not pass taps to the spans' onClick.
		textView.setMovementMethod(LinkMovementMethod.getInstance());

		// Replace the URL spans with clickable LinkSpans
		textView.setText(SpanTransformer.mapSpans((Spanned) textView.getText(),
				URLSpan.class, new LinkSpanFactory()));
	}

	
}
