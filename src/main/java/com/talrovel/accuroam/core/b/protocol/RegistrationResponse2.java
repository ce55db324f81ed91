/*
 * Parses a server registration reply: each entry of the inherited responseLines list is split at
 * its first '=' into key and value, and each recognised key sets a field and is also recorded
 * through putParam under the same key text. Most target fields are inherited from BaseResponse;
 * only errorText and etsSeqId are held here. Unrecognised keys are logged at error level and
 * otherwise ignored.
 */
package com.talrovel.accuroam.core.b.protocol;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.support.AppLog;

import java.io.InputStream;
import java.net.URLDecoder;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

public class RegistrationResponse2 extends BaseResponse {

    private static final String LOG_TAG = AccuRoamPreferences.getTag(RegistrationResponse2.class);
    
    private String errorText = null;
    private String etsSeqId = null;

    /**
     * Runs parseResponse in the body, after this class's field initializers have executed, so
     * anything stored in errorText or etsSeqId during parsing is not reset by their null initial
     * values.
     */
    public RegistrationResponse2(int protocolVersion, InputStream afterIvStream) throws NoSuchAlgorithmException, InvalidKeySpecException {
        super(protocolVersion, afterIvStream);
        parseResponse();
    }

    public String getErrorText() {
        return this.errorText;
    }

    public String getEtsSeqId() {
        return this.etsSeqId;
    }


    @Override
    protected void parseParams() throws NoSuchAlgorithmException, InvalidKeySpecException {
        for (int i = 0; i < responseLines.size(); i++) {
            // The limit of 2 splits only at the first '=', so values containing '=' survive
            // intact: "server_key=ab==" gives key "server_key" and value "ab==".
            String[] lineParts = responseLines.get(i).split("=", 2);
            // A line with no '=' yields one part and is dropped silently, while "result=" still
            // yields two parts with an empty value.
            if (lineParts.length == 2) {
                if (AppLog.debugEnabled) AppLog.logDebug(LOG_TAG, "Registration_RX [" + lineParts[0] + ":" + lineParts[1] + "]");
                if (lineParts[0].equals("error_text")) {
                    // Only error_text is URL-decoded, e.g. "Bad+request%21" becomes "Bad
                    // request!"; the decoded text goes to both the field and the param map, and no
                    // other value is URL-decoded.
                    errorText = URLDecoder.decode(lineParts[1]);
                    putParam("error_text", URLDecoder.decode(lineParts[1]));
                }
                else if (lineParts[0].equals("result")) {
                    // Numeric keys go through Integer.valueOf, so an empty or non-numeric value
                    // such as "result=ok" throws NumberFormatException out of parseParams, and
                    // later lines are not parsed.
                    resultCode = Integer.valueOf(lineParts[1]);
                    putParam("result", lineParts[1]);
                }
                else if (lineParts[0].equals("working_uuid")) {
                    workingUuid = lineParts[1];
                    putParam("working_uuid", lineParts[1]);
                }
                else if (lineParts[0].equals("password_hash_size")) {
                    passwordHashSize = Integer.valueOf(lineParts[1]);
                    putParam("password_hash_size", lineParts[1]);
                }
                else if (lineParts[0].equals("server_key")) {
                    serverKey = parseServerKey(lineParts[1]);
                    putParam("server_key", lineParts[1]);
                }
                else if ("server_key_rev".equals(lineParts[0])) {
                    serverKeyRev = Integer.valueOf(lineParts[1]);
                    putParam("server_key_rev", lineParts[1]);
                }
                else if (lineParts[0].equals("group_id")) {
                    groupId = lineParts[1];
                    putParam("group_id", lineParts[1]);
                }
                else if (lineParts[0].equals("working_username")) {
                    workingUsername = lineParts[1];
                    putParam("working_username", lineParts[1]);
                }
                else if ("log_level".equals(lineParts[0])) {
                    logLevel = Integer.valueOf(lineParts[1]);
                    putParam("log_level", lineParts[1]);
                }
                else if ("free_trial_valid".equals(lineParts[0])) {
                    freeTrialValid = Integer.valueOf(lineParts[1]);
                    putParam("free_trial_valid", lineParts[1]);
                }
                else if ("time_remaining".equals(lineParts[0])) {
                    timeRemaining = Integer.valueOf(lineParts[1]);
                    putParam("time_remaining", lineParts[1]);
                }
                else if ("dts_id".equals(lineParts[0])) {
                    dtsId = lineParts[1];
                    putParam("dts_id", lineParts[1]);
                }
                else if ("registration_id".equals(lineParts[0])) {
                    // The registration_id value lands in the licenseKey field, while its param
                    // keeps the name registration_id.
                    licenseKey = lineParts[1];
                    putParam("registration_id", lineParts[1]);
                }
                else if (lineParts[0].equals("andsf_uname")) {
                    andsfUname = lineParts[1];
                    putParam("andsf_uname", lineParts[1]);
                }
                else if (lineParts[0].equals("andsf_pwd")) {
                    andsfPwd = lineParts[1];
                    putParam("andsf_pwd", lineParts[1]);
                }
                else if ("ets_seq_id".equals(lineParts[0])) {
                    etsSeqId = lineParts[1];
                    putParam("ets_seq_id", lineParts[1]);
                }
                else if (lineParts[0].equals("manage_devices_url")) {
                    manageDevicesUrl = lineParts[1];
                    putParam("manage_devices_url", lineParts[1]);
                }
                else if (AppLog.errorEnabled) { AppLog.logError(LOG_TAG, "Unknown server response parameter: " + lineParts[0]); }
            }
        }
        
    }
    
}
