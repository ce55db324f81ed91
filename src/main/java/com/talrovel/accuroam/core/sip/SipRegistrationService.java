/*
 * Runs device ground registration as an IntentService, doing one step per intent, chosen by the
 * intent's extras. A "post_chello" intent sends the chello exchange, limited by a stored
 * next-allowed time, and then arms a 30-second "sms_not_received_alarm". SmsListener later starts
 * the service with "sms_received", which runs the SMS receipt, rendezvous and SIP proxy exchanges
 * in turn and then sets GroundRegistered. Each step reads values that earlier steps saved in
 * AccuRoamPreferences (TK_B, TK_A, SIP-URL), so the steps must run in that order.
 */
package com.talrovel.accuroam.core.sip;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.support.AppLog;

import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

public class SipRegistrationService extends IntentService {

	public static final String TAG = AccuRoamPreferences.getTag(SipRegistrationService.class);

	private static final String deviceType = "Android:" + Build.VERSION.RELEASE + ":" + Build.MODEL + ":WINS:1.0";
	/**
	 * Static, so a messenger given by one intent is still used for later intents, such as the
	 * alarm and SMS ones, that carry none. It stays null until some intent supplies one.
	 */
	private static Messenger progressMessenger;
	private TelephonyManager telephonyManager;

	public SipRegistrationService() {
		super("SipRegistrationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) return;

		if (intent.hasExtra("sip_registration_progress_messenger")) {
			Bundle extras = intent.getExtras();
			progressMessenger = (Messenger) extras.get("sip_registration_progress_messenger");
		}

		// send callhome request
		// send SMS received confirm
		// send rendezvous
		// request and save SIP registration
		
		
		boolean isRegistered = AccuRoamPreferences.getBoolean(this, "GroundRegistered");
		// Once GroundRegistered is true, every intent only reports 100 and makes no network call.
		if (!isRegistered) {

			// After the telephony manager is obtained, the IMEI is saved as SipSubscriberIdentity.
			// Every URL and request body below reads that value back from preferences.
			if (!initTelephony()) return;

			// Save UE identity locally
			AccuRoamPreferences.setString(this, "SipSubscriberIdentity", getImei(telephonyManager));

			if (intent.hasExtra("post_chello")) {

				// The chello runs only once the stored next-chello time has passed. After a
				// successful chello, the next one is blocked for 60 * 3 = 180 seconds, unless
				// SmsListener resets the timer to now when it reads the SMS.
				if(getSecondsUntilChello(this) == 0) {
					try {
						sendProgress(progressMessenger, 0, "Begginning Chello");
						sendChello();
						setNextChelloTime(this, 60 * 3);
						scheduleRetry();
					} catch (Exception e) {
						if (AppLog.errorEnabled) AppLog.logError(TAG, "Chello Failed: \n" + e.getMessage());
						sendProgress(progressMessenger, -1, "");
					}
				} else {
					if (AppLog.infoEnabled) AppLog.logInfo(TAG, "Chello request already sent. Must wait for timer to run out.");
					sendProgress(progressMessenger, -2, "");
				}

			} else if (intent.hasExtra("sms_received")) {
				// The three exchanges run in sequence, and the first exception stops the chain.
				// GroundRegistered is therefore set only when all three succeed; otherwise the
				// error message goes back with code -3.
				try {
					sendProgress(progressMessenger, 0, "Begginning SMS Receipt");
					sendSmsReceipt();
					sendProgress(progressMessenger, 0, "Begginning Rendezvous");
					sendRendezvous();
					sendProgress(progressMessenger, 0, "Begginning service Profile");
					requestSipProxy();
					if (AppLog.infoEnabled) AppLog.logInfo(TAG, "Ground registration successful.");
					AccuRoamPreferences.setBoolean(this, "GroundRegistered", true);
				} catch (Exception e) {
					if (AppLog.errorEnabled) AppLog.logError(TAG, "Registration Failure after chello: \n" + e.getMessage());
					sendProgress(progressMessenger, -3, e.getMessage());
				}

			} else if (intent.hasExtra("sms_not_received_alarm")) {
				// Runs when the alarm set by scheduleRetry fires. It sends -4 only if SmsListener
				// has not yet set SipSmsReceived.
				boolean messageReceived = AccuRoamPreferences.getBoolean(this, "SipSmsReceived");
				if (!messageReceived) {
					sendProgress(progressMessenger, -4, "");
				}

			}
		} else {
			sendProgress(progressMessenger, 100, "Device Registered.");
		}
	}

	/**
	 * Arms a one-shot RTC_WAKEUP alarm 30 seconds from now, which restarts this service with
	 * "sms_not_received_alarm". Request code 0 and no flags give the same PendingIntent on every
	 * call, so alarm.set replaces any earlier alarm.
	 */
	private void scheduleRetry() {

		Calendar cal = Calendar.getInstance();
		int delay = 30;
		cal.add(Calendar.SECOND, delay);

		Intent intent = new Intent(this, SipRegistrationService.class);
		intent.putExtra("sms_not_received_alarm", true);
		PendingIntent pending = PendingIntent.getService(this, 0, intent, 0);

		AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarm.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending);
	}


	private void logJson(JSONObject json) {
		if (AppLog.infoEnabled) AppLog.logInfo(TAG, json.toJSONString());
	}

	@SuppressWarnings("unchecked")
	private void sendChello() 
			throws SipException, IOException, InterruptedException, ParseException {

		// SmsListener later looks for the PrefixText from this response in incoming SMS. The TK_B
		// from this response is sent back in the receipt and rendezvous requests.
		JsonExchange chello = new JsonExchange("CHelloRequest", "CHelloResponse", buildChelloUrl(this)) {

			@Override
			public void onResponse(JSONObject contents) {
				
				String prefixText = (String) contents.get("PrefixText");
				String tkB = (String) contents.get("TK_B");
				String psn = (String) contents.get("PSN");

				AccuRoamPreferences.setString(SipRegistrationService.this, "PrefixText", prefixText);
				AccuRoamPreferences.setString(SipRegistrationService.this, "TK_B", tkB);
				AccuRoamPreferences.setString(SipRegistrationService.this, "PSN", psn);

				logJson(contents);
				sendProgress(progressMessenger, 25, "CHelloRequest Success");
			}

			@SuppressWarnings("unchecked")
			@Override
			public JSONObject buildParams() {

				JSONObject chelloParams = new JSONObject();

				chelloParams.put("SubscriberIdentity", getSubscriberIdentity());
				chelloParams.put("IMSI", getImsi(telephonyManager));
				chelloParams.put("MSISDN", getMsisdn(telephonyManager));
				chelloParams.put("IMEI", getImei(telephonyManager));
				chelloParams.put("CarrierInformation", getCarrierInfo(telephonyManager));
				chelloParams.put("DeviceType", deviceType);
				// Sends the locale's display name for the language, not a language code.
				chelloParams.put("ClientLocale", getResources().getConfiguration().locale.getDisplayLanguage());

				logJson(chelloParams);
				return chelloParams;
			}
		};

		chello.postRequest();

	}

	@SuppressWarnings("unchecked")
	private void sendSmsReceipt() 
			throws SipException, IOException, InterruptedException, ParseException {

		JsonExchange smsConf = new JsonExchange("SmsReceiptRequest", "SmsReceiptResponse", buildSmsReceiptUrl(this)) {

			@Override
			public void onResponse(JSONObject contents) {
				logJson(contents);
				sendProgress(progressMessenger, 50, "SmsReceiptRequest Success");
			}

			@SuppressWarnings("unchecked")
			@Override
			public JSONObject buildParams() {

				JSONObject smsConfirmParams = new JSONObject();
				
				smsConfirmParams.put("SubscriberIdentity", getSubscriberIdentity());
				smsConfirmParams.put("TK_A", getTkA());
				smsConfirmParams.put("TK_B", getTkB());

				logJson(smsConfirmParams);
				return smsConfirmParams;
			}

		};

		smsConf.postRequest();
	}
	
	@SuppressWarnings("unchecked")
	private void sendRendezvous() 
			throws SipException, IOException, InterruptedException, ParseException {

		JsonExchange rendezvous = new JsonExchange("RendezvousRequest", "RendezvousResponse", buildRendezvousUrl(this)) {

			@Override
			public void onResponse(JSONObject contents) {
				// The SIP-URL saved here is the base that buildSipUrl uses, so requestSipProxy
				// must come after this exchange.
				String csrUrl = (String) contents.get("CSR-URL");
				String sipUrl = (String) contents.get("SIP-URL");
				AccuRoamPreferences.setString(SipRegistrationService.this, "CSR-URL", csrUrl);
				AccuRoamPreferences.setString(SipRegistrationService.this, "SIP-URL", sipUrl);
				logJson(contents);
				sendProgress(progressMessenger, 75, "RendezvousRequest Success");
			}

			@SuppressWarnings("unchecked")
			@Override
			public JSONObject buildParams() {

				JSONObject rendezvousParams = new JSONObject();
				
				rendezvousParams.put("SubscriberIdentity", getSubscriberIdentity());
				rendezvousParams.put("TK_A", getTkA());
				rendezvousParams.put("TK_B", getTkB());
				rendezvousParams.put("IMSI", getImsi(telephonyManager));
				rendezvousParams.put("MSISDN", getMsisdn(telephonyManager));
				rendezvousParams.put("IMEI", getImei(telephonyManager));
				rendezvousParams.put("CarrierInformation", getCarrierInfo(telephonyManager));

				logJson(rendezvousParams);
				return rendezvousParams;
			}

		};

		rendezvous.postRequest();

	}
	
	
	private void requestSipProxy() 
			throws SipException, IOException, InterruptedException, ParseException {

		// getRequest never calls buildRequestBody, so the null request name and the null params
		// are never used.
		JsonExchange sipProxy = new JsonExchange(null, "SIPResponse", buildSipUrl()) {

			@Override
			public void onResponse(JSONObject contents) {
				String sipProxyHost = (String) contents.get("SIPProxyHost");
				Long sipProxyPort = (Long) contents.get("SIPProxyPort");
				AccuRoamPreferences.setString(SipRegistrationService.this, "SIPProxyHost", sipProxyHost);
				// The JSON parser reads integers as Long. A missing port throws here, and that
				// exception travels up to the "sms_received" branch, which reports -3.
				AccuRoamPreferences.setLong(SipRegistrationService.this, "SIPProxyPort", sipProxyPort.longValue());
				logJson(contents);
				sendProgress(progressMessenger, 100, "SIPResponse Success");
			}

			@Override
			public JSONObject buildParams() {
				return null;
			}

		};

		sipProxy.getRequest();
	}
	


	private String buildChelloUrl(Context context) throws IOException {

		String baseUrl = getBaseUrl(context);
		return baseUrl + "/chello?SubscriberIdentity=" + getSubscriberIdentity();
	}

	/**
	 * Throws rather than building URLs from a missing value. The returned base has no trailing
	 * slash, so the builders can append "/chello" and similar paths without doubling the slash.
	 */
	public String getBaseUrl(Context context) throws IOException {
		
		String baseUrl = AccuRoamPreferences.getStringOrNull(context, "SipBaseUrl");
		
		if (baseUrl == null) {
			throw new IOException("Sip base url not set.");
		}
		
		return stripTrailingSlash(baseUrl);
	}


	/**
	 * Removes only one trailing slash; "a//" becomes "a/".
	 */
	private String stripTrailingSlash(String baseUrl) {
		if(baseUrl.endsWith("/")) {
			baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
		}
		return baseUrl;
	}


	private String buildSmsReceiptUrl(Context context) throws IOException {

		String baseUrl = getBaseUrl(context);
		return baseUrl + "/smsreceipt?SubscriberIdentity=" + getSubscriberIdentity();
	}

	private String buildRendezvousUrl(Context context) throws IOException {

		String baseUrl = getBaseUrl(context);
		return baseUrl + "/rendezvous?SubscriberIdentity=" + getSubscriberIdentity();
	}
	
	/**
	 * The stored SIP-URL, saved by the rendezvous response, is used as the full path, with only
	 * the SubscriberIdentity query appended.
	 */
	private String buildSipUrl() {
		String sipUrl = AccuRoamPreferences.getStringOrNull(this, "SIP-URL");
		return sipUrl + "?SubscriberIdentity=" + getSubscriberIdentity();
	}

	

	private String getSubscriberIdentity() {
		return AccuRoamPreferences.getStringOrNull(this, "SipSubscriberIdentity");
	}

	private String getTkA() {
		return AccuRoamPreferences.getStringOrNull(this, "TK_A");
	}
	private String getTkB() {
		return AccuRoamPreferences.getStringOrNull(this, "TK_B");
	}

	/**
	 * A manually set MSISDN takes precedence. Otherwise the SIM's line number is used with a
	 * leading '+' removed ("+441234" becomes "441234"), and a null or empty number becomes
	 * "UNKNOWN".
	 */
	private String getMsisdn(TelephonyManager telephonyManager) {
		boolean msisdnSet = AccuRoamPreferences.getBoolean(this, "MsisdnSetManually");
		if (msisdnSet) {
            return AccuRoamPreferences.getStringOrNull(this, "MSISDN");
    	}
		String msisdn;
		String line1Number = telephonyManager.getLine1Number();
		if (line1Number != null && line1Number.length() > 0) {
			msisdn = line1Number.startsWith("+") ? line1Number.substring(1) : line1Number;
		} else {
			msisdn = "UNKNOWN";
		}
		return msisdn;
	}

	private String getImsi(TelephonyManager telephonyManager) {
		String sim = telephonyManager.getSubscriberId();
		if (sim == null) {
			sim = "UNKNOWN";	
		}
		return sim;
	}

	/**
	 * A SecurityException is treated like a null id and gives "UNKNOWN".
	 */
	private String getImei(TelephonyManager telephonyManager) {

		String imei = null;
		try {
			imei = telephonyManager.getDeviceId();
		} catch (SecurityException e) {}

		if (imei == null) {
			imei = "UNKNOWN";
		}

		return imei;
	}

	@SuppressWarnings("unchecked")
	private JSONObject getCarrierInfo(TelephonyManager telephonyManager) {

		JSONObject carrierInfo = new JSONObject();

		carrierInfo.put("carrierName", telephonyManager.getNetworkOperatorName());
		carrierInfo.put("isoCountryCode", telephonyManager.getSimCountryIso().toUpperCase());
		String operator = telephonyManager.getSimOperator();
		String mcc = "";
		String mnc = "";
		// The SIM operator string is split after its third character, so "12345" gives mcc "123"
		// and mnc "45". When the string is null, both stay empty.
		if (operator != null) {
			mcc = operator.substring(0, 3);
			mnc = operator.substring(3);
		}
		carrierInfo.put("mobilyCountryCode", mcc);
		carrierInfo.put("mobilyNetworkCode", mnc);
		carrierInfo.put("phoneType", phoneTypeName(telephonyManager.getPhoneType()));

		return carrierInfo;
	}


	private boolean initTelephony() {
		try {
			telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		} catch(Exception e) {
			if (AppLog.errorEnabled)
				AppLog.logError(TAG, "Could not access TelephonyManager.");
			return false;
		}
		return true;
	}



	/**
	 * Stores the epoch time in seconds before which getSecondsUntilChello reports a wait. For
	 * example, now = 1000 with a delay of 180 stores 1180; a delay of 0 lets the next chello
	 * through at once.
	 */
	public static void setNextChelloTime(Context context, int delaySeconds) {
		long currentMillis = System.currentTimeMillis();
		int timeToChello = (int) TimeUnit.SECONDS.convert(currentMillis, TimeUnit.MILLISECONDS);
		AccuRoamPreferences.setInt(context, "timeToSendNextChello", timeToChello + delaySeconds);
	}

	/**
	 * Returns 0 once the saved time has passed or was never set (the default is 0), and clears the
	 * stored value in that case. Otherwise it returns the seconds left, for example 1180 − 1100 =
	 * 80.
	 */
	public static int getSecondsUntilChello(Context context) {
		int chelloTimeSaved = AccuRoamPreferences.getInt(context, "timeToSendNextChello", 0);
		long currentMillis = System.currentTimeMillis();
		int currentTime = (int) TimeUnit.SECONDS.convert(currentMillis, TimeUnit.MILLISECONDS);

		int timeToChello = chelloTimeSaved - currentTime;

		if(timeToChello <= 0) {
			AccuRoamPreferences.setInt(context, "timeToSendNextChello", 0);
			timeToChello = 0;
		}

		return timeToChello;
	}



	/**
	 * Puts the code in arg1 and the text in obj. Any failure to deliver, including the case where
	 * no messenger was ever supplied, is only logged, so registration goes on.
	 */
	private void sendProgress(Messenger progressMessenger, int progress, String status) {
		Message msg;
		try {
			msg = Message.obtain();
			msg.arg1 = progress;
			msg.obj = status;
			progressMessenger.send(msg);
		} catch (RemoteException e) {
			if (AppLog.errorEnabled)
				AppLog.logError(TAG, e.getMessage(), e);
		} catch (Exception e) {
			if (AppLog.errorEnabled)
				AppLog.logError(TAG, e.getMessage(), e);
		}
	}
	
	/**
	 * Maps the phone type integer to a label; any value not listed becomes "UNKNOWN".
	 */
	private static String phoneTypeName(int phoneType) {
		switch (phoneType) {
		case 1:  return "GSM";
		case 2:  return "CDMA";
		case 3:  return "SIP";
		default: return "UNKNOWN";
		}
	}
}
