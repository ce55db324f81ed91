/*
 * Base for WISPr reply problems; InvalidResponseException extends it.
 */
package com.talrovel.accuroam.core.wispr.exception;

public class WisprResponseException extends WisprException{
public WisprResponseException(){
    super();
}
public WisprResponseException(String message){
    super(message);
}
}
