/*
 * Gathers diagnostic logs and hands them to an email app, choosing between two paths in onCreate
 * by whether external storage is mounted. When it is mounted, CollectLogFilesTask dumps logcat to
 * a file in the app log directory, gzips it together with the app's current and previous log
 * files, copies in an exported iPass log, and then opens an email chooser with the files as
 * attachments. Otherwise prepareEmailIntent builds a plain-text ACTION_SEND intent and
 * CollectLogcatTask places recent logcat output, headed by device details, in its body. Both tasks
 * share one progress dialog, and cancelling that dialog or pausing the activity cancels whichever
 * task is running.
 */
package com.talrovel.client.common.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.talrovel.accuroam.core.support.AppLog;
import com.talrovel.accuroam.core.support.CrashReporter;
import com.talrovel.accuroam.core.support.IPassSmartConnectManager;
import com.talrovel.client.AccuROAMApp;
import com.talrovel.client.FeatureFlags;
import com.talrovel.client.common.AppResources.Strings;
import com.talrovel.client.common.activities.ui.EmailClientChooser;
import com.talrovel.client.common.activities.ui.ProgressMessageDialog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.GZIPOutputStream;

/**
 * Gathers logs from the device in preparation for a diagnostic emailing.
 * 
 * With external storage mounted, logcat and the app's log files are compressed and attached to
 * an email. Otherwise a PLAIN TEXT message body is produced containing the contents of
 * `logcat -d` along with device information, trimmed to the last {@link #maxLogChars} characters.
 */
public class SendLogsActivity extends Activity {
	
	private final static String LOG_TAG = FeatureFlags.logTag(SendLogsActivity.class);
	
	/**
	 * Points at the uncompressed log.txt once it has been gzipped, so that onDestroy can delete
	 * it.
	 */
	private File lastLogFile = null;
	/**
	 * Receives each existing app log file (current and previous) after it has been gzipped.
	 */
	private ArrayList<File> rotatedLogFiles = new ArrayList<File>();
	/**
	 * Refilled on every run of collectLogFiles and returned as its result, so the task's result
	 * and this field are the same list.
	 */
	private ArrayList<File> logFilesToSend = new ArrayList<File>();
	
	/**
	 * Created by prepareEmailIntent before logcat collection starts; deliverLogText fills in its
	 * body and launches it, so it must exist by then.
	 */
	protected Intent emailIntent;
	/**
	 * Prefixed to the logcat text by deliverLogText when non-null.
	 */
	protected String deviceInfo;
	
	/**
	 * Set to "time" for brief context including the logging time.
	 */
	protected String logFormat;
	
	/**
	 * Held so that cancelLogFilesTask can cancel the running task.
	 */
	protected CollectLogFilesTask logFilesTask;
	
	/**
	 * Cap on logcat characters kept in the plain-text body; the device info header is added after
	 * trimming and is not counted.
	 */
	final int maxLogChars = 100000;
	
	/**
	 * Replaced by each showProgressDialog call and set to null when dismissed.
	 */
	private ProgressMessageDialog progressDialog;
	
	/**
	 * @see #startLogcatCollection() for usage.
	 */
	private String logBuffer;
	
	/**
	 * @see #startLogcatCollection() for usage.
	 */
	private String[] extraLogcatArgs;

	/**
	 * Held so that cancelCollectLogcatTask can cancel it.
	 */
	private CollectLogcatTask collectLogcatTask;
	
	/**
	 * Allows subclasses to configure the logcat buffer and output format.
	 * 
	 * @see CollectLogcatTask
	 */
	protected void startLogcatCollection()
	{
		// Each option is added as a flag/value pair; with logFormat "time" and no buffer or extra
		// args, the list becomes ["-v", "time"].
		ArrayList<String> command = new ArrayList<String>();
		
		if (logFormat != null)
		{
			command.add("-v");
			command.add(logFormat);
		}
		
		if (logBuffer != null)
		{
			command.add("-b");
			command.add(logBuffer);
		}
		
		if (extraLogcatArgs != null)
		{
			for (String arg : extraLogcatArgs)
			{
				command.add(arg);
			}
		}
		
		// The whole list is passed as the single varargs element, so it reaches collectLogcat as
		// commands[0].
		collectLogcatTask = (CollectLogcatTask) new CollectLogcatTask().execute(command);
	}
	
	
	private final class CollectLogcatTask extends AsyncTask<ArrayList<String>, Void, StringBuilder>
	{

		@Override
		protected StringBuilder doInBackground(ArrayList<String>... commands)
		{
			return collectLogcat(commands);
		}
		
		@Override
		protected void onPreExecute()
		{
			showProgressDialog(getString(Strings.acquiring_log_progress_dialog_message));
		}
		
		/**
		 * @param extraArgs logcat arguments; not used by the command below.
		 * @return the collected logcat.
		 */
		protected StringBuilder collectLogcat(ArrayList<String> ... extraArgs)
		{
			StringBuilder logText = new StringBuilder();
			
			// Prepare the log capture
			try
			{
				ArrayList<String> command = new ArrayList<String>();
				
				command.add("logcat");
				command.add("-d");
				
				// The process is run directly, not through a shell; with -d, logcat dumps its
				// buffer and exits, so the read loop ends at end of stream.
				Process process = Runtime.getRuntime().exec(command.toArray(new String[] {}));
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				                 
				String line = null;
				                 
				while ((line = bufferedReader.readLine()) != null)
				{
					logText.append(line);
					// readLine strips line endings, so one is appended after each line to keep the
					// output line-broken.
					logText.append(System.getProperty("line.separator"));
				}
			}
			catch (IOException e)
			{
				// On a read failure, whatever text was read before the failure is still returned.
				if (AppLog.errorEnabled)
					AppLog.logError(LOG_TAG, "CollectLogTask.doInBackground failed", e);
			}
			
			return logText;
		}
		
		@Override
		protected void onPostExecute(StringBuilder logText)
		{
			deliverLogText(logText);
		}


		/**
		 * Partially complete the email and trigger selecting an email application.
		 */
		protected void deliverLogText(StringBuilder logText)
		{			
			if (logText != null)
			{
				// Keep only the most recent characters.
				int trimAtWordIndex = Math.max(logText.length() - maxLogChars, 0);
				// For example, 130000 collected characters give a trim index of 30000, so the
				// oldest 30000 are deleted and the last 100000 kept; at or under the cap the index
				// is 0 and nothing is removed.
				if (trimAtWordIndex > 0)
					logText.delete(0, trimAtWordIndex);
				
				if (deviceInfo != null)
				{
					// The separator is inserted at 0 first and deviceInfo at 0 after it, so the
					// result reads deviceInfo, a line break, then the log.
					logText.insert(0, System.getProperty("line.separator"));
					logText.insert(0, deviceInfo);
				}
				// The body replaces any earlier EXTRA_TEXT; the subject and text/plain type were
				// already set by prepareEmailIntent.
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, logText.toString());

				// Prompt for the desired delivery medium.
				startActivity(emailIntent);
			}
			else
			{
				dismissProgressDialog();
				showErrorDialog(getString(Strings.failed_to_get_log_message));
			}
		}
	}

	public final class CollectLogFilesTask extends AsyncTask<Void, Void, ArrayList<File>>
	{
		@Override
		protected ArrayList<File> doInBackground (Void... voids)
		{
			return collectLogFiles(voids);
		}
		
		@Override
		protected void onPostExecute(ArrayList<File> logFiles)
		{
			sendLogFiles(logFiles);
		}
		
		@Override
		protected void onPreExecute()
		{
			showProgressDialog(getString(Strings.acquiring_log_progress_dialog_message));
		}
		
		/**
		 * @return a (possibly empty) list of compressed log files.
		 */
		protected final ArrayList<File> collectLogFiles(Void ... ignored)
		{
			// Ask for the iPass Logs to be added to the exportation
			String ipassLog = IPassSmartConnectManager.exportLogs();			
		
			// The list is emptied first, so files from an earlier run are not sent again.
			logFilesToSend.clear();
			
			// Capture logcat
			StringBuilder logText = new StringBuilder();
		
			// Prepare the log capture
			try
			{
				ArrayList<String> command = new ArrayList<String>();
				
				command.add("logcat");
				command.add("-v");
				// threadtime adds the date, time, process and thread ids, and priority to each
				// line.
				command.add("threadtime");
				command.add("-d");
				
				Process process = Runtime.getRuntime().exec(command.toArray(new String[] {}));
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				                 
				String line = null;
				                 
				while ((line = bufferedReader.readLine()) != null)
				{
					logText.append(line);
					logText.append(System.getProperty("line.separator"));
				}
			}
			catch (Exception e)
			{
				if (AppLog.errorEnabled)
					AppLog.logError(LOG_TAG, "CollectLogTask.doInBackground failed", e);
			}
		
			// Save the logcat to a file
			File accuroamLog;
			File logsDirectory;
			File sdCard = Environment.getExternalStorageDirectory();
			
			// The directory is created if needed before log.txt is written into it.
			logsDirectory = new File(AppLog.getLogDirectory());
			logsDirectory.mkdirs();
			accuroamLog = new File(logsDirectory, "log.txt");
			
			BufferedWriter bufferedWriter = null;
			try
			{
				// FileWriter without the append flag truncates log.txt, so it holds only this
				// run's logcat.
				FileWriter fileWriter = new FileWriter(accuroamLog.getAbsoluteFile());
				bufferedWriter = new BufferedWriter(fileWriter);
				bufferedWriter.append(logText);
			}
			catch (Exception e)
			{
				if (AppLog.errorEnabled)
					AppLog.logError(LOG_TAG, "Exception while creating log file: ", e);
			}
			finally
			{
				if (bufferedWriter != null)
				{
					try
					{
						bufferedWriter.close();
					}
					catch (Exception e)
					{
						if (AppLog.errorEnabled)
							AppLog.logError(LOG_TAG, "Exception while closing log file: ", e);
					}
				}
			}
		
			// The timestamp is shared by every archive of this run; the pattern gives year, month,
			// day, 12-hour clock hour and minute with no separators.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddhhmm");
			Date date = new Date();
			String dateString = sdf.format(date);
			// Compress the log file
			try {
				File gzippedAccuroamLog = new File(logsDirectory, "log" + "_" + dateString + ".gz"); 
				// The compressed copy is added to the list and log.txt is remembered for deletion
				// in onDestroy.
				gzipFile(accuroamLog, gzippedAccuroamLog);
				lastLogFile = accuroamLog;
				logFilesToSend.add(gzippedAccuroamLog);
			} catch (Exception e) {
				if (AppLog.errorEnabled)
					AppLog.logError(LOG_TAG, "Exception while creating gz log file: ", e);
			}
			
			// Compress the previous log file if it exists
			File lastLogFile = new File(logsDirectory, AppLog.prevLogFileName);
			// This local lastLogFile hides the field, so the field keeps pointing at log.txt and
			// onDestroy never deletes the previous log.
			if (lastLogFile.exists())
			{
				bufferedWriter = null;
				try
				{
					// Opening in append mode and closing again writes nothing, so the file's
					// contents are unchanged when it is compressed below.
					FileWriter fileWriter = new FileWriter(lastLogFile.getAbsoluteFile(),true);
					bufferedWriter = new BufferedWriter(fileWriter);
				} 
				catch (Exception e)
				{
					if (AppLog.errorEnabled)
						AppLog.logError(LOG_TAG, "Exception while creating log file: ", e);
				}
				finally
				{
					if (bufferedWriter != null)
					{
						try
						{
							bufferedWriter.close();
						}
						catch (Exception e)
						{
							if (AppLog.errorEnabled)
								AppLog.logError(LOG_TAG, "Exception while closing log file: ", e);
						}
					}
				}
				
				File gzipprevAccuroamLog = new File(logsDirectory, "sd_log_prev" + "_" + dateString + ".gz"); 
				// gzipFile logs its failures instead of throwing, so the archive is listed for
				// sending whether or not compression succeeded.
				gzipFile(lastLogFile, gzipprevAccuroamLog);
				rotatedLogFiles.add(lastLogFile);
				logFilesToSend.add(gzipprevAccuroamLog);
				
			}
			
			// Compress the current log file if it exists
			File sdPlusLog = new File(logsDirectory, AppLog.logFileName );
			if (sdPlusLog.exists())
			{
				bufferedWriter = null;
				try
				{
					// As with the previous log, opening in append mode and closing leaves the
					// current log's contents as they are.
					FileWriter fileWriter = new FileWriter(sdPlusLog.getAbsoluteFile(),true);
					bufferedWriter = new BufferedWriter(fileWriter);
				} 
				catch (Exception e)
				{
					if (AppLog.errorEnabled)
						AppLog.logError(LOG_TAG, "Exception while creating log file: ", e);
				}
				finally
				{
					if (bufferedWriter != null)
					{
						try
						{
							bufferedWriter.close();
						}
						catch (Exception e)
						{
							if (AppLog.errorEnabled)
								AppLog.logError(LOG_TAG, "Exception while closing log file: ", e);
						}
					}
				}	
				
				// Archive names differ by prefix (log, sd_log_prev, sd_log, ipass) and share one
				// timestamp, so one run produces distinct files.
				File gzipsdPlusAccuroamLog = new File(logsDirectory, "sd_log" + "_" + dateString + ".gz"); 
				gzipFile(sdPlusLog, gzipsdPlusAccuroamLog);
				rotatedLogFiles.add(sdPlusLog);
				logFilesToSend.add(gzipsdPlusAccuroamLog);
			}
			
			// Copy in the iPass logs
			if (ipassLog != null)
			{
				// exportLogs was called at the start of collection, before logcat was read, which
				// gives the export time to finish writing.
				if (AppLog.debugEnabled)
					AppLog.logDebug(LOG_TAG, "Requesting iPass Logs");
				File iPassLogFile = new File(ipassLog);
				
				// check if the iPass log file exists.  If not, give it a little time to finish appearing.
				if (!iPassLogFile.exists())
				{
					try 
					{
						// One 100 ms wait and a single recheck; if the file still does not appear,
						// the iPass log is left out.
						Thread.sleep(100);
					}
					catch (Exception e)
					{}
				}
				if (iPassLogFile.exists())
				{
					try
					{
													
						// The export is copied unchanged under a .zip name into the logs
						// directory, next to the other attachments.
						File accuroamIPassLog = new File(logsDirectory, "ipass" + "_" + dateString + ".zip");
						copyFile(iPassLogFile, accuroamIPassLog);
						logFilesToSend.add(accuroamIPassLog);
						if (AppLog.debugEnabled)
							AppLog.logDebug(LOG_TAG, "Added iPass Logs");
					}
					catch (IOException e)
					{}
				} 
			}
			
			return logFilesToSend;
		}
		
		protected final void sendLogFiles(ArrayList<File> logFiles)
		{
			// Dismissed before either branch, so the progress dialog is gone whether the chooser
			// or the error dialog appears.
			dismissProgressDialog();
			
			// Show email client with all log files
			if ((logFiles != null) &&  (logFiles.size() > 0))
			{
			
				// Recipient, subject and intro come from string resources; the intro is followed
				// by a blank line and a one-line device summary.
				String logsRecipient = getResources().getString(Strings.logs_email_addr);
				String logsSubject = getResources().getString(Strings.logs_email_subject);
				String logsMessage = getResources().getString(Strings.logs_email_intro) + "\r\n\r\n" +  
						"Application Number = " + getAppVersion(SendLogsActivity.this) + " " + "Device Model: " + Build.MODEL + " " + "Firmware Version: " + Build.VERSION.RELEASE + " " + "Build Number: " + Build.DISPLAY;
				ArrayList<Uri> anonymousUris = new ArrayList<Uri>();
				
				for (File file : logFiles)
				{
					// Above API 23, attachments are shared as content URIs from the FileProvider
					// whose authority is the package name plus ".provider"; on older devices,
					// plain file URIs are used.
					if (android.os.Build.VERSION.SDK_INT > 23) {
						Uri contentUri = FileProvider.getUriForFile(SendLogsActivity.this, SendLogsActivity.this.getPackageName() + ".provider", file);
						anonymousUris.add(contentUri);
					} else {
						anonymousUris.add(Uri.fromFile(file));
					}
				}
				// Every collected file goes into one multi-attachment email chooser.
				EmailClientChooser.showEmailChooser(SendLogsActivity.this, true, true, logsRecipient, logsSubject, logsMessage, anonymousUris);
	        }
			else
			{
				// Reached when the result is null or empty, for example when no archive could be
				// listed.
				showErrorDialog(getString(Strings.failed_to_get_log_message));
			}				
		}
	}
	
	private void gzipFile(File input, File output) {
		// The input is streamed in 1 KB chunks, so the whole file is never held in memory.
		byte[] buffer = new byte[1024];
		FileInputStream fis = null;
		GZIPOutputStream gzos = null;
		try {
			gzos = new GZIPOutputStream(new FileOutputStream(output));
			fis = new FileInputStream(input);
			int length;
			// read returns -1 at end of file, which ends the loop; each chunk is written with its
			// real length.
			while ((length = fis.read(buffer)) > 0) {
				gzos.write(buffer, 0, length);
			}
			// finish writes the gzip trailer; without it the archive would be incomplete.
			gzos.finish();
		} catch (IOException e) {
			if (AppLog.errorEnabled)
				AppLog.logError(LOG_TAG, "Exception while zipping file: ", e);
		} finally {
			// The streams are closed separately, so a failure closing one still lets the other
			// close.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					if (AppLog.errorEnabled)
						AppLog.logError(LOG_TAG, "Exception while closing file: ", e);
				}
			}
			if (gzos != null) {
				try {
					gzos.close();
				} catch (IOException e) {
					if (AppLog.errorEnabled)
						AppLog.logError(LOG_TAG, "Exception while closing gzos: ", e);
				}
			}
		}
	}
	
	public static void copyFile(File sourceFile, File destFile) throws IOException 
	{
	    // Missing parent directories are created, so the destination can be in a new folder.
	    if(!destFile.getParentFile().exists())
	        destFile.getParentFile().mkdirs();

	    if(!destFile.exists()) {
	        destFile.createNewFile();
	    }

	    FileChannel source = null;
	    FileChannel destination = null;

	    try {
	        source = new FileInputStream(sourceFile).getChannel();
	        // Opening a FileOutputStream truncates an existing destination before the copy.
	        destination = new FileOutputStream(destFile).getChannel();
	        // Copies starting at position 0 of the destination, sized to the source, in one
	        // transferFrom call.
	        destination.transferFrom(source, 0, source.size());
	    }
	    finally {
	        if(source != null) {
	            source.close();
	        }
	        if(destination != null) {
	            destination.close();
	        }
	    }
	}
	
	void cancelLogFilesTask()
	{
		if (logFilesTask != null)
		{
			// Only a running task is cancelled and cleared; a pending or finished task keeps its
			// reference.
			if (logFilesTask.getStatus() == AsyncTask.Status.RUNNING)
			{
				logFilesTask.cancel(true);
				logFilesTask = null;
			}
		}
	}
	
	void showProgressDialog(String message)
	{
		// A new dialog is built on each call; both tasks call this from onPreExecute.
		progressDialog = new ProgressMessageDialog(this);
		progressDialog.setTitle(Strings.settings_send_logs_title);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Cancelling the dialog stops both tasks, since it is not known which one showed
				// it.
				cancelLogFilesTask();
				cancelCollectLogcatTask();
				dialog.dismiss();
			}
			
		});
		progressDialog.show();
	}

	private void dismissProgressDialog()
	{
		// The reference is cleared only when the dialog was showing.
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	void cancelCollectLogcatTask()
	{
		// Same rule as cancelLogFilesTask: only a running task is cancelled and cleared.
		if (collectLogcatTask != null && collectLogcatTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			collectLogcatTask.cancel(true);
			collectLogcatTask = null;
		}
	}
	
	public void onDestroy()
	{
		super.onDestroy();
		
		try
		{
			// Clean-up runs only while external storage is mounted.
			final String storageState = Environment.getExternalStorageState();
	        if (android.os.Environment.MEDIA_MOUNTED.equals(storageState))
	        {
	        	try
	        	{
					// The field still points at the uncompressed log.txt set during collection, if
					// that run got so far.
					if(lastLogFile != null && lastLogFile.exists()) 
					{
						lastLogFile.delete();
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				
				File sdCard = Environment.getExternalStorageDirectory();
				// Each .gz file directly inside this folder is deleted; subfolders and other file
				// types are kept.
				File logsDirectory = new File(sdCard.getAbsolutePath() + "/World-Fi/");
				
				if(logsDirectory.exists() && logsDirectory.isDirectory())
				{
					File[] files = logsDirectory.listFiles();
					if(files != null)
					{
						for(int i=0;i<files.length;i++)
						{
							try
							{
								if(files[i].isFile())
								{
									// Each delete has its own try, so one failure does not stop
									// the rest.
									if(files[i].getName().endsWith(".gz"))
									{
										files[i].delete();
									}
								}
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
							}
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void onPause()
	{
		// Both tasks are cancelled before the dialog is dismissed, so a task cannot show new UI
		// after the activity pauses.
		cancelLogFilesTask();
		cancelCollectLogcatTask();
		dismissProgressDialog();
		
		super.onPause();
	}
	
	void showErrorDialog(String message)
	{
		new AlertDialog.Builder(this)
	        .setTitle(getString(Strings.app_name))
	        .setMessage(message)
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
	        {
	            public void onClick(DialogInterface dialog, int whichButton)
	            {
	            	dialog.dismiss();
	            }
	        })
	        .show();
	}
	
	/**
	 * Prepare the email for the logs, then start collecting logcat into its body.
	 */
	private void prepareEmailIntent()
	{
		// The intent is set up here, before collection starts, because CollectLogcatTask fills and
		// launches it when it finishes.
		emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(com.talrovel.client.common.AppResources.Strings.message_subject));
		
		// text/plain matches the path where the logs travel in the message body rather than as
		// attachments.
		emailIntent.setType("text/plain");
		
		// Same device summary as in the attachment email; it is prefixed to the logcat body.
		deviceInfo = "Application Number = " + getAppVersion(AccuROAMApp.getAppContext()) + " Device Model: " + Build.MODEL + " Firmware Version: " + Build.VERSION.RELEASE + " Build Number: " + Build.DISPLAY;;
		
		// startLogcatCollection turns this into the "-v time" arguments.
		logFormat = "time";
		
		startLogcatCollection();
	}
	
	protected String getAppVersion(Context context)
	{
		// "?" is returned when the package is not found; otherwise the versionName is returned as
		// is.
		String appVersion = "?";
		try
		{
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
			appVersion = info.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// ignore.
		}
		
		return appVersion;
	}
	
	private void startLogFilesTask()
	{
		// Kept in logFilesTask so pause or dialog cancel can stop it.
		logFilesTask = (CollectLogFilesTask) new CollectLogFilesTask().execute();
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		boolean finishImmediately = false;

		// Check if this device has storage to collect the logs.
		final String state = Environment.getExternalStorageState();
        // A mounted card gets compressed attachments; anything else falls back to the plain-text
        // body.
        if (android.os.Environment.MEDIA_MOUNTED.equals(state))
        {
    		// The activity stays open on this path until the email chooser or error dialog is
    		// shown.
    		startLogFilesTask();
        }
        else
        {
        	// send the logcat as the message body instead
    		prepareEmailIntent();
    		
    		// only need this to prompt for the email client, so don't hang around
    		finishImmediately = true;
        }
		
		// Runs on both paths, before the activity finishes on the plain-text path.
		CrashReporter.checkReportsOnStart(this);
		
		// isFinishing guards against calling finish twice if something already finished the
		// activity.
		if (finishImmediately && !isFinishing())
			finish();
	}

}
