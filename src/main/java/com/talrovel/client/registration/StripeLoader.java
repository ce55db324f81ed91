/*
 * Loads the Stripe payment implementation by class name at run time and forwards pay to it,
 * returning false when the class cannot be loaded or created. initialize4 creates one shared
 * instance and pay triggers that on demand. The instance, the flag and the context are static and
 * shared by every caller.
 */
package com.talrovel.client.registration;

import android.app.Activity;
import android.content.Context;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.support.AppLog;

public class StripeLoader {
    private static final String TAG = AccuRoamPreferences.getTag(StripeLoader.class);

    // StripeApi object instance
    private static Object implementation = null;

    // Used to keep track of whether initialise() has completed
    private static boolean initialised = false;

    // Android context
    private static Context context = null;

    // Fully-qualified name of the StripeImplementation class
    private static String IMPLEMENTATION_CLASS = "com.talrovel.stripeimplementation.AccuStripeImplementation";


    public static boolean initialize4(Context c) {
    	// Stored on every call, including when the loader is already initialised.
    	context = c;
    	
        // If we already have an instance, just return
        if (initialised) {
            if (AppLog.debugEnabled) {
                AppLog.logDebug(TAG, "Already initialised");
            }

            return true;
        }
        
        if (AppLog.debugEnabled) {
            AppLog.logDebug(TAG, "initialize()");
        }
        
        try {
            Class cls = Class.forName(IMPLEMENTATION_CLASS);
            // Needs a public no-argument constructor. On any failure below, initialised stays
            // false and the next pay retries the load.
            implementation = cls.newInstance();
            initialised = true;
        } catch (ClassNotFoundException e) {
            
            // Log some debug 
            AppLog.logDebug(TAG, "ClassNotFoundException - not packaged with AccuStripeImplementation?");
        } catch (InstantiationException e) {
            AppLog.logDebug(TAG, "InstantiationException - not packaged with AccuStripeImplementation?");
        } catch (IllegalAccessException e) {
            AppLog.logDebug(TAG, "IllegalAccessException - not packaged with AccuStripeImplementation?");
        } catch (Exception ex) {
            AppLog.logError(TAG, "Unexpected Exception - assume not packaged with AccuStripeImplementation", ex);
        }
        
        // Returns true only when an instance exists.
        return initialised;
    }

    public static boolean pay(Activity activity, String token,String name, String email, String desc, String currency, int amounttostripe) {
    	
        // Run initialise if we haven't yet, or it failed last time
        if (!initialised) {
            // The activity serves as the context passed to initialisation.
            if (!initialize4(activity)) {
                if (AppLog.debugEnabled) {
                    AppLog.logDebug(TAG, "Failed to initialize");
                }
                return false;
            }
        }

        boolean result = false;
        
        if (initialised) {
	        // The loaded class must implement StripeApi for this cast to succeed; the amount is
	        // passed through unchanged as an int.
	        StripeApi c = (StripeApi)implementation;
	        result = c.pay(activity, token, name, email, desc, currency, amounttostripe);
        }

        return result;
    }


}
