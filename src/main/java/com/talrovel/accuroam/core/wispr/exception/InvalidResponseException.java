/*
 * Thrown when a page or WISPr reply cannot be interpreted.
 */
package com.talrovel.accuroam.core.wispr.exception;

public class InvalidResponseException extends WisprResponseException{
public InvalidResponseException(){
    super();
}
public InvalidResponseException(String message){
    super(message);
}
}
