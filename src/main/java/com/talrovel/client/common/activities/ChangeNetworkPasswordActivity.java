/*
 * Lets the user replace the saved password of the Wi-Fi network passed in the intent as a
 * ScanResult under "networkToChangePasswd". onCreate derives the security type from that scan
 * result and looks up the matching saved WifiConfiguration, shows the SSID and security, then
 * wires the show-password checkbox and the save and cancel buttons. On save the password is
 * validated for that security type, written into the matched configuration as a WPA pre-shared key
 * or the first WEP key, pushed with updateNetwork and persisted with saveConfiguration before the
 * screen closes.
 */
package com.talrovel.client.common.activities;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.exception.NetworkException;
import com.talrovel.accuroam.core.protocol.SecurityType;
import com.talrovel.accuroam.core.support.WifiUtils;
import com.talrovel.client.common.AppResources;

public class ChangeNetworkPasswordActivity extends Activity {
    private WifiManager wifiManager;
    private EditText    passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title bar is dropped unless the "is_dts_build" preference is set;
        // requestWindowFeature has to run before setContentView or the platform rejects it.
        if (!AccuRoamPreferences.getBoolean(this, "is_dts_build")) {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        setContentView(AppResources.Layout.network_password_change);

        wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final ScanResult networkToChangePasswd = (ScanResult) this.getIntent().getExtras()
                .getParcelable("networkToChangePasswd");

        final SecurityType security = SecurityType.fromScanResult(networkToChangePasswd);
        // config is null when no saved network matches the scan result; the save button then skips
        // every change and only closes the screen.
        final WifiConfiguration config = WifiUtils.findMatchingConfiguration(networkToChangePasswd,
                WifiUtils.getConfiguredNetworks2(wifiManager, this));

        ((TextView) this.findViewById(AppResources.Id.network_ssid)).setText(networkToChangePasswd.SSID);
        ((TextView) this.findViewById(AppResources.Id.network_security)).setText(security.toString());

        passwordField = (EditText) this.findViewById(AppResources.Id.network_password);

        CheckBox showPasswordCheckbox = (CheckBox) this.findViewById(AppResources.Id.showPasswordCheckbox);
        showPasswordCheckbox.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keeps TYPE_CLASS_TEXT and switches only the variation, so ticking shows the
                // characters and unticking masks them again without changing the keyboard class.
                passwordField.setInputType(InputType.TYPE_CLASS_TEXT
                        | (((CheckBox) v).isChecked() ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                                : InputType.TYPE_TEXT_VARIATION_PASSWORD));
            }
        });

        Button saveNetworkButton = (Button) this.findViewById(AppResources.Id.saveNetworkButton);
        saveNetworkButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (config != null) {
                    String password = ChangeNetworkPasswordActivity.this.passwordField.getText().toString();

                    // Check the validity of the password
                    try {
                        // On a validation failure the label gets an empty error marker and its
                        // text is replaced with the error string, and the handler returns before
                        // config is touched, so the screen stays open.
                        com.talrovel.client.ptesting.WifiUtils.validatePassword(security, password);
                    } catch (NetworkException ne) {
                        ((TextView) ChangeNetworkPasswordActivity.this.findViewById(AppResources.Id.passwordLabel))
                                .setError("");
                        ((TextView) ChangeNetworkPasswordActivity.this.findViewById(AppResources.Id.passwordLabel))
                                .setText(ChangeNetworkPasswordActivity.this
                                        .getString(AppResources.Strings.password_label_validation_error));
                        return;
                    }

                    // Change the network password
                    if ((security == SecurityType.WPA) || (security == SecurityType.WPA2)) {
                        // An empty password leaves the stored key as it was, although
                        // updateNetwork and saveConfiguration are still called below.
                        if (password.length() != 0) {
                            // Exactly 64 hex digits are stored unquoted as a raw key; anything
                            // else, e.g. secret123, is stored as "secret123" in quotes, which
                            // WifiConfiguration reads as an ASCII passphrase.
                            if (password.matches("[0-9A-Fa-f]{64}")) {
                                config.preSharedKey = password;
                            } else {
                                config.preSharedKey = "\"" + password + "\"";
                            }
                        }
                    } else if (security == SecurityType.WEP) {
                        if (password.length() != 0) {
                            // A hex string of length 10, 26 or 58 is stored unquoted as a raw WEP
                            // key, e.g. 0123456789; any other input, e.g. abcde, is quoted as
                            // ASCII. Only key slot 0 is written.
                            int length = password.length();
                            // WEP-40, WEP-104, and 256-bit WEP (WEP-232?)
                            if ((length == 10 || length == 26 || length == 58) && password.matches("[0-9A-Fa-f]*")) {
                                config.wepKeys[0] = password;
                            } else {
                                config.wepKeys[0] = "\"" + password + "\"";
                            }
                        }
                    }

                    // Update the actual configuration
                    if (wifiManager.updateNetwork(config) == -1) {
                        // The system refused the change; keep the screen open and flag the field.
                        ((TextView) ChangeNetworkPasswordActivity.this.findViewById(AppResources.Id.passwordLabel))
                                .setError("");
                        return;
                    }
                    // Runs only after updateNetwork accepted the change, so the stored
                    // configuration is persisted only when the update succeeded.
                    wifiManager.saveConfiguration();
                }

                // Reached after a successful save, and also when no matching configuration
                // existed.
                ChangeNetworkPasswordActivity.this.finish();
            }
        });

        // Cancel closes the screen without touching the network configuration.
        Button cancelButton = (Button) this.findViewById(AppResources.Id.addCancelButton);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ChangeNetworkPasswordActivity.this.finish();
            }
        });
    }
}
