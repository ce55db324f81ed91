/*
 * Raised when connect runs out of retries through failures, cancellation or timeout.
 */
package com.talrovel.accuroam.core.wispr.exception;

public class RetryLimitException extends ConnectionException{
public RetryLimitException(){
    super();
}
public RetryLimitException(String message){
    super(message);
}
}
