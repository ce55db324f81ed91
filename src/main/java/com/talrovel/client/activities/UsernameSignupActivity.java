/*
 * Signs a user up in two steps: the phone number is checked first, and only a new number reveals
 * the username, password and email fields. checkMsisdn calls CheckMsisdn, which supplies the
 * account suffix. submitSignup then validates the form and calls CreateUser with the name built as
 * username@suffix and the two codes from the intent. Results and most validation errors go through
 * showErrorDialog, whose close handler reads accountCreated and sendSms. It either finishes with
 * RESULT_OK, after a credential SMS for a new signup, or re-enables the form.
 */
package com.talrovel.client.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.talrovel.client.activities.ui.Navigation;
import com.talrovel.client.common.activities.ui.CloseListener;
import com.talrovel.client.common.activities.ui.MessageFragment;
import com.talrovel.client.registration.CheckMsisdn;
import com.talrovel.client.registration.CreateUser;
import com.talrovel.client.registration.SendSms;
import com.br.vivo.travelwifi.R;
import com.hbb20.CountryCodePicker;

public class UsernameSignupActivity extends AppCompatActivity {

    private static final String TAG = AccuRoamPreferences.getTag(UsernameSignupActivity.class);
    /**
     * Extra keys are prefixed with TAG. Callers must supply both codes, since submitSignup refuses
     * to create an account when either is null.
     */
    public static String EXTRA_ACCOUNT_CODE = TAG + "ACCOUNT_CODE";
    public static String EXTRA_VOUCHER_CODE = TAG + "VOUCHER_CODE";

    private String email;
    private String accountSuffix;
    private String fullUsername;
    private String password;
    private String accountCode = null;
    private String voucherCode = null;

    /**
     * accountCreated makes the next dialog close finish the activity. sendSms adds the credential
     * SMS and is set only by onSignupSuccess.
     */
    private boolean accountCreated = false;
    private boolean sendSms = false;

    private View postMsisdnDetails;

    private String errorTitle;

    private CountryCodePicker countryCodePicker;
    private EditText emailField;
    private EditText usernameField;
    private EditText passwordField;
    private EditText passwordConfirmField;
    private EditText phoneNumberField;
    private TextView suffixView;
    private Button saveButton;
    private Button checkMsisdnButton;
    private View progressBar;

    /**
     * Set from the picker in checkMsisdn and reused as the CreateUser number, the stored phone
     * number and the SMS recipient.
     */
    private String fullPhoneNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (AppLog.debugEnabled) {
            AppLog.logDebug(TAG, "onCreate()");
        }

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.username_password_creation_activity);

        // Without extras both codes stay null, which later blocks submitSignup.
        if (getIntent().getExtras() != null) {
            this.accountCode = getIntent().getExtras().getString(EXTRA_ACCOUNT_CODE);
            this.voucherCode = getIntent().getExtras().getString(EXTRA_VOUCHER_CODE);
        }

        initViews();
    }

    @Override
    protected void onResume() {
        if (AppLog.debugEnabled) {
            AppLog.logDebug(TAG, "onResume()");
        }

        super.onResume();
    }

    /**
     * Back reports RESULT_CANCELED at any stage, even after the number check has succeeded.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void initViews() {
        ImageButton menuButton = (ImageButton) findViewById(R.id.navigation_button);
        if (menuButton != null) {
            menuButton.setVisibility(View.INVISIBLE);
        }

        this.countryCodePicker = (CountryCodePicker) findViewById(R.id.ccp);

        this.phoneNumberField = (EditText) findViewById(R.id.phone_number);
        this.countryCodePicker.registerCarrierNumberEditText(phoneNumberField);

        String configLimitMsisdnCountries = getResources().getString(R.string.config_limit_allow_phone_countries);
        // A non-empty config value is used both as the allowed country list and as the default
        // country. The picker is then reset and locked so the user cannot change it. Otherwise the
        // picker is told not to auto-detect a country.
        if (!StringUtils.isEmpty(configLimitMsisdnCountries)) {
            this.countryCodePicker.setCustomMasterCountries(configLimitMsisdnCountries);
            this.countryCodePicker.setDefaultCountryUsingNameCode(configLimitMsisdnCountries);
            this.countryCodePicker.resetToDefaultCountry();
            this.countryCodePicker.setCcpClickable(false);
            this.countryCodePicker.showArrow(false);
        } else {
            this.countryCodePicker.setAutoDetectedCountry(false);
        }

        this.emailField = (EditText) findViewById(R.id.email_address);

        this.usernameField = (EditText) findViewById(R.id.username);
        // The username and both password fields drive the save button. The email field has no
        // watcher and is checked only on submit.
        this.usernameField.addTextChangedListener(saveButtonWatcher);
        this.suffixView = (TextView) findViewById(R.id.suffix);
        this.passwordField = (EditText) findViewById(R.id.password);
        this.passwordField.addTextChangedListener(saveButtonWatcher);
        this.passwordConfirmField = (EditText) findViewById(R.id.password_confirm);
        this.passwordConfirmField.addTextChangedListener(saveButtonWatcher);

        this.saveButton = (Button) findViewById(R.id.save_button);
        this.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitSignup();
            }
        });
        // Disabled until updateSaveButton sees all three watched fields filled.
        this.saveButton.setEnabled(false);

        this.checkMsisdnButton = (Button) findViewById(R.id.check_msisdn_button);
        this.checkMsisdnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkMsisdn();
            }
        });
        // Sets the initial enabled state before the phone watcher is attached below.
        updateCheckMsisdnButton();
        this.checkMsisdnButton.setVisibility(View.VISIBLE);

        this.phoneNumberField.addTextChangedListener(checkMsisdnWatcher);
        this.phoneNumberField.requestFocus();

        this.progressBar = findViewById(R.id.progressBar);
        this.progressBar.setVisibility(View.GONE);

        this.postMsisdnDetails = findViewById(R.id.post_msisdn_details);
        // Stays hidden until CheckMsisdn reports a new number.
        this.postMsisdnDetails.setVisibility(View.GONE);

        updateSaveButton();

        Navigation.attachHideKeyboardListener(this, findViewById(R.id.master_view));

        errorTitle = getString(R.string.username_screen_error_label);

        FontLoader.applyFont(findViewById(R.id.master_view), getAssets());
    }

    private TextWatcher saveButtonWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateSaveButton();
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void afterTextChanged(Editable s) {

        }
    };

    private TextWatcher checkMsisdnWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateCheckMsisdnButton();
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Enabled only when the phone field is non-empty and countryCodePicker.isValidFullNumber() returns true.
     */
    private void updateCheckMsisdnButton() {
        boolean isMsisdnValid = !StringUtils.isEmpty(phoneNumberField.getText().toString())
                && this.countryCodePicker.isValidFullNumber();
        checkMsisdnButton.setEnabled(isMsisdnValid);
    }

    /**
     * Enables saving only when username, password and confirmation are all non-empty. Matching
     * passwords and the email are checked in submitSignup.
     */
    private void updateSaveButton() {
        if (StringUtils.isEmpty(usernameField.getText().toString())
                || StringUtils.isEmpty(passwordField.getText().toString())
                || StringUtils.isEmpty(passwordConfirmField.getText().toString())) {
            saveButton.setEnabled(false);
        } else {
            saveButton.setEnabled(true);
        }
    }

    /**
     * Writes the new credentials to preferences. It is called only after CreateUser reports
     * success.
     */
    private void storeAccountDetails(String email,  String username, String password, String msisdn) {
        AccuRoamPreferences.setServiceUsername(this, username);
        AccuRoamPreferences.setServicePassword(this, password);
        AccuRoamPreferences.setServiceEmailAddress(this, email);
        AccuRoamPreferences.setServicePhoneNumber(this, msisdn);
    }

    /**
     * Returns false at once for an invalid number. Otherwise it locks the check button and the
     * picker, shows the progress bar and returns true before the check completes.
     */
    private boolean checkMsisdn() {

        if(!this.countryCodePicker.isValidFullNumber()) {
            showErrorDialog(errorTitle, getString(R.string.username_screen_not_valid_msisdn));
            return false;
        }

        // Captures the number in international form, so later edits to the field do not change
        // what CreateUser and SendSms receive.
        this.fullPhoneNumber = this.countryCodePicker.getFullNumberWithPlus();

        checkMsisdnButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);
        countryCodePicker.setEnabled(false);

        CheckMsisdn checkMsisdn = new CheckMsisdn(this, this.voucherCode, this.accountCode, this.fullPhoneNumber);

        checkMsisdn.check(new CheckMsisdn.Callback() {
            @Override
            public void onResult(boolean isNewNumber, String suffix) {
                checkMsisdnButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);

                accountSuffix = suffix;
                suffixView.setText(formatSuffix(accountSuffix));

                // A number that already has an account ends the flow: accountCreated without
                // sendSms makes the dialog close finish with RESULT_OK and no SMS.
                if (!isNewNumber) {
                    if (AppLog.debugEnabled) {
                        AppLog.logDebug(TAG, "Seems like number was already set up.");
                    }

                    accountCreated = true;

                    showErrorDialog(getString(R.string.username_success_title), getString(R.string.redeem_success_text_without_params));
                } else {
                    postMsisdnDetails.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(String errorMessage) {
                // Only the check button is restored here. Since accountCreated is still false,
                // closing the dialog also hides the progress bar.
                showErrorDialog(errorTitle, errorMessage);
                checkMsisdnButton.setEnabled(true);
                checkMsisdnButton.setVisibility(View.VISIBLE);
            }
        });

        return true;
    }

    /**
     * Validates in a fixed order (username, password, confirmation, then email), showing the first
     * failure and returning false. It returns true once CreateUser has been started, not when it
     * succeeds.
     */
    private boolean submitSignup() {
        this.email = emailField.getText().toString();

        String username = usernameField.getText().toString();
        this.password = passwordField.getText().toString();
        String passwordConfirm = passwordConfirmField.getText().toString();

        boolean isUsernameEmpty = StringUtils.isEmpty(username);
        boolean isPasswordEmpty = StringUtils.isEmpty(password);
        boolean isPasswordConfirmEmpty = StringUtils.isEmpty(passwordConfirm);

        if (isUsernameEmpty) {
            showErrorDialog(errorTitle, getString(R.string.username_screen_username_required));
            return false;
        } else if (isPasswordEmpty) {
            showErrorDialog(errorTitle, getString(R.string.username_screen_password_required));
            return false;
        } else if (isPasswordConfirmEmpty || !this.password.equals(passwordConfirm)) {
            // A missing or different confirmation clears both password fields so they are
            // re-entered together.
            showErrorDialog(errorTitle, getString(R.string.username_screen_password_mismatch));

            this.passwordField.setText("");
            this.passwordConfirmField.setText("");

            return false;
        } else if (StringUtils.isEmpty(this.email)) {
            showErrorDialog(errorTitle, getString(R.string.username_screen_email_required));
            return false;
        }

        // Unlike the field checks, this case shows no dialog, so the save button stays enabled.
        if (this.accountCode == null || this.voucherCode == null) {
            if (AppLog.errorEnabled) {
                AppLog.logError(TAG, "Programming error - accountCode or voucher is null");
            }
            return false;
        }

        saveButton.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        // With username "ana" and suffix "x" from CheckMsisdn, the account name becomes "ana@x".
        this.fullUsername = username + formatSuffix(accountSuffix);

        CreateUser createUser = new CreateUser(this, voucherCode, accountCode, this.email, this.fullUsername, this.password, this.fullPhoneNumber);
        createUser.createAccount(new CreateUser.Callback() {
            @Override
            public void onSuccess() {
                onSignupSuccess();
            }

            @Override
            public void onError(String errorMessage) {
                // accountCreated is false here, so closing the dialog re-enables the save button
                // for another attempt.
                showErrorDialog(errorTitle, errorMessage);
            }
        });

        return true;
    }

    private String formatSuffix(String suffix) {
        return "@" + suffix;
    }

    /**
     * The flags are set before the dialog is shown, because its close handler reads them to send
     * the SMS and finish.
     */
    private void onSignupSuccess() {
        accountCreated = true;
        sendSms = true;

        storeAccountDetails(email, fullUsername, password, fullPhoneNumber);

        showErrorDialog(getString(R.string.username_success_title), getString(R.string.username_success_text, fullUsername, password));
    }

    /**
     * Used for success messages as well as errors. All navigation after a message happens in
     * onClose, not when the dialog is shown.
     */
    private void showErrorDialog(String title, String message) {
        MessageFragment dialog = MessageFragment.newInstance(title, message, getString(R.string.button_okay));
        dialog.setListener(new CloseListener() {
            @Override
            public void onClose() {
                if (accountCreated) {
                    if (sendSms) {
                        SendSms sendSms = new SendSms(UsernameSignupActivity.this, UsernameSignupActivity.this.fullPhoneNumber,
                                UsernameSignupActivity.this.getString(R.string.username_success_sms_text, fullUsername, password));
                        // send gets a null callback, and setResult and finish follow right after
                        // this call.
                        sendSms.send(null);
                    }

                    setResult(RESULT_OK);
                    finish();
                } else {
                    saveButton.setEnabled(true);
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        dialog.show(getSupportFragmentManager(), "dialog");
    }
}
