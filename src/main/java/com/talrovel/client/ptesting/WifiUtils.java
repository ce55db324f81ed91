/*
 * Static WiFi helpers for testing that read the connected SSID, forget, disable or create saved
 * networks, and add and enable a network through WifiManager. The connected SSID is reported only
 * while the WiFi NetworkInfo says connected, and quotes are stripped on API 17 and later. The
 * forget and disable helpers walk getConfiguredNetworks, match entries by their unquoted SSID, and
 * then call saveConfiguration. createConfiguration checks the password and builds a
 * WifiConfiguration for each SecurityType. addAndEnableNetwork then registers that configuration.
 */
package com.talrovel.client.ptesting;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.GroupCipher;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiConfiguration.PairwiseCipher;
import android.net.wifi.WifiConfiguration.Protocol;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.talrovel.accuroam.core.exception.NetworkException;
import com.talrovel.accuroam.core.protocol.SecurityType;

import java.util.List;

public class WifiUtils {
	public enum WifiAction {
		ForgetAll, ForgetRegisterSsid, ConnectToRegisterSsid, DisableAccClientTest, DisableAccClientHiddenTest, ConnectToAccClientHiddenTest, ConnectToAccClientTest, ReadEapConfig
	}

	/**
	 * isTestNetworkName compares these constants by name(), so their spelling must match the SSIDs
	 * exactly, including case.
	 */
	public enum TestSsidKind {
		AccClientTest, AccClientHiddenTest, peppapig, AccClientRegister, peppapig1, MARTIN_EAPSIM
	}

	/**
	 * Picks what applyToNetworks does to each matching network: FORGET removes it, DISABLE only
	 * disables it.
	 */
	public enum ForgetMode {
		FORGET, DISABLE
	}

	/**
	 * Every message gets a fixed prefix and is written at debug level, so these lines can be
	 * filtered out of the rest of the log.
	 */
	public static void logTest(String tag, String msg) {
		Log.d(tag, "ACCU_TEST_LOG: " + msg);
	}

	/**
	 * Returns true for null, for "" and for whitespace only. For example, "  " gives true, while "
	 * a" gives false once index 1 is reached.
	 */
	public static boolean isBlank(String str) {
		int strLen;
		if (str == null || (strLen = str.length()) == 0) {
			return true;
		}
		for (int i = 0; i < strLen; i++) {
			if (!Character.isWhitespace(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only peppapig, peppapig1 and AccClientRegister count, compared case-sensitively.
	 * AccClientTest, any other name and null all give false.
	 */
	public static boolean isTestNetworkName(String nwname) {
		return TestSsidKind.peppapig.name().equals(nwname)
				|| TestSsidKind.peppapig1.name().equals(nwname)
				|| TestSsidKind.AccClientRegister.name().equals(nwname);
	}

	/**
	 * Each call below queries the network state again. The result is null when WiFi is not
	 * connected or the SSID is blank, for example "\"\"" stripped to "" on API 17 and later.
	 */
	public static String getConnectedSsid(Context context) {
		if (getConnectionInfo3(context) == null || isBlank(getCurrentSsid(context))) {
			return null;
		}

		return getCurrentSsid(context);
	}

	// Returns the connection info only while the WiFi network is connected
	private static WifiInfo getConnectionInfo3(Context context) {
		// This class has the same simple name as the core helper, so the core one must be named in
		// full.
		NetworkInfo ni = com.talrovel.accuroam.core.support.WifiUtils.getWifiNetworkInfo(context);

		logTest(PythonTestingActivity.TAG, "Network info: " + ni + ".");
		if (ni == null || !ni.isConnected()) {
			return null;
		}

		return ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
	}

	public static String getCurrentSsid(Context context) {
		WifiInfo wi = getConnectionInfo3(context);
		if (wi == null) {
			return null;
		}

		String ssid = wi.getSSID();
		// From API 17, getSSID wraps UTF-8 names in double quotes. One leading and one trailing
		// quote are removed, so "\"Home\"" becomes "Home".
		if (ssid != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// Strip the surrounding quotes
			ssid = ssid.replaceAll("^\"|\"$", "");
		}

		return ssid;
	}

	/**
	 * Removes every saved network and logs each outcome. A removal that throws is printed and the
	 * loop goes on to the next entry.
	 */
	public static void removeAllConfiguredNetworks(Context context) {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> all = wm.getConfiguredNetworks();

		// NOTE: getConfiguredNetworks can return null
		try {
			for (WifiConfiguration config : all) {
				logTest(PythonTestingActivity.TAG, "WILL REMOVE: " + config.toString());
				try {
					boolean ok = wm.removeNetwork(config.networkId);
					if (ok) {
						logTest(PythonTestingActivity.TAG, "removed ok");
					} else {
						logTest(PythonTestingActivity.TAG, "failed to remove");
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch (NullPointerException npe) {
			// For some reason returned null
		}
		// Reached even when the list was null, because the NullPointerException is caught above,
		// so saving always happens.
		wm.saveConfiguration();
	}

	/**
	 * Looks only for the literal AccClientTest, compared after stripping quotes, and stops at the
	 * first match.
	 */
	public static boolean hasTestNetwork(Context context) {
		boolean has = false;
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> all = wm.getConfiguredNetworks();

		// NOTE: getConfiguredNetworks can return null
		try {
			for (WifiConfiguration config : all) {
				try {
					String ssid = stripQuotes(config.SSID);
					if ("AccClientTest".equals(ssid)) {
						has = true;
						break;
					}
				} catch (Exception e) {
					continue;
				}
			}
		} catch (NullPointerException npe) {
			// For some reason returned null
		}
		return has;
	}

	/**
	 * Acts on every saved network whose unquoted SSID equals testNetworkName, not just the first
	 * one. If testNetworkName is null, each entry throws inside the inner try and is skipped.
	 */
	public static void applyToNetworks(Context context, String testNetworkName, ForgetMode mode) {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		List<WifiConfiguration> all = wm.getConfiguredNetworks();

		// NOTE: getConfiguredNetworks can return null
		try {
			for (WifiConfiguration config : all) {
				try {
					String ssid = stripQuotes(config.SSID);
					if (testNetworkName.equals(ssid)) {
						if (mode == ForgetMode.FORGET) {
							wm.removeNetwork(config.networkId);
						} else if (mode == ForgetMode.DISABLE) {
							wm.disableNetwork(config.networkId);
						}
					}
				} catch (Exception e) {
					continue;
				}
			}
		} catch (NullPointerException npe) {
			// For some reason returned null
		}

		wm.saveConfiguration();
	}

	/**
	 * Below API 17 the input comes back unchanged. Otherwise at most one quote is removed from
	 * each end, so "\"a\"b\"" becomes "a\"b".
	 */
	public static String stripQuotes(String str) {
		String strCpy = str;
		if (strCpy != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			strCpy = strCpy.replaceAll("^\"|\"$", "");
		}

		return strCpy;
	}

	/**
	 * String concatenation turns a null input into "\"null\"".
	 */
	public static String addQuotes(String str) {
		return "\"" + str + "\"";
	}

	/**
	 * WEP needs a non-empty password, and WPA and WPA2 need at least 8 characters. For example, a
	 * 7-character WPA password throws. OPEN and other types are not checked, and short-circuiting
	 * means their password is never read.
	 */
	public static void validatePassword(SecurityType securityType, String password) throws NetworkException {
		if ((securityType == SecurityType.WEP && password.length() == 0)
				|| (securityType == SecurityType.WPA && password.length() < 8)
				|| (securityType == SecurityType.WPA2 && password.length() < 8)) {
			throw new NetworkException();
		}
	}

	/**
	 * Validation runs first, so an invalid password throws before any configuration is built.
	 * hiddenSSID is applied only on the OPEN path, which returns a fresh configuration and drops
	 * the one made here.
	 */
	public static WifiConfiguration createConfiguration(SecurityType securityType, String ssid,
														String pass, boolean hiddenSSID) throws NetworkException {
		validatePassword(securityType, pass);

		WifiConfiguration config = new WifiConfiguration();
		config.SSID = addQuotes(ssid);

		switch (securityType) {
			case OPEN:
				return createOpenConfiguration(ssid, hiddenSSID);
			case WEP:
				config.allowedKeyManagement.set(KeyMgmt.NONE);
				config.allowedProtocols.set(Protocol.RSN);
				config.allowedProtocols.set(Protocol.WPA);
				config.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN);
				config.allowedAuthAlgorithms.set(AuthAlgorithm.SHARED);
				config.allowedPairwiseCiphers.set(PairwiseCipher.CCMP);
				config.allowedPairwiseCiphers.set(PairwiseCipher.TKIP);
				config.allowedGroupCiphers.set(GroupCipher.WEP40);
				config.allowedGroupCiphers.set(GroupCipher.WEP104);
				config.allowedGroupCiphers.set(GroupCipher.TKIP);
				config.allowedGroupCiphers.set(GroupCipher.CCMP);
				// An empty WEP key leaves wepKeys unset.
				if (pass.length() != 0) {
					int length = pass.length();
					// WEP-40, WEP-104, and 256-bit WEP (WEP-232?)
					if ((length == 10 || length == 26 || length == 58) && pass.matches("[0-9A-Fa-f]*")) {
						// Hex strings of 10, 26 or 58 digits are stored raw as hex keys. Anything
						// else is quoted, which WifiConfiguration treats as an ASCII key, so
						// "secret" becomes "\"secret\"".
						config.wepKeys[0] = pass;
					} else {
						config.wepKeys[0] = '\"' + pass + '\"';
					}
				}
				// Transmits with slot 0, the only slot filled above.
				config.wepTxKeyIndex = 0;
				break;
			// WPA and WPA2 share one setup that allows both the RSN and WPA protocols.
			case WPA:
			case WPA2:
				config.allowedProtocols.set(Protocol.RSN);
				config.allowedProtocols.set(Protocol.WPA);
				config.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
				config.allowedPairwiseCiphers.set(PairwiseCipher.CCMP);
				config.allowedPairwiseCiphers.set(PairwiseCipher.TKIP);
				config.allowedGroupCiphers.set(GroupCipher.WEP40);
				config.allowedGroupCiphers.set(GroupCipher.WEP104);
				config.allowedGroupCiphers.set(GroupCipher.TKIP);
				config.allowedGroupCiphers.set(GroupCipher.CCMP);
				if (pass.length() != 0) {
					// Exactly 64 hex digits are taken as a raw PSK. Any other value is quoted as a
					// passphrase, whose length was already checked to be at least 8.
					if (pass.matches("[0-9A-Fa-f]{64}")) {
						config.preSharedKey = pass;
					} else {
						config.preSharedKey = '\"' + pass + '\"';
					}
				}
				break;
			// Any other type returns a configuration with only the SSID set.
			default:
				break;
		}

		return config;
	}

	/**
	 * Creates a WifiConfiguration for an open network
	 *
	 * @param ssid       - SSID of the new or existing network
	 * @param hiddenSSID - If SSID is hidden
	 * @return WifiConfiguration - The wi-fi config needed to save a wi-fi network
	 */
	public static WifiConfiguration createOpenConfiguration(String ssid, Boolean hiddenSSID) {
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = addQuotes(ssid);
		// Boolean is auto-unboxed here, so a null argument throws NullPointerException.
		config.hiddenSSID = hiddenSSID;
		config.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN);
		config.allowedKeyManagement.set(KeyMgmt.NONE);
		config.allowedProtocols.set(Protocol.RSN);
		config.allowedProtocols.set(Protocol.WPA);
		// Clears the OPEN bit set above, so the returned config has an empty
		// allowedAuthAlgorithms.
		config.allowedAuthAlgorithms.clear();

		config.allowedPairwiseCiphers.set(PairwiseCipher.CCMP);
		config.allowedPairwiseCiphers.set(PairwiseCipher.TKIP);
		config.allowedGroupCiphers.set(GroupCipher.WEP40);
		config.allowedGroupCiphers.set(GroupCipher.WEP104);
		config.allowedGroupCiphers.set(GroupCipher.CCMP);
		config.allowedGroupCiphers.set(GroupCipher.TKIP);

		// -1 marks a configuration not yet known to WifiManager; addNetwork assigns the real id.
		config.networkId = -1;

		return config;
	}

	/**
	 * Turns WiFi on, adds the network, saves, and then enables it with disableOthers set to true.
	 * The return values are only logged, so a failed addNetwork still leads to enableNetwork being
	 * called with its result.
	 */
	public static void addAndEnableNetwork(Context context, WifiConfiguration wifiConfig) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(true);
		int netId = wifiManager.addNetwork(wifiConfig);
		logTest("WifiPreference", "add Network returned " + netId);
		logTest("WifiPreference", "saveConfiguration returned " + wifiManager.saveConfiguration());
		logTest("WifiPreference", "enableNetwork returned " + wifiManager.enableNetwork(netId, true));
	}

}
