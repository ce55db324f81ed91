/*
 * Collects a voucher number in a text dialog, hands it to VoucherRedeem and turns every outcome
 * into this screen's result before finishing. A cancelled dialog, a redeem error and a completed
 * redeem each finish the screen directly. A voucher that needs registration starts
 * UsernameSignupActivity with the account code and voucher number, and onActivityResult passes its
 * result code on unchanged. The screen never sets a layout of its own, so the dialogs are all the
 * user sees.
 */
package com.talrovel.client.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.talrovel.client.common.activities.ui.MessageDialog;
import com.talrovel.client.common.activities.ui.TextInputDialog;
import com.talrovel.client.registration.VoucherRedeem;
import com.br.vivo.travelwifi.R;

/**
 * Asks for a voucher number and redeems it. A voucher that needs registration continues to the
 * username sign-up, whose result becomes this screen's result.
 */
public class RedeemVoucherActivity extends AppCompatActivity {

    /**
     * Any value works as long as onActivityResult compares the same constant; results for other
     * request codes are ignored.
     */
    private static final int REQUEST_CODE_SIGNUP = 4355;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new TextInputDialog(this, R.string.redeem_voucher_title, R.string.redeem_voucher_enter_number_text, "") {
            @Override
            protected void onResult(boolean yes, String value) {
                if (yes) {
                    // Surrounding spaces are dropped before the number is sent.
                    redeem(value.trim());
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        }.show();
    }

    private void redeem(final String voucher) {
        new VoucherRedeem(this, voucher).redeem(new VoucherRedeem.Callback() {
            @Override
            public void onResult(boolean needsRegistration, String accountCode) {
                if (needsRegistration) {
                    Intent intent = new Intent(RedeemVoucherActivity.this, UsernameSignupActivity.class);
                    intent.putExtra(UsernameSignupActivity.EXTRA_ACCOUNT_CODE, accountCode);
                    // This is the trimmed number that was passed to redeem, not the raw dialog
                    // text.
                    intent.putExtra(UsernameSignupActivity.EXTRA_VOUCHER_CODE, voucher);
                    startActivityForResult(intent, REQUEST_CODE_SIGNUP);
                } else {
                    // The voucher's credentials are stored already.
                    setResult(RESULT_OK);
                    finish();
                }
            }

            @Override
            public void onError(String msg) {
                // The service may give no error text.
                String message = msg != null ? msg : getString(R.string.redeem_comms_error_text);
                new MessageDialog(RedeemVoucherActivity.this, R.string.redeem_error_title, message, R.string.button_okay) {
                    @Override
                    protected void onClosed() {
                        // Only closing the dialog ends the screen, so the error stays visible
                        // until the user confirms it.
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }.show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SIGNUP) {
            setResult(resultCode);
            finish();
        }
    }
}
