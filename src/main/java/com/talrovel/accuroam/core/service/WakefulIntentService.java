package com.talrovel.accuroam.core.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.talrovel.accuroam.core.AccuRoamPreferences;
import com.talrovel.accuroam.core.support.AppLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Callers take the per-class lock through acquireLock before starting the service. onHandleIntent
 * releases it once doWakefulWork returns or throws.
 */
abstract public class WakefulIntentService extends IntentService {
    public final static String logTag=AccuRoamPreferences.getTag(WakefulIntentService.class);
    final protected String tag=AccuRoamPreferences.getTag(getClass());
    final public String className=this.getClass().getName();

    /**
     * Holds one lock per class name, shared by all instances. Access goes through the synchronized
     * getWakeLock.
     */
    private static Map<String, WakeLock> wakeLocks = new HashMap<String, WakeLock>();
    
    protected synchronized static WakeLock getWakeLock(Context context, Class<?> cls) {
        String name=cls.getName();
        
        if (!wakeLocks.containsKey(name)) {
            PowerManager pm=(PowerManager) context.getSystemService(Context.POWER_SERVICE);
            WakeLock wl=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, name);
            // With reference counting, each acquire needs its own release. Two queued intents
            // acquire twice and release twice.
            wl.setReferenceCounted(true);
            wakeLocks.put(name, wl);
        }
        
        return wakeLocks.get(name);
    }

    /**
     * Acquires lock synchronously.
     * 
     * @param context
     * @param cls
     */
    public static void acquireLock(Context context, Class<?> cls) {
        if (AppLog.debugEnabled)
        	AppLog.logDebug(logTag, "Acquiring static lock: "+cls.getName()+".");
        WakeLock wakeLock=getWakeLock(context, cls);
        // Acquired with no timeout, so the lock stays held until onHandleIntent releases it.
        wakeLock.acquire();
        if (AppLog.debugEnabled)
        	AppLog.logDebug(logTag, "Static lock acquired: "+cls.getName()+".");
    }

    /**
     * Releases a lock taken by acquireLock when the service then failed to start.
     */
    public static void releaseLock(Context context, Class<?> cls) {
        WakeLock wakeLock=getWakeLock(context, cls);
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    public WakefulIntentService(String name) {
        super(name);
    }

    /**
     * Forces the logic to run asynchronously on separate thread (IntentService
     * semantics), using wake locks for preventing the device from going to
     * sleep.
     * 
     * Children should not override this, but instead override doWakefulWork().
     * 
     * @param intent
     *            The Intent to be processed asynchronously
     */
    @Override
    final protected void onHandleIntent(Intent intent) {
    		// A null intent returns before the try block, so no release happens for it.
    		if (intent == null) return;
            
    		WakeLock wakeLock=null;
    		try {
    			try {
    				// getComponent may return null. This inner catch stops a logging failure from
    				// skipping the work.
    				try {
    					if (AppLog.debugEnabled)
    						AppLog.logDebug(tag, "onHandleIntent for "+intent.getComponent().getClassName());
    				} catch (Exception e) {
    					if (AppLog.errorEnabled)
    						AppLog.logError(tag, "Exception", e);
    				}
    				
    				doWakefulWork(intent);
    			} catch (Exception ex) {
    				if (AppLog.errorEnabled)
    					AppLog.logError(tag, "Uncaught exception", ex);
    				// Rethrown after logging. The finally block still releases the lock.
    				throw ex;
    			}
    		} finally {
    			// Looked up by runtime class, so it must match the class that was passed to
    			// acquireLock.
    			wakeLock=getWakeLock(this, this.getClass());
    			if (AppLog.debugEnabled)
    				AppLog.logDebug(logTag, "Releassing lock: "+wakeLock+", "+wakeLock.isHeld()+".");
    			// The isHeld check means a lock that was never acquired is not released. Releasing
    			// an unheld reference-counted lock throws.
    			if (wakeLock.isHeld()) {
    				wakeLock.release();
    				if (AppLog.debugEnabled)
    					AppLog.logDebug(logTag, "Lock released: "+wakeLock+".");
    			}
    		}
    }

    /**
     * Does the actual work for the service. Do your work here.
     * 
     * @param intent
     *            The Intent we are processing
     */
    abstract void doWakefulWork(Intent intent);
}
