/*
 * Second WISPr stage: posts the credential form to the login URL and turns the gateway's response
 * and message-type codes into results. fetch and handleResponse override WisprConnector hooks.
 * handleResponse returns null on code 50, returns a MetaRefresh with the next URL and delay on
 * code 201, and for any other code reports a WisprResult through onResult and throws.
 * setCredentials must run before the first fetch, because the POST sends queryBuilder. messageType
 * and lastLocation carry state from one response to the next.
 */
package com.talrovel.accuroam.core.wispr;

import android.net.Uri;

import com.talrovel.accuroam.core.text.WisprResult;
import com.talrovel.accuroam.core.wispr.exception.ActivationException;
import com.talrovel.accuroam.core.wispr.exception.AuthenticationException;
import com.talrovel.accuroam.core.wispr.exception.RetryLimitException;
import com.talrovel.accuroam.core.wispr.exception.SsidMismatchException;
import com.talrovel.accuroam.core.wispr.exception.WisprResponseException;
import com.talrovel.accuroam.core.wispr.handler.WisprAuthenticationResponseHandler;
import com.talrovel.accuroam.core.text.validation.StringUtils;

import java.io.IOException;

/**
 * Handles WISPr login interaction
 * 
 */
public abstract class WisprLogin extends WisprConnector<WisprAuthenticationResponseHandler> {
	/**
	 * The first URL fetched; later fetches of the same URL post the form again, other URLs get a
	 * plain GET.
	 */
	private String loginUrl;
	private Uri.Builder queryBuilder;
	/**
	 * Starts empty, so a proxy limit hit before any response reports no result, only the
	 * exception.
	 */
	private String messageType = "";
	/**
	 * The last non-empty results URL, reused when a 201 reply omits one.
	 */
	private String lastLocation;
	
	public WisprLogin(WisprCallback listener, int pollLimit, int retryCount, boolean checkSSID, String expectedSSID, String userAgent, boolean traceLog) {
		super(listener, pollLimit, retryCount, checkSSID, expectedSSID, false, userAgent, traceLog);
		// Assigns the handler field inherited from WisprConnector.
		handler = new WisprAuthenticationResponseHandler();
	}

	/**
	 * Set credentials to use during login
	 * 
	 * @param accessGateway originating server parameter
	 */
	public void setCredentials(String user, String pass, String accessGateway) {
		// A new builder on each call, so repeated calls replace the parameters rather than add to
		// them.
		queryBuilder = new Uri.Builder();
		queryBuilder.appendQueryParameter("button",				"Login");
		queryBuilder.appendQueryParameter("UserName",			user);
		queryBuilder.appendQueryParameter("Password",			pass);
		queryBuilder.appendQueryParameter("FNAME",				"0");
		queryBuilder.appendQueryParameter("OriginatingServer",	accessGateway);
	}
	
	@Override
	protected String fetch(String url, String referrer) throws SsidMismatchException, IOException {
		// save login url on initial login attempt
		if(loginUrl == null) {
			loginUrl = url;
		}
		
		// if polling simply fetch url, otherwise fetch & submit form params below
		if(url.equals(loginUrl)) {
			return logger.postForm(url, queryBuilder, referrer);
		} else {
			return logger.getPage(url, referrer);
		}
		
	}
	
	@Override
	protected WisprConnector<WisprAuthenticationResponseHandler>.MetaRefresh handleResponse(WisprAuthenticationResponseHandler handler) throws AuthenticationException, WisprResponseException {
		
		// Codes are compared as strings; a null or unknown code falls through to
		// unrecognizedResponse.
		String responseCode = handler.getResponseCode();
		// messageType 120 is a login reply, 140 a polling reply
		messageType = handler.getMessageType();
		
		// responseCode 50
		if("50".equals(responseCode)) {
			
			// Code 50 returns without calling onResult.
			return null;

	    // responseCode 100
		} else if ("100".equals(responseCode)) {			

			// The result reported depends on the message type, but the exception is thrown in
			// every case.
			if("120".equals(messageType)) {
				onResult(WisprResult.AUTHENTICATION_LOGIN_FAILED);
				
			} else if("140".equals(messageType)) {
				onResult(WisprResult.AUTHENTICATION_POLL_LOGIN_FAILED);
			}
			throw new AuthenticationException("invalid credentials");
					
		// responseCode 105
		} else if ("105".equals(responseCode)) {

			// Message type 100 reports the 105 error and falls through to the
			// WisprResponseException below; 120 and 140 throw AuthenticationException instead.
			if("100".equals(messageType)) {
				onResult(WisprResult.ACTIVATION_NETWORK_ADMINISTRATOR_ERROR_105);
				
			} else if("120".equals(messageType)) {
				onResult(WisprResult.AUTHENTICATION_LOGIN_FAILED);
				throw new AuthenticationException("simulating invalid credentials");
			
			} else if("140".equals(messageType)) {
				onResult(WisprResult.AUTHENTICATION_POLL_LOGIN_FAILED);
				throw new AuthenticationException("simulating invalid credentials");
			
			} else {
				onResult(WisprResult.UNKNOWN);
			}
			throw new WisprResponseException("WISPR Server Error - code:" + responseCode + ", messageType:" + messageType);
			
		// responseCode 201- continue processing
		} else if ("201".equals(responseCode)) {
			
			String next = handler.getLoginResultsUrl();

			// Example: a 201 carrying URL X stores X; a later 201 with an empty URL reuses X. If
			// none ever carried a URL, next stays null.
			if(StringUtils.isEmpty(next)) {
				next = lastLocation;
			} else {
				lastLocation = next;
			}
			
			return new MetaRefresh(next, parseDelay(handler.getDelay()));

		// responseCode 102
		} else if ("102".equals(responseCode)) {

			// Code 102 always ends in WisprResponseException, whatever the message type.
			if("120".equals(messageType)) {
				onResult(WisprResult.AUTHENTICATION_RADIUS_SERVER_ERROR_OR_TIMEOUT);
				
			} else if("140".equals(messageType)) {
				onResult(WisprResult.AUTHENTICATION_POLL_RADIUS_SERVER_ERROR_OR_TIMEOUT);
			
			} else {
				onResult(WisprResult.UNKNOWN);
			}
			throw new WisprResponseException("WISPR Server Error - code:" + responseCode + ", messageType:" + messageType);
		
		// responseCode 255
		} else if ("255".equals(responseCode))  {

			// Code 255 is handled the same way as 102.
			if("120".equals(messageType)) {
				onResult(WisprResult.AUTHENTICATION_ACCES_GATEWAY_INTERNAL_ERROR_255);
			} else if("140".equals(messageType)) {		
				onResult(WisprResult.AUTHENTICATION_POLL_ACCES_GATEWAY_INTERNAL_ERROR_255);
			} else {
				onResult(WisprResult.UNKNOWN);
			}
			throw new WisprResponseException("WISPR Server Error - code:" + responseCode + ", messageType:" + messageType);
	
		} else {
			throw unrecognizedResponse(handler);
		}
	}

	@Override
	protected void onRetryLimit() throws RetryLimitException {
		// Reports a timeout result before throwing.
		onResult(WisprResult.AUTHENTICATION_TIMEOUT);
		throw new RetryLimitException("retry reached");
	}
	
	@Override
	protected void onProxyLimit() throws ActivationException {
		// Picks the result from the last message type seen; other types only throw.
		if("120".equals(messageType)) {
			onResult(WisprResult.AUTHENTICATION_PENDING_LIMIT_REACHED);
		} else if("140".equals(messageType)) {
			onResult(WisprResult.AUTHENTICATION_POLL_PENDING_LIMIT_REACHED);
		}
		throw new ActivationException("Polling limit reached");
	}

}
