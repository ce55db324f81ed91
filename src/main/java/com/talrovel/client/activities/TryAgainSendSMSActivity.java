/*
 * Shows a retry prompt and reports the user's choice to the caller: Try again finishes with
 * RESULT_OK and back finishes with RESULT_CANCELED. When the feature flag allows, it also reveals
 * a Send Logs button that opens SendLogsActivity without finishing this screen.
 */
package com.talrovel.client.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.talrovel.client.FeatureFlags;
import com.talrovel.client.common.activities.SendLogsActivity;
import com.br.vivo.travelwifi.R;

public class TryAgainSendSMSActivity extends Activity {

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.try_again_send_sms_view);

		// make the customer care link clickable
		TextView can_not_send_sms;
		can_not_send_sms = (TextView) findViewById(R.id.call_cusomter_care_link);
		// LinkMovementMethod makes the links in the customer care text tappable.
		can_not_send_sms.setMovementMethod(LinkMovementMethod.getInstance());

			
		Button tryAgainButton = (Button) findViewById(R.id.try_again_button);
		tryAgainButton.setEnabled(true);
		tryAgainButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
		
		//Show/hide Send Logs button and send logs
		if (FeatureFlags.sendsLogsOnRegistrationFailure(this)) {
			TextView send_logs_text = (TextView) findViewById(R.id.send_logs_text);
			send_logs_text.setVisibility(View.VISIBLE);
			Button send_logs_button = (Button) findViewById(R.id.send_logs_button);
			send_logs_button.setVisibility(View.VISIBLE);
			send_logs_button.setEnabled(true);
			send_logs_button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(TryAgainSendSMSActivity.this, SendLogsActivity.class));
				}
			});
		}
	}
	
	@Override
	public void onBackPressed() {
	    setResult(RESULT_CANCELED);
	    finish();
	}

}
