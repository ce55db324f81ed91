/*
 * Raised when the redirect limit runs out before the exchange finishes.
 */
package com.talrovel.accuroam.core.wispr.exception;

public class ProxyLimitException extends ConnectionException{
public ProxyLimitException(){
    super();
}
public ProxyLimitException(String message){
    super(message);
}
}
