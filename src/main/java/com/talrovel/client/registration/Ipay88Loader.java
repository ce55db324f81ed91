/*
 * Loads a payment implementation by class name at run time and forwards calls to it, reporting
 * false when the class cannot be loaded or created. initialize3 creates one shared instance. pay
 * initialises on demand and then delegates, while getStatus and getDescription delegate directly.
 * The instance, the flag and the context are static and shared by every caller.
 */
package com.talrovel.client.registration;

import android.app.Activity;
import android.content.Context;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.support.AppLog;

public class Ipay88Loader {
    private static final String TAG = AccuRoamPreferences.getTag(Ipay88Loader.class);

    // Ipay88Api object instance
    private static Object implementation = null;

    // Used to keep track of whether initialise() has completed
    private static boolean initialised = false;

    // Android context
    private static Context context = null;

    // Fully-qualified name of the Ipay88Implementation class
    private static String IMPLEMENTATION_CLASS = 
        "com.talrovel.ipay88implementation.AccuIpay88Implementation";


    public static boolean initialize3(Context c) {
    	// The context is replaced on every call, even when the loader is already initialised.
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
            // newInstance needs a public no-argument constructor. Any failure below leaves
            // initialised false, so the next call tries the load again.
            implementation = cls.newInstance();
            initialised = true;
        } catch (ClassNotFoundException e) {
            
            // Log some debug 
            AppLog.logDebug(TAG, "ClassNotFoundException - not packaged with Ipay88Implementation?");
        } catch (InstantiationException e) {
            AppLog.logDebug(TAG, "InstantiationException - not packaged with Ipay88Implementation?");
        } catch (IllegalAccessException e) {
            AppLog.logDebug(TAG, "IllegalAccessException - not packaged with Ipay88Implementation?");
        } catch (Exception ex) {
            AppLog.logError(TAG, "Unexpected Exception - assume not packaged with Ipay88Implementation", ex);
        }
        
        return initialised;
    }

    public static boolean pay(Activity activity, String merchantCode, String merchantKey, String amount, String refNo, String desc, String username, String email, String contact, int eRequestCode) {
    	
        // Run initialise if we haven't yet, or it failed last time
        if (!initialised) {
            // The activity doubles as the context for initialisation.
            if (!initialize3(activity)) {
                if (AppLog.debugEnabled) {
                    AppLog.logDebug(TAG, "Failed to initialize");
                }
                return false;
            }
        }

        boolean result = false;
        
        if (initialised) {
	        // The cast assumes the loaded class implements Ipay88Api.
	        Ipay88Api c = (Ipay88Api)implementation;
	        result = c.pay(activity, merchantCode, merchantKey, amount, refNo, desc, username, email, contact, eRequestCode);
        }

        return result;
    }

    /**
     * Call only after a successful initialisation: implementation stays null until then, and the
     * call through the cast would throw. The same holds for getDescription.
     */
    public static int getStatus() {
    	return ((Ipay88Api)implementation).getStatus();
    }

    public static String getDescription() {
    	return ((Ipay88Api)implementation).getDescription();
    }

}
