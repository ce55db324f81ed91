/*
 * Runs the activation stage of a WISPr login inside the WisprConnector loop. The base class
 * fetches each page through the callback and parses its WISPr XML into a
 * WisprActivationResponseHandler. It then asks handleResponse here whether to stop, follow a
 * redirect or fail. Limit failures are passed to onResult before the matching exception is thrown.
 */
package com.talrovel.accuroam.core.wispr;

import com.talrovel.accuroam.core.text.WisprResult;
import com.talrovel.accuroam.core.wispr.exception.InvalidResponseException;
import com.talrovel.accuroam.core.wispr.exception.ProxyLimitException;
import com.talrovel.accuroam.core.wispr.exception.RetryLimitException;
import com.talrovel.accuroam.core.wispr.exception.SsidMismatchException;
import com.talrovel.accuroam.core.wispr.handler.WisprActivationResponseHandler;

import java.io.IOException;

/**
 * Extends WisprConnector and implements the activation stage interaction via WISPR
 *
 */
public abstract class ActivationConnector extends WisprConnector<WisprActivationResponseHandler> {

    public ActivationConnector(WisprCallback callback, int retries, int redirectLimit, boolean checkSsid, String expectedSsid, boolean ignoreDelay, String userAgent, boolean verbose) {
        super(callback, retries, redirectLimit, checkSsid, expectedSsid, ignoreDelay, userAgent, verbose);
        // Must be set here because connect resets and parses into this handler on every attempt.
        this.handler = new WisprActivationResponseHandler();
    }

    @Override
    protected String fetch(String url, String userAgent) throws SsidMismatchException, IOException {
        return logger.getPage(url, userAgent);
    }

    /**
     * Returns null when type 100 has code 0, which ends connect successfully. Type 110 with code
     * 200 yields nextUrl and the parsed delay, where a missing delay becomes 1 second. Any other
     * pair throws, and codes 105 and 255 under type 100 are first reported as their own results.
     */
    @Override
    protected MetaRefresh handleResponse(WisprActivationResponseHandler handler) throws InvalidResponseException {

        // Message type 100 with response code 0 = login completed
        // Message type 110 with response code 200 = redirect to the next URL
        // Message type 100 with response code 105 = network administrator error
        // Message type 100 with response code 255 = access gateway internal error

        if ("100".equals(handler.getMessageType()) && "0".equals(handler.getResponseCode())) {
            // Successfully completed the login process
            return null;
        } else if ("110".equals(handler.getMessageType()) && "200".equals(handler.getResponseCode())) {
            // Received redirect information
            return new MetaRefresh(handler.getNextUrl(), parseDelay(handler.getDelay()));
        } else if ("100".equals(handler.getMessageType())) {
            if ("105".equals(handler.getResponseCode())) {
                onResult(WisprResult.ACTIVATION_NETWORK_ADMINISTRATOR_ERROR_105);
            } else if ("255".equals(handler.getResponseCode())) {
                onResult(WisprResult.ACTIVATION_ACCES_GATEWAY_INTERNAL_ERROR_255);
            }
        }
        throw unrecognizedResponse(handler);
    }

    @Override
    protected void onRetryLimit() throws RetryLimitException {
        // Reports the timeout result, then throws so connect ends with an exception rather than
        // returning.
        onResult(WisprResult.ACTIVATION_CONNECTION_TIMEOUT);
        throw new RetryLimitException("retry reached");
    }

    @Override
    protected void onProxyLimit() throws ProxyLimitException {
        onResult(WisprResult.ACTIVATION_PROXY_LIMIT_REACHED);
        throw new ProxyLimitException("Proxy limit reached");
    }
}
