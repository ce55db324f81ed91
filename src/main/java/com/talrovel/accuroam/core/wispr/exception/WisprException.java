/*
 * Root checked exception of the WISPr exception hierarchy, with an optional message.
 */
package com.talrovel.accuroam.core.wispr.exception;

public class WisprException extends Exception{
public WisprException(){
    super();
}
public WisprException(String message){
    super(message);
}
}
