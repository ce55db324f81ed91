/*
 * Checked exception that carries a message about a server failure or the polling limit.
 */
package com.talrovel.accuroam.core.sip;

public class SipException extends Exception {

	public SipException(String reason) {
		super(reason);
	}
}
