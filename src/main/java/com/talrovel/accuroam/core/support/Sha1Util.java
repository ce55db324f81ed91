/*
 * Hashes a string with SHA-1 over its default-charset bytes, giving the 20-byte digest, or null
 * after logging when the algorithm is unavailable.
 */
package com.talrovel.accuroam.core.support;

import com.talrovel.accuroam.core.AccuRoamPreferences;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha1Util {
    private static final String TAG = AccuRoamPreferences.getTag(Sha1Util.class);
    private static final byte[] HEX_DIGITS = new byte[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 65, 66, 67, 68, 69, 70};

    public Sha1Util() {
    }

    public static byte[] sha1(String aString) {
        byte[] digest = null;

        try {
            // A null string throws NullPointerException here, which is not caught.
            digest = MessageDigest.getInstance("SHA1").digest(aString.getBytes());
        } catch (NoSuchAlgorithmException e) {
            if (AppLog.errorEnabled) {
                AppLog.logError(TAG, e.getMessage());
            }
        }

        return digest;
    }

}
