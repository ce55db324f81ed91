/*
 * Posts a ParamMap's encoded parameters to one fixed URL through HttpClient, using the network
 * type, credentials and SSL flag captured at construction. Each call builds a new HttpClient, so
 * the five fields are the only state shared between calls. Three methods hand the returned body
 * stream to a response type, passing -1 as its first argument. saveTo and postTo send the same
 * post and return nothing; postTo uses the no-redirect variant.
 */
package com.talrovel.accuroam.core.service.http;

import com.talrovel.accuroam.core.b.protocol.CallHomeResponse;
import com.talrovel.accuroam.core.b.protocol.ParamMap;
import com.talrovel.accuroam.core.b.protocol.RegistrationResponse;
import com.talrovel.accuroam.core.b.protocol.RegistrationResponse2;
import com.talrovel.accuroam.core.support.HttpClient;
import com.talrovel.accuroam.core.wispr.exception.SsidMismatchException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

public class UrlStreamFetcher {

	private URL url;
	private String user;
	private String password;
	private int networkType;
	private boolean useSsl;
	

	/**
	 * Stores the settings that every method reuses. Nothing is checked here, so a null url fails
	 * only later, when a method calls toExternalForm.
	 */
	public UrlStreamFetcher(int networkType, URL url, String user, String password, boolean useSsl) {
		this.networkType = networkType;
		this.url = url;
		this.user = user;
		this.password = password;
		this.useSsl = useSsl;
	}


	public CallHomeResponse fetchResponse(ParamMap paramMap) throws SsidMismatchException, IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		HttpClient request = new HttpClient(networkType, user, password, useSsl);
		String urlString = url.toExternalForm();
		request.setSuccessful(true);
		// This method never reads or closes the stream. It passes the stream into
		// CallHomeResponse, and the other two fetch methods do the same with their response types.
		InputStream is = request.postStringGetInputStream(urlString, paramMap.toUriBuilder());
        return new CallHomeResponse(-1, is);
	}


	public RegistrationResponse2 fetchResult(ParamMap paramMap) throws SsidMismatchException, IOException, NoSuchAlgorithmException, InvalidKeySpecException  {
		HttpClient request = new HttpClient(networkType, user, password, useSsl);
		String urlString = url.toExternalForm();
		request.setSuccessful(true);
		InputStream is = request.postStringGetInputStream(urlString, paramMap.toUriBuilder());
        return new RegistrationResponse2(-1, is);
	}
	
	
	public RegistrationResponse fetchData(ParamMap paramMap) throws SsidMismatchException, IOException, NoSuchAlgorithmException, InvalidKeySpecException  {
		HttpClient request = new HttpClient(networkType, user, password, useSsl);
		String urlString = url.toExternalForm();
		request.setSuccessful(true);
		InputStream is = request.postStringGetInputStream(urlString, paramMap.toUriBuilder());
        return new RegistrationResponse(-1, is);
	}


	public void saveTo(ParamMap paramMap) throws SsidMismatchException, IOException {
		HttpClient request = new HttpClient(networkType, user, password, useSsl);
		String urlString = url.toExternalForm();
		request.setSuccessful(true);
		// Unlike the fetch methods, this returns no stream. The null and false arguments go to
		// HttpClient.postString as they stand.
		request.postString(urlString, paramMap.toUriBuilder(), null, false);
	}


	public void postTo(ParamMap paramMap) throws SsidMismatchException, IOException {
		HttpClient request = new HttpClient(networkType, user, password, useSsl);
		String urlString = url.toExternalForm();
		request.setSuccessful(true);
		request.postStringNoRedirect(urlString, paramMap.toUriBuilder());
	}
}
