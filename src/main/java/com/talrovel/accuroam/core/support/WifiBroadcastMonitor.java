/*
 * Registers three connectivity-related broadcast receivers from a dedicated HandlerThread and
 * unregisters them on request. start creates the thread and a Handler on its looper, then posts
 * message 0 with a one-second delay, so registration happens on that thread about a second later.
 * The receiver fields are shared between that thread and callers of stop, and a null field marks a
 * receiver that is not registered.
 */
package com.talrovel.accuroam.core.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.talrovel.accuroam.core.receivers.OnNetworkStateChangeReceiver;
import com.talrovel.accuroam.core.receivers.OnScanWifiResultsAvailable;
import com.talrovel.accuroam.core.receivers.OnSupplicantStateChangeReceiver;

/**
 * This class registers receivers for certain connectivity-related broadcasts
 * from a background thread.
 * 
 */
public class WifiBroadcastMonitor
{
	Context context;
	private BroadcastReceiver supplicantReceiver = null;
	private BroadcastReceiver networkReceiver = null;
	private OnScanWifiResultsAvailable scanResultsReceiver = null;
	private OnNetworkStateChangeReceiver connectivityReceiver = null;
	private static String threadName = "AccuHandlerThread";
	HandlerThread handlerThread;
	Handler handler;

	public WifiBroadcastMonitor(Context context)
	{
		this.context = context;
	}
	
	public void start()
	{
		if (AppLog.debugEnabled)
			AppLog.logDebug(threadName, "starting a thread to listen for broadcasts for as long as we are let");
		
		// work will be done in a background thread so as to
		// not clog up the main thread.
		handlerThread = new HandlerThread(threadName);
		handlerThread.start();

		handler = new Handler(handlerThread.getLooper())
		{
			@Override
			// runs on the handler thread: message 0 registers the receivers,
			// message 1 unregisters them and ends the thread

			public void handleMessage(Message msg)
			{
				if (AppLog.debugEnabled)
					AppLog.logDebug(threadName, "" + "handleMessage " + msg.what + " in " + Thread.currentThread());

				if (msg.what == 0)
					registerReceivers();
				else if (msg.what == 1)
				{
					stop();
					handlerThread.quit();
				}
			}
		};
		
		// Because of the delay, a stop called within the first second finds every field null and
		// unregisters nothing, and the pending message 0 still registers afterwards.
		handler.sendEmptyMessageDelayed(0, 1000);
	}

	/**
	 * The null checks keep a repeated message 0 from registering a second copy of a receiver; the
	 * scan-results receiver is not registered here.
	 */
	private void registerReceivers()
	{
		if (networkReceiver == null)
			networkReceiver = OnNetworkStateChangeReceiver.registerWifiStateReceiver(context, false, threadName);

		if (supplicantReceiver == null)
			supplicantReceiver = OnSupplicantStateChangeReceiver.registerSupplicantReceiver(context);

		if (connectivityReceiver == null)
			connectivityReceiver = OnNetworkStateChangeReceiver.registerStateChangeReceiver(context, false, threadName);

	}
	
	/**
	 * Unregisters only receivers that are set, then nulls all four so a later message 0 can
	 * register again; it does not quit the handler thread, which only message 1 does.
	 */
	public void stop()
	{
		if (scanResultsReceiver != null)
			OnScanWifiResultsAvailable.unregisterScanReceiver(context, scanResultsReceiver);

		if (networkReceiver != null)
			OnNetworkStateChangeReceiver.unregisterWifiStateReceiver(context, networkReceiver);

		if (supplicantReceiver != null)
			OnSupplicantStateChangeReceiver.unregisterSupplicantReceiver(context, supplicantReceiver);

		if (connectivityReceiver != null)
			OnNetworkStateChangeReceiver.unregisterStateChangeReceiver(context, connectivityReceiver);

		scanResultsReceiver = null;
		networkReceiver = null;
		supplicantReceiver = null;
		connectivityReceiver = null;

	
	}
}
