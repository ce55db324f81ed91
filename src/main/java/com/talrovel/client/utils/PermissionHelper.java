/*
 * Checks and requests the runtime permissions the app needs, choosing which apply from feature
 * flags, registration type, log writing and service availability. requestPermissions runs each
 * relevant permission through checkPermission, which collects ungranted ones in a pending list and
 * returns BLOCKED once a permission already asked for can no longer be prompted. The permissions
 * sent to the OS dialog are kept in askedPermissions between calls, which is how a later call
 * recognises a refusal. The activity hands its permission results to handlePermissionResult, and
 * applyVisibility shows or hides explanatory views for each permission still missing.
 */
package com.talrovel.client.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.support.AndsfServiceLoader;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.client.FeatureFlags;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionHelper {
    public static final String logTag = AccuRoamPreferences.getTag(PermissionHelper.class);

    public enum PermissionStatus {
        GRANTED,
        DENIED,         // can request
        BLOCKED,        // need to go to application settings
        NOT_NEEDED      // wasn't declared in manifest
    }

    /**
     * False under service username/password or email registration; then phone-state and SMS
     * permissions are neither requested nor shown.
     */
    private boolean phoneFeaturesEnabled = true;
    private Activity activity;
    /**
     * Rebuilt on every requestPermissions call from askedPermissions, which holds the list last
     * sent to the OS dialog.
     */
    private List<String> pendingPermissions = null;
    private List<String> askedPermissions = new ArrayList<>();
    /**
     * handlePermissionResult recognises results only by this value; ensureLocationPermission uses
     * its own caller-supplied code instead.
     */
    private final int requestCode = 123;

    public PermissionHelper( Activity activity ) {
        this.activity = activity;
        if ( FeatureFlags.requiresServiceUsernamePassword(activity) ||
             AccuRoamPreferences.isEmailRegistration(activity))
            phoneFeaturesEnabled = false;
    }

    /**
     * Returns BLOCKED as soon as a required permission can no longer be prompted, DENIED when
     * permissions are pending and askNow is false, and otherwise GRANTED. With askNow true,
     * GRANTED is returned as soon as the dialog is launched, before the user answers; the real
     * outcome arrives through handlePermissionResult.
     */
    public PermissionStatus requestPermissions( Boolean askNow )
    {
        // The pending list starts from the permissions already asked for in an earlier call.
        pendingPermissions = new ArrayList<>(askedPermissions);

        PermissionStatus status;
        // Decides below whether a blocked location permission stops the request and whether
        // pending location alone may be ignored.
        boolean locationPermissionRequired = FeatureFlags.isLocationPermissionEnforced(activity.getApplicationContext());

        if ( phoneFeaturesEnabled ) {
            // Each BLOCKED result returns at once, so permissions later in this sequence are
            // neither checked nor added in that call.
            status = checkPermission(pendingPermissions, Manifest.permission.READ_PHONE_STATE);
            if (status == PermissionStatus.BLOCKED)
                return PermissionStatus.BLOCKED;

            status = checkPermission(pendingPermissions, Manifest.permission.SEND_SMS);
            if (status == PermissionStatus.BLOCKED)
                return PermissionStatus.BLOCKED;
        }

        if ( AppLog.canWriteLogs() ) {
            status = checkPermission(pendingPermissions, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (status == PermissionStatus.BLOCKED)
                return PermissionStatus.BLOCKED;
        }

        if ( AndsfServiceLoader.isAvailable() ) {
            status = checkPermission(pendingPermissions, Manifest.permission.GET_ACCOUNTS);
            if (status == PermissionStatus.BLOCKED)
                return PermissionStatus.BLOCKED;

            // From API 23, write-settings access is granted on a system screen, not through the
            // dialog; the screen is opened on every call while access is missing, and the returned
            // status does not depend on it.
            if ( Build.VERSION.SDK_INT >= 23 ) {
                if (!Settings.System.canWrite(activity) ) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    activity.startActivity(intent);
                }
            }
        }

        // A blocked location permission only stops us when location is enforced
        status = checkPermission(pendingPermissions, Manifest.permission.ACCESS_FINE_LOCATION);
        // Coarse is checked only when fine is not blocked, so status is BLOCKED if fine is blocked
        // and otherwise coarse's result.
        if ( status != PermissionStatus.BLOCKED )
            status = checkPermission(pendingPermissions, Manifest.permission.ACCESS_COARSE_LOCATION);

        // When location is not enforced a blocked location is tolerated, though those permissions
        // may remain in the pending list.
        if ( status == PermissionStatus.BLOCKED && locationPermissionRequired )
            return PermissionStatus.BLOCKED;

        if ( pendingPermissions.size()>0 ) {
            if ( askNow )
            {
                if (AppLog.debugEnabled)
                    AppLog.logDebug(logTag, "Will ask for " + pendingPermissions.size() + " permissions");
                // Saved before launching the dialog so the next call treats these as already asked
                // and can detect BLOCKED.
                askedPermissions = new ArrayList<>(pendingPermissions);
                ActivityCompat.requestPermissions(activity, pendingPermissions.toArray(new String[pendingPermissions.size()]), requestCode);
            }
            else
            {
                // Example: with enforcement off and only fine and coarse location pending, GRANTED
                // is returned and the app continues without location; any other pending set gives
                // DENIED.
                if ( !locationPermissionRequired &&
                     pendingPermissions.size() == 2 &&
                     pendingPermissions.contains( Manifest.permission.ACCESS_FINE_LOCATION ) &&
                     pendingPermissions.contains( Manifest.permission.ACCESS_COARSE_LOCATION ) ) {
                    // it's ok - to proceed
                } else
                    return PermissionStatus.DENIED;
            }
        }

        return PermissionStatus.GRANTED;
    }

    /**
     * This is a shortcut to show location request alert if it hasnt been shown yet.
     * @param requestCode request code passed to the permission request
     * @return true only if the permission had previously been denied
     */
    public boolean ensureLocationPermission( int requestCode )
    {
        // Either location permission missing enters this path; the rationale check below looks at
        // coarse location only.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {

            if ( AppLog.debugEnabled )
                AppLog.logDebug(logTag, "Did not have location permission" );

            // A rationale flag means the user refused earlier but can still be asked; true is
            // returned without showing the dialog.
            if ( ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) ) {
                // Permission previously denied
                if ( AppLog.debugEnabled )
                    AppLog.logDebug(logTag, "OS says we previously asked for permission and were denied" );
                return true;
            }
            else {
                // Ask the OS to show the permission dialogue
                ActivityCompat.requestPermissions(activity,
                        new String[]{ Manifest.permission.ACCESS_FINE_LOCATION,
                                      Manifest.permission.ACCESS_COARSE_LOCATION},
                        requestCode);

            }
        }
        // Also false when the dialog was just requested, since its answer arrives later through
        // the activity.
        return false;
    }


    /**
     * Keeps notGranted in step with the current state: adds a permission the first time it is
     * found ungranted and removes it once granted or absent from the manifest.
     * shouldShowRequestPermissionRationale is also false before any request, so only a permission
     * already in the list is escalated to BLOCKED.
     */
    private PermissionStatus checkPermission( List<String> notGranted, String permission )
    {
        if (AppLog.debugEnabled)
            AppLog.logDebug(logTag, "Testing for permission " + permission);

        if ( !isPermissionInManifest(permission)) {
            if (AppLog.debugEnabled)
                AppLog.logDebug(logTag, "This permissions wasn't in the manifest - assuming not actually required");

            // remove from the list in case a previous manifest
            if (notGranted.contains(permission))
                notGranted.remove(permission);

            // NOT_NEEDED never stops requestPermissions, and the removal drops a permission
            // carried over from askedPermissions.
            return PermissionStatus.NOT_NEEDED;
        }

        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
        {
            if (AppLog.debugEnabled)
                AppLog.logDebug(logTag, "Did not have it");

            if ( !notGranted.contains( permission ) )
            {
                // First time ask, we will want to show the OS dialogue
                if (AppLog.debugEnabled)
                    AppLog.logDebug(logTag, "Looks like the first time we've asked for it");
                // Being in the list makes it part of the next dialog and marks it as asked for
                // later calls.
                notGranted.add( permission );
                return PermissionStatus.DENIED;
            }
            else
            {
                // If already asked and the OS says not to prompt again, escalate the error
                // saying we need to go to system permission settings for this app.
                if ( !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) ) {
                    // The OS wont even prompt the user for this permission
                    if ( AppLog.debugEnabled )
                        AppLog.logDebug(logTag, "OS says not to prompt - assume we have been blocked by user from asking again" );

                    // requestPermissions then stops and returns BLOCKED, except for location when
                    // location is not enforced.
                    return PermissionStatus.BLOCKED;
                }
                return PermissionStatus.DENIED;
            }
        }

        // have this permission - be sure it's not on the unasked or denied lists
        if ( notGranted.contains(permission))
            notGranted.remove(permission);

        return PermissionStatus.GRANTED;
    }

    /**
     * Undeclared permissions count as not missing, so their explanatory views stay hidden.
     */
    private boolean isPermissionMissing(String name )
    {
        return isPermissionInManifest(name) &&
               ContextCompat.checkSelfPermission(activity, name ) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens this app's system details screen, where blocked permissions can be switched on. From
     * API 9 it uses the standard details action with a package: URI; before that it targets the
     * settings app's InstalledAppDetails activity, passing the package name under an extra whose
     * key differs on API 8.
     */
    public static void openAppSettings(Context context) {
        int apiLevel = Build.VERSION.SDK_INT;
        Intent localIntent = new Intent();
        if (apiLevel >= 9) { // 2.3 and above
            localIntent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            localIntent.setData(Uri.parse("package:" + context.getPackageName()));
        } else { // below 2.3
            final String appPkgName = (apiLevel == 8 ? "pkg"
                    : "com.android.settings.ApplicationPkgName");
            localIntent.setAction(Intent.ACTION_VIEW);
            localIntent
                    .setClassName("com.android.settings",
                            "com.android.settings.InstalledAppDetails");
            localIntent.putExtra(appPkgName, context.getPackageName());
        }
        context.startActivity(localIntent);
    }

    /**
     * A null view is skipped; a view is VISIBLE only while its permission is declared and not
     * granted, and the phone-state and SMS views stay GONE when phone features are off.
     */
    public void applyVisibility( View locationText, View phoneState, View sendSms, View writeStorage, View getAccounts )
    {
        if ( locationText != null )
        {
            if ( isPermissionMissing( Manifest.permission.ACCESS_FINE_LOCATION ) ||
                    isPermissionMissing( Manifest.permission.ACCESS_COARSE_LOCATION ))
                locationText.setVisibility(View.VISIBLE);
            else
                locationText.setVisibility(View.GONE);
        }

        if ( phoneState != null )
        {
            if ( phoneFeaturesEnabled )
            {
                if ( isPermissionMissing( Manifest.permission.READ_PHONE_STATE ) )
                    phoneState.setVisibility(View.VISIBLE);
                else
                    phoneState.setVisibility(View.GONE);
            }
            else
                phoneState.setVisibility(View.GONE);
        }

        if ( sendSms != null )
        {
            if ( phoneFeaturesEnabled )
            {
                if ( isPermissionMissing( Manifest.permission.SEND_SMS ) )
                    sendSms.setVisibility(View.VISIBLE);
                else
                    sendSms.setVisibility(View.GONE);
            }
            else
                sendSms.setVisibility(View.GONE);
        }

        if ( writeStorage != null )
        {
            // Also needs log writing to be possible, matching the condition used in
            // requestPermissions.
            if ( AppLog.canWriteLogs() && isPermissionMissing( Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
                writeStorage.setVisibility(View.VISIBLE);
            else
                writeStorage.setVisibility(View.GONE);
        }

        if ( getAccounts != null )
        {
            // Shown whenever GET_ACCOUNTS is declared and missing, regardless of
            // AndsfServiceLoader availability.
            if ( isPermissionMissing( Manifest.permission.GET_ACCOUNTS ) )
                getAccounts.setVisibility(View.VISIBLE);
            else
                getAccounts.setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isPermissionInManifest( String permission )
    {
        try {
            // On any failure to read package info the stack trace is printed and false is
            // returned, which checkPermission treats as NOT_NEEDED.
            PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest declares none.
            if ( pi.requestedPermissions != null ) {
                for ( String perm : pi.requestedPermissions ) {
                    if ( perm.equals( permission ) )
                        return true;
                }
            }
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * NOT_OUR_CODE means the result belongs to another request and should be handled elsewhere.
     */
    public enum PermissionRequestResult
    {
        NOT_OUR_CODE,
        GRANTED,
        DENIED
    }

    public PermissionRequestResult handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (AppLog.debugEnabled)
            AppLog.logDebug(logTag, "onRequestPermissionsResult()");

        // Only results for the dialog launched by requestPermissions are judged here.
        if (requestCode == this.requestCode) {
            // The five checked permissions start as granted and the dialog's answers overwrite
            // them, so one absent from this request counts as granted; e.g. only SEND_SMS denied
            // gives DENIED. GET_ACCOUNTS is not among the checked keys, so its answer does not
            // change the outcome.
            Map<String, Integer> perms = new HashMap<>();
            // Initialize the map with the permissions we check
            perms.put(android.Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
            perms.put(android.Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);
            perms.put(android.Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.SEND_SMS, PackageManager.PERMISSION_GRANTED);
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);

            // Fill with actual results from user
            for (int i = 0; i < permissions.length; i++)
                perms.put(permissions[i], grantResults[i]);

            // Note. even if the api didn't ask for some permissions, they will always show here as Granted.
            if (perms.get(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    perms.get(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    perms.get(android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                    perms.get(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED &&
                    perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                if (AppLog.debugEnabled)
                    AppLog.logDebug(logTag, "Permissions Granted");

                return PermissionRequestResult.GRANTED;
            } else {
                // Permission Denied
                if (AppLog.warnEnabled)
                    AppLog.logWarn(logTag, "Permission Denied");

                return PermissionRequestResult.DENIED;
            }
        }

        return PermissionRequestResult.NOT_OUR_CODE;
    }
}
