/*
 * Stand-in for the iPay88 payment implementation that Ipay88Loader loads by class name. It takes no
 * payment: it answers the calling screen's onActivityResult with the request code it was given, as
 * the payment screen would on closing, and its status is 2 (failed, unpaid) unless a test's own
 * code has set paid (status 1).
 */
package com.talrovel.ipay88implementation;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.Method;

import com.talrovel.client.registration.Ipay88Api;

public class AccuIpay88Implementation implements Ipay88Api {

    /** Only a test sets this; the stand-in answers unpaid otherwise. */
    public static boolean paid = false;

    private int status = 0;

    @Override
    public boolean pay(Activity activity, String merchantCode, String merchantKey, String amount, String refNo, String desc, String username, String email, String contact, int eRequestCode) {
        status = paid ? 1 : 2;
        try {
            Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            result.setAccessible(true);
            // Reflection is used because Activity.onActivityResult is protected. The Intent passed
            // is null, so the calling screen gets no result extras from this stub.
            result.invoke(activity, eRequestCode, Activity.RESULT_OK, null);
        } catch (Exception e) {
            return false;
        }
        return paid;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public String getDescription() {
        return status == 1 ? "Paid" : "Not paid";
    }
}
