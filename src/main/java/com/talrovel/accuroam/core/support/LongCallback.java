/*
 * Abstract callback that delivers one long value through onResult.
 */
package com.talrovel.accuroam.core.support;

public abstract class LongCallback {
    public LongCallback() {
    }

    public abstract void onResult(long data);
}
