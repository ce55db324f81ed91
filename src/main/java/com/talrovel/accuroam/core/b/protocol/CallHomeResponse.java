/*
 * Parses the periodic call-home reply: each key=value line sets a typed field and is copied into
 * the parameter map, and then the megabyte counters are checked as a pair. The constructor runs
 * the whole parse, so the stream is read and closed and the getters are ready once construction
 * returns. A non-numeric integer value or a bad server key makes the constructor throw. Fields
 * whose key is absent keep their defaults: null, 0, false, or -1 for the megabyte counters.
 */
package com.talrovel.accuroam.core.b.protocol;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.CallHome;

import java.io.InputStream;
import java.net.URLDecoder;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

public class CallHomeResponse extends BaseResponse {
    private final static String LOG_TAG2 = AccuRoamPreferences.getTag(CallHomeResponse.class);

    private String sessionTimeLeft = null;
    private String sessionBandwidthLeft = null;
    private boolean logOffNow = false;
    private int callHomeAgain = 0;
    private int callHomeForTestingAgain = 0;
    private boolean wipeRegistration = false;
    private String updateTermsAndConditions = null;
    /**
     * -1 means the counter is unknown; validateMbCounters also resets to it.
     */
    private int remainingMb = -1;
    private int totalMb = -1;
    private CallHome.AccountState accountDisabled = null;
    private int resetEapCounters = 0;

    protected String masterListEtag = null;
    protected String baseUrl = null;
    protected String crashReportsUrl = null;


    /**
     * parseResponse runs in this body, after this class's field initializers. If it ran inside the
     * superclass constructor, initializers such as remainingMb = -1 would then overwrite the
     * parsed values.
     */
    public CallHomeResponse(int protocolVersion, InputStream inputStream) throws NoSuchAlgorithmException, InvalidKeySpecException {
        super(protocolVersion, inputStream);
        parseResponse();
    }

    public CallHome.AccountState getAccountDisabled(){return accountDisabled;}

    /**
     * Only the exact value 1 counts; 2 or any other number gives false.
     */
    public boolean isResetEapCounters(){
        return resetEapCounters == 1;
    }

    public String getSessionTimeLeft() {
        return sessionTimeLeft;
    }

    public String getBaseUrl() {return baseUrl;}

    public String getMasterListEtag() {return masterListEtag;}

    public String getSessionBandwidthLeft() {
        return sessionBandwidthLeft;
    }

    public boolean isLogOffNow() {
        return logOffNow;
    }

    public int getCallHomeAgain() {
        return callHomeAgain;
    }

    public int getCallHomeForTestingAgain() {
        return callHomeForTestingAgain;
    }

    public boolean isWipeRegistration() {
        return wipeRegistration;
    }

    public String getUpdateTermsAndConditions() {
        return updateTermsAndConditions;
    }

    public int getRemainingMb(){ return remainingMb; }
    public int getTotalMb() { return totalMb; }

    public String getCrashReportsUrl(){ return crashReportsUrl; }
    @Override
    protected void parseParams() throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Lines are handled in reply order, so when a key repeats, the later line wins in both the
        // field and the map.
        for (int i = 0; i < responseLines.size(); ++i) {
            // The limit of 2 keeps any further '=' in the value, e.g. "base_url=a=b" gives the
            // value "a=b". A line with no '=' is skipped without being logged.
            String[] paramParts = responseLines.get(i).split("=", 2);
            if (paramParts.length == 2) {
                if (AppLog.debugEnabled) {
                    // the ANDSF password is masked in the log
                    AppLog.logDebug(LOG_TAG2,"CallHome_RX: [" + paramParts[0] + ":" + ("andsf_pwd".equals(paramParts[0]) ? "****" : paramParts[1]) + "]");
                }
                if (paramParts[0].equals("result")) {
                    // Integer.valueOf throws an unchecked NumberFormatException on non-numeric
                    // text, and it escapes the constructor; the same holds for the other numeric
                    // keys.
                    resultCode = Integer.valueOf(paramParts[1]);
                    putParam("result",paramParts[1]);
                } else if (paramParts[0].equals("working_uuid")) {
                    workingUuid = paramParts[1];
                    putParam("working_uuid",paramParts[1]);
                } else if (paramParts[0].equals("password_hash_size")) {
                    passwordHashSize = Integer.valueOf(paramParts[1]);
                    putParam("password_hash_size",paramParts[1]);
                } else if (paramParts[0].equals("server_key")) {
                    // Key parsing errors propagate out of the constructor; the map keeps the raw
                    // encoded string.
                    serverKey = parseServerKey(paramParts[1]);
                    putParam("server_key",paramParts[1]);
                }else if("server_key_rev".equals(paramParts[0])){
                    serverKeyRev = Integer.valueOf(paramParts[1]);
                    putParam("server_key_rev",paramParts[1]);
                } else if (paramParts[0].equals("session_time_left")) {
                    sessionTimeLeft = paramParts[1];
                    putParam("session_time_left",paramParts[1]);
                } else if (paramParts[0].equals("session_bandwidth_left")) {
                    sessionBandwidthLeft = paramParts[1];
                    putParam("session_bandwidth_left",paramParts[1]);
                } else if (paramParts[0].equals("log_off_now")) {
                    // Any value other than "0" means true, including an empty one from
                    // "log_off_now=".
                    logOffNow = !paramParts[1].equals("0");
                    putParam("log_off_now",paramParts[1]);
                } else if (paramParts[0].equals("call_home_again")) {
                    callHomeAgain = Integer.valueOf(paramParts[1]);
                    putParam("call_home_again",paramParts[1]);
                } else if (paramParts[0].equals("call_home_for_testing_again")) {
                    callHomeForTestingAgain = Integer.valueOf(paramParts[1]);
                    putParam("call_home_for_testing_again",paramParts[1]);
                } else if (paramParts[0].equals("wipe_registration")) {
                    wipeRegistration = !paramParts[1].equals("0");
                    putParam("wipe_registration",paramParts[1]);
                } else if (paramParts[0].equals("update_terms_and_conditions")) {
                    // The field gets URL-decoded text, using the platform default charset, so
                    // "a%20b" or "a+b" becomes "a b". The map keeps the encoded form.
                    updateTermsAndConditions = URLDecoder.decode(paramParts[1]);
                    putParam("update_terms_and_conditions",paramParts[1]);
                } else if (paramParts[0].equals("group_id")) {
                    groupId = paramParts[1];
                    putParam("group_id",paramParts[1]);
                } else if (paramParts[0].equals("working_username")) {
                    workingUsername = paramParts[1];
                    putParam("working_username",paramParts[1]);
                } else if (paramParts[0].equals("remaining_mb")) {
                    remainingMb = Integer.valueOf(paramParts[1]);
                    putParam("remaining_mb",paramParts[1]);
                } else if (paramParts[0].equals("total_mb")) {
                    totalMb = Integer.valueOf(paramParts[1]);
                    putParam("total_mb",paramParts[1]);
                } else if (paramParts[0].equals("base_url")) {
                    baseUrl = paramParts[1];
                    putParam("base_url",paramParts[1]);
                }else if (paramParts[0].equals("master_list_etag")) {
                    masterListEtag = paramParts[1];
                    putParam("master_list_etag",paramParts[1]);
                }else if ("log_level".equals(paramParts[0])) {
                    logLevel = Integer.valueOf(paramParts[1]);
                    putParam("log_level",paramParts[1]);
                } else if ("free_trial_valid".equals(paramParts[0])){
                    freeTrialValid = Integer.valueOf(paramParts[1]);
                    putParam("free_trial_valid",paramParts[1]);
                } else if ("time_remaining".equals(paramParts[0])){
                    timeRemaining = Integer.valueOf(paramParts[1]);
                    putParam("time_remaining",paramParts[1]);
                } else if("dts_id".equals(paramParts[0])){
                    dtsId = paramParts[1];
                    putParam("dts_id",paramParts[1]);
                } else if("crash_reports_url".equals(paramParts[0])){
                    crashReportsUrl = URLDecoder.decode(paramParts[1]);
                    putParam("crash_reports_url",paramParts[1]);
                } else if("reset_eap_counters".equals(paramParts[0])){
                    resetEapCounters = Integer.valueOf(paramParts[1]);
                    putParam("reset_eap_counters", paramParts[1]);
                } else if (paramParts[0].equals("account_disabled")){
                    // The raw text stays in the map whatever fromString returns.
                    accountDisabled = CallHome.AccountState.fromString(paramParts[1]);
                    putParam("account_disabled",paramParts[1]);
                } else if (paramParts[0].equals("andsf_uname")){
                    andsfUname=paramParts[1];
                    putParam("andsf_uname",paramParts[1]);
                }
                else if(paramParts[0].equals("andsf_pwd")){
                    andsfPwd=paramParts[1];
                    putParam("andsf_pwd",paramParts[1]);
                }
                else if(paramParts[0].equals("manage_devices_url")){
                    manageDevicesUrl=paramParts[1];
                    putParam("manage_devices_url",paramParts[1]);
                }else{
                    // Unknown keys go into neither a field nor the map.
                    if(AppLog.errorEnabled){
                        AppLog.logError(LOG_TAG2,"Unknown server response parameter: "+paramParts[0]);
                    }
                }
            }
        }
        // Runs after every line so that both counters are seen whatever their order in the reply.
        validateMbCounters();
    }

    /**
     * If only one of total_mb and remaining_mb arrived, both fields become -1 and both keys are
     * removed from the map. If both arrived and either is negative, or remaining exceeds total,
     * both fields become -1 but the map keeps the raw values. For example, total 100 with
     * remaining 150 gives -1/-1, and total 100 with remaining 40 is kept.
     */
    private void validateMbCounters(){
        if ((hasParam("total_mb") && !hasParam("remaining_mb")) ||
            (!hasParam("total_mb") && hasParam("remaining_mb"))){
            remainingMb = -1;
            totalMb = -1;
            removeParam("total_mb");
            removeParam("remaining_mb");
        }else if (hasParam("total_mb") && hasParam("remaining_mb")){
            if (remainingMb < 0 || totalMb < 0){
                remainingMb = -1;
                totalMb = -1;
            }
            if (remainingMb > totalMb){
                remainingMb = -1;
                totalMb = -1;
            }
        }
    }




}
