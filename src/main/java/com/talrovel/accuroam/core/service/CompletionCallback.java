/*
 * Callback with one method, onComplete, for signalling that work has finished.
 */
package com.talrovel.accuroam.core.service;

public interface CompletionCallback {
    void onComplete();
}
