/*
 * Holds one network measurement: the measurer, start and stop times, SSID and BSSID, radio details
 * (signal strength, link speed, frequency, hidden flag, capabilities), packet counts and loss,
 * latency, round-trip, throughput figures and a latitude/longitude pair, plus an uploaded flag.
 * Each value goes in and out through a plain setter and getter with no range check or unit
 * conversion. COLUMN_NAMES lists one column per field. toString joins everything into one line for
 * logging.
 */
package com.talrovel.accuroam.core.dao.entity;

import java.util.Date;

public class NetworkMeasurement extends BaseRecord {

	/**
	 * Public and not final, so an assignment anywhere changes the value every later reader in the
	 * process sees.
	 */
	public static int DEFAULT_PRIORITY = 1;
	public static int DEFAULT_LIMIT = 10;

	/**
	 * Twenty names in the same order as the twenty fields declared below, so the i-th name lines
	 * up with the i-th field; for example the twelfth, avg_rtt_time, pairs with averageRtt and the
	 * nineteenth, is_hidden, with hidden.
	 */
	public static final String[] COLUMN_NAMES = new String[]{"measurer", "start_timestamp", "stop_timestamp", "uploaded", "ssid", "bssid",
			"signalstrength", "packets_tx", "packets_rx", "packets_loss_percent", "latency", "avg_rtt_time", "download_rate", "upload_rate",
			"latitude", "longitude", "link_speed", "frequency", "is_hidden", "capabilities"};

	/**
	 * Every field starts at zero, false or the empty string, so an unfilled measurement has empty
	 * strings rather than nulls and both timestamps at 0.
	 */
	private int measurer = 0;
	private long startTimestamp = 0;
	private long stopTimestamp = 0;
	private boolean uploaded = false;
	private String ssid = "";
	private String bssid = "";
	private double signalStrength = 0.0;
	private int packetsTx = 0;
	private int packetsRx = 0;
	/**
	 * Stored as an int, so a fractional loss such as 12.5 percent has to be rounded or cut by the
	 * caller before it is set.
	 */
	private int packetsLossPercent = 0;
	private double latency = 0.0;
	private double averageRtt = 0.0;
	private double downloadRate = 0.0;
	private double uploadRate = 0.0;
	private double latitude = 0.0;
	private double longitude = 0.0;
	private int linkSpeed = 0;
	private int frequency = 0;
	private boolean hidden = false;
	private String capabilities = "";

	public NetworkMeasurement() {
		super();
	}

	public void setMeasurer(int measurer) {
		this.measurer = measurer;
	}

	public void setStartTimestamp(long startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

	public void setStopTimestamp(long stopTimestamp) {
		this.stopTimestamp = stopTimestamp;
	}

	public void setUploaded(boolean uploaded) {
		this.uploaded = uploaded;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public void setBssid(String bssid) {
		this.bssid = bssid;
	}

	public void setSignalStrength(double signalStrength) {
		this.signalStrength = signalStrength;
	}

	public void setPacketsTx(int packetsTx) {
		this.packetsTx = packetsTx;
	}

	public void setPacketsRx(int packetsRx) {
		this.packetsRx = packetsRx;
	}

	public void setPacketsLossPercent(int packetsLossPercent) {
		this.packetsLossPercent = packetsLossPercent;
	}

	public void setLatency(double latency) {
		this.latency = latency;
	}

	public void setAverageRtt(double averageRtt) {
		this.averageRtt = averageRtt;
	}

	public void setDownloadRate(double downloadRate) {
		this.downloadRate = downloadRate;
	}

	public void setUploadRate(double uploadRate) {
		this.uploadRate = uploadRate;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public void setLinkSpeed(int linkSpeed) {
		this.linkSpeed = linkSpeed;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setCapabilities(String capabilities) {
		this.capabilities = capabilities;
	}

	public int getMeasurer() {
		return measurer;
	}

	public long getStartTimestamp() {
		return startTimestamp;
	}

	public long getStopTimestamp() {
		return stopTimestamp;
	}

	public boolean isUploaded() {
		return uploaded;
	}

	public String getSsid() {
		return ssid;
	}

	public String getBssid() {
		return bssid;
	}

	public double getSignalStrength() {
		return signalStrength;
	}

	public int getPacketsTx() {
		return packetsTx;
	}

	public int getPacketsRx() {
		return packetsRx;
	}

	public int getPacketsLossPercent() {
		return packetsLossPercent;
	}

	public double getLatency() {
		return latency;
	}

	public double getAverageRtt() {
		return averageRtt;
	}

	public double getDownloadRate() {
		return downloadRate;
	}

	public double getUploadRate() {
		return uploadRate;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getLinkSpeed() {
		return linkSpeed;
	}

	public int getFrequency() {
		return frequency;
	}

	public boolean isHidden() {
		return hidden;
	}

	public String getCapabilities() {
		return capabilities;
	}

	@Override
	public String toString() {
		// Signal strength appears under the label "rssi", and averageRTT is printed before
		// latency, unlike the field order; each timestamp is shown as raw milliseconds and as a
		// Date, so an unset stop time of 0 prints as the epoch start.
		return "measurer: " + getMeasurer() + ", uploaded: " + isUploaded()
				+ ", startTimestamp: " + getStartTimestamp() + "(" + new Date(getStartTimestamp()) + ")"
				+ ", stopTimestamp: " + getStopTimestamp() + "(" + new Date(getStopTimestamp()) + ")"
				+ ", ssid: " + getSsid()
				+ ", bssid: " + getBssid()
				+ ", rssi: " + getSignalStrength()
				+ ", packetsTx: " + getPacketsTx()
				+ ", packetsRx: " + getPacketsRx()
				+ ", packetsLossPercent: " + getPacketsLossPercent()
				+ ", averageRTT: " + getAverageRtt()
				+ ", latency: " + getLatency()
				+ ", downloadRate: " + getDownloadRate()
				+ ", uploadRate: " + getUploadRate()
				+ ", latitude: " + getLatitude()
				+ ", longitude: " + getLongitude()
				+ ", linkSpeed: " + getLinkSpeed()
				+ ", frequency: " + getFrequency()
				+ ", isHidden: " + isHidden()
				+ ", capabilities: " + getCapabilities();
	}
}
