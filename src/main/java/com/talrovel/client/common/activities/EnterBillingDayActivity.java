/*
 * Dialog-style screen for entering the billing day of the month, stored in the "billing_day"
 * preference. The result is set to cancelled up front, so only the OK button reports success. The
 * field is prefilled from the stored value and capped at 31 while typing. On OK, a blank entry or
 * "0" becomes 1, the day is saved and the "usageMeterEnabled" preference is switched on.
 */
package com.talrovel.client.common.activities;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.support.FontLoader;
import com.talrovel.client.common.AppResources;

public class EnterBillingDayActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Default result, so finishing through the cancel button or the back key reports
        // RESULT_CANCELED to the caller.
        setResult(Activity.RESULT_CANCELED);

        if (!AccuRoamPreferences.getBoolean(this, "is_dts_build")) {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        // A transparent window background leaves the screen beneath visible around the layout.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(AppResources.Layout.enter_billing_day);

        // -1 means no day has been stored yet, and the field is then left empty.
        int billingDay = AccuRoamPreferences.getInt(this, "billing_day", -1);
        final EditText dayField = (EditText) this.findViewById(AppResources.Id.billingDayEditText);
        dayField.setText(billingDay > -1 ? String.valueOf(billingDay) : "");

        // Limit to 31 as max date
        dayField.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Empty or non-numeric text throws and is ignored. A value above 31, e.g. 45,
                    // is replaced with "31"; that setText fires the watcher again, but 31 does not
                    // exceed the cap, so it stops there.
                    int value = Integer.valueOf(dayField.getText().toString());
                    if (value > 31) {
                        dayField.setText("31");
                    }
                } catch (Exception e) {
                    // Nothing to do here
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nothing to do before change
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Nothing to do on change
            }
        });

        Button billingDayOkButton = (Button) this.findViewById(AppResources.Id.billingDayOkButton);
        billingDayOkButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EnterBillingDayActivity.this.setResult(Activity.RESULT_OK);
                
                String billingDayString = dayField.getText().toString();
                
                int day;
                // Only an all-blank string or exactly "0" maps to day 1; any other text goes to
                // Integer.valueOf, so "00" still yields 0.
                if (billingDayString.trim().length() == 0 || "0".equals(billingDayString)) {
                    day = 1;
                } else {
                    day = Integer.valueOf(billingDayString);
                }
                
                AccuRoamPreferences.setInt(EnterBillingDayActivity.this, "billing_day",
                        day);
                // The usage meter is enabled whenever the saved day is not negative.
                if (day > -1) {
                    AccuRoamPreferences.setBoolean(EnterBillingDayActivity.this,
                            "usageMeterEnabled", true);
                }

                EnterBillingDayActivity.this.finish();
            }
        });

        Button billingDayCancelButton = (Button) this.findViewById(AppResources.Id.billingDayCancelButton);
        billingDayCancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EnterBillingDayActivity.this.finish();
            }
        });

        // Applies the font across the view tree under top_view, so it must run after
        // setContentView has inflated the layout.
        FontLoader.applyFont(findViewById(AppResources.Id.top_view), getAssets());
    }
}
