/*
 * Runs a two-stage WISPr captive-portal login. loginDirect drives an ActivationConnector against
 * the given URL to learn the login URL. wisprLogin then drives a WisprLogin, carrying the stored
 * credentials, against that URL to get the logoff URL. Both connectors share the listener, and
 * their errors and results are forwarded to this class's onError and onAuthenticationStatus hooks.
 * login, isTestUrlDirect and wisprLogin call methods on listener, so setListener must come first.
 * The retry, timeout and poll settings are read each time a connector is built, so the setters
 * affect only later calls.
 */
package com.talrovel.accuroam.core.wispr;

import com.talrovel.accuroam.core.protocol.SsidMatcher;
import com.talrovel.accuroam.core.text.WisprResult;
import com.talrovel.accuroam.core.wispr.exception.ActivationException;
import com.talrovel.accuroam.core.wispr.exception.AlreadyAuthenticatedException;
import com.talrovel.accuroam.core.wispr.exception.AuthenticationException;
import com.talrovel.accuroam.core.wispr.exception.ProxyLimitException;
import com.talrovel.accuroam.core.wispr.exception.RetryLimitException;
import com.talrovel.accuroam.core.wispr.exception.SsidMismatchException;
import com.talrovel.accuroam.core.wispr.exception.WisprResponseException;

/**
 * Defines WISPr login operations
 * 
 */
public abstract class WisprAuthenticator {
	
	/**
	 * Shared with every connector built here and used directly for logging and for the logoff URL.
	 */
	private WisprCallback listener;
		
	/**
	 * Passed only to WisprLogin.
	 */
	private int retryCount		= 10;
	/**
	 * Passed only to ActivationConnector.
	 */
	private int connectTimeout	= 10;
	/**
	 * Passed to both stages.
	 */
	private int pollLimit		= 3;

	public WisprAuthenticator() {}

	public String[] login(SsidMatcher ssid, String userName, String password, boolean checkSSID, String expectedSSID, String userAgent, boolean traceLog) throws AlreadyAuthenticatedException, AuthenticationException, ActivationException, ProxyLimitException, RetryLimitException, WisprResponseException, SsidMismatchException {
		// The anonymous subclass routes the connector's error and result callbacks back to this
		// authenticator's hooks.
		WisprLogin wisprLogin = new WisprLogin(listener, pollLimit, retryCount, checkSSID, expectedSSID, userAgent, traceLog) {

			@Override
			protected void onError(Exception exception) {
				WisprAuthenticator.this.onError(exception);
			}
			
			@Override
			protected void onResult(WisprResult result) {
				WisprAuthenticator.this.onAuthenticationStatus(result);
			}
		};
		
		// ssid.label serves both as the URL fetched in stage one and as the OriginatingServer form
		// value.
		wisprLogin.setCredentials(userName, password, ssid.label);
		
		return performLogin(wisprLogin, ssid, checkSSID, expectedSSID, userAgent, traceLog);
	}
	
	/**
	 * Initiates login against carrier
	 *  
	 * @return	logoff url provided as part of the login response, followed by the listener's logoff url
	 */
	public String[] performLogin(WisprLogin wisprLogin, SsidMatcher ssid, boolean checkSSID, String expectedSSID, String userAgent, boolean traceLog) throws AlreadyAuthenticatedException, AuthenticationException, ActivationException, ProxyLimitException, RetryLimitException, WisprResponseException, SsidMismatchException {

		// Stage one runs in non-test mode; any exception it throws, including
		// AlreadyAuthenticatedException, ends the login before credentials are sent.
		String login0Url  = loginDirect(ssid, checkSSID, expectedSSID, false, userAgent, traceLog);
		// Read between the two stages, so it holds whatever the listener stores at that moment.
		String logoffUrl = listener.getLogoffUrl();
		// Stage two targets the login URL found in stage one, keeping the original prefix and
		// useValidator settings.
		String login1Url = wisprLogin(wisprLogin, new SsidMatcher(login0Url, ssid.prefix, ssid.useValidator));
		
		// Element 0 is the logoff URL from the login response, element 1 the listener's.
		return new String[] {login1Url, logoffUrl};
	}
	
	/**
	 * Lightweight login to determine if user already logged in or requires login.
	 */
	public boolean isTestUrlDirect(SsidMatcher ssid, boolean checkSSID, String expectedSSID, String userAgent, boolean traceLog) {
		
		listener.log("is_test_url_direct , URL: " + ssid.label);
        try {
        	// Runs stage one in test mode with no credentials.
        	loginDirect(ssid, checkSSID, expectedSSID, true, userAgent, traceLog);
        } catch (AlreadyAuthenticatedException e) {
        	// Only AlreadyAuthenticatedException means logged in; any other exception, or a normal
        	// return that supplies a login URL, yields false.
        	return true;
        } catch (Exception e) {
        	// not logged in
        	return false;
        }
        return false;
        
	}
	
	/**
	 * Performs WISPr based login operations. Used in conjuction with loginDirect(...).
	 * Differs from loginDirect(...) in that previously obtained form values are used to login.
	 * 
	 * @param ssid redirect for the login attempt
	 */
	public String wisprLogin(WisprLogin wisprLogin, SsidMatcher ssid) throws AlreadyAuthenticatedException, AuthenticationException, ActivationException, ProxyLimitException, RetryLimitException, WisprResponseException, SsidMismatchException {
		listener.log("WISPr login, URL: " + ssid.label);
		// Exceptions from the exchange propagate; the handler is read only after connect returns
		// normally.
		wisprLogin.connect(ssid);		
        return wisprLogin.getHandler().getLogoffUrl();
	}
	
	/**
	 * Initial handshaking logic that returns the login url required to perform the full login.
	 */
	public String loginDirect(SsidMatcher ssid, boolean checkSSID, String expectedSSID, boolean isTestUrl, String userAgent, boolean traceLog) throws AlreadyAuthenticatedException, AuthenticationException, ActivationException, ProxyLimitException, RetryLimitException, WisprResponseException, SsidMismatchException {
		
        // Same routing of callbacks as in login; isTestUrl is passed through to the connector.
        ActivationConnector activationConnector = new ActivationConnector(listener, pollLimit, connectTimeout, checkSSID, expectedSSID, isTestUrl, userAgent, traceLog) {

			@Override
			protected void onError(Exception exception) {
				WisprAuthenticator.this.onError(exception);
			}
			
			@Override
			protected void onResult(WisprResult result) {
				WisprAuthenticator.this.onAuthenticationStatus(result);
			}
			
		};

		activationConnector.connect(ssid);

        // The login URL comes from the handler once connect has finished.
        return activationConnector.getHandler().getLoginUrl();
        
	}

	
	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}
	
	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}
	
	public void setPollLimit(int pollLimit) {
		this.pollLimit = pollLimit;		
	}
	
	public void setListener(WisprCallback listener) {
		this.listener = listener;
	}

	/**
	 * Every error raised by either stage reaches this method.
	 */
	protected abstract void onError(Exception exception);	
	/**
	 * Does nothing unless overridden.
	 */
	protected void onAuthenticationStatus(WisprResult result) {}
	
}
