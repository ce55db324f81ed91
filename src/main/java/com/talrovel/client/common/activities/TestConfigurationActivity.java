/*
 * Shows an Android screen for editing test configuration. onCreate fills the text fields from
 * stored settings and from telephony values, then hides rows according to feature flags. The IMSI
 * and MSISDN fields are read-only when the device reports a value. When it does not, they are
 * editable and pre-filled with the stored manual value, and static flags record that case for the
 * save step. Save runs validateAndSave, which checks credentials, realm and identifiers in order,
 * writes each setting back, and closes the screen only on success. Reset asks for confirmation
 * before restoring defaults and refreshing the fields.
 */
package com.talrovel.client.common.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.protocol.SsidMatcher;
import com.talrovel.accuroam.core.support.CallHome;
import com.talrovel.accuroam.core.support.DataSync;
import com.talrovel.accuroam.core.support.FeatureFlags;
import com.talrovel.accuroam.core.support.SimCredentials;
import com.talrovel.accuroam.core.service.RegistrationService;
import com.talrovel.accuroam.core.service.WisprIntentService;
import com.talrovel.accuroam.core.text.validation.StringUtils;
import com.talrovel.client.common.AppResources;
import com.talrovel.client.common.activities.ui.MessageDialog;
import com.talrovel.client.common.activities.ui.YesNoDialog;

public class TestConfigurationActivity extends Activity {


	private static final String logTag = AccuRoamPreferences.getTag(TestConfigurationActivity.class);
	/**
	 * Set to true only when the telephony manager gives no subscriber ID. validateAndSave reads it
	 * to decide whether the IMSI typed into the field must be checked and stored.
	 */
	private static boolean imsiFromDevice;
	/**
	 * The MSISDN counterpart of imsiFromDevice. It is set to true only when the line number is
	 * empty, and validateAndSave reads it in the same way.
	 */
	private static boolean msisdnFromDevice;
	private static String subscriberId;
	private static String line1Number;
	private static String emptyString = "";
	private EditText callHomeUrlField;

	private EditText registerUrlField;

	private EditText smsNumberField;

	private EditText smsMessageField;

	private EditText imsiField;

	private EditText msisdnField;

	private EditText realmField;
	private EditText hotspotDetailsField;
	private EditText internetCheckUrlField;
	private EditText wisprUsernameField;
	private EditText wisprPasswordField;
	private EditText wisprPasswordConfirmField;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(AppResources.Layout.test_configuration);

		smsNumberField = (EditText)findViewById(AppResources.Id.sms_number);
		smsMessageField = (EditText)findViewById(AppResources.Id.sms_message);
		imsiField = (EditText)findViewById(AppResources.Id.imsi);
		msisdnField = (EditText)findViewById(AppResources.Id.msisdn);
		registerUrlField = (EditText)findViewById(AppResources.Id.register_url);
		callHomeUrlField = (EditText)findViewById(AppResources.Id.call_home_url);
		realmField = (EditText)findViewById(AppResources.Id.realm);
		hotspotDetailsField = (EditText)findViewById(AppResources.Id.hotspot_details);
		internetCheckUrlField = (EditText) findViewById(AppResources.Id.internet_check_url);
		wisprUsernameField = (EditText) findViewById(AppResources.Id.wispr_username);
		wisprPasswordField = (EditText) findViewById(AppResources.Id.wispr_password);
		wisprPasswordConfirmField = (EditText) findViewById(AppResources.Id.wispr_password_confirm);

		String smsNumber = RegistrationService.getSmsNumber(this);
		smsNumberField.setText(smsNumber);
		String smsMessage = RegistrationService.getSmsMessage(this);
		smsMessageField.setText(smsMessage);

		// Fixed IMSI/MSISDN for a dedicated test device
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// getImei exists only from API level 26, so on older devices this check is skipped
		// entirely.
		if (android.os.Build.VERSION.SDK_INT >= 26) {
			if("353000000000001".equals(tm.getImei())) {
				RegistrationService.setManualImsi(this, "001010000000001");
				RegistrationService.setManualMsisdn(this, "15555550100");
			}
		}

		// SIM-free mode never queries the subscriber ID. It removes the IMSI row and hides the
		// field instead.
		if(!FeatureFlags.isSimFree(this)){
			if((tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) && (tm.getSimState() == TelephonyManager.SIM_STATE_UNKNOWN)) {
				subscriberId = tm.getDeviceId();
			}
			//Try to get imsi from subscriber ID
			subscriberId = tm.getSubscriberId();
			// An empty subscriber ID means the device cannot supply the IMSI. The field then stays
			// editable and shows any stored manual IMSI. Otherwise the device value is shown and
			// locked.
			if (StringUtils.isEmpty(subscriberId))
			{
				imsiFromDevice = true;
				loadImsi();
			}
			else
			{
				setFixedImsi(subscriberId);
			}

		}else{
			RelativeLayout imsiRow = (RelativeLayout)findViewById(AppResources.Id.imsi_relative_layout);
			if (imsiRow != null) {
				imsiRow.removeAllViews();
			}
			imsiField.setVisibility(View.GONE);
		}

		imsiField.setHint("Required if SMS over http");
		
		if(!FeatureFlags.isSimFree(this)){
			//Try to get MSISDN 
			try {
				line1Number = tm.getLine1Number();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (StringUtils.isEmpty(line1Number))
			{
				msisdnFromDevice = true;
				loadMsisdn();
			}
			else
			{
				// drop the first character (the leading +)
				line1Number = line1Number.substring(1);
				
				// The MSISDN shown is the device number without its first character, for example
				// "+15551234567" becomes "15551234567". It is locked, like a device-supplied IMSI.
				setFixedMsisdn(line1Number);
			}
			
		}else{
			RelativeLayout msisdnRow = (RelativeLayout)findViewById(AppResources.Id.msisdn_relative_layout);
			if (msisdnRow != null) {
				msisdnRow.removeAllViews();
			}			
			msisdnField.setVisibility(View.GONE);
		}
		msisdnField.setHint("Required if SMS over http");
		
		String registerUrl = RegistrationService.getRegistrationUrl(this);
		registerUrlField.setText(registerUrl);
		String callHomeUrl = CallHome.getCallHomeServerUrl(this);
		callHomeUrlField.setText(callHomeUrl);
		String realm = SimCredentials.getRealm(this);
		realmField.setText(realm);
		String hotspotDetails = DataSync.getHotspotDetailsUrl(this);
		hotspotDetailsField.setText(hotspotDetails);
		
		SsidMatcher matcher = AccuRoamPreferences.getInternetCheckResult(this);
		internetCheckUrlField.setText(matcher.label);
		
		String wisprUsername = AccuRoamPreferences.getStaticUsername(this);
		String wisprPassword = AccuRoamPreferences.getStaticPassword(this);
		wisprUsernameField.setText(wisprUsername == null ? emptyString : wisprUsername);
		wisprPasswordField.setText(wisprPassword == null ? emptyString : wisprPassword);
		wisprPasswordConfirmField.setText(wisprPassword == null ? emptyString : wisprPassword);
		
		// Hides the server and SMS rows when registration settings are not configurable. Each
		// row's children are removed, and each field is also set to GONE, which still hides the
		// field when its row id is absent from the layout and findViewById returned null.
		if (!FeatureFlags.isRegistrationConfigurable(this))
		{
			RelativeLayout smsNumberRow = (RelativeLayout)findViewById(AppResources.Id.sms_relative_layout);
			if (smsNumberRow != null)
			{
				smsNumberRow.removeAllViews();
			}
			RelativeLayout smsMessageRow = (RelativeLayout)findViewById(AppResources.Id.sms_message_relative_layout);
			if (smsMessageRow != null)
			{
				smsMessageRow.removeAllViews();
			}
			// When only the IMSI and MSISDN are configurable, those two rows stay visible while
			// the rest of the block is hidden.
			if (!FeatureFlags.isImsiMsisdnConfigurableOnly(this))
			{
				RelativeLayout imsiRow = (RelativeLayout)findViewById(AppResources.Id.imsi_relative_layout);
				if (imsiRow != null)
				{
					imsiRow.removeAllViews();
				}
				RelativeLayout msisdnRow = (RelativeLayout)findViewById(AppResources.Id.msisdn_relative_layout);
				if (msisdnRow != null)
				{
					msisdnRow.removeAllViews();
				}
			}
			RelativeLayout registerUrlRow = (RelativeLayout)findViewById(AppResources.Id.register_relative_layout);
			if (registerUrlRow != null)
			{
				registerUrlRow.removeAllViews();
			}
			RelativeLayout callHomeUrlRow = (RelativeLayout)findViewById(AppResources.Id.call_home_relative_layout);
			if (callHomeUrlRow != null)
			{
				callHomeUrlRow.removeAllViews();
			}
			RelativeLayout realmRow = (RelativeLayout)findViewById(AppResources.Id.realm_relative_layout);
			if (realmRow != null)
			{
				realmRow.removeAllViews();
			}
			RelativeLayout hotspotDetailsRow = (RelativeLayout)findViewById(AppResources.Id.hotspot_relative_layout);
			if (hotspotDetailsRow != null)
			{
				hotspotDetailsRow.removeAllViews();
			}
			RelativeLayout internetCheckUrlRow = (RelativeLayout)findViewById(AppResources.Id.internet_relative_layout);
			if (internetCheckUrlRow != null)
			{
				internetCheckUrlRow.removeAllViews();
			}

			smsNumberField.setVisibility(View.GONE);
			smsMessageField.setVisibility(View.GONE);
			if (!FeatureFlags.isImsiMsisdnConfigurableOnly(this))
			{
				imsiField.setVisibility(View.GONE);
				msisdnField.setVisibility(View.GONE);
			}
			registerUrlField.setVisibility(View.GONE);
			callHomeUrlField.setVisibility(View.GONE);
			realmField.setVisibility(View.GONE);
			hotspotDetailsField.setVisibility(View.GONE);
			internetCheckUrlField.setVisibility(View.GONE);
		}

		// SIM-free mode also hides the SMS and identifier rows, whatever the registration flag
		// says. This repeats the hiding done earlier for the identifier rows.
		if (FeatureFlags.isSimFree(this))  {

			RelativeLayout smsRow = (RelativeLayout) findViewById(AppResources.Id.sms_relative_layout);
			if (smsRow != null) {
				smsRow.removeAllViews();
			}
			RelativeLayout smsMesageRow = (RelativeLayout) findViewById(AppResources.Id.sms_message_relative_layout);
			if (smsMesageRow != null) {
				smsMesageRow.removeAllViews();
			}

			RelativeLayout imsiRow = (RelativeLayout)findViewById(AppResources.Id.imsi_relative_layout);
			if (imsiRow != null) {
				imsiRow.removeAllViews();
			}
			RelativeLayout msisdnRow = (RelativeLayout)findViewById(AppResources.Id.msisdn_relative_layout);
			if (msisdnRow != null) {
				msisdnRow.removeAllViews();
			}

			smsNumberField.setVisibility(View.GONE);
			smsMessageField.setVisibility(View.GONE);
			imsiField.setVisibility(View.GONE);
			msisdnField.setVisibility(View.GONE);
		}

		// The WISPr username and both password rows are hidden unless static credentials are
		// allowed.
		if (!FeatureFlags.isStaticUsernamePasswordAllowed(this))
		{
			RelativeLayout wisprUsernameRow = (RelativeLayout)findViewById(AppResources.Id.wispr_username_relative_layout);
			if (wisprUsernameRow != null)
			{
				wisprUsernameRow.removeAllViews();
			}
			RelativeLayout wisprPasswordRow = (RelativeLayout)findViewById(AppResources.Id.wispr_password_relative_layout);
			if (wisprPasswordRow != null)
			{
				wisprPasswordRow.removeAllViews();
			}
			RelativeLayout wisprPasswordConfirmRow = (RelativeLayout)findViewById(AppResources.Id.wispr_password_confirm_relative_layout);
			if (wisprPasswordConfirmRow != null)
			{
				wisprPasswordConfirmRow.removeAllViews();
			}

			wisprUsernameField.setVisibility(View.GONE);
			wisprPasswordField.setVisibility(View.GONE);
			wisprPasswordConfirmField.setVisibility(View.GONE);
		}

		Button saveButton = (Button) findViewById(AppResources.Id.save_button);
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The screen closes only when validation succeeds. On failure validateAndSave has
				// already shown an error dialog, and the user's input stays in the fields.
				if (validateAndSave()) {
					finish();
				}
			}
		});

		Button defaultButton = (Button)findViewById(AppResources.Id.default_button);
		defaultButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Uses the Activity managed-dialog mechanism: onCreateDialog builds the dialog for
				// this id the first time, and later calls reuse it.
				showDialog(DIALOG_RESET_DEFAULTS);
			}
		});
	}

	/**
	 * Shows the stored manual IMSI, or an empty string when none is stored, in the editable field.
	 */
	private void loadImsi() {
		String imsi = RegistrationService.getManualImsi(this);
		if(StringUtils.isEmpty(imsi))
		{
			imsiField.setText(emptyString);
		}
		else
		{
			imsiField.setText(imsi);
		}
	}

	private void loadMsisdn() {
		String msisdn = RegistrationService.getManualMsisdn(this);
		if(StringUtils.isEmpty(msisdn))
		{
			msisdnField.setText(emptyString);
		}
		else
		{
			msisdnField.setText(msisdn);
		}
	}

	/**
	 * Disabling the field and removing focus keeps a device-supplied IMSI from being edited.
	 */
	private void setFixedImsi(String imsi2) {
		imsiField.setText(imsi2);
		imsiField.setEnabled(false);
		imsiField.setFocusable(false);
	}

	private void setFixedMsisdn(String msisdn2) {
		msisdnField.setText(msisdn2);
		msisdnField.setEnabled(false);
		msisdnField.setFocusable(false);
	}

	/**
	 * Checks run in a fixed order, and the first failure shows a dialog and returns false.
	 * Settings are written as soon as their checks pass. So if the IMSI check fails after the
	 * realm check has passed, the realm, SMS number and SMS message have already been stored.
	 */
	private boolean validateAndSave()
	{
		String wisprUsername = wisprUsernameField.getText().toString();
		String wisprPassword = wisprPasswordField.getText().toString();
		String wisprPasswordConfirm = wisprPasswordConfirmField.getText().toString();

		boolean wisprUsernameEmpty = StringUtils.isEmpty(wisprUsername);
		boolean wisprPasswordEmpty = StringUtils.isEmpty(wisprPassword);
		boolean wisprPasswordConfirmEmpty = StringUtils.isEmpty(wisprPasswordConfirm);

		// The presence checks run when static credentials are allowed, or when the three fields
		// disagree about being empty. Example: username "a" with both passwords empty gives a
		// password-required dialog. All three empty with the flag off skips the checks.
		if (FeatureFlags.isStaticUsernamePasswordAllowed(this) || (wisprUsernameEmpty != wisprPasswordEmpty) || (wisprUsernameEmpty != wisprPasswordConfirmEmpty))
		{
			if (wisprUsernameEmpty)
			{
				showDialog(DIALOG_USERNAME_REQUIRED);
				return false;
			}
			if (wisprPasswordEmpty)
			{
				showDialog(DIALOG_PASSWORD_REQUIRED);
				return false;
			}
			// An empty confirmation field reuses the password-required dialog.
			if (wisprPasswordConfirmEmpty)
			{
				showDialog(DIALOG_PASSWORD_REQUIRED);
				return false;
			}
		}

		// On a mismatch both password fields are cleared, so the user must type them again.
		if (!wisprPassword.equals(wisprPasswordConfirm))
		{
			showDialog(DIALOG_PASSWORD_MISMATCH);
			wisprPasswordField.setText(emptyString);
			wisprPasswordConfirmField.setText(emptyString);
			return false;
		}

		// The realm is the only field here that must be non-empty in every configuration.
		String realm = realmField.getText().toString();
		if (StringUtils.isEmpty(realm))
		{
			showDialog(DIALOG_REALM_INVALID);
			
			return false;
		}
		WisprIntentService.setRealm(this, realm);
		
		
		String smsNumber = smsNumberField.getText().toString();
		RegistrationService.setSmsNumber(this, smsNumber);

		String smsMessage = smsMessageField.getText().toString();
		RegistrationService.setSmsMessage(this,smsMessage);

		boolean imsiSet = false;
		// An SMS number starting with "http" is treated as SMS over http, which matches the field
		// hint. Only then, and only if the device gave no IMSI, is the typed IMSI required. It
		// must be digits only: "00101" passes, while "001-01" or "12 3" fails.
		if (smsNumber.toString().startsWith("http") && imsiFromDevice)
		{
			String imsi = imsiField.getText().toString();

			if (StringUtils.isEmpty(imsi))
			{
				showDialog(DIALOG_IMSI_REQUIRED);
				return false;
			} else
			{
				if (imsi.matches("[0-9]+"))
				{
					imsiSet = true;
					RegistrationService.setManualImsi(this, imsi);
				} else
				{
					showDialog(DIALOG_INVALID_IMSI);
					return false;
				}
			}
		}
		// In every other case the stored manual IMSI is cleared with null, so a value left over
		// from an earlier save is not kept.
		if (!imsiSet)
		{
			RegistrationService.setManualImsi(this, null);
		}
		
		boolean msisdnSet = false;
		// Follows the same rules as the IMSI above: required and digits only when the SMS number
		// starts with "http" and the device gave no MSISDN.
		if (smsNumber.toString().startsWith("http") && msisdnFromDevice)
		{
			String msisdn = msisdnField.getText().toString();
			if (StringUtils.isEmpty(msisdn))
			{
				showDialog(DIALOG_MSISDN_REQUIRED);
				return false;
			} else
			{
				if (msisdn.matches("[0-9]+"))
				{
					msisdnSet = true;
					RegistrationService.setManualMsisdn(this, msisdn);
				} else
				{
					showDialog(DIALOG_INVALID_MSISDN);
					return false;
				}
			}
		}
		// The stored manual MSISDN is cleared whenever no valid typed value was saved above.
		if (!msisdnSet)
		{
			RegistrationService.setManualMsisdn(this, null);
		}

		// The remaining URLs are stored as typed, with no format check, and may be empty.
		String registerUrl = registerUrlField.getText().toString();
		RegistrationService.setRegisterServerUrl(this, registerUrl);

		String callHomeServerUrl = callHomeUrlField.getText().toString();
		CallHome.setCallHomeServerUrl(this, callHomeServerUrl);
		
		String hotspotDetails = hotspotDetailsField.getText().toString();
		DataSync.setHotspotDetailsUrl(this, hotspotDetails);
		
		String testUrl = internetCheckUrlField.getText().toString();
		AccuRoamPreferences.setTestUrl(this, testUrl);

		// The username and password are stored even when both are empty, which the check above
		// allows when static credentials are not enabled.
		AccuRoamPreferences.setStaticUsername(this, wisprUsername);

		AccuRoamPreferences.setStaticPassword(this, wisprPassword);

		return true;
	}

	/**
	 * Each stored setting is reset through the class that owns it, then read back so the field
	 * shows the restored value. The IMSI, MSISDN and credential fields are only cleared on screen.
	 * Their stored values change on the next successful save.
	 */
	private void resetDefaults()
	{
		RegistrationService.resetSmsNumber(this);
		String smsNumber = RegistrationService.getSmsNumber(this);
		smsNumberField.setText(smsNumber);

		RegistrationService.resetSmsMessage(this);
		String smsMessage = RegistrationService.getSmsMessage(this);
		smsMessageField.setText(smsMessage);

		imsiField.setText(emptyString);

		msisdnField.setText(emptyString);

		RegistrationService.resetRegisterServerUrl(this);
		String registerUrl = RegistrationService.getRegistrationUrl(this);
		registerUrlField.setText(registerUrl);

		CallHome.resetCallHomeServerUrl(this);
		String callHomeUrl = CallHome.getCallHomeServerUrl(this);
		callHomeUrlField.setText(callHomeUrl);

		// The realm is reset through WisprIntentService but read back through SimCredentials, the
		// same source onCreate uses.
		WisprIntentService.resetRealm(this);

		String realm = SimCredentials.getRealm(this);
		realmField.setText(realm);
		
		DataSync.resetHotspotDetailsUrl(this);
		String hotspotDetails = DataSync.getHotspotDetailsUrl(this);
		hotspotDetailsField.setText(hotspotDetails);
		
		AccuRoamPreferences.resetTestUrl(this);
		SsidMatcher ssidMatcher = AccuRoamPreferences.getInternetCheckResult(this);
		internetCheckUrlField.setText(ssidMatcher.label);

		wisprUsernameField.setText(emptyString);
		wisprPasswordField.setText(emptyString);
		wisprPasswordConfirmField.setText(emptyString);
	}

	/**
	 * Each dialog id must be distinct, because showDialog passes it to the switch in
	 * onCreateDialog.
	 */
	private final int DIALOG_USERNAME_REQUIRED = 1;
	private final int DIALOG_PASSWORD_REQUIRED = 2;
	private final int DIALOG_RESET_DEFAULTS = 3;
	private final int DIALOG_PASSWORD_MISMATCH = 4;
	private final int DIALOG_REALM_INVALID = 5;
	private final int DIALOG_MSISDN_REQUIRED = 6;
	private final int DIALOG_INVALID_MSISDN = 7;
	private final int DIALOG_IMSI_REQUIRED = 8;
	private final int DIALOG_INVALID_IMSI = 9;


	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		switch(id)
		{
		case DIALOG_RESET_DEFAULTS:
			// The reset is applied only when the user answers yes. Answering no leaves settings
			// and fields unchanged.
			return new YesNoDialog(this, AppResources.Strings.test_screen_reset_defaults_title, AppResources.Strings.test_screen_reset_defaults,true,AppResources.Strings.yes, AppResources.Strings.no){

				@Override
				public void onYes() {
					resetDefaults();
				}};
		case DIALOG_USERNAME_REQUIRED:
			// Each error dialog only reports the problem. Closing it does nothing more, so the
			// user can correct the field and press save again.
			return new MessageDialog(this, getString(AppResources.Strings.test_screen_error_label),
					getString(AppResources.Strings.test_screen_username_required),getString(AppResources.Strings.button_okay)){

				@Override
				protected void onClosed() {
					// do nothing
				}};

		case DIALOG_PASSWORD_REQUIRED:
			return new MessageDialog(this, getString(AppResources.Strings.test_screen_error_label),
					getString(AppResources.Strings.test_screen_password_required),getString(AppResources.Strings.button_okay)){

				@Override
				protected void onClosed() {
					// do nothing
				}};
		case DIALOG_PASSWORD_MISMATCH:
			return new MessageDialog(this, getString(AppResources.Strings.test_screen_error_label),
					getString(AppResources.Strings.test_screen_password_mismatch),getString(AppResources.Strings.button_okay)){

				@Override
				protected void onClosed() {
					// do nothing
				}};
		case DIALOG_REALM_INVALID:
			return new MessageDialog(this, getString(AppResources.Strings.test_screen_error_label),
					getString(AppResources.Strings.test_screen_invalid_realm),getString(AppResources.Strings.button_okay)){

				@Override
				protected void onClosed() {
					// do nothing
				}};
		case DIALOG_MSISDN_REQUIRED:
			return new MessageDialog(this, getString(AppResources.Strings.test_screen_error_label),
					getString(AppResources.Strings.test_screen_msisdn_required),getString(AppResources.Strings.button_okay)){

				@Override
				protected void onClosed() {
					// do nothing
				}};
		case DIALOG_INVALID_MSISDN:
			return new MessageDialog(this, getString(AppResources.Strings.test_screen_error_label),
					getString(AppResources.Strings.test_screen_invalid_msisdn),getString(AppResources.Strings.button_okay)){

				@Override
				protected void onClosed() {
					// do nothing
				}};
		case DIALOG_IMSI_REQUIRED:
			return new MessageDialog(this, getString(AppResources.Strings.test_screen_error_label),
					getString(AppResources.Strings.test_screen_imsi_required),getString(AppResources.Strings.button_okay)){

				@Override
				protected void onClosed() {
					// do nothing
				}};
		case DIALOG_INVALID_IMSI:
			return new MessageDialog(this, getString(AppResources.Strings.test_screen_error_label),
					getString(AppResources.Strings.test_screen_invalid_imsi),getString(AppResources.Strings.button_okay)){

				@Override
				protected void onClosed() {
					// do nothing
				}};

		}
		return null;
	}
}
