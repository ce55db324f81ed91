/*
 * Checked WisprException for authentication failures, built with or without a message.
 */
package com.talrovel.accuroam.core.wispr.exception;

public class AuthenticationException extends WisprException{
public AuthenticationException(){
    super();
}
public AuthenticationException(String message){
    super(message);
}
}
