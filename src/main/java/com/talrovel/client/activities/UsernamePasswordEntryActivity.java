/*
 * Collects a username and password, checks that both are non-empty and verifies them through
 * VoucherLogin; on success it stores them in preferences and finishes with RESULT_OK. Validation
 * and login errors appear in a MessageFragment dialog and leave the user on the screen. A sign-up
 * button starts RedeemVoucherActivity for a result, and a successful redemption also ends this
 * activity with RESULT_OK. Views and listeners are looked up and attached in onResume, and
 * credentialsWatcher enables the save button on each edit only when both fields hold text.
 */
package com.talrovel.client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.FontLoader;
import com.talrovel.accuroam.core.text.validation.StringUtils;
import com.talrovel.client.FeatureFlags;
import com.talrovel.client.common.activities.ui.MessageFragment;
import com.talrovel.client.registration.VoucherLogin;
import com.br.vivo.travelwifi.R;

public class UsernamePasswordEntryActivity extends AppCompatActivity {

    private static final String logTag = FeatureFlags.logTag(UsernamePasswordEntryActivity.class);
	private EditText usernameField;
	private EditText passwordField;
	private Button saveButton;
	private View progressBar;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (AppLog.debugEnabled) {
			AppLog.logDebug(logTag, "onCreate()");
		}
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.username_password_entry_activity);
	}

	@Override
	protected void onResume() {
		if (AppLog.debugEnabled) {
			AppLog.logDebug(logTag, "onResume()");
		}
		// initViews runs on every resume, so the field, button and progress references are
		// refreshed and the progress bar is hidden each time the screen returns.
		initViews();
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	private void initViews(){
		ImageButton navigationButton = (ImageButton)findViewById(R.id.navigation_button);
		if(navigationButton != null){
			// INVISIBLE hides the navigation button but keeps its space in the layout.
			navigationButton.setVisibility(View.INVISIBLE);
		}
	
		
		usernameField = (EditText)findViewById(R.id.wispr_username);
		usernameField.addTextChangedListener(credentialsWatcher);

		passwordField = (EditText)findViewById(R.id.wispr_password);
		passwordField.addTextChangedListener(credentialsWatcher);

		saveButton = (Button)findViewById(R.id.save_button);
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitCredentials();
			}
		});
		progressBar = findViewById(R.id.progressBar);
		
		// The progress bar shows only while a login is running: submitCredentials shows it and
		// onError hides it.
		progressBar.setVisibility(View.GONE);
		
		TextView helpView = (TextView)findViewById(R.id.help_with_links);
		if(helpView != null) {
			helpView.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		// Set up the need account signin button.
		Button signUpButton = (Button) findViewById(R.id.signup_button);
		signUpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Launch the redeem voucher activity.
				Intent intent = new Intent(UsernamePasswordEntryActivity.this, RedeemVoucherActivity.class);
				// 4354 is the request code that onActivityResult matches.
				startActivityForResult(intent, 4354);
			}
		});

		FontLoader.applyFont(findViewById(R.id.master_view), getAssets());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {

			case 4354: {
				// Only RESULT_OK from the sign-up flow closes this screen; any other result is
				// logged and the user stays here to enter credentials.
				if (resultCode == RESULT_OK) {
					if (AppLog.infoEnabled) {
						AppLog.logInfo(logTag, "User has redeemed a voucher.");
					}

					// Return success
					setResult(RESULT_OK);
					finish();
				} else {
					if (AppLog.warnEnabled) {
						AppLog.logWarn(logTag, "Voucher redeem has failed sign-up. Leaving at this screen");
					}
				}
			}
		}
	}

	private void submitCredentials() {
		final String username = usernameField.getText().toString();
		final String password = passwordField.getText().toString();

		// The username is checked before the password, so with both fields empty only the username
		// error is shown.
		if (StringUtils.isEmpty(username)) {
			showErrorDialog(getString(R.string.username_screen_error_label),
					getString(R.string.username_screen_username_required));
			return;
		}

		if (StringUtils.isEmpty(password)) {
			showErrorDialog(getString(R.string.username_screen_error_label),
					getString(R.string.username_screen_password_required));
			return;
		}

		// No form errors
		saveButton.setEnabled(false);
		progressBar.setVisibility(View.VISIBLE);

		new VoucherLogin(this, username, password).login(new VoucherLogin.Callback() {

			@Override
			public void onSuccess() {
				if (AppLog.debugEnabled) {
					AppLog.logDebug(logTag, "username check ok - finish");
				}

				// Credentials are saved to preferences only after VoucherLogin reports success.
				AccuRoamPreferences.setServiceUsername(UsernamePasswordEntryActivity.this, username);
				AccuRoamPreferences.setServicePassword(UsernamePasswordEntryActivity.this, password);
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void onError(String message) {
				saveButton.setEnabled(true);
				progressBar.setVisibility(View.GONE);
				showErrorDialog(getString(R.string.redeem_error_title), message);
			}

		});
	}

	private TextWatcher credentialsWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The check reads both fields rather than s, so one watcher serves both fields and
			// enables saving only when both are non-empty.
			if(!StringUtils.isEmpty(usernameField.getText().toString()) && !StringUtils.isEmpty(passwordField.getText().toString())){
				saveButton.setEnabled(true);
			}else{
				saveButton.setEnabled(false);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};
	
	void showErrorDialog(String title, String message) {
		// The dialog is shown through the support fragment manager under the tag "dialog", with a
		// single okay button.
		final MessageFragment newFragment = MessageFragment.newInstance(title, message, getString(R.string.button_okay));
		newFragment.show(getSupportFragmentManager(), "dialog");
	}
	
}
