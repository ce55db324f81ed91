/*
 * Callback with one method, onFinished, called when a task is done.
 */
package com.talrovel.accuroam.core.service;

public interface WakeupCallback {
    void onFinished();
}
