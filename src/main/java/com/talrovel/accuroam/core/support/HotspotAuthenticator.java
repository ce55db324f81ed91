/*
 * Decides whether the current Wi-Fi connection is a known hotspot and, if so, runs a WISPr login
 * against it, either inline or by starting WisprIntentService. findHotspotSsid classifies the
 * connection from the saved Wi-Fi configuration and stored SSID data, broadcasts the resulting
 * ConnectionState and returns the SSID only for CONNECTED_ACCUROAM. authenticateIfEnabled then
 * sends that SSID to startWisprService or authenticateNow, and authenticateNow reaches
 * performWisprLogin through evaluateLoginState. Connection state is kept in preferences and
 * rebroadcast by broadcastConnectionState at each step, while per-network security flags are
 * cached in static fields shared by every instance. Pinhole logoff URLs saved during purchase
 * flows are later replayed by processPinholeLogout, which may run a second login with the
 * from-logoff flag set.
 */
package com.talrovel.accuroam.core.support;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Formatter;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.ConfigKey;
import com.talrovel.accuroam.core.dao.GeoClusters;
import com.talrovel.accuroam.core.dao.entity.SsidConfig;
import com.talrovel.accuroam.core.exception.AccuroamException;
import com.talrovel.accuroam.core.exception.AuthStateException;
import com.talrovel.accuroam.core.protocol.ConnectionState;
import com.talrovel.accuroam.core.protocol.LatLng2;
import com.talrovel.accuroam.core.protocol.NetworkProfile;
import com.talrovel.accuroam.core.protocol.SsidMatcher;
import com.talrovel.accuroam.core.service.CallHomeWakefulService;
import com.talrovel.accuroam.core.service.OnAuthorizeReceiverService;
import com.talrovel.accuroam.core.service.ServiceException;
import com.talrovel.accuroam.core.service.ServiceMessageException;
import com.talrovel.accuroam.core.service.WakefulIntentService;
import com.talrovel.accuroam.core.service.WisprIntentService;
import com.talrovel.accuroam.core.wispr.WisprAuthenticator;
import com.talrovel.accuroam.core.wispr.exception.AlreadyAuthenticatedException;
import com.talrovel.accuroam.core.wispr.exception.AuthenticationException;
import com.talrovel.accuroam.core.wispr.exception.SsidMismatchException;
import com.talrovel.accuroam.core.wispr.exception.WisprException;
import com.talrovel.accuroam.core.text.validation.StringUtils;

import java.util.Calendar;
import java.util.List;

public class HotspotAuthenticator {

    private static final String logTag = AccuRoamPreferences.getTag(HotspotAuthenticator.class);
    /**
     * evaluateLoginState goes on to a fresh login when the stored state is one of these, or
     * AUTHENTICATED with a re-login requested; any other stored state ends the evaluation without
     * logging in.
     */
    private static final ConnectionState[] loginBlockingStates = new ConnectionState[]{ ConnectionState.CONNECTED_ACCUROAM, ConnectionState.AUTHENTICATION_ABORTED, ConnectionState.AUTHENTICATION_FAILED };
    // Security flags cached for the last evaluated network
    private static int lastNetworkId;
    private static boolean lastIsOpen;
    private static boolean lastIsAccuEap;
    private static boolean lastIsAccuWpaPsk;
    private static boolean lastIsAccuWep;
    /**
     * Unstripped SSID of the WifiConfiguration last evaluated. It is compared with
     * WifiInfo.getSSID() together with lastNetworkId to decide whether the cached flags can be
     * reused.
     */
    private static String lastSsid;
    private Context context;
    private HttpClient wisprService;
    private WisprAuthenticator wisprClient;
    /**
     * Identifier passed to the tracker log calls, to the WisprIntentService extras and to the
     * pinhole preference calls, so one authentication run can be followed across components.
     */
    private int randomTracker;
    /**
     * When true, a successful login stores the logoff URL per tracker and SSID for a later pinhole
     * logout; when false, any pending pinhole logout for the tracker is cleared instead.
     */
    private boolean purchaseFlow;
    /**
     * Recomputed on each performWisprLogin as purchaseFlow && !fromPinholeLogoff, passed to
     * SimCredentials and read by isLoginAborted, so it is false until the first login attempt.
     */
    private boolean pinholeLogin;
    /**
     * Chooses between starting OnAuthorizeReceiverService and CallHomeWakefulService and calling
     * their work inline on the current thread.
     */
    private boolean useService;
    /**
     * Volatile so that isInPinholeLogout, read from any thread, sees the value
     * processPinholeLogout last wrote.
     */
    private volatile boolean inPinholeLogout;
    /**
     * Only read by performWisprLogin, which turns it into a LatLng2 for the routed SSID lookup;
     * null means the lookup gets no position.
     */
    private Location lastLocation;

    static {
        // With no cached network id, the first findHotspotSsid call always re-reads the
        // configuration, because -1 forces the refresh branch.
        HotspotAuthenticator.lastNetworkId = -1;
        HotspotAuthenticator.lastIsOpen = false;
        HotspotAuthenticator.lastIsAccuEap = false;
        HotspotAuthenticator.lastIsAccuWpaPsk = false;
        HotspotAuthenticator.lastIsAccuWep = false;
        HotspotAuthenticator.lastSsid = "";
    }

    /**
     * Builds the HttpClient from the configured timeout, user agent and app version, then a
     * WisprAuthenticator subclass whose callbacks log errors and record the last WISPr failure in
     * preferences. The other constructors chain here, so this setup always runs before their own
     * assignments.
     */
    public HotspotAuthenticator(final Context context) {
        this.randomTracker = 0;
        this.purchaseFlow = false;
        this.pinholeLogin = false;
        this.useService = true;
        this.inPinholeLogout = false;
        this.lastLocation = null;
        this.context = context;
        this.wisprService = new HttpClient(AccuRoamPreferences.getConfigInt(context, ConfigKey.CONFIG_HTTP_TIMEOUT), AccuRoamPreferences.getStringOrNull(context, "config_http_client_user_agent"), AccuRoamPreferences.getAppVersionName(context), false);
        this.wisprClient = new WisprAuthenticator() {
            // Errors reported by the authenticator are only debug-logged. Any exception thrown
            // while logging is swallowed so it cannot escape the callback.
            @Override
            protected void onError(final Exception ex) {
                if (AppLog.debugEnabled) {
                    try {
                        AppLog.logDebug(HotspotAuthenticator.logTag, ex.getMessage(), ex);
                    } catch (Exception ex2) {
                        // logging failures are ignored
                    }
                }
            }

            // Maps each WISPr status event, a core.text WisprResult distinct from the WisprResult
            // used in authenticateNow, to an AuthErrorCode, and stores both the time and the code
            // in preferences for later reporting.
            @Override
            protected void onAuthenticationStatus(final com.talrovel.accuroam.core.text.WisprResult wisprErrorEvent) {
                try {
                    // The timestamp is saved before the mapping, so it is recorded even when a
                    // later step throws into the catch below.
                    final long timeInMillis = Calendar.getInstance().getTimeInMillis();
                    AccuRoamPreferences.setLong(context, "wisprLastErrorTimestamp", timeInMillis);
                    AuthErrorCode wisprError = AuthErrorCode.AUTHENTICATION_GENERAL_FAILURE;
                    // Collapses the detailed event into one of five AuthErrorCode buckets. For
                    // example, AUTHENTICATION_POLL_LOGIN_FAILED becomes
                    // SERVER_REJECTS_CREDENTIALS_MISMATCH, ACTIVATION_PROXY_LIMIT_REACHED becomes
                    // POLLING_LIMIT_REACHED, and any event not listed falls to
                    // AUTHENTICATION_GENERAL_FAILURE.
                    switch (wisprErrorEvent) {
                        case UNKNOWN:
                        case ACTIVATION_CONNECTION_TIMEOUT:
                        case ACTIVATION_NO_WISPR_XML:
                        case AUTHENTICATION_TIMEOUT:
                        case AUTHENTICATION_NO_WISPR_XML: {
                            wisprError = AuthErrorCode.PROBE_URL_BLOCKED_BUT_NO_WISPR_DETECTED;
                            break;
                        }
                        case AUTHENTICATION_LOGIN_FAILED:
                        case AUTHENTICATION_POLL_LOGIN_FAILED: {
                            wisprError = AuthErrorCode.SERVER_REJECTS_CREDENTIALS_MISMATCH;
                            break;
                        }
                        case ACTIVATION_NETWORK_ADMINISTRATOR_ERROR_105:
                        case ACTIVATION_ACCES_GATEWAY_INTERNAL_ERROR_255:
                        case AUTHENTICATION_RADIUS_SERVER_ERROR_OR_TIMEOUT:
                        case AUTHENTICATION_ACCES_GATEWAY_INTERNAL_ERROR_255:
                        case AUTHENTICATION_POLL_RADIUS_SERVER_ERROR_OR_TIMEOUT:
                        case AUTHENTICATION_POLL_ACCES_GATEWAY_INTERNAL_ERROR_255: {
                            wisprError = AuthErrorCode.ACCESS_CONTROLLER_REPORTS_WISPR_ERROR;
                            break;
                        }
                        case ACTIVATION_PROXY_LIMIT_REACHED:
                        case AUTHENTICATION_PENDING_LIMIT_REACHED:
                        case AUTHENTICATION_POLL_PENDING_LIMIT_REACHED: {
                            wisprError = AuthErrorCode.POLLING_LIMIT_REACHED;
                            break;
                        }
                        default: {
                            wisprError = AuthErrorCode.AUTHENTICATION_GENERAL_FAILURE;
                            break;
                        }
                    }
                    AccuRoamPreferences.setString(context, "wisprLastErrorType", wisprError.toString());
                    if (AppLog.infoEnabled) {
                        AppLog.logInfo(HotspotAuthenticator.logTag, "Wispr error handled: WISPrErrorEvents = " + wisprErrorEvent.toString() + " mapped to P_WISPR_LAST_ERROR_TYPE = " + wisprError.toString());
                    }
                } catch (Exception ex) {
                    // Any failure here, including a null event reaching the switch, is only
                    // logged, so this callback never throws back into WisprAuthenticator.
                    if (AppLog.warnEnabled) {
                        AppLog.logWarn(HotspotAuthenticator.logTag, ex.getMessage(), ex);
                    }
                }
            }
        };
        // The three WISPr limits are read from configuration once here. performWisprLogin re-reads
        // the poll limit before each login because checkReachability lowers it to 1.
        this.wisprClient.setConnectTimeout(AccuRoamPreferences.getConfigInt(context, ConfigKey.CONFIG_WISPR_PROXY_LIMIT));
        this.wisprClient.setRetryCount(AccuRoamPreferences.getConfigInt(context, ConfigKey.CONFIG_WISPR_POLLING_LIMIT));
        // The same HttpClient acts as the authenticator's listener and is also used directly for
        // the logoff page requests in disconnectFromHotspot and processPinholeLogout.
        this.wisprClient.setListener(this.wisprService);
        this.wisprClient.setPollLimit(AccuRoamPreferences.getConfigInt(context, ConfigKey.CONFIG_WISPR_RETRIES));
    }

    /**
     * Chains to the base constructor, then sets the tracker through setRandomTracker so the
     * HttpClient receives it as well. purchaseFlow makes successful logins save pinhole logoff
     * data.
     */
    public HotspotAuthenticator(final Context context, final boolean purchaseFlow, final int randomTracker) {
        this(context);
        this.setRandomTracker(randomTracker);
        this.purchaseFlow = purchaseFlow;
    }

    /**
     * Same chaining as above. With useService false, connection-state handling and call-home run
     * inline instead of through started services.
     */
    public HotspotAuthenticator(final Context context, final int randomTracker, final boolean useService) {
        this(context);
        this.setRandomTracker(randomTracker);
        this.useService = useService;
    }

    /**
     * Keeps the HttpClient's tracker in step with this instance's value, so both carry the same
     * identifier.
     */
    public void setRandomTracker(final int randomTracker) {
        this.randomTracker = randomTracker;
        if (this.wisprService != null) {
            this.wisprService.setTracker(this.randomTracker);
        }
    }

    public void setLastLocation(final Location lastLocation) {
        this.lastLocation = lastLocation;
    }

    /**
     * Takes the network provider's last fix, which may be null and then clears lastLocation. A
     * SecurityException from a revoked location permission is logged and leaves the previous
     * location in place.
     */
    public void updateLastKnownLocation() {
        final LocationManager locationManager = (LocationManager) this.context.getSystemService("location");
        try {
            this.setLastLocation(locationManager.getLastKnownLocation("network"));
        } catch (SecurityException ex) {
            if (AppLog.errorEnabled) {
                AppLog.logError(HotspotAuthenticator.logTag, "Security Error - user may have removed or denied access to location");
            }
        }
    }

    /**
     * Returns PENDING without doing anything when the iPass manager is available, since its own
     * listener handles authentication. Otherwise it defers to authenticateIfEnabled with the same
     * flags.
     */
    public AttemptResult startAuthentication(final boolean b, final WifiManager wifiManager, final boolean b2) {
        if (IPassSmartConnectManager.isAvailable(this.context)) {
            if (AppLog.debugEnabled) {
                AppLog.logTrackerDebug(HotspotAuthenticator.logTag, this.randomTracker, "iPass initialised - let its listener look after authentication");
            }
            return AttemptResult.PENDING;
        }
        return this.authenticateIfEnabled(b, wifiManager, b2);
    }

    /**
     * Routes a recognised SSID to the service when b2 is true, or to an inline login when b2 is
     * false, and b becomes the call-home trigger in either path. Example: with b=true and
     * b2=false, authenticateNow passes b to evaluateLoginState, which passes it as
     * performWisprLogin's b, so a successful login then triggers call-home.
     */
    public AttemptResult authenticateIfEnabled(final boolean b, final WifiManager wifiManager, final boolean b2) {
        if (AccuRoamPreferences.isEnabled(this.context)) {
            // findHotspotSsid returns non-null only when it classified the connection as
            // CONNECTED_ACCUROAM, and it has already broadcast that state by then.
            final String hotspotSsid = this.findHotspotSsid(wifiManager);
            if (hotspotSsid != null) {
                if (AppLog.debugEnabled) {
                    AppLog.logTrackerDebug(HotspotAuthenticator.logTag, this.randomTracker, "SSID: " + hotspotSsid + " FOUND in application storage, triggering WISPr authorization.");
                }
                if (b2) {
                    return this.startWisprService(hotspotSsid, false, b);
                }
                return this.authenticateNow(hotspotSsid, false, b);
            } else {
                // A null SSID covers missing permission, missing connection info or configuration,
                // secured, open-user and banned networks, and refused roaming, so each of these
                // raises the disconnect notification.
                NotificationHelper.notifyDisconnect2(this.context);
                if (AppLog.debugEnabled) {
                    AppLog.logTrackerDebug(HotspotAuthenticator.logTag, this.randomTracker, "WISPr not performed as getHotSpotAndInitialize returned null ssid - its not an AccuROAM hotspot");
                }
                return AttemptResult.PENDING;
            }
        } else {
            if (AppLog.debugEnabled) {
                AppLog.logTrackerDebug(HotspotAuthenticator.logTag, this.randomTracker, "Auto connect disabled.");
            }
            return AttemptResult.NO;
        }
    }

    /**
     * Classifies the current Wi-Fi connection and returns its unquoted SSID only for
     * CONNECTED_ACCUROAM. Every path that reaches the classification broadcasts the chosen state,
     * while the earlier failures return null without broadcasting anything.
     */
    public String findHotspotSsid(final WifiManager wifiManager) {
        if (!WifiUtils.hasWifiStatePermission(this.context)) {
            if (AppLog.warnEnabled) {
                AppLog.logWarn(HotspotAuthenticator.logTag, "User must have removed required permission");
            }
            return null;
        }
        WifiInfo connectionInfo;
        try {
            // Any exception from the Wi-Fi service is logged and treated the same as having no
            // hotspot.
            connectionInfo = wifiManager.getConnectionInfo();
        } catch (Exception ex) {
            if (AppLog.errorEnabled) {
                AppLog.logTrackerError(HotspotAuthenticator.logTag, this.randomTracker, "Exception in getHotSpotAndInitialize", ex);
            }
            return null;
        }
        if (connectionInfo == null) {
            if (AppLog.debugEnabled) {
                AppLog.logTrackerDebug(HotspotAuthenticator.logTag, this.randomTracker, "getHotSpotAndInitialize: Null connectionInfo");
            }
            return null;
        }
        // The stripped SSID is used for the database lookups and the return value; the raw
        // getSSID() value is kept for the cache comparison below.
        final String stripQuotes = com.talrovel.client.ptesting.WifiUtils.stripQuotes(connectionInfo.getSSID());
        if (stripQuotes == null) {
            if (AppLog.debugEnabled) {
                AppLog.logTrackerDebug(HotspotAuthenticator.logTag, this.randomTracker, "getHotSpotAndInitialize: Null ssid.");
                if (connectionInfo.getSSID() != null) {
                    AppLog.logTrackerDebug(HotspotAuthenticator.logTag, this.randomTracker, "connectionInfo.getSSID()=" + connectionInfo.getSSID());
                } else {
                    AppLog.logTrackerDebug(HotspotAuthenticator.logTag, this.randomTracker, "connectionInfo.getSSID() was null");
                }
            }
            return null;
        }
        if (AppLog.debugEnabled) {
            AppLog.logTrackerDebug(HotspotAuthenticator.logTag, this.randomTracker, "getHotSpotAndInitialize: connectionInfo=" + connectionInfo);
        }
        final String bssid = connectionInfo.getBSSID();
        final int networkId = connectionInfo.getNetworkId();
        boolean lastIsOpen = false;
        boolean lastIsAccuEap = false;
        boolean lastIsAccuWpaPsk = false;
        boolean lastIsAccuWep = false;
        boolean b;
        // Cached flags are reused only when the same network id is reported again and the raw SSID
        // equals the stored one; a new id, the initial -1 or a renamed network forces a fresh
        // read. Example: network id 5 with the same quoted SSID as the previous evaluation of id 5
        // skips getConfiguredNetworks entirely.
        if (HotspotAuthenticator.lastNetworkId != networkId || HotspotAuthenticator.lastNetworkId == -1 || !HotspotAuthenticator.lastSsid.equals(connectionInfo.getSSID())) {
            b = true;
        } else {
            lastIsOpen = HotspotAuthenticator.lastIsOpen;
            lastIsAccuEap = HotspotAuthenticator.lastIsAccuEap;
            lastIsAccuWpaPsk = HotspotAuthenticator.lastIsAccuWpaPsk;
            lastIsAccuWep = HotspotAuthenticator.lastIsAccuWep;
            b = false;
        }
        if (b) {
            // Looks up the saved WifiConfiguration with the same network id. Without one the
            // connection cannot be classified, and the cache is left untouched.
            final WifiConfiguration wifiInfo = this.findConfigurationForNetwork(connectionInfo, wifiManager.getConfiguredNetworks());
            if (wifiInfo == null) {
                if (AppLog.errorEnabled) {
                    AppLog.logTrackerError(HotspotAuthenticator.logTag, this.randomTracker, "Can't find wifiInfo during trying to autheticate for ssid: " + stripQuotes);
                }
                return null;
            }
            HotspotAuthenticator.lastNetworkId = networkId;
            // The local and static copies are set together, so this call and later cached calls
            // see the same value.
            lastIsOpen = WifiUtils.isSecureConfiguration(wifiInfo);
            HotspotAuthenticator.lastIsOpen = lastIsOpen;
            if (wifiInfo == null || wifiInfo.SSID == null) {
                return null;
            }
            final String stripQuotes2 = com.talrovel.client.ptesting.WifiUtils.stripQuotes(wifiInfo.SSID);
            // The other three flags come from the SSID's stored SsidConfig. An SSID with no entry
            // resets the static flags, and the local ones stay false from their initialisation.
            final SsidConfig ssidByName = WifiUtils.getSsidByName(this.context, stripQuotes2);
            if (ssidByName != null) {
                lastIsAccuEap = (HotspotAuthenticator.lastIsAccuEap = WifiUtils.isSsidEnabled(ssidByName));
                lastIsAccuWpaPsk = (HotspotAuthenticator.lastIsAccuWpaPsk = WifiUtils.isSsidAutoConnect(ssidByName));
                lastIsAccuWep = (HotspotAuthenticator.lastIsAccuWep = WifiUtils.isSsidEapEnabled(ssidByName));
            } else {
                HotspotAuthenticator.lastIsAccuEap = false;
                HotspotAuthenticator.lastIsAccuWpaPsk = false;
                HotspotAuthenticator.lastIsAccuWep = false;
            }
            // Written after all the flags, so a later call can match the cache only once a full
            // evaluation has completed.
            HotspotAuthenticator.lastSsid = wifiInfo.SSID;
        }
        if (AppLog.debugEnabled) {
            AppLog.logTrackerDebug(HotspotAuthenticator.logTag, this.randomTracker, "Connected. SSID:" + stripQuotes + ", bssid:" + bssid + ", supplicantState:" + connectionInfo.getSupplicantState());
        }
        // Bit 0 of the stored state marks the SSID as an AccuROAM network and bit 1 as not banned,
        // as the log line below reports. A state of 3 sets both, and a state of 1 sets only the
        // first.
        final int ssidState = GeoClusters.getSsidState(this.context, stripQuotes);
        final boolean b2 = (ssidState & 0x1) == 0x1;
        final boolean b3 = (ssidState & 0x2) == 0x2;
        if (AppLog.debugEnabled) {
            AppLog.logTrackerDebug(HotspotAuthenticator.logTag, this.randomTracker, "SSID: " + stripQuotes + " is accuroam network: " + b2 + ", is accuroam not banned network: " + b3 + ", isOpen:" + lastIsOpen + ", isAccuEap:" + lastIsAccuEap + ", isAccuWpaPsk:" + lastIsAccuWpaPsk + ", isAccuWep:" + lastIsAccuWep);
        }
        ConnectionState connectionState;
        // b4 stays true on every branch except the two that abort, and it gates the runTests2 call
        // below.
        boolean b4;
        // If any of the four flags is set: bit 0 clear gives CONNECTED_USER_OPEN; bits 0 and 1 set
        // give CONNECTED_ACCUROAM unless roaming is refused; bit 0 without bit 1 gives
        // AUTHENTICATION_ABORTED. With no flag set the result is CONNECTED_USER_SECURE. Example: a
        // state of 1 with lastIsOpen true ends as AUTHENTICATION_ABORTED.
        if (lastIsOpen || lastIsAccuEap || lastIsAccuWpaPsk || lastIsAccuWep) {
            b4 = true;
            if (b2) {
                if (b3) {
                    connectionState = ConnectionState.CONNECTED_ACCUROAM;
                    // When allowRoaming reads false, a known network that is not banned is still
                    // aborted and runTests2 is skipped.
                    if (!AccuRoamPreferences.getBoolean(this.context, "allowRoaming")) {
                        if (AppLog.debugEnabled) {
                            AppLog.logTrackerDebug(HotspotAuthenticator.logTag, this.randomTracker, "SSID: " + stripQuotes + " is roaming network and roaming is not allowed.");
                        }
                        connectionState = ConnectionState.AUTHENTICATION_ABORTED;
                        b4 = false;
                    }
                } else {
                    connectionState = ConnectionState.AUTHENTICATION_ABORTED;
                    if (AppLog.debugEnabled) {
                        AppLog.logTrackerDebug(HotspotAuthenticator.logTag, this.randomTracker, "All hotspots " + stripQuotes + " are banned, abording authentication trigger.");
                    }
                    b4 = false;
                }
            } else {
                connectionState = ConnectionState.CONNECTED_USER_OPEN;
                if (AppLog.debugEnabled) {
                    AppLog.logTrackerDebug(HotspotAuthenticator.logTag, this.randomTracker, "SSID: " + stripQuotes + " not found in database - assuming open user home network, skipping.");
                }
            }
        } else {
            connectionState = ConnectionState.CONNECTED_USER_SECURE;
            b4 = true;
            if (AppLog.debugEnabled) {
                AppLog.logTrackerDebug(HotspotAuthenticator.logTag, this.randomTracker, "SSID: " + stripQuotes + " is personal secured hotspot, skipping.");
            }
        }
        if (b4) {
            AttSmartWifiLoader.runTests2();
        }
        String s;
        // Only a CONNECTED_ACCUROAM result passes its SSID on; both the broadcast and the return
        // value carry null for every other state.
        if (connectionState == ConnectionState.CONNECTED_ACCUROAM) {
            s = stripQuotes;
        } else {
            s = null;
        }
        this.broadcastConnectionState("getHotSpotAndInitialize", connectionState, s, false);
        if (AppLog.debugEnabled) {
            AppLog.logTrackerDebug(HotspotAuthenticator.logTag, this.randomTracker, "SSID: " + s + " returned for further processing.");
        }
        return s;
    }

    /**
     * Hands the login to WisprIntentService: s is the SSID extra, b goes into
     * EXTRA_ALLOW_AUTHENTICATED and b2 into EXTRA_TRIGGER_CALL_HOME. Returns YES once the service
     * start was requested, and NO when stopWispr is set or the start throws.
     */
    public AttemptResult startWisprService(final String s, final boolean b, final boolean b2) {
        if (AccuRoamPreferences.getBoolean(this.context, "stopWispr")) {
            if (AppLog.warnEnabled) {
                AppLog.logWarn(HotspotAuthenticator.logTag, "User have seen terms and conditions but has not accepted them. Not performing WISPr.");
            }
            return AttemptResult.NO;
        }
        try {
            final Intent intent = new Intent(this.context, WisprIntentService.class);
            intent.putExtra("SSID", s);
            intent.putExtra("EXTRA_WISPR_SERVICE_TYPE", WisprIntentService.ServiceType.LOGIN.toString());
            intent.putExtra("EXTRA_ALLOW_AUTHENTICATED", b);
            intent.putExtra("EXTRA_TRIGGER_CALL_HOME", b2);
            intent.putExtra("EXTRA_RANDOM_TRACKER", this.randomTracker);
            // The lock is acquired before startService and released in the catch if the start
            // throws, so a failed start does not leave it held.
            WakefulIntentService.acquireLock(this.context, WisprIntentService.class);
            this.context.startService(intent);
        } catch (Exception ex) {
            WakefulIntentService.releaseLock(this.context, WisprIntentService.class);
            return AttemptResult.NO;
        }
        return AttemptResult.YES;
    }

    /**
     * Runs the login synchronously through evaluateLoginState and reports the outcome to
     * ConnectionAnalytics. Once the registration and account checks pass, it returns YES whatever
     * the login result, so callers cannot read success from the return value.
     */
    public AttemptResult authenticateNow(final String s, final boolean b, final boolean b2) {
        if (AccuRoamPreferences.isRegistrationPending(this.context)) {
            if (AppLog.debugEnabled) {
                AppLog.logDebug(HotspotAuthenticator.logTag, "doWisprImmediately: User not registered. Skipping. Maybe has just re-registered or his account has been wiped out.");
            }
            return AttemptResult.NO;
        }
        // isAccountDisabled checks registration again before reading the stored account state.
        if (this.isAccountDisabled()) {
            return AttemptResult.NO;
        }
        final WisprResult wisprResult;
        final LoginStatus evaluateLoginState = this.evaluateLoginState(s, b, b2);
        // LOGIN_NOT_COMPLETE and the credential mismatch count as WISPR_FAILED; any other status,
        // including a completion without username and password, counts as SUCCESS_WITH_WISPR.
        switch (evaluateLoginState) {
            case LOGIN_NOT_COMPLETE:
            case LOGIN_COMPLETE_SERVER_REJECTS_CREDENTIALS_MISMATCH: {
                wisprResult = WisprResult.WISPR_FAILED;
                break;
            }
            default: {
                wisprResult = WisprResult.SUCCESS_WITH_WISPR;
                break;
            }
        }
        // isEnabled is read after the login has finished, so analytics are finalised only if the
        // feature is still enabled at that point.
        if (AccuRoamPreferences.isEnabled(this.context)) {
            ConnectionAnalytics.finaliseConnection(this.context, s, wisprResult);
        }
        // The iPass follow-up runs only for the two completed statuses, and only when the iPass
        // manager is available.
        if ((evaluateLoginState == LoginStatus.LOGIN_COMPLETE_WITH_NO_USERNAME_PASSWORD || evaluateLoginState == LoginStatus.LOGIN_COMPLETE_WITH_USERNAME_PASSWORD) && IPassSmartConnectManager.isAvailable(this.context)) {
            IPassSmartConnectManager.runTests3(1);
        }
        return AttemptResult.YES;
    }

    /**
     * True when registration is pending or the stored account state equals the DISABLED code. A
     * missing value defaults to the ENABLED code, so an account with no stored state counts as
     * enabled.
     */
    public boolean isAccountDisabled() {
        if (AccuRoamPreferences.isRegistrationPending(this.context)) {
            if (AppLog.debugEnabled) {
                AppLog.logDebug(HotspotAuthenticator.logTag, "isAccountDisabled: User not registered. Skipping. Maybe has just re-registered or his account has been wiped out.");
            }
            return true;
        }
        if (AccuRoamPreferences.getInt(this.context, "account_disabled_actual_state", CallHome.AccountState.ENABLED.getCode()) == CallHome.AccountState.DISABLED.getCode()) {
            if (AppLog.debugEnabled) {
                ContextLog.logDebug(this.context, HotspotAuthenticator.logTag, "Account Disabled, Skipping autentication.");
            }
            return true;
        }
        return false;
    }

    /**
     * Saves the state first, then sends a local broadcast and either starts
     * OnAuthorizeReceiverService or calls its handler directly, depending on useService. str only
     * labels the log line, s is the SSID extra and b the credentials-and-time extra. Runtime
     * failures are logged and swallowed, so a failure after the save leaves the stored state
     * updated without any broadcast.
     */
    public void broadcastConnectionState(final String str, final ConnectionState connectionState, final String s, final boolean b) {
        if (AppLog.debugEnabled) {
            AppLog.logTrackerDebug(HotspotAuthenticator.logTag, this.randomTracker, str + ": Broadcasting connection state: " + connectionState + " ssid: " + s + " and " + b);
        }
        try {
            AccuRoamPreferences.setEnumPreference(this.context, connectionState);
            // The action is prefixed with the package name, so receivers must register for the
            // same prefixed string.
            final Intent intent = new Intent(this.context.getPackageName() + ".receivers.ACTION_CONNECTION_STATE");
            intent.putExtra("EXTRA_CONNECTION_STATE", connectionState);
            intent.putExtra("SSID", s);
            intent.putExtra("EXTRA_CREDENTIALS_AND_TIME_INFO", b);
            LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
            if (this.useService) {
                final Intent intent2 = new Intent(this.context, OnAuthorizeReceiverService.class);
                intent2.putExtra("EXTRA_CONNECTION_STATE", connectionState);
                intent2.putExtra("SSID", s);
                intent2.putExtra("EXTRA_CREDENTIALS_AND_TIME_INFO", b);
                try {
                    // A failed service start is caught on its own, so the local broadcast already
                    // sent still stands.
                    this.context.startService(intent2);
                } catch (Exception ex) {
                    if (AppLog.errorEnabled) {
                        AppLog.logError(HotspotAuthenticator.logTag, "Exception calling startService: " + ex.getMessage(), ex);
                    }
                }
            } else {
                OnAuthorizeReceiverService.handleConnectionState(this.context, connectionState, s, b, this.randomTracker);
            }
        } catch (RuntimeException ex2) {
            if (AppLog.errorEnabled) {
                AppLog.logTrackerError(HotspotAuthenticator.logTag, this.randomTracker, "sendConnectionBroadcast got RuntimeException", ex2);
            }
        }
    }

    /**
     * Returns the first configured network whose networkId matches the connection's. A null
     * wifiInfo or list ends the search with null, and a null entry in the list is skipped by its
     * own catch.
     */
    public WifiConfiguration findConfigurationForNetwork(final WifiInfo wifiInfo, final List<WifiConfiguration> list) {
        try {
            final int networkId = wifiInfo.getNetworkId();
            for (final WifiConfiguration wifiConfiguration : list) {
                try {
                    if (wifiConfiguration.networkId == networkId) {
                        return wifiConfiguration;
                    }
                } catch (NullPointerException ex) {
                    // skip null entries
                }
            }
        } catch (NullPointerException ex2) {
            // no connection info or no configured networks
        }
        return null;
    }

    /**
     * Formats each address field of the current DHCP lease for the debug log. It is called only
     * when debug logging is on, and its caller ignores any exception it throws.
     */
    private void logDhcpInfo() {
        final DhcpInfo dhcpInfo = ((WifiManager) this.context.getSystemService("wifi")).getDhcpInfo();
        if (dhcpInfo != null) {
            AppLog.logDebug(HotspotAuthenticator.logTag, "DhcpInfo DNS 1: " + Formatter.formatIpAddress(dhcpInfo.dns1));
            AppLog.logDebug(HotspotAuthenticator.logTag, "DhcpInfo DNS 2: " + Formatter.formatIpAddress(dhcpInfo.dns2));
            AppLog.logDebug(HotspotAuthenticator.logTag, "DhcpInfo gateway: " + Formatter.formatIpAddress(dhcpInfo.gateway));
            AppLog.logDebug(HotspotAuthenticator.logTag, "DhcpInfo ipAddress: " + Formatter.formatIpAddress(dhcpInfo.ipAddress));
            AppLog.logDebug(HotspotAuthenticator.logTag, "DhcpInfo netmask: " + Formatter.formatIpAddress(dhcpInfo.netmask));
            AppLog.logDebug(HotspotAuthenticator.logTag, "DhcpInfo serverAddress: " + Formatter.formatIpAddress(dhcpInfo.serverAddress));
            AppLog.logDebug(HotspotAuthenticator.logTag, "DhcpInfo leaseDuration = " + Integer.toString(dhcpInfo.leaseDuration));
        }
    }

    /**
     * Decides from the stored connection state whether a WISPr login should run now. It proceeds
     * when wisprAllowConnecting is on and the state is CONNECTED_UNKNOWN, when the state is in
     * loginBlockingStates, or when b is true and the state is AUTHENTICATED. Otherwise
     * AUTHENTICATED returns LOGIN_COMPLETE_WITH_NO_USERNAME_PASSWORD and any other state
     * LOGIN_NOT_COMPLETE. Example: a stored AUTHENTICATED with b false returns at once, while with
     * b true it logs in again.
     */
    public LoginStatus evaluateLoginState(final String s, final boolean b, final boolean b2) {
        final ConnectionState enumPreference = AccuRoamPreferences.getEnumPreference(this.context, ConnectionState.CONNECTED_UNKNOWN);
        if (ConfigFlags.wisprAllowConnecting() && enumPreference.equals(ConnectionState.CONNECTED_UNKNOWN)) {
            if (AppLog.debugEnabled) {
                AppLog.logDebug(HotspotAuthenticator.logTag, "Allowing connecting state, don't return");
            }
        } else if (!enumPreference.isIn(HotspotAuthenticator.loginBlockingStates) && (!b || !enumPreference.equals(ConnectionState.AUTHENTICATED))) {
            if (enumPreference.equals(ConnectionState.AUTHENTICATED)) {
                if (AppLog.debugEnabled) {
                    AppLog.logTrackerDebug(HotspotAuthenticator.logTag, this.randomTracker, "state is: " + enumPreference + ". pinhole used (" + LoginStatus.LOGIN_NOT_COMPLETE + ")");
                }
                return LoginStatus.LOGIN_COMPLETE_WITH_NO_USERNAME_PASSWORD;
            }
            if (AppLog.errorEnabled) {
                AppLog.logTrackerError(HotspotAuthenticator.logTag, this.randomTracker, "Invalid state: " + enumPreference + ". Aborting authetication, pinhole used (" + LoginStatus.LOGIN_NOT_COMPLETE + ")");
            }
            return LoginStatus.LOGIN_NOT_COMPLETE;
        }
        try {
            if (AppLog.debugEnabled) {
                this.logDhcpInfo();
            }
        } catch (Exception ex) {
            // DHCP details are only logged
        }
        // b2 becomes performWisprLogin's call-home flag, and the from-logoff flag is always false
        // on this path.
        return this.performWisprLogin(s, b2, false);
    }

    /**
     * Logs in to s by trying each credential profile for the routed SSID until one succeeds or an
     * error ends the loop, then saves and announces the final state. b requests call-home after
     * success. b2 marks a call coming from processPinholeLogout, which keeps an
     * already-authenticated reply from starting another pinhole logout, so the recursion goes at
     * most one level deep. The null-SSID, unknown-SSID and SSID-mismatch returns leave
     * AUTHENTICATING as the last state saved.
     */
    public LoginStatus performWisprLogin(final String s, final boolean b, final boolean b2) {
        String s2 = s;
        // With wisprConnSsid on, the SSID connected at this moment replaces the caller's value,
        // and it may then be null.
        if (ConfigFlags.wisprConnSsid()) {
            s2 = com.talrovel.client.ptesting.WifiUtils.getCurrentSsid(this.context);
            if (AppLog.debugEnabled) {
                AppLog.logTrackerDebug(HotspotAuthenticator.logTag, this.randomTracker, "New behaviour, checking connected SSID and this is " + s2);
            }
        } else if (AppLog.debugEnabled) {
            AppLog.logTrackerDebug(HotspotAuthenticator.logTag, this.randomTracker, "Old behaviour, leaving SSID " + s + " [connected was " + com.talrovel.client.ptesting.WifiUtils.getCurrentSsid(this.context) + "- not used]");
        }
        this.broadcastConnectionState("connect entry", ConnectionState.AUTHENTICATING, s2, false);
        // These defaults describe a failed attempt and stay as they are if no profile runs. With
        // an empty credential list, for example, the failure time is recorded but no failure
        // notification is raised.
        LoginStatus loginStatus = LoginStatus.LOGIN_NOT_COMPLETE;
        ConnectionState connectionState = ConnectionState.AUTHENTICATION_FAILED;
        if (AppLog.debugEnabled) {
            AppLog.logTrackerDebug(HotspotAuthenticator.logTag, this.randomTracker, "isPurchase [" + this.purchaseFlow + "] and fromPinholeLogoff [" + b2 + "] and ssid [" + s2 + "]");
        }
        if (s2 == null) {
            if (AppLog.debugEnabled) {
                AppLog.logTrackerDebug(HotspotAuthenticator.logTag, this.randomTracker, "return as ssid null");
            }
            NotificationHelper.notifyDisconnect2(this.context);
            return loginStatus;
        }
        // Recomputed on each call: true only for a purchase flow that is not coming from a pinhole
        // logoff. The nested call from processPinholeLogout therefore sets it to false, and
        // isLoginAborted later reads that value.
        this.pinholeLogin = (this.purchaseFlow && !b2);
        if (AppLog.debugEnabled) {
            AppLog.logTrackerDebug(HotspotAuthenticator.logTag, this.randomTracker, "pinholeUserName is " + this.pinholeLogin);
        }
        LatLng2 latLng2;
        if (this.lastLocation != null) {
            latLng2 = new LatLng2(this.lastLocation.getLatitude(), this.lastLocation.getLongitude());
        } else {
            latLng2 = null;
        }
        // The routed SSID is chosen using the last known position when there is one. No match ends
        // the attempt before any state other than AUTHENTICATING is saved.
        final SsidConfig routedSsid = WifiUtils.getRoutedSsid(this.context, s2, latLng2);
        if (routedSsid == null) {
            if (AppLog.debugEnabled) {
                AppLog.logTrackerDebug(HotspotAuthenticator.logTag, this.randomTracker, "return as ssid not in db");
            }
            return loginStatus;
        }
        // set when the attempt failed and a failure notification is due
        boolean endParentMethodCalled = false;
        // Every credential lookup failure caught below ends as AUTHENTICATION_ABORTED with a
        // failure notification; list then stays null and the login loop is skipped.
        List<NetworkProfile> list = null;
        try {
            list = SimCredentials.getCredentials(this.context, routedSsid, this.pinholeLogin, false);
        } catch (ServiceException ex) {
            connectionState = ConnectionState.AUTHENTICATION_ABORTED;
            if (AppLog.errorEnabled) {
                AppLog.logTrackerError(HotspotAuthenticator.logTag, this.randomTracker, ex.getMessage());
            }
            endParentMethodCalled = true;
        } catch (ServiceMessageException ex2) {
            connectionState = ConnectionState.AUTHENTICATION_ABORTED;
            if (AppLog.errorEnabled) {
                AppLog.logTrackerError(HotspotAuthenticator.logTag, this.randomTracker, ex2.getMessage());
            }
            endParentMethodCalled = true;
        } catch (AccuroamException ex3) {
            if (AppLog.errorEnabled) {
                AppLog.logError(HotspotAuthenticator.logTag, "UsernamePasswordNotSetException in doWisprServicePart", ex3);
            }
            connectionState = ConnectionState.AUTHENTICATION_ABORTED;
            endParentMethodCalled = true;
        } catch (IllegalStateException ex4) {
            connectionState = ConnectionState.AUTHENTICATION_ABORTED;
            if (AppLog.errorEnabled) {
                AppLog.logTrackerError(HotspotAuthenticator.logTag, this.randomTracker, ex4.getMessage());
            }
            endParentMethodCalled = true;
        }
        // Set only when login is rejected for a time-based paid service whose time has run out,
        // and sent as EXTRA_CREDENTIALS_AND_TIME_INFO in the final broadcast.
        boolean credentialsAndTimeInfo = false;
        if (list != null) {
            // The counter is incremented once per run that obtained a credential list, before any
            // login is tried, so it counts attempts rather than successes.
            AccuRoamPreferences.incrementWisprLoginCounter(this.context);
            for (final NetworkProfile networkProfile : list) {
                final String eapMethod = networkProfile.getEapMethod();
                final boolean autoConnect = networkProfile.getAutoConnect();
                final SsidMatcher portalSettings = this.getPortalSettings(s2);
                if (AppLog.infoEnabled) {
                    AppLog.logTrackerInfo(HotspotAuthenticator.logTag, this.randomTracker, "wisprService.connect(" + portalSettings.label + ", " + AppLog.sanitize(networkProfile.getSsid()) + ", <password ****>, " + s2 + ")");
                }
                // Reset from configuration before every login, because checkReachability leaves
                // the limit at 1.
                this.wisprClient.setPollLimit(AccuRoamPreferences.getConfigInt(this.context, ConfigKey.CONFIG_WISPR_RETRIES));
                try {
                    // On success, login returns the logoff URL at index 0 and an SSID at index 1.
                    // The SSID replaces s2 when both are non-null and differ, so later storage and
                    // logs use it.
                    final String[] login = this.wisprClient.login(portalSettings, networkProfile.getSsid(), networkProfile.getIdentity(), true, routedSsid.getSsid(), eapMethod, autoConnect);
                    final String logOffUrl = login[0];
                    if (AppLog.infoEnabled) {
                        AppLog.logTrackerInfo(HotspotAuthenticator.logTag, this.randomTracker, "returns logOutUrl = " + AppLog.sanitize(logOffUrl) + " and ssid " + login[1]);
                    }
                    if (s2 != null && login[1] != null && !s2.equals(login[1])) {
                        s2 = login[1];
                    }
                    // The logoff URL is always saved. A purchase flow also records it per tracker
                    // and SSID for processPinholeLogout, while other flows clear any pending
                    // pinhole logout for this tracker.
                    AccuRoamPreferences.setString(this.context, AccuRoamPreferences.getLogoutUrlKey(), logOffUrl);
                    if (this.purchaseFlow) {
                        AccuRoamPreferences.addPinholeSsid(this.context, this.randomTracker, s2, logOffUrl);
                    } else {
                        AccuRoamPreferences.clearPinholeLogout(this.context, this.randomTracker);
                    }
                    connectionState = ConnectionState.AUTHENTICATED;
                    loginStatus = LoginStatus.LOGIN_COMPLETE_WITH_USERNAME_PASSWORD;
                    if (AppLog.infoEnabled) {
                        AppLog.logTrackerInfo(HotspotAuthenticator.logTag, this.randomTracker, "WISPR: successfully authenticated to " + s2 + " hotspot, wisprLoginStatus: " + loginStatus);
                    }
                    // On API level 23 and above, WifiUtils gets an extra success hook after the
                    // login.
                    if (Build.VERSION.SDK_INT >= 23) {
                        WifiUtils.onWisprLoginSucceeded(this.context);
                    }
                    break;
                } catch (AlreadyAuthenticatedException ex3) {
                    s2 = com.talrovel.client.ptesting.WifiUtils.getCurrentSsid(this.context);
                    if (AppLog.errorEnabled) {
                        AppLog.logTrackerError(HotspotAuthenticator.logTag, this.randomTracker, "WISPR: We got already authenticated response from " + s2 + " hotspot.");
                    }
                    if (AccuRoamPreferences.getInPurchaseFlow(this.context) == 1) {
                        if (AppLog.debugEnabled) {
                            AppLog.logTrackerDebug(HotspotAuthenticator.logTag, this.randomTracker, "In purchase flow so already authenticated is ok, no pinhole_logout");
                        }
                        connectionState = ConnectionState.AUTHENTICATED;
                        loginStatus = LoginStatus.LOGIN_COMPLETE_WITH_NO_USERNAME_PASSWORD;
                    } else if (!b2) {
                        if (AppLog.debugEnabled) {
                            AppLog.logTrackerDebug(HotspotAuthenticator.logTag, this.randomTracker, "Check pinhole_logout");
                        }
                        if (this.processPinholeLogout(true, eapMethod, -1)) {
                            connectionState = ConnectionState.AUTHENTICATED;
                            loginStatus = LoginStatus.LOGIN_COMPLETE_WITH_NO_USERNAME_PASSWORD;
                        } else if (this.checkReachability(s2, "AlreadyAuthenticated")) {
                            connectionState = ConnectionState.AUTHENTICATED;
                            loginStatus = LoginStatus.LOGIN_COMPLETE_WITH_NO_USERNAME_PASSWORD;
                        }
                    } else {
                        connectionState = ConnectionState.AUTHENTICATED;
                        loginStatus = LoginStatus.LOGIN_COMPLETE_WITH_NO_USERNAME_PASSWORD;
                    }
                    break;
                } catch (AuthenticationException ex5) {
                    if (AppLog.debugEnabled) {
                        AppLog.logTrackerDebug(HotspotAuthenticator.logTag, this.randomTracker, "WISPR: InvalidCredentialsException");
                    }
                    if (FeatureFlags.isTimeBasedPaidService(this.context) && AccuRoamPreferences.isDtsTimeExpired(this.context)) {
                        if (AppLog.debugEnabled) {
                            AppLog.logTrackerDebug(HotspotAuthenticator.logTag, this.randomTracker, "WISPR: zero time remaining");
                        }
                        loginStatus = LoginStatus.LOGIN_COMPLETE_SERVER_REJECTS_CREDENTIALS_MISMATCH;
                        credentialsAndTimeInfo = true;
                    } else {
                        endParentMethodCalled = true;
                    }
                    continue;
                } catch (SsidMismatchException ex2) {
                    if (AppLog.infoEnabled) {
                        AppLog.logTrackerInfo(HotspotAuthenticator.logTag, this.randomTracker, "WISPR: caught SsidMismatchExcetion");
                    }
                    if (AppLog.errorEnabled) {
                        AppLog.logTrackerError(HotspotAuthenticator.logTag, this.randomTracker, ex2.getMessage(), ex2);
                    }
                    return loginStatus;
                } catch (WisprException ex6) {
                    if (AppLog.infoEnabled) {
                        AppLog.logTrackerInfo(HotspotAuthenticator.logTag, this.randomTracker, "WISPR: caught WisprException");
                    }
                    if (AppLog.errorEnabled) {
                        AppLog.logTrackerError(HotspotAuthenticator.logTag, this.randomTracker, ex6.getMessage(), ex6);
                    }
                    if (!AccuRoamPreferences.isDtsTimeExpired(this.context)) {
                        endParentMethodCalled = true;
                    }
                    break;
                } catch (AuthStateException ex7) {
                    if (AppLog.infoEnabled) {
                        AppLog.logTrackerInfo(HotspotAuthenticator.logTag, this.randomTracker, "WISPR: caught HttpTargetHostNullException");
                    }
                    if (AppLog.errorEnabled) {
                        AppLog.logTrackerError(HotspotAuthenticator.logTag, this.randomTracker, ex7.getMessage(), ex7);
                    }
                    if (!AccuRoamPreferences.isDtsTimeExpired(this.context)) {
                        endParentMethodCalled = true;
                    }
                    break;
                } catch (IllegalStateException ex8) {
                    if (AppLog.errorEnabled) {
                        AppLog.logTrackerError(HotspotAuthenticator.logTag, this.randomTracker, ex8.getMessage(), ex8);
                    }
                    connectionState = ConnectionState.AUTHENTICATION_ABORTED;
                    endParentMethodCalled = true;
                    break;
                } catch (Exception ex9) {
                    if (AppLog.errorEnabled) {
                        AppLog.logTrackerError(HotspotAuthenticator.logTag, this.randomTracker, ex9.getMessage(), ex9);
                    }
                    if (AppLog.infoEnabled) {
                        AppLog.logTrackerInfo(HotspotAuthenticator.logTag, this.randomTracker, "WISPR: caught Exception");
                    }
                    if (!AccuRoamPreferences.isDtsTimeExpired(this.context)) {
                        endParentMethodCalled = true;
                    }
                    break;
                } finally {
                    if (AppLog.infoEnabled) {
                        AppLog.logTrackerInfo(HotspotAuthenticator.logTag, this.randomTracker, "WISPR: current connection state is " + connectionState.toString() + " after connection try to " + s2 + " hotspot with " + AppLog.sanitize(networkProfile.getSsid()));
                    }
                }
            }
        }
        if (AppLog.debugEnabled) {
            AppLog.logTrackerDebug(HotspotAuthenticator.logTag, this.randomTracker, "WISPR: connectionState:" + connectionState);
        }
        // Only a plain failure is recorded with its time and SSID; ABORTED results, such as
        // credential lookup errors, are not.
        if (connectionState == ConnectionState.AUTHENTICATION_FAILED) {
            AccuRoamPreferences.setLastAuthFailTime(this.context);
            AccuRoamPreferences.setString(this.context, "last_auth_fail_ssid", s2);
        }
        if (endParentMethodCalled) {
            NotificationHelper.notifyAuthFailure2(this.context);
        }
        if (connectionState == ConnectionState.AUTHENTICATED) {
            // The connected notification is told whether the caller's original s is marked
            // connected in GeoClusters; any replacement of s2 is not used here.
            NotificationHelper.notifyConnected2(this.context, GeoClusters.isSsidConnected(this.context, s));
        }
        // The follow-up block runs only while the stored state is AUTHENTICATING or
        // CONNECTED_ACCUROAM. If another writer, such as the nested login from
        // processPinholeLogout, saved a different state, the final broadcast, the browser and
        // call-home are all skipped.
        final ConnectionState enumPreference = AccuRoamPreferences.getEnumPreference(this.context, ConnectionState.NOT_CONNECTED);
        if (enumPreference == ConnectionState.AUTHENTICATING || enumPreference == ConnectionState.CONNECTED_ACCUROAM) {
            boolean b3 = AccuRoamPreferences.getBoolean(this.context, "disconnect_after_failed_wispr");
            boolean b4 = AccuRoamPreferences.getBoolean(this.context, "open_browser_portal");
            // A flagged failure on an SSID that GeoClusters marks connected overrides both
            // preferences. Example: with disconnect_after_failed_wispr true and
            // open_browser_portal false, there is no final broadcast and the browser path is
            // taken.
            if (GeoClusters.isSsidConnected(this.context, s) && endParentMethodCalled) {
                if (AppLog.infoEnabled) {
                    AppLog.logTrackerInfo(HotspotAuthenticator.logTag, this.randomTracker, "WISPR: failed to authenticate and its an open or portal hotspot - will open browser if foregrounded");
                }
                b3 = false;
                b4 = true;
            }
            // The final state is broadcast only on this branch; otherwise it is just saved below
            // without notifying receivers.
            if (b3) {
                this.broadcastConnectionState("connect end", connectionState, s2, credentialsAndTimeInfo);
            } else if (b4) {
                try {
                    // The portal URL is opened only while the app is in the foreground. Any error
                    // raised here is logged at info level and does not stop the rest of the
                    // method.
                    if (isAppInForeground(this.context)) {
                        if (AppLog.infoEnabled) {
                            AppLog.logTrackerInfo(HotspotAuthenticator.logTag, this.randomTracker, "WISPR: Opening browser");
                        }
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AccuRoamPreferences.getStringOrNull(this.context, "browser_portal_url")));
                        // Starting an activity from a non-activity context requires NEW_TASK.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        this.context.startActivity(intent);
                    }
                } catch (Exception ex5) {
                    if (AppLog.infoEnabled) {
                        AppLog.logInfo(HotspotAuthenticator.logTag, "Error opening browser: " + ex5.getMessage());
                    }
                }
            }
            // Call-home is triggered only after a success with b set, through
            // CallHomeWakefulService or inline depending on useService.
            if (connectionState.equals(ConnectionState.AUTHENTICATED) && b) {
                if (this.useService) {
                    try {
                        final Intent intent2 = new Intent(this.context, CallHomeWakefulService.class);
                        intent2.putExtra("callHomeAlarmTrigger", CallHome.CallHomeTrigger.SUCCESSFUL_AUTHORIZATION.toString());
                        this.context.startService(intent2);
                    } catch (Exception ex6) {
                        if (AppLog.errorEnabled) {
                            AppLog.logError(HotspotAuthenticator.logTag, "Exception: ", ex6);
                        }
                    }
                } else {
                    new CallHome(this.context).doCallHome(CallHome.CallHomeTrigger.SUCCESSFUL_AUTHORIZATION, null);
                }
            }
        }
        // Saved without a broadcast, so receivers learn the final state only through the broadcast
        // branch above.
        AccuRoamPreferences.setEnumPreference(this.context, connectionState);
        if (AppLog.infoEnabled) {
            AppLog.logTrackerInfo(HotspotAuthenticator.logTag, this.randomTracker, "return wisprLoginStatus: " + loginStatus + ". Saved connection state: " + connectionState);
        }
        return loginStatus;
    }

    /**
     * Returns true when the tracker n falls within purchase time and the last performWisprLogin
     * left pinholeLogin false. After logging, n is reused to hold 1 or 0 for the result.
     */
    public boolean isLoginAborted(int n) {
        if (AccuRoamPreferences.isInPurchaseTime(this.context, n) && !this.pinholeLogin) {
            if (AppLog.debugEnabled) {
                AppLog.logTrackerDebug(HotspotAuthenticator.logTag, n, "returning isLoginAborted true");
            }
            n = 1;
        } else {
            if (AppLog.debugEnabled) {
                AppLog.logTrackerDebug(HotspotAuthenticator.logTag, n, "returning isLoginAborted false");
            }
            n = 0;
        }
        return n != 0;
    }

    /**
     * Probes the stored test URL with a single poll and reports whether it is reached directly;
     * str2 only labels the log lines. The poll limit stays at 1 afterwards until performWisprLogin
     * resets it.
     */
    private boolean checkReachability(final String str, final String str2) {
        if (AppLog.debugEnabled) {
            AppLog.logTrackerDebug(HotspotAuthenticator.logTag, this.randomTracker, "ssid is " + str);
        }
        if (str == null) {
            return false;
        }
        final SsidMatcher portalSettings = this.getPortalSettings(str);
        if (AppLog.debugEnabled) {
            AppLog.logTrackerDebug(HotspotAuthenticator.logTag, this.randomTracker, "testUrl is " + portalSettings.label);
        }
        this.wisprClient.setPollLimit(1);
        // When the check result is absent, the method reports the URL as not reachable.
        if (portalSettings == null) {
            return false;
        }
        if (this.wisprClient.isTestUrlDirect(portalSettings, true, str, null, false)) {
            if (AppLog.debugEnabled) {
                AppLog.logTrackerDebug(HotspotAuthenticator.logTag, this.randomTracker, str2 + " " + portalSettings.label + " is reachable");
            }
            return true;
        }
        if (AppLog.debugEnabled) {
            AppLog.logTrackerDebug(HotspotAuthenticator.logTag, this.randomTracker, str2 + " " + portalSettings.label + " is NOT reachable!!!");
        }
        return false;
    }

    /**
     * Stores NOT_CONNECTED before anything else, so the state is saved even if the logoff request
     * fails, and logoff errors are only logged. Wi-Fi is dropped only when b is set and Wi-Fi was
     * already connected on entry.
     */
    public void disconnectFromHotspot(final String str, final boolean b) {
        final boolean wifiNetworkConnected = WifiUtils.isWifiNetworkConnected(this.context);
        AccuRoamPreferences.setEnumPreference(this.context, ConnectionState.NOT_CONNECTED);
        if (AppLog.infoEnabled) {
            AppLog.logInfo(HotspotAuthenticator.logTag, "WISPR: doDisconnect [" + b + "] and connected [" + wifiNetworkConnected + "] and logOffUrl [" + AppLog.sanitize(str) + "]");
        }
        if (!StringUtils.isBlank(str)) {
            try {
                if (AppLog.infoEnabled) {
                    AppLog.logInfo(HotspotAuthenticator.logTag, "WISPR: logoff from current hotspot by hiting the following url: " + AppLog.sanitize(str));
                }
                this.wisprService.getPage(str, null);
            } catch (Exception ex) {
                if (AppLog.warnEnabled) {
                    AppLog.logWarn(HotspotAuthenticator.logTag, "WISPR: Error during log off", ex);
                }
            }
        } else if (AppLog.infoEnabled) {
            AppLog.logInfo(HotspotAuthenticator.logTag, "WISPR: logoff attempt not performed from current hotspot because of blank logoff url.");
        }
        if (b && wifiNetworkConnected) {
            WifiUtils.disconnectWifi(this.context);
        }
    }

    /**
     * Replays the pinhole logoff URL stored for the current SSID and tracker, then, when n is -1,
     * logs in again through performWisprLogin with the from-logoff flag. Returns true when no
     * logoff URL is stored, and false for a null SSID or once a URL was found. The stored pinhole
     * SSID is removed when checkReachability is true, or when a logoff was sent and the test URL
     * became unreachable.
     */
    public boolean processPinholeLogout(final boolean checkReachability, final String s, final int n) {
        final String currentSsidWithoutQuotes2 = com.talrovel.client.ptesting.WifiUtils.getCurrentSsid(this.context);
        boolean removeSsid = true;
        boolean logoffAttempted = false;
        boolean result = true;
        try {
            this.inPinholeLogout = true;
            if (AppLog.debugEnabled) {
                AppLog.logTrackerDebug(HotspotAuthenticator.logTag, this.randomTracker, "Process Pinhole logouts ssid is " + currentSsidWithoutQuotes2 + " and set inPinHoleLogout true");
            }
            if (currentSsidWithoutQuotes2 == null) {
                return false;
            }
            final String pinholeLogoutUrl = AccuRoamPreferences.getPinholeLogoutUrl(this.context, this.randomTracker, currentSsidWithoutQuotes2);
            if (AppLog.debugEnabled) {
                AppLog.logTrackerDebug(HotspotAuthenticator.logTag, this.randomTracker, "Pinhole logout URL is " + pinholeLogoutUrl);
            }
            if (StringUtils.isBlank(pinholeLogoutUrl)) {
                if (AppLog.debugEnabled) {
                    AppLog.logTrackerDebug(HotspotAuthenticator.logTag, this.randomTracker, "logOffUrl is blank, returning");
                }
                return true;
            }
            // From here on the result is false, even when the logoff and the nested login succeed.
            result = false;
            if (!WifiUtils.isWifiNetworkConnected(this.context) && AppLog.debugEnabled) {
                AppLog.logTrackerDebug(HotspotAuthenticator.logTag, this.randomTracker, "Not connected, not doing logoff");
            }
            // The logoff page is requested only when the test URL is reachable first and the SSID
            // still has a stored entry; s is passed as getPage's second argument.
            if (this.checkReachability(currentSsidWithoutQuotes2, "LOGOFF Before")) {
                logoffAttempted = true;
                if (WifiUtils.getSsidByName(this.context, currentSsidWithoutQuotes2) == null) {
                    return false;
                }
                final String page = this.wisprService.getPage(pinholeLogoutUrl, s);
                if (AppLog.debugEnabled) {
                    AppLog.logTrackerDebug(HotspotAuthenticator.logTag, this.randomTracker, "Response is " + page);
                }
            }
            if (AppLog.warnEnabled) {
                AppLog.logTrackerWarn(HotspotAuthenticator.logTag, this.randomTracker, "WISPR: after LOGOFF success");
            }
            // n = -1 asks for the follow-up login. It runs with b2 true, so an
            // already-authenticated reply there cannot start another pinhole logout.
            if (n == -1) {
                if (AppLog.warnEnabled) {
                    AppLog.logTrackerWarn(HotspotAuthenticator.logTag, this.randomTracker, "skipUntilTracker is not set so do wispr");
                }
                this.performWisprLogin(currentSsidWithoutQuotes2, true, true);
            }
        } catch (Exception ex) {
            if (AppLog.warnEnabled) {
                AppLog.logTrackerWarn(HotspotAuthenticator.logTag, this.randomTracker, "WISPR: Exception:" + ex.getStackTrace());
            }
        } finally {
            // after a logoff attempt, keep the SSID stored only if the test URL is still reachable
            if (logoffAttempted) {
                try {
                    // recordLogoffStats receives true when the test URL is unreachable after the
                    // logoff and false when it is still reachable; an exception during this check
                    // keeps the stored SSID.
                    if (!this.checkReachability(currentSsidWithoutQuotes2, "LOGOFF After")) {
                        AccuRoamPreferences.recordLogoffStats(this.context, this.randomTracker, currentSsidWithoutQuotes2, Boolean.valueOf(true));
                    } else {
                        AccuRoamPreferences.recordLogoffStats(this.context, this.randomTracker, currentSsidWithoutQuotes2, Boolean.valueOf(false));
                        removeSsid = false;
                    }
                } catch (Exception ex2) {
                    if (AppLog.warnEnabled) {
                        AppLog.logTrackerWarn(HotspotAuthenticator.logTag, this.randomTracker, "WISPR: Exception in finally:" + ex2.getStackTrace());
                    }
                    removeSsid = false;
                }
            } else {
                removeSsid = false;
            }
            // checkReachability true forces removal whatever the logoff outcome, while a null SSID
            // never touches storage.
            if (currentSsidWithoutQuotes2 != null && (checkReachability || removeSsid)) {
                AccuRoamPreferences.removePinholeSsid(this.context, this.randomTracker, currentSsidWithoutQuotes2);
            }
            if (AppLog.debugEnabled) {
                AppLog.logTrackerDebug(HotspotAuthenticator.logTag, this.randomTracker, "set inPinHoleLogout false");
            }
            // Reset in finally, so the early returns and exceptions above cannot leave the flag
            // set.
            this.inPinholeLogout = false;
        }
        return result;
    }

    public boolean isInPinholeLogout() {
        return this.inPinholeLogout;
    }

    private SsidMatcher getPortalSettings(final String s) {
        return AccuRoamPreferences.getInternetCheckResult(this.context);
    }

    /**
     * On API level 21 and above, scans the running processes with importance 100, which is
     * IMPORTANCE_FOREGROUND, for one whose package list includes this package. Below 21 it
     * compares the package of the top task's activity, ignoring case.
     */
    private static boolean isAppInForeground(final Context context) {
        final ActivityManager activityManager = (ActivityManager) context.getSystemService("activity");
        final String packageName = context.getPackageName();
        boolean b = false;
        if (Build.VERSION.SDK_INT >= 21) {
            for (final ActivityManager.RunningAppProcessInfo runningAppProcessInfo : activityManager.getRunningAppProcesses()) {
                if (runningAppProcessInfo.importance == 100) {
                    for (final String anObject : runningAppProcessInfo.pkgList) {
                        if (anObject.equals(packageName)) {
                            b = true;
                        }
                    }
                }
            }
        } else {
            b = (packageName.equalsIgnoreCase(activityManager.getRunningTasks(1).get(0).topActivity.getPackageName()));
        }
        return b;
    }

    /**
     * PENDING is returned when iPass is available or no AccuROAM SSID was found. NO is returned
     * when auto connect is disabled, stopWispr is set, registration is pending, the account is
     * disabled or the service start failed. YES is returned when a service start was requested or
     * an inline login ran, whatever its outcome.
     */
    public enum AttemptResult
    {
        YES(1),
        NO(2),
        PENDING(3);

        int value;

        private AttemptResult(int value) {
            this.value = value;
        }
    }
}
