/*
 * Watches incoming SMS for the PrefixText saved by the chello step and then hands control back to
 * SipRegistrationService. onReceive builds each message from its PDUs. extractTkA stores the text
 * after the prefix as TK_A and resets the chello timer, and onReceive then marks SipSmsReceived.
 * The first matching message starts the service with "sms_received" and ends the scan.
 */
package com.talrovel.accuroam.core.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.support.AppLog;

public class SmsListener extends BroadcastReceiver 
{	
	/**
	 * Set on each onReceive call so that extractTkA can reach the preferences.
	 */
	Context context;

	public void onReceive(Context context, Intent intent) 
	{	
		this.context = context;
		// check if the intent is an action to receive an incoming sms 
		if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
			Bundle bundle = intent.getExtras();           
			if (bundle != null) {
				try 
				{   // read the sms message from the bundle intent and then parse
					Object[] pdus = (Object[])bundle.get("pdus");  
					final SmsMessage[] messages = new SmsMessage[pdus.length];                
					for (int i = 0; i < messages.length; i++) {
						messages[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
						messages[i].getOriginatingAddress();
						
						boolean extracted = extractTkA(messages[i].getMessageBody());
						
						// break stops after the first match, so one batch of messages starts the
						// registration service at most once. Any exception while parsing is only
						// logged.
						if (extracted) {
							if (AppLog.infoEnabled) AppLog.logInfo("SipSMS", "Sip Sms sucessfully received and read.");
							AccuRoamPreferences.setBoolean(context, "SipSmsReceived", true);
							
							Intent startReg = new Intent(context, SipRegistrationService.class);
							startReg.putExtra("sms_received", true);
							context.startService(startReg);
							break;
						}
					}                        
				} catch (Exception e) {
					if (AppLog.infoEnabled) AppLog.logInfo("Exception caught",e.getMessage());
				}                         
			}
		}                    
	}


	private boolean extractTkA(String message)
	{
		String prefixText = AccuRoamPreferences.getStringOrNull(context, "PrefixText");
		
		// Replace the section signs in the message with '_'
		message = message.replaceAll("\u00A7", "_");
		
		// Section signs are turned into underscores before matching, so a prefix that contains '_'
		// also matches a message that carried '§'. With no stored prefix, nothing is extracted.
		if (prefixText==null || !message.contains(prefixText))
			return false;
			
		// Get the prefix text in the message
		int prefixIndex = message.indexOf(prefixText);
		
		// Everything after the first occurrence of the prefix, trimmed, becomes TK_A; for example,
		// the prefix "CODE:" in "CODE: ab12 " gives "ab12".
		String tkA = message.substring(prefixIndex + prefixText.length());
		
		// Save the TK_A.
		AccuRoamPreferences.setString(context, "TK_A", tkA.trim());
		
		if(AppLog.infoEnabled) AppLog.logInfo("SipSMS", "TK_A read from message");
		
		// Reset the CHello timer so that CHello is not held back.
		SipRegistrationService.setNextChelloTime(context, 0);
        
        return true;
	}	    
}
