/*
 * Thrown by connect when the page already matches without any login.
 */
package com.talrovel.accuroam.core.wispr.exception;

public class AlreadyAuthenticatedException extends WisprException{
public AlreadyAuthenticatedException(){
    super();
}
public AlreadyAuthenticatedException(String message){
    super(message);
}
}
