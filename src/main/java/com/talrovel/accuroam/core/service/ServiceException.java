package com.talrovel.accuroam.core.service;

/**
 * Checked exception; callers must catch or declare it. The message is optional.
 */
public class ServiceException extends Exception {
    /**
     * Create a new <code>ServiceException</code> object.
     */
    public ServiceException() {}

    /**
     * Create a new <code>ServiceException</code> object with the given message.
     * 
     * @param msg
     *            the exception message.
     */
    public ServiceException(String msg) {
        super(msg);
    }
}
