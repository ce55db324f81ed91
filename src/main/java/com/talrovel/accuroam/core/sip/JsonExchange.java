/*
 * Base class for one JSON request and reply over HttpURLConnection. postRequest nests the
 * subclass's buildParams result under requestName and posts it, while getRequest fetches the URL;
 * both pass the parsed reply to handleResponse. handleResponse takes the object stored under
 * responseName and branches on its Status field: SUCCESS calls onResponse, FAILURE or an unknown
 * value throws, and PENDING sleeps and re-runs the same request. isPost tells the polling step
 * which request to repeat, and pollCount counts retries for the whole life of the instance.
 */
package com.talrovel.accuroam.core.sip;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.support.AppLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public abstract class JsonExchange {

	public static final String TAG = AccuRoamPreferences.getTag(JsonExchange.class);
	
	/**
	 * Never reset, so the limit of 15 polls covers the whole life of this instance, not each
	 * separate call.
	 */
	private int pollCount = 0;
	private String requestName, responseName, url;

	/**
	 * Stays false unless postRequest has run, so an instance used only through getRequest repeats
	 * a GET when it polls.
	 */
	private boolean isPost = false;
	

	public JsonExchange(String requestName, String responseName, String url) {
		this.requestName = requestName;
		this.responseName = responseName;
		this.url = url;
	}

	public void postRequest() throws SipException, IOException, InterruptedException, ParseException {
		this.isPost = true;
		if(AppLog.infoEnabled) AppLog.logInfo(TAG, "Starting " + requestName + " to " + url);

		JSONObject request = buildRequestBody();
		
		JSONObject responseContents = postJson(url, request);
		handleResponse(responseContents);
	}

	public void getRequest() throws SipException, IOException, InterruptedException, ParseException {

		if(AppLog.infoEnabled) AppLog.logInfo(TAG, "Starting " + requestName + " to " + url);
		
		JSONObject responseContents = getJson(url);
		handleResponse(responseContents);
	}

	public abstract JSONObject buildParams();


	@SuppressWarnings("unchecked")
	private JSONObject buildRequestBody() {

		JSONObject requestBody = new JSONObject();

		JSONObject params = buildParams();
		// The body has the shape {requestName: params}; for example, the chello exchange sends
		// {"CHelloRequest": {...}}.
		requestBody.put(requestName, params);

		if (AppLog.debugEnabled) AppLog.logDebug(TAG, requestBody.toJSONString());

		return requestBody;
	}

	private JSONObject postJson(String url, JSONObject jsonObjSend) throws IOException, ParseException {

		HttpURLConnection conn = null;

		if(url == null) {
			throw new IOException("Url is null.");
		}
		if(jsonObjSend == null) {
			throw new IOException("JSON params are null.");
		}

		try {

			URL urlToRequest = new URL(url);

			conn = (HttpURLConnection) urlToRequest.openConnection();
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.connect();

			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

			writer.write(jsonObjSend.toJSONString());
			writer.flush();
			writer.close();
			os.close();


			// Reading a header waits for the server's reply. Only the media type before any ';' is
			// compared, so "application/json; charset=utf-8" passes, while "text/html" throws
			// before the body is read.
			String contentType = conn.getHeaderField("Content-Type");

			if(contentType == null || !contentType.split(";")[0].trim().equalsIgnoreCase("application/json")) {
				throw new IOException("Response is not JSON");
			}

			String json = readStream(conn.getInputStream());
			// readStream logs read errors and returns whatever it has gathered, so an empty string
			// is the only failure signal here.
			if (json.length() > 0) {
				return (JSONObject) new JSONParser().parse(json);
			} else {
				throw new IOException("Something went wrong parsing responseEntity to String");
			}


		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}


	/**
	 * Joins the body line by line and adds "\n" after each line, so a body of "{}" comes back as
	 * "{}\n". The reader uses the platform default charset, and the stream is closed in every
	 * case.
	 */
	private static String readStream(InputStream inputStream) {

		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder builder = new StringBuilder();

		String line = "";
		try {
			while ((line = reader.readLine()) != null) {
				builder.append(line+"\n");
			}
		} catch (IOException e) {
			if (AppLog.errorEnabled) 
				AppLog.logDebug(TAG, "WISPR-CLIENT: Exception on contentToString reading buffer", e);
		}
		finally
		{
			try {
				reader.close();
			} catch (IOException e) {
				if (AppLog.errorEnabled) 
					AppLog.logDebug(TAG, "WISPR-CLIENT: Exception on contentToString closing buffer", e);
			}
		}
		
		return builder.toString();
	}
	
	public static JSONObject getJson(String url) throws IOException, ParseException {

		HttpURLConnection conn = null;

		if(url == null) {
			throw new IOException("Url is null.");
		}

		try {

			URL urlToRequest = new URL(url);

			conn = (HttpURLConnection) urlToRequest.openConnection();
			conn.setRequestProperty("Accept", "application/json");

			// No explicit connect is made here. Asking for a header sends the default GET, and the
			// same Content-Type check as in postJson then applies.
			String contentType = conn.getHeaderField("Content-Type");

			if(contentType == null || !contentType.split(";")[0].trim().equalsIgnoreCase("application/json")) {
				throw new IOException("Response is not JSON");
			}

			String json = readStream(conn.getInputStream());
			if (json.length() > 0) {
				return (JSONObject) new JSONParser().parse(json);
			} else {
				throw new IOException("Something went wrong parsing responseEntity to String");
			}

		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

 	
	/**
	 * Receives the inner response object, not the outer wrapper, and only when Status is SUCCESS.
	 */
	public abstract void onResponse(JSONObject contents);


	public void handleResponse(JSONObject json) 
			throws SipException, IOException, InterruptedException, ParseException {

		if (AppLog.infoEnabled) AppLog.logInfo(TAG, "Parsing " + responseName + "...");
		if (AppLog.debugEnabled) AppLog.logDebug(TAG, json.toJSONString());

		// Get the inner object if json
		JSONObject responseObj = (JSONObject) json.get(responseName);

		// Parse response
		String status = (String) responseObj.get("Status");

		// Trim whitespace from ends
		status = status.trim();
		// Status is trimmed before it is compared, so " SUCCESS " matches, but the comparison is
		// case-sensitive.
		if(status.equals("SUCCESS")) {
			Long statusCode = (Long) responseObj.get("StatusCode");
			onResponse(responseObj);

			return;

		} else if (status.equals("FAILURE")) {

			Long statusCode = (Long) responseObj.get("StatusCode");
			String reason = (String) responseObj.get("Reason");
			// A missing StatusCode becomes an empty string, so the message reads "StatusCode: and
			// reason: ..." with nothing after the colon.
			String errorCode = (statusCode != null) ? Long.toString(statusCode) : "";
			throw new SipException("Server Failure with StatusCode:" + errorCode + " and reason: " + reason);

		} else if (status.equals("PENDING")) {

			// keep polling while pending, at most 15 times
			pollCount++;
			// pollCount is incremented first, so the 16th PENDING reply throws. At most 15 retries
			// run, each after a 2-second sleep, which is about 30 seconds of waiting in all.
			if (pollCount > 15) {
				throw new SipException("Reached max polling limit for " + requestName); 
			}
			// Sleep for 2 seconds before polling again.
			Thread.sleep(2000);

			// The retry calls the same public method again, which calls handleResponse again. Each
			// pending round adds stack frames until a status other than PENDING, or the poll
			// limit, ends the chain.
			if (isPost) {
				postRequest();
			} else {
				getRequest();
			}

			return;

		} else {
			// else throw exception
			throw new IOException("Invalid Status in response.");
		}
	}
}
