/*
 * Measures download throughput on the current Wi-Fi network by fetching the URL stored under
 * analytics_speedtest_url and timing the transfer. startSpeedTest saves the context and listener
 * in the instance and runs SpeedTestTask; its background step checks Wi-Fi, reads the URL and
 * calls measureDownload, and the result is handed to the listener on the UI thread. Speed is
 * reported in bytes per millisecond.
 */
package com.talrovel.accuroam.core.support;

import android.content.Context;
import android.os.AsyncTask;

import com.talrovel.accuroam.core.AccuRoamPreferences;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

// This class is responsible for determining the download speed over the current
// Wi-Fi network
public class SpeedTest
{

	private static final String tag = AccuRoamPreferences.getTag(SpeedTest.class); 
	
	public enum ResultCode
	{
		SUCCESS(1), NO_RESPONSE(2), NOT_CONFIGURED(3);
		
		private final int value; 
		
		ResultCode(int value)
		{
			this.value = value;
		}
	}
	
	public class SpeedTestResult
	{
		private ResultCode code;
		private double speed;
		private String networkId;
		
		public SpeedTestResult(ResultCode code, double speed, String networkId)
		{
			this.code = code;
			this.speed = speed;
			this.networkId = networkId;
		}

		public ResultCode getCode()
		{
			return this.code;
		}
		
		public double getSpeed()
		{
			return this.speed;
		}
	}
	
	// This is the listener for other classes to implement to do something with
	// the results of a speedtest
	public interface SpeedTestListener
	{
		public void onSpeedTestResult(SpeedTestResult result);
	}
	
	/**
	 * Shared by every task started from this instance; a second startSpeedTest before the first
	 * finishes makes both tasks report to the newest listener and use the newest context.
	 */
	private SpeedTestListener listener;
	private Context context;

	
	// Starts a speed test in the background and reports the result to the listener
	public void startSpeedTest(Context context, SpeedTestListener listener)
	{
		this.listener = listener;
		this.context = context;
		new SpeedTestTask().execute((Void)null);
	}
	
	// The async task for performing the speedtest
	public class SpeedTestTask extends AsyncTask<Void, Void, SpeedTestResult>
	{

		@Override
		protected SpeedTestResult doInBackground(Void... params)
		{
			return this.measureSpeed(params);
		}
		
		@Override
		protected void onPostExecute(SpeedTestResult result)
		{
			this.deliverResult(result);
		}
		
		/**
		 * Returns null, not a result object, when Wi-Fi is offline, so the listener receives null
		 * then. A missing, empty or malformed URL gives NOT_CONFIGURED with speed 0.
		 */
		protected final SpeedTestResult measureSpeed(Void... params)
		{
			if (!WifiUtils.isWifiOnline(SpeedTest.this.context))
			{
				if (AppLog.debugEnabled)
					AppLog.logDebug(tag, "Cannot perform speedtest if not on Wi-Fi");
				
				return null;
			}
			
			String networkId = com.talrovel.client.ptesting.WifiUtils.getCurrentSsid(context);

			
			String urlStr = AccuRoamPreferences.getStringOrNull(SpeedTest.this.context, "analytics_speedtest_url");
			
			if ((urlStr != null) && !urlStr.isEmpty())
			{
				try
				{
					URL url = new URL(urlStr);
					return measureDownload(url, networkId);
				} 
				catch (MalformedURLException e)
				{
					if (AppLog.errorEnabled)
						AppLog.logError(tag, "runAccurisSpeedTest - bad URL: " + urlStr, e);
					return new SpeedTestResult(ResultCode.NOT_CONFIGURED, 0, networkId);
				}
			} 
			else
			{
				if (AppLog.infoEnabled)
					AppLog.logInfo(tag, "runAccurisSpeedTest - no URL configured");
			}
			return new SpeedTestResult(ResultCode.NOT_CONFIGURED, 0, networkId);
		}
		
		protected final void deliverResult(SpeedTestResult result)
		{
			if (SpeedTest.this.listener != null)
				SpeedTest.this.listener.onSpeedTestResult(result);
		}
	}
	
	// Performs the speedtest from the URL provided in the configuration
	private SpeedTestResult measureDownload(URL url, String networkId)
	{
		BufferedInputStream in = null;
		long totalLength = 0;
		byte[] buf = new byte[4096];
		int bytesRead;
		HttpURLConnection urlConnection = null;
		boolean success = false;

		// Timing starts before connecting, so connection setup and redirects count toward the
		// elapsed time.
		final long startTimestamp = System.currentTimeMillis();
		long fileSize = 0;
		try
		{
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			// Waits up to 5 seconds to connect and 4 seconds for each read; a timeout raises an
			// IOException and leads to NO_RESPONSE.
			urlConnection.setConnectTimeout(5000);
			urlConnection.setReadTimeout(4000);
			urlConnection.setUseCaches(false);
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.connect();

			in = new BufferedInputStream(urlConnection.getInputStream());

			// read returns -1 at end of stream; only the byte counts are kept and the data itself
			// is discarded.
			while ((bytesRead = in.read(buf)) > 0)
			{
				totalLength += bytesRead;

				if (AppLog.debugEnabled)
					AppLog.logDebug(tag, "downloadFile: " + totalLength + " bytes");
			}

			closeQuietly(in);

			fileSize = totalLength;

			success = true;
		} 
		catch (IOException io)
		{
		} 
		catch (OutOfMemoryError oom)
		{
		} 
		finally
		{
			if (urlConnection != null)
				urlConnection.disconnect();
		}

	    // Any IOException or OutOfMemoryError leaves success false and reports speed 0.
	    if (!success)
	    {
           	return new SpeedTestResult(ResultCode.NO_RESPONSE, 0, networkId);
	    }
	    else
	    {
	    	final long elapsedDownloadTime = System.currentTimeMillis() - startTimestamp;
	    	// Bytes per millisecond: 500000 bytes in 2000 ms gives 250.0.
	    	double speed = fileSize / (double) elapsedDownloadTime;
	    	return new SpeedTestResult(ResultCode.SUCCESS, speed, networkId);
	    }
	}

	private void closeQuietly(BufferedInputStream in)
	{
		if (in != null)
		{
			try
			{
				in.close();
			} 
			catch (Exception ex)
			{
			}
		}
	}
}
