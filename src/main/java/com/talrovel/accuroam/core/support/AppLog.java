/*
 * Static logging facade that filters messages by level, sends them to Android logcat and, when
 * storage permission, a mounted card and the logToSd flag all allow, appends them to a text file
 * under the external storage directory. init must run first: it stores the context, derives the
 * per-level enabled flags from ConfigFlags, names the files after the package and either keeps old
 * log files or deletes them in the background. Each logX method checks its flag, passes the
 * message through sanitize, prefixes the file line with levelPrefix and hands it to writeToFile,
 * which rolls the file over after 10000 lines. All state lives in shared static fields.
 */
package com.talrovel.accuroam.core.support;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.talrovel.accuroam.core.AccuRoamPreferences;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

public class AppLog
{

	// Wrapper around Android's log class that only logs at the configured
	// level and can also write the log lines to a file on external storage.
	public static boolean errorEnabled;
	public static boolean warnEnabled;
	public static boolean infoEnabled;
	public static boolean debugEnabled;
	public static boolean verboseEnabled;
	/**
	 * Snapshot taken at the end of init; writeToFile checks this value, not the live storage
	 * state, so a card mounted later is not seen until init runs again.
	 */
	public static boolean sdMounted;
	/**
	 * Default names; init replaces both with names that embed the package name, sd_log plus the
	 * package name plus .txt.
	 */
	public static String prevLogFileName = "sd_log_prev.txt";
	public static String logFileName = "sd_log.txt";
	private static String packageName = "";
	private static String logDirectory = "";
	private static Context appContext;
	/**
	 * Counts lines appended by this process since the current file was created or the process
	 * started; writeToFile uses it for rollover, so lines already in a file from an earlier run
	 * are not counted.
	 */
	private static int logLineCount;
	/**
	 * When true, sanitize replaces every message with a fixed placeholder, so neither logcat nor
	 * the file carries message text.
	 */
	public static boolean hideSensitive;

	/**
	 * Builds the path on first call as the external storage root + /Accuris/ + package name and
	 * caches it; if called before init, packageName is still empty and that path stays cached.
	 */
	public static String getLogDirectory()
	{
		if (logDirectory.length() == 0)
			logDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Accuris/" + packageName + "/";

		return logDirectory;
	}

	/**
	 * Uses appContext, so it throws a NullPointerException if called before init; writeToFile
	 * calls it for every line.
	 */
	public static boolean hasStoragePermission()
	{
		return appContext.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Background task that deletes every regular file directly inside the log directory and leaves
	 * subdirectories alone; a failed delete is printed and skipped so the remaining files are
	 * still tried.
	 */
	private static final class LogFileCleaner extends AsyncTask<String, Integer, Void>
	{
		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected Void doInBackground(String... msg)
		{
			return deleteOldLogs(msg);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			onCleanupComplete(result);
		}

		protected final Void deleteOldLogs(String... msg)
		{
			try
			{
				String state = Environment.getExternalStorageState();
				String packageName = msg[0];

				// Nothing is deleted unless external storage is mounted read-write.
				if (Environment.MEDIA_MOUNTED.equals(state))

				{
					File aDirectory = new File(getLogDirectory());

					if (aDirectory.exists())
					{
						if (aDirectory.isDirectory())
						{
							File[] files = aDirectory.listFiles();

							// listFiles returns null on an I/O error or when the path is not a
							// directory, and the loop is skipped then.
							if (files != null)
							{
								for (int i = 0; i < files.length; i++)
								{
									try
									{
										if (files[i].isFile())
											files[i].delete();
									} catch (Exception e)
									{
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}

		protected final void onCleanupComplete(Void msg)
		{
		}
	}

	/**
	 * Must run before any logging. The flags are set from ConfigFlags.getLogLevel after setFlags,
	 * while the preference stores the raw androidLogLevel argument.
	 */
	public static void init(Context context, int androidLogLevel)
	{
		appContext = context;
		ConfigFlags.setFlags(androidLogLevel);
		packageName = appContext.getPackageName();
		prevLogFileName = "sd_log_prev" + packageName + ".txt";
		logFileName = "sd_log" + packageName + ".txt";
		int level = ConfigFlags.getLogLevel();
		hideSensitive = ConfigFlags.hideSensitiveLogs();

		// debugEnabled still holds its value from before this call, so on the first init this line
		// is not logged.
		if (debugEnabled)
			AppLog.logDebug("AccuLog", "androidLogLevel is " + level + ", hideSensitive is " + hideSensitive);

		// Loads the wanted log level into each of the bools- because of how logging
		// levels work, loading 2 means that you have error and warn enabled, and only
		// those. With a 3, you have error, warn, and info. 4 means debug as well
		errorEnabled = false;
		warnEnabled = false;
		infoEnabled = false;
		debugEnabled = false;
		verboseEnabled = false;
		// Beyond the cases described above, 0 or a negative level leaves all five flags false and
		// any value above 5 behaves like 5.
		if (level >= 1)
		{
			errorEnabled = true;
			if (level >= 2)
			{
				warnEnabled = true;
				if (level >= 3)
				{
					infoEnabled = true;
					if (level >= 4)
					{
						debugEnabled = true;
						if (level >= 5)
							verboseEnabled = true;
					}
				}
			}
		}

		// Store the log level incase any future calls need to pull from it before
		// initializing the AccuLog
		AccuRoamPreferences.setInt(appContext, "log_level", (int) androidLogLevel);

		// Files are kept only when logging is on and logToSd is set; otherwise, if storage
		// permission is held, the files in the log directory are deleted on a background thread.
		if (level != 0 && ConfigFlags.logToSd())
		{
			// keep the existing log files
		} else
		{
			// delete the old log
			if (hasStoragePermission())
				new LogFileCleaner().execute(packageName);
		}

		sdMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean canWriteLogs()
	{
		return ConfigFlags.logToSd();
	}

	/**
	 * Each call opens the file in append mode, writes one line and closes it again; it returns
	 * silently when permission, the mount snapshot or the logToSd flag is missing.
	 */
	private static void writeToFile(String msg)
	{
		if (!hasStoragePermission())
			return;

		if (!sdMounted)
			return;

		if (!ConfigFlags.logToSd())
			return;

		File aDirectory = new File(getLogDirectory());

		if (!aDirectory.isDirectory())
			aDirectory.mkdirs();

		File file = new File(aDirectory + "/" + logFileName);

		try
		{
			// once the log has grown too long, roll it over to the prev log
			if (file.exists())
			{
				// After more than 10000 lines the file is renamed to the prev name; file then
				// points at a missing path, so the next block creates a fresh file and resets the
				// count to 0.
				if (logLineCount > 10000)
				{
					file.renameTo(new File(aDirectory + "/" + prevLogFileName));
				}
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}

		if (!file.exists())
		{
			try
			{
				file.createNewFile();
				logLineCount = 0;
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		BufferedWriter buf = null;

		try
		{
			buf = new BufferedWriter(new FileWriter(file, true));
			buf.append(msg);
			buf.newLine();
			// Counted only after a successful append; write errors are swallowed and do not count.
			logLineCount++;
		} catch (Exception ex)
		{

		} finally
		{
			if (buf != null)
				try
				{
					buf.close();
				} catch (IOException e)
				{
				}

		}
	}

	/**
	 * Level 5 and any value outside 1 to 4 map to V:. Example: logLevel 2 on thread id 12 gives
	 * "W: ", the timestamp with its own trailing space, a space, "12" left-justified to five
	 * columns, and a final space.
	 */
	private static String levelPrefix(int logLevel)
	{
		// builds the line prefix: level letter, timestamp and thread id
		String lvl = "V:";
		if (logLevel == 1)
			lvl = "E:";
		else if (logLevel == 2)
			lvl = "W:";
		else if (logLevel == 3)
			lvl = "I:";
		else if (logLevel == 4)
			lvl = "D:";

		Thread currentthread = Thread.currentThread();
		lvl = lvl + " " + timestamp() + " " + String.format("%-5d", currentthread.getId()) + " ";

		return lvl;
	}

	private static String timestamp()
	{
		// A new formatter on every call; SimpleDateFormat instances are not thread-safe, so not
		// sharing one keeps concurrent loggers from corrupting each other's timestamps.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		String result = sdf.format(new Date()) + " ";
		return result;
	}

	/**
	 * Logs the action and each extra as key=value at debug level; with hideSensitive every line
	 * becomes the placeholder. Any exception while reading the intent is swallowed.
	 */
	public static void logIntent(Intent intent)
	{
		try
		{
			if (intent == null)
			{
				if (AppLog.debugEnabled)
					AppLog.logDebug("AccuLog", "INTENT: null");
			} else
			{
				String action = intent.getAction();

				if (AppLog.debugEnabled)
					AppLog.logDebug("AccuLog", "INTENT: action: " + sanitize(action));

				Bundle extras = intent.getExtras();

				if (extras != null)
				{
					Set<String> ks = extras.keySet();
					Iterator<String> iterator = ks.iterator();

					if (AppLog.debugEnabled)
						AppLog.logDebug("AccuLog", "INTENT: Dumping Intent start");

					while (iterator.hasNext())
					{
						String key = iterator.next();

						if (AppLog.debugEnabled)
							AppLog.logDebug("AccuLog", sanitize("INTENT: [" + key + "=" + extras.get(key) + "]"));
					}

					if (AppLog.debugEnabled)
						AppLog.logDebug("AccuLog", "INTENT: Dumping Intent end");
				}
			}
		} catch (Exception ex)
		{

		}
	}

	/**
	 * Writes at debug level in slices of at most 4000 characters: 9000 characters give slices 0 to
	 * 4000, 4000 to 8000 and 8000 to 9000. Empty text logs one empty slice; null text throws.
	 */
	public static void logLongMessage(String tag, String someText)
	{
		// the text is logged in chunks of at most 4000 characters
	    final int maxLogStatementLength = 4000;
	    int length = someText.length();
		int i = 0;
	    while (true) 
	    {
	        int end = i + maxLogStatementLength;
	        if (end > length)
	        	end = length;
	        logDebug(tag, sanitize(someText.substring(i, end)));
	        if (end >= length)
	        	return;
	        i = end;
	    }
	}

	// Static wrappers for Log methods so we don't have to check if the log should
	// happen every time
	public static void logError(String tag, String msg)
	{
		if (errorEnabled)
		{
			// Both the logcat copy and the file line pass through sanitize.
			Log.e(tag, sanitize(msg));
			try
			{
				writeToFile(levelPrefix(1) + tag + " " + sanitize(msg));
			} catch (Exception ex)
			{

			}
		}
	}

	/**
	 * Log.e accepts a null tr, but tr.getStackTrace then throws and the catch drops the file line.
	 */
	public static void logError(String tag, String msg, Throwable tr)
	{
		if (errorEnabled)
		{
			Log.e(tag, sanitize(msg), tr);

			try
			{
				StackTraceElement[] ste = tr.getStackTrace();

				writeToFile(levelPrefix(1) + tag + " " + sanitize(msg) + ste);
			} catch (Exception ex)
			{

			}

		}
	}

	public static void logWarn(String tag, String msg)
	{
		if (warnEnabled)
		{
			Log.w(tag, sanitize(msg));

			try
			{
				writeToFile(levelPrefix(2) + tag + " " + sanitize(msg));
			} catch (Exception ex)
			{

			}
		}
	}

	public static void logWarn(String tag, String msg, Throwable tr)
	{
		if (warnEnabled)
		{
			Log.w(tag, sanitize(msg), tr);

			try
			{
				StackTraceElement[] ste = tr.getStackTrace();
				writeToFile(levelPrefix(2) + tag + " " + sanitize(msg) + ste);
			} catch (Exception ex)
			{

			}
		}
	}

	public static void logInfo(String tag, String msg)
	{
		if (infoEnabled)
		{
			Log.i(tag, sanitize(msg));
			try
			{
				writeToFile(levelPrefix(3) + tag + " " + sanitize(msg));
			} catch (Exception ex)
			{

			}
		}
	}

	public static void logDebug(String tag, String msg)
	{
		if (debugEnabled)
		{
			Log.d(tag, sanitize(msg));
			try
			{
				writeToFile(levelPrefix(4) + tag + " " + sanitize(msg));
			} catch (Exception ex)
			{

			}
		}
	}

	public static void logDebug(String tag, String msg, Throwable tr)
	{
		if (debugEnabled)
		{
			Log.d(tag, sanitize(msg), tr);
			try
			{
				StackTraceElement[] ste = tr.getStackTrace();
				writeToFile(levelPrefix(4) + tag + " " + sanitize(msg) + ste);
			} catch (Exception ex)
			{

			}
		}
	}

	public static void logVerbose(String tag, String msg)
	{
		if (verboseEnabled)
		{
			Log.v(tag, sanitize(msg));
			try
			{
				writeToFile(levelPrefix(5) + tag + " " + sanitize(msg));
			} catch (Exception ex)
			{

			}
		}
	}

	public static void logVerbose(String tag, String msg, Throwable tr)
	{
		if (verboseEnabled)
		{
			Log.v(tag, sanitize(msg), tr);
			try
			{
				StackTraceElement[] ste = tr.getStackTrace();
				writeToFile(levelPrefix(5) + tag + " " + sanitize(msg) + ste);
			} catch (Exception ex)
			{

			}
		}
	}

	public static String sanitize(String msg)
	{
		if (hideSensitive)
			return "****Sensitive info hidden****";
		else
			return msg;
	}

	/**
	 * The stored value is the androidLogLevel argument that init saved under log_level.
	 */
	public static int getLogLevel(Context context)
	{
		// Reads the stored log level, falling back to the configured default
		// when none has been stored yet.
		try
		{
			return AccuRoamPreferences.requireInt(context, "log_level");
		} catch (Exception ex)
		{
			return ConfigFlags.getAcraMask();
		}
	}

	/**
	 * The id is zero-padded to ten digits, so 42 becomes 0000000042 and -42 becomes -000000042.
	 */
	public static void logTrackerError(String tag, int id, String msg)
	{
		logError(tag, "Random tracker [" + String.format("%010d", id) + "] " + msg);
	}

	public static void logTrackerWarn(String tag, int id, String msg)
	{
		logWarn(tag, "Random tracker [" + String.format("%010d", id) + "] " + msg);
	}

	public static void logTrackerInfo(String tag, int id, String msg)
	{
		logInfo(tag, "Random tracker [" + String.format("%010d", id) + "] " + msg);
	}

	public static void logTrackerDebug(String tag, int id, String msg)
	{
		logDebug(tag, "Random tracker [" + String.format("%010d", id) + "] " + msg);
	}

	/**
	 * Routes through logLongMessage, so the text is written in chunks at debug level.
	 */
	public static void logTrackerError2(String tag, int id, String msg)
	{
		logLongMessage(tag, "Random tracker [" + String.format("%010d", id) + "] " + msg);
	}

	/**
	 * Goes straight to logcat: no level flag is checked and no file line is written.
	 */
	public static void logTrackerError(String tag, int id, String msg, Throwable tr)
	{
		Log.e(tag, sanitize("Random tracker [" + String.format("%010d", id) + "] " + msg),tr);
	}

	public static void logTrackerWarn(String tag, int id, String msg, Throwable tr)
	{
		Log.w(tag, sanitize("Random tracker [" + String.format("%010d", id) + "] " + msg),tr);
	}

}
