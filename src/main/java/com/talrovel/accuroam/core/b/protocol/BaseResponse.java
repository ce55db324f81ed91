/*
 * Reads a server reply from an input stream as comma-separated lines and leaves decoding those
 * lines to subclasses, which fill the shared protected fields and the inherited parameter map. A
 * subclass constructor calls parseResponse after super returns. parseResponse clears the map,
 * reads and closes the stream through readLines, then calls the subclass parseParams. Helper
 * methods turn a URL-safe Base64 string into an RSA public key for subclasses whose reply carries
 * one.
 */
package com.talrovel.accuroam.core.b.protocol;

import android.util.Base64;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.support.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseResponse  extends ParamMap {
	private final static String LOG_TAG = AccuRoamPreferences.getTag(BaseResponse.class);
	
	/**
	 * readLines reads this stream to its end and closes it, so each response instance consumes it
	 * once.
	 */
	protected InputStream inputStream;
	protected int protocolVersion;
	
	/**
	 * Stays 0 when the reply has no result line.
	 */
	protected int resultCode = 0;
	protected String deviceId = null;
	protected String workingUuid = null;
	/**
	 * The boxed fields stay null when the reply lacks their key, so callers can tell a missing
	 * value from zero.
	 */
	protected Integer passwordHashSize = null;
	protected PublicKey serverKey = null;
	protected Integer serverKeyRev = null;
	protected Integer logLevel = null;
	protected String groupId = null;
	protected String workingUsername = null;
	protected Integer freeTrialValid = null;
	protected Integer timeRemaining = null;
	protected String dtsId = null;
	protected String licenseKey = null;
	protected Integer pinCodeTimeToLive = null;
	protected String andsfUname = null;
	protected String andsfPwd = null;
	protected String manageDevicesUrl = null;

    protected List<String> responseLines;

    public String getWorkingUuid(){
        return workingUuid;
    }

    public  String  getDeviceId(){return deviceId;}

    public Integer getPasswordHashSize() {
		return passwordHashSize;
	}

	public int getResultCode() {
		return resultCode;
	}

	public PublicKey getServerKey() {
		return serverKey;
	}

	public Integer getServerKeyRev() {
		return serverKeyRev;
	}

	public Integer getLogLevel() {
		return logLevel;
	}

	public String getGroupId() {return groupId;}

	public String getWorkingUsername() {return workingUsername;}

	public String getAndsfUname(){return andsfUname;}
	public String getAndsfPwd(){return andsfPwd;}
	public String getManageDevicesUrl(){return manageDevicesUrl;}

	public Integer getFreeTrialValid(){return freeTrialValid;}
	public Integer getTimeRemaining(){return timeRemaining;}
	public Integer getPinCodeTimeToLive(){return pinCodeTimeToLive;}
	public String getDtsId(){return dtsId;}

	public String getLicenseKey(){return licenseKey;}

	public BaseResponse(int protocolVersion, InputStream inputStream) {
		this.protocolVersion = protocolVersion;
		this.inputStream = inputStream;

	}

	/**
	 * The map is cleared first so that it holds only keys from this reply; parseParams depends on
	 * responseLines having been filled by readLines.
	 */
	protected void parseResponse() throws NoSuchAlgorithmException, InvalidKeySpecException {
		params.clear();
		readLines();
		parseParams();
	}

	/**
	 * Bytes are buffered one at a time, and after each byte the buffer is turned into text with
	 * the platform default charset and checked for a trailing comma. For example,
	 * "result=0,working_uuid=ab" gives the lines "result=0" and "working_uuid=ab". Two commas in a
	 * row give an empty line. A value cannot hold a raw comma, because the comma would end its
	 * line. A read error is printed and stops reading, and the lines read so far are kept.
	 */
	protected void readLines() {
		String line = "";
		responseLines = new ArrayList<String>();
		int byteRead;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			try {
				while ((byteRead = inputStream.read()) != -1) {
					baos.write((byte) byteRead);
					line = baos.toString();
					if (line.endsWith(",")) {
						// a comma ends each line; it is stripped before storing
						responseLines.add(line.substring(0, line
								.length() - 1));
						baos.reset();
					}
				}
				// A last segment without a trailing comma is kept whole; line holds its text
				// because it is refreshed after every byte written since the last reset.
				if (baos.size() > 0) {
					responseLines.add(line.substring(0, line
							.length()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			// The close is in finally so the stream is closed even when reading fails; a close
			// error is only printed.
			try { inputStream.close(); } catch (Exception e) { e.printStackTrace(); }
		}
	}

	/**
	 * Subclasses walk responseLines here, and may throw the key exceptions when a reply carries a
	 * server key.
	 */
	protected abstract void parseParams() throws NoSuchAlgorithmException, InvalidKeySpecException;

	/**
	 * Maps the URL-safe alphabet back to standard Base64 before decoding, e.g. "ab-_" becomes
	 * "ab+/". The decoded bytes go to buildPublicKey.
	 */
	protected PublicKey parseServerKey(String serverKeyRawStr) throws NoSuchAlgorithmException,
			InvalidKeySpecException {
		String webSafeServerKey = serverKeyRawStr.replace('-', '+').replace('_', '/');
		byte[] serverKeyRaw = Base64.decode(webSafeServerKey, Base64.DEFAULT);

		return buildPublicKey(serverKeyRaw);
	}
	
	/**
	 * Expects DER bytes of an X.509 SubjectPublicKeyInfo for an RSA key. Bytes that do not form
	 * one raise InvalidKeySpecException, which reaches the caller. Only the key's hashCode is
	 * logged.
	 */
	protected PublicKey buildPublicKey(byte[] serverKeyRaw) throws NoSuchAlgorithmException,
			InvalidKeySpecException {
		if (AppLog.debugEnabled) {
			AppLog.logDebug(LOG_TAG, "Parsing server key...");
		}

		X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(serverKeyRaw);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);

		if (AppLog.debugEnabled) {
			AppLog.logDebug(LOG_TAG, "Server key hashcode :"
					+ publicKey.hashCode());
		}
		return publicKey;
	}
}
