/*
 * Registers using the SIM alone, with the shared register flow and layout; it reads no input, so
 * nothing is stored before each attempt.
 */
package com.talrovel.client.activities;

import android.os.Bundle;

import com.talrovel.client.common.activities.AbstractRegisterActivity;
import com.br.vivo.travelwifi.R;

/**
 * Registers the SIM; the whole flow is in AbstractRegisterActivity.
 */
public class RegisterActivity extends AbstractRegisterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_view);
    }

    @Override
    protected void prepareRegistration() {
        // SIM registration takes nothing from the screen.
    }
}
