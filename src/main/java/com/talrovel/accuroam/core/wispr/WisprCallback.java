/*
 * Host services the WISPr connectors rely on: logging, HTTP GET and form POST, storage of the
 * logoff URL and success flag, and a cancellation check.
 */
package com.talrovel.accuroam.core.wispr;

import android.net.Uri;

import com.talrovel.accuroam.core.wispr.exception.SsidMismatchException;

import java.io.IOException;

/**
 * Interface for WISPr callback operations
 * 
 */
public interface WisprCallback {
	void log(String message);
	String getLogoffUrl();
	void setLogoffUrl(String logoffUrl);
	void setIgnoreWisprRedirect(boolean ignoreWisprRedirect);
	void setSuccessful(boolean successful);
	String postForm(String url, Uri.Builder queryBuilder, String referrer) throws SsidMismatchException, IOException;
	String getPage(String url, String referrer) throws SsidMismatchException, IOException;
	boolean isCancelled();
}
