/*
 * Keeps one reflectively created service object, the stored context and an initialized flag in
 * static fields shared by every method. initializeWithKey creates the service and, when SIM
 * credentials yield a first profile, connects through it and sets the flag. The pause, resume,
 * reset, availability, log export and status methods forward to the service only while that flag
 * is set, and otherwise do nothing or return false or null. Initialization has to succeed before
 * any of them has an effect.
 */
package com.talrovel.accuroam.core.support;

import android.content.Context;
import android.net.wifi.WifiInfo;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.exception.AccuroamException;
import com.talrovel.accuroam.core.protocol.NetworkProfile;
import com.talrovel.accuroam.core.service.ServiceException;
import com.talrovel.accuroam.core.service.ServiceMessageException;
import com.talrovel.accuroam.vpn.ConnectionController;

import java.io.File;
import java.util.List;

//Manages the IPass SmartConnect service within AccuIPassSmartConnectServiceImplementation. The
//implementation is loaded via reflection, and all calls to it go through ConnectionController.
public class IPassSmartConnectManager {

    private static final String TAG = AccuRoamPreferences.getTag(IPassSmartConnectManager.class);
    private static boolean initialized = false;

    private static String implementationClassName = "com.talrovel.accuipasssmartconnectservice.AccuIPassSmartConnectServiceImplementation";
    private static Object service;
    private static Context context;

    /**
     * Reads the key from the "ipass_key" preference, which may be null, and delegates, returning
     * the same success flag.
     */
    public static boolean initialize2(Context c, ConnectionController.ConnectionCallback callback) {
        String key = AccuRoamPreferences.getStringOrNull(c, "ipass_key");
        return initializeWithKey(key, c, callback);
    }

    public static boolean initializeWithKey(String key, Context c, ConnectionController.ConnectionCallback callback) {

        // Stored before anything else, so even a call that fails replaces the context later used
        // by runTests3.
        context = c;

        // An earlier success is only logged; the method still builds a new service and reconnects.
        if (initialized) {
            if (AppLog.debugEnabled) {
                AppLog.logDebug(TAG, "Already initialised");
            }
        }

        if (AppLog.debugEnabled) {
            AppLog.logDebug(TAG, "initialize()");
        }

        try {
            // A ClassNotFoundException here comes before the flag is cleared, so the flag and
            // service from an earlier successful call are kept.
            Class<?> implementationClass = Class.forName(implementationClassName);
            initialized = false;
            service = implementationClass.newInstance();

            if (AppLog.debugEnabled) {
                AppLog.logDebug(TAG, "Calling " + implementationClassName + ".initialize()");
            }

            try {
                List<NetworkProfile> list;
                // Failures while getting credentials, casting or connecting are caught below and
                // logged, leaving the flag false; an empty list throws from get(0) and lands in
                // the generic handler.
                list = SimCredentials.getCredentials(context, null, false, false);

                if(list != null){
                    NetworkProfile profile = list.get(0);

                    // Only a non-null first profile reaches connect and later profiles are
                    // ignored; a null list or null first entry returns false without logging.
                    if(profile != null) {

                        if (AppLog.debugEnabled) {
                            AppLog.logDebug(TAG, "AccuIPassSmartConnectServiceImplementation.initialize() with username: " + AppLog.sanitize(profile.getPassword()));
                        }

                        // A service that does not implement ConnectionController fails this cast,
                        // and the ClassCastException is caught by the generic handler below.
                        ConnectionController controller = (ConnectionController) service;
                        controller.connect(
                                key,
                                context,
                                profile.getProfileId(),
                                profile.getPassword(),
                                profile.getAnonymousIdentity(),
                                profile.getIdentity(),
                                callback);

                        // Set only after connect returns without throwing.
                        initialized = true;
                    }
                }
            } catch (ServiceException e) {
                // Probably SIM card was removed
                if (AppLog.errorEnabled) {
                    AppLog.logError(TAG, "IMSI Not Available - maybe SIM card removed?", e);
                }
            } catch (ServiceMessageException e) {
                // Probably SIM card has been swapped since registration
                if (AppLog.errorEnabled) {
                    AppLog.logError(TAG, "IMSI Changed - maybe SIM card swapped since registration", e);
                }
            } catch (AccuroamException e) {
                // Static credentials configured but not set
                if (AppLog.errorEnabled) {
                    AppLog.logError(TAG, "Configured for static username/passwrod, but they were not set", e);
                }
            } catch (IllegalStateException e) {
                // Coding or file storage issue
                if (AppLog.errorEnabled) {
                    AppLog.logError(TAG, "Failed to generate credentials due to coding or file storage issues", e);
                }
            } catch (Exception e) {
                if (AppLog.errorEnabled) {
                    AppLog.logError(TAG, "Unexpected exception generating credentials", e);
                }
            }

        } catch (ClassNotFoundException err) {
            AppLog.logDebug(TAG, "ClassNotFoundException - not packaged with AccuIPassSmartConnectServiceImplementation?");
        } catch (java.lang.InstantiationException err) {
            AppLog.logDebug(TAG, "InstantiationException - not packaged with AccuIPassSmartConnectServiceImplementation?");
        } catch (IllegalAccessException err) {
            AppLog.logDebug(TAG, "IllegalAccessException - not packaged with AccuIPassSmartConnectServiceImplementation?");
        } catch (Exception err) {
            AppLog.logError(TAG, "Unexpected Exception - assume not packaged with AccuIPassSmartConnectServiceImplementation", err);
        }
        // initialized is cleared before a new service instance is created, so a later call that
        // fails after that point returns false.
        return initialized;
    }

    /**
     * The context argument is not used; availability comes from the service's isActive.
     */
    public static boolean isAvailable(Context context) {
        if(initialized) {

            ConnectionController controller = (ConnectionController) service;
            return controller.isActive();
        }

        return false;
    }

    /**
     * Pause maps to reset, resume to start and reset to disconnect on the controller.
     */
    public static void pauseService(){
        if(initialized) {

            ConnectionController controller = (ConnectionController) service;
            controller.reset();
        }
    }

    public static void resumeService(){
        if(initialized) {

            ConnectionController controller = (ConnectionController) service;
            controller.start();
        }
    }

    public static void resetService(){
        if(initialized) {

            ConnectionController controller = (ConnectionController) service;
            controller.disconnect();
        }
    }

    /**
     * The zip at the fixed path is deleted whether or not the service is set up; when it is, stop
     * is called and the path returned without checking that a file exists there, otherwise null.
     */
    public static String exportLogs(){

        String path = "/storage/emulated/0/Logs" + ".zip";
        final File zipfile = new File(path);
        zipfile.delete();

        if(initialized) {

            ConnectionController controller = (ConnectionController) service;
            controller.stop();

            return path;
        }
        return null;
    }

    /**
     * Calls setStatus only when initialized and Wi-Fi connection info is available; a null
     * WifiInfo returns quietly after the debug log.
     */
    public static void runTests3(int status) {
        if (!initialized) {
            if (AppLog.debugEnabled) {
                AppLog.logDebug(TAG, "runTests() but IPassSmartConnectService not enabled");
            }
        } else {
            if (AppLog.debugEnabled) {
                AppLog.logDebug(TAG, "Calling AccuIPassSmartConnectService.runTests()");
            }

            WifiInfo wifiInfo = WifiUtils.getConnectionInfoIfConnected(context);

            if (AppLog.debugEnabled) {
                AppLog.logDebug(TAG, "Network info: " + wifiInfo);
            }

            if (wifiInfo == null){
                return;
            }

            com.talrovel.client.ptesting.WifiUtils.stripQuotes(wifiInfo.getSSID());
            wifiInfo.getBSSID();

            ConnectionController controller = (ConnectionController) service;
            controller.setStatus(status);
        }
    }
}
