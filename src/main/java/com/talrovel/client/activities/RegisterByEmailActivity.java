/*
 * Registers with an email address: the email field is made visible here, filled from the stored
 * "email", and written back, trimmed, before each attempt.
 */
package com.talrovel.client.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.client.common.activities.AbstractRegisterActivity;
import com.br.vivo.travelwifi.R;

/**
 * Registers with an email address; the address entered is stored as "email" before each attempt.
 */
public class RegisterByEmailActivity extends AbstractRegisterActivity {

    private EditText emailField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_view);
        emailField = (EditText) findViewById(R.id.email_address);
        emailField.setVisibility(View.VISIBLE);
        // With no stored address the lookup yields null, and the field starts empty.
        emailField.setText(AccuRoamPreferences.getStringOrNull(this, "email"));
    }

    @Override
    protected void prepareRegistration() {
        // The value is saved even when it is empty, so a cleared field replaces the previous
        // address.
        AccuRoamPreferences.setString(this, "email", emailField.getText().toString().trim());
    }
}
