/*
 * Raised when the connected value does not equal the expected SSID.
 */
package com.talrovel.accuroam.core.wispr.exception;

public class SsidMismatchException extends WisprException{
public SsidMismatchException(){
    super();
}
public SsidMismatchException(String message){
    super(message);
}
}
