/*
 * Abstract base for connection-stage failures; the activation, proxy limit and retry limit
 * exceptions extend it.
 */
package com.talrovel.accuroam.core.wispr.exception;

public abstract class ConnectionException extends WisprException{
    public ConnectionException(){
        super();
    }

    public ConnectionException(String message) {
        super(message);
    }
}
