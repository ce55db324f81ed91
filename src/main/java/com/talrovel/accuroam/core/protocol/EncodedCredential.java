/*
 * Stores a key with its dashes removed and caches a Base64 SHA-1 digest of it. The digest is
 * recomputed in the constructor and in setKey. useHexKey picks the input: the stripped key when
 * true, the raw key otherwise. getCombined and getKeyAndEncoded join the key and digest with a
 * comma.
 */
package com.talrovel.accuroam.core.protocol;

import android.util.Base64;

import com.talrovel.accuroam.core.support.Sha1Util;

/**
 * Holds a credential key together with its hashed, Base64-encoded form.
 */
public class EncodedCredential {

    private final String prefix;
    private String key;
    private String encodedKey;
    private final String rawKey;
    private final String suffix;
    private Boolean useHexKey = false;

    public EncodedCredential(String prefix, String key, String rawKey, String suffix, Boolean useHexKey) {
        this.prefix = prefix;
        // A null key throws here before anything is stored.
        this.key = key.replace("-", "");
        this.rawKey = rawKey;
        this.suffix = suffix;
        this.useHexKey = useHexKey;

        this.encodedKey = encodeKey();
    }

    public void setKey(String key) {
        this.key = key.replace("-", "");
        // When useHexKey is false the digest comes from rawKey, which setKey does not change, so
        // the recomputed digest is the same.
        this.encodedKey = encodeKey();
    }

    public String getKey() {
        return this.key;
    }

    public String getRawKey() {
        return this.rawKey;
    }

    public String getSuffix() {
        return this.suffix;
    }

    public String getCombined() {
        return prefix + this.key + "," + this.encodedKey;
    }

    public String getKeyAndEncoded() {
        return this.key + "," + this.encodedKey;
    }

    private String encodeKey() {
        String valToEncode = this.rawKey;

        // useHexKey is a Boolean, so a null passed to the constructor makes this unboxing throw.
        if (useHexKey) {
            valToEncode = this.key;
        }

        byte[] enc;
        try {
            enc = Sha1Util.sha1(valToEncode);
        } catch (Exception e) {
            // Any digest failure yields an empty encoded value instead of an exception.
            return "";
        }
        return Base64.encodeToString(enc, Base64.NO_WRAP);
    }

}
