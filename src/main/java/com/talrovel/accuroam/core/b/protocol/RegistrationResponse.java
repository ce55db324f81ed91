/*
 * Parses the registration reply into the result code, an optional URL-decoded error text and a PIN
 * lifetime, copying each into the parameter map. The constructor runs the whole parse through the
 * superclass, so the stream is read and closed when it returns. Unknown keys are logged and
 * dropped, and lines without '=' are ignored.
 */
package com.talrovel.accuroam.core.b.protocol;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.support.AppLog;

import java.io.InputStream;
import java.net.URLDecoder;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

public class RegistrationResponse extends BaseResponse {
	private final static String LOG_TAG = AccuRoamPreferences.getTag(RegistrationResponse.class);

	private String errorText = null;

	/**
	 * The checked exceptions come from parseResponse's signature; this parseParams has no
	 * server-key branch and throws none of them.
	 */
	public RegistrationResponse(int protocolVersion,  InputStream inputStream) throws NoSuchAlgorithmException, InvalidKeySpecException {
		super(protocolVersion, inputStream);
		parseResponse();
	}

	@Override
	protected void parseParams()  {
		for (int i = 0; i < responseLines.size(); ++i) {
			// The limit of 2 keeps any further '=' in the value; a later duplicate key overwrites
			// an earlier one.
			String[] paramParts = responseLines.get(i).split("=", 2);
			if (paramParts.length == 2) {
				if (AppLog.debugEnabled) {
					AppLog.logDebug(LOG_TAG, "Registration_RX [" + paramParts[0] + ":" + paramParts[1] + "]");
				}
				// Unlike CallHomeResponse, the map gets the decoded text as well, e.g. "bad%20pin"
				// is stored as "bad pin" in both places.
				if (paramParts[0].equals("error_text")) {
					errorText = URLDecoder.decode(paramParts[1]);
					putParam("error_text", URLDecoder.decode(paramParts[1]));
				} else if (paramParts[0].equals("result")) {
					resultCode = Integer.valueOf(paramParts[1]);
					putParam("result", paramParts[1]);
				}  else if (paramParts[0].equals("pin_code_time_to_live")){
					// Trimming first lets " 300 " parse as 300, and the trimmed text is what the
					// map keeps; non-numeric text throws NumberFormatException out of the
					// constructor.
					String pinCodeTimeToLiveString = paramParts[1].trim();
					pinCodeTimeToLive = Integer.valueOf(pinCodeTimeToLiveString);
					putParam("pin_code_time_to_live",pinCodeTimeToLiveString);
				}else{
					if(AppLog.errorEnabled){
						AppLog.logError(LOG_TAG,"Unknown server response parameter: "+paramParts[0]);
					}
				}
			}
		}
	}
}
