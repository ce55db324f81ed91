/*
 * Stand-in for the Stripe payment implementation that StripeLoader loads by class name. It takes no
 * card and charges nothing: it answers the calling screen as the card form would on closing
 * (RESULT_OK with EXTRA_ERROR, empty only when paid), and it answers unpaid unless a test's own
 * code has set paid.
 */
package com.talrovel.stripeimplementation;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.Method;

import com.talrovel.client.registration.StripeApi;

public class AccuStripeImplementation implements StripeApi {

    /** Only a test sets this; the stand-in answers unpaid otherwise. */
    public static boolean paid = false;

    @Override
    public boolean pay(Activity activity, String token, String name, String email, String desc, String currency, int amounttostripe) {
        Intent answer = new Intent().putExtra("EXTRA_ERROR", paid ? "" : "Not paid");
        try {
            // The caller (PurchasePackageActivity) passes its payment request code last.
            Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            result.setAccessible(true);
            // Activity.onActivityResult is protected, hence the reflection. The token, name,
            // email, description and currency are ignored by this stub.
            result.invoke(activity, amounttostripe, Activity.RESULT_OK, answer);
        } catch (Exception e) {
            return false;
        }
        return paid;
    }
}
