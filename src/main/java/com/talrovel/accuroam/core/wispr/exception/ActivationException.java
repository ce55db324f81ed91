/*
 * Checked activation-stage failure, a ConnectionException, with an optional message.
 */
package com.talrovel.accuroam.core.wispr.exception;

public class ActivationException extends ConnectionException{
public ActivationException(){
    super();
}
public ActivationException(String message){
    super(message);
}
}
