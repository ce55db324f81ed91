package com.talrovel.accuroam.core.service;

/**
 * Checked exception; the message is optional, though the name suggests callers read it.
 */
public class ServiceMessageException extends Exception {
    /**
     * Create a new <code>ServiceMessageException</code> object.
     */
    public ServiceMessageException() {}

    /**
     * Create a new <code>ServiceMessageException</code> object with the given message.
     * 
     * @param msg
     *            the exception message.
     */
    public ServiceMessageException(String msg) {
        super(msg);
    }
}
