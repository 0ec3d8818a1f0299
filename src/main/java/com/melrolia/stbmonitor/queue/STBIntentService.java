/*
 * Processes one dropbox entry per intent by building a DropBoxData record from the "tag" and
 * "time" extras and the dropbox path. When the monitor switch is on, it adds the entry to the
 * report, may filter it out, and stores the latest tag and time. It then logs a notice by entry
 * type and drops entries whose path contains ".lost". With user consent it either queues the entry
 * in the short queue and backs up the file, or drops it under the upload-interval limit. It also
 * queues the entry in the regular queue when the DMC preference is "true", and arms a one-shot
 * upload alarm guarded by the "start_alarm" preference.
 */
package com.melrolia.stbmonitor.queue;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.melrolia.stbmonitor.R;
import com.melrolia.stbmonitor.report.APRReport;
import com.melrolia.stbmonitor.utility.DLog;
import com.melrolia.stbmonitor.utility.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class STBIntentService extends IntentService {

	private final String TAG = "STBIntentService";
	private final String DROPBOX_PATH = "/data/system/dropbox/";
	private final String QUEUE_UPLOAD_INTERVAL_KEY = "queue_upload_interval_key";
	private final String REGULAR_UPLOAD_INTERVAL_KEY = "regular_upload_interval_key";
	private final String DROPBOS_MONITOR_ON_OFF_KEY = "stability_monitor_on_off_key";

	public STBIntentService() {
		super("STBIntentService");
	}

	public STBIntentService(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.e(TAG, "Service Started.. ");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "Service Destroyed.. ");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String tag = intent.getStringExtra("tag");
		// A missing "time" extra gives 0, so the path ends in "@0".
		long timeTag = intent.getLongExtra("time", 0);
		boolean isOnOffSwitchOn = getOnOffSetting(this);
		boolean isUserAgree = Utility.isUserAgreeUpload(this);
		DropBoxData data = new DropBoxData();
		data.tag = tag;
		data.timeTAG = timeTag;
		// For tag "system_app_crash" and time 1000 this is
		// "/data/system/dropbox/system_app_crash@1000"; the file itself may carry a ".txt" or
		// ".txt.gz" suffix, which notifyBBS checks.
		data.filePath = DROPBOX_PATH + tag + "@" + timeTag;

		// user feedback entries bypass the upload interval limit
		boolean isUserFeedback = APRReport.OtherExceptionSet.user_FB.toString().equals(data.tag);
		
		if (isOnOffSwitchOn == true) {
			APRReport.getAPRReport().addDropboxEntry(data);
			// A filtered entry stops here, after being added to the report but before its tag and
			// time are stored.
			if (Utility.filterDropbox(data)) {
				return;
			}

			Utility.commitLatestDBTagPrefs(STBIntentService.this, tag,
					timeTag);

		}

		// Skips wtf entries from the package named in the check, before any notice or queuing.
		if (data.tag.indexOf("wtf") >= 0
				&& data.packageName.indexOf("com.ralneza.stbmonitor") >= 0) {
			DLog.e(TAG, "wtf in com.ralneza.stbmonitor; should caused by get external SD card API at 4.2");
			return;
		}

		// NoSuchMethodError is an Error, not an Exception, so it needs its own catch to keep a
		// failing notice from ending the handler.
		try{
			notifyBBS(data);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (NoSuchMethodError e) {
			e.printStackTrace();
        }
		
		boolean isScussessAddToShortQue = false;

		if (data.filePath.lastIndexOf(".lost") >= 0) {
			DLog.e(TAG, "abandon " + data.filePath + " because it's lost...");
			return;
		}

		if (isOnOffSwitchOn == true) {
			if (isUserAgree == true) {
				// User feedback entries go to the short queue even when the interval preference
				// says not to upload.
				if(shoudUpload(this) == true || isUserFeedback) {
					STBMonitorQueue.add(data, STBMonitorQueue.SHORT_QUE);
					DLog.e(TAG, "Add " + data.filePath + " into short queue...");
					backupDropboxFile(data);
				} else {
					DLog.e(TAG, tag + "@" + timeTag + " is dropped because of the MAX_RETURN_INTERVAL is exceed:" + STBMonitorQueue.MAX_RETURN_INTERVAL);
					// Despite its name, this flag is set when the entry is dropped, and at the
					// alarm check it stops a new alarm unless the entry is user feedback.
					isScussessAddToShortQue = true;
				}
			}

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			// The resource default is parsed as a boolean and turned back into a string so it can
			// serve as the getString default, giving "true" or "false".
			boolean dmcRegularQueueDefaultStatus = Boolean.parseBoolean(this.getResources().getString(R.string.dmc_regular_que_default_status));
			// This static field is overwritten with the current preference on every handled entry.
			LogCollection.mDmcRegularQue = pref.getString("dmc_regular_que_status_key",
					dmcRegularQueueDefaultStatus + "");

			if (LogCollection.mDmcRegularQue.equals("true")) {
				DLog.e(TAG, "DMC enabled...");
				STBMonitorQueue.add(data, STBMonitorQueue.REGULAR_QUE);
			}
		}

		if ((isOnOffSwitchOn == true)
				&& (isUserAgree == true)
				&& ((isScussessAddToShortQue == false) || isUserFeedback)) {
			// "0" means no short-queue alarm is armed; setting it to "1" below keeps later entries
			// from arming another.
			if (LogCollection.getPreference(this, "start_alarm")
					.equals("0")) {
				DLog.e(TAG, "start alarm...");

				Intent afterOneTime = new Intent(this, STBUploadIntentService.class);
				afterOneTime.setAction("shortQue");

				// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this
				// service and action rather than creating a new one each time.
				PendingIntent pendingIntent = PendingIntent.getService(this, 0,
						afterOneTime, PendingIntent.FLAG_UPDATE_CURRENT);

				long currentTime = SystemClock.elapsedRealtime();
				long interval = getQueInterval(this, STBMonitorQueue.SHORT_QUE);

				AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

				// ELAPSED_REALTIME counts from boot and does not wake a sleeping device, so the
				// upload fires once the interval has passed and the device is awake.
				alarms.set(AlarmManager.ELAPSED_REALTIME, currentTime
						+ interval, pendingIntent);

				LogCollection.setPreference(this, "start_alarm",
						"1");
			} else {
				DLog.e(TAG, "alarm had already been set...");
			}
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Copies the entry's dropbox file into the app's own dropbox folder and leaves the source in
	 * place; a missing source is only logged.
	 */
	private void backupDropboxFile(DropBoxData data) {
		File folder = new File("/data/data/com.ralneza.stbmonitor/dropbox/");
		if (!folder.exists()) {
			folder.mkdirs();
		}

		File file = new File(data.filePath);
		if (file.exists() == true) {
			String backPath = data.filePath;
			String fileName = file.getName();
			copyfileEx(backPath, "/data/data/com.ralneza.stbmonitor/dropbox/" + fileName, false);
			DLog.i(TAG, "Backup dropbox file:" + fileName + "...");
		} else {
			DLog.e(TAG, data.filePath + "not exist! Backup dropbox file fails...");
		}
	}

	/**
	 * Copies in 1024-byte chunks and deletes the source only when isMoveFile is true and the copy
	 * finished. Errors are logged rather than thrown, so callers cannot tell whether the copy
	 * succeeded.
	 */
	private void copyfileEx(String source, String target, boolean isMoveFile) {

		File file = new File(source);
		File file1 = new File(target);
		try (InputStream fosfrom = new FileInputStream(file);
			 OutputStream fosto = new FileOutputStream(file1)) {
			byte[] bt = new byte[1024];
			int c;
			while ((c = fosfrom.read(bt)) > 0) {
				fosto.write(bt, 0, c);
			}

			// close stream
			fosfrom.close();
			fosto.close();

			DLog.d(TAG, "copy " + source + " to " + target);
			if (isMoveFile == true) {
				file.delete();
			}

		} catch (FileNotFoundException ex) {
			ex.printStackTrace();

			DLog.d(TAG, "FileNotFoundException occurred when copy " + source
					+ " to " + target);
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the upload interval in milliseconds for the given queue, read from preferences.
	 */
	private long getQueInterval(Context context, int queIndex) {
		long defaultIntervalTime = 0L;

		try {
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			if (queIndex == STBMonitorQueue.SHORT_QUE) {
				// interval stored in minutes
				String intervalStr = sharedPreferences.getString(
						QUEUE_UPLOAD_INTERVAL_KEY,
						"30");
				// The default "30" minutes gives 30 × 60000 = 1,800,000 ms.
				defaultIntervalTime = (long) (Double.parseDouble(intervalStr) * (1000 * 60));
			} else {
				// interval stored in hours
				String intervalStr = sharedPreferences.getString(
						REGULAR_UPLOAD_INTERVAL_KEY,
						"18");
				// The default "18" hours gives 18 × 3,600,000 = 64,800,000 ms.
				defaultIntervalTime = (long) (Double.parseDouble(intervalStr) * (1000 * 60 * 60));
			}
			return defaultIntervalTime;
		} catch (Exception e) {
			DLog.e(TAG, "can't get perference...");
			e.printStackTrace();

			// A non-numeric stored value makes parseDouble throw, so the queue's fixed constant is
			// used instead.
			if (queIndex == STBMonitorQueue.SHORT_QUE) {
				return STBMonitorQueue.SHORT_QUE_TIEE_INTERVAL;
			} else {
				return STBMonitorQueue.REGULAR_QUE_TIEE_INTERVAL;
			}
		}
	}

	/**
	 * A missing key or a failed preference read both leave the monitor switched on.
	 */
	private boolean getOnOffSetting(Context context) {
		boolean isSwitchOn = true;

		try {
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			isSwitchOn = sharedPreferences.getBoolean(DROPBOS_MONITOR_ON_OFF_KEY, true);
		} catch (Exception e) {
			DLog.e(TAG, "can't get perference...");
			e.printStackTrace();
		}

		return isSwitchOn;
	}
	
	/**
	 * An unset or empty value allows upload. Otherwise Boolean.valueOf returns true only for
	 * "true", ignoring case, so any other text blocks upload.
	 */
	private boolean shoudUpload(Context ctx) {
		boolean rc = true;
		String value = LogCollection.getPreference(ctx, "IF_OVER_UPLOAD_INTERVAL_TAG");
		if(value != null && ! value.equals("")) {
			rc = Boolean.valueOf(value);
		}
		
		return rc;
	}
	
	private void notifyBBS(DropBoxData data) {
		String tag = data.tag;
		// Maps the tag to a code: 2 for crashes, 3 for ANRs, 1 for tombstones, 5 for native
		// crashes and wtf, -1 for anything else. Here the code only decides whether the detailed
		// notice is logged.
		int send = -1;
		if (tag.equals("system_app_crash")) {
			send = 2;
		} else if (tag.equals("system_app_anr")) {
			send = 3;
		} else if (tag.equals("data_app_crash")) {
			send = 2;
		} else if (tag.equals("data_app_anr")) {
			send = 3;
		} else if (tag.equals("SYSTEM_TOMBSTONE")) {
			send = 1;
		} else if (tag.equals("system_app_native_crash")
				|| tag.equals("data_app_native_crash")
				|| tag.equals("system_app_wtf") || tag.equals("data_app_wtf")) {
			send = 5;
		}

		String df = DROPBOX_PATH + tag + "@" + data.timeTAG;
		
		// When neither the ".txt" nor the ".txt.gz" file exists, the notice is logged with N/A
		// package details for every tag, whatever its code.
		if ((new File(df + ".txt") == null || !new File(df + ".txt").exists())
				&& (new File(df + ".txt.gz") == null || !new File(df + ".txt.gz")
						.exists())) {
			try {
				new File(df + ".lost");
				DLog.e(TAG, "send error message:" + tag + ";"
						+ data.timeTAG
						+ "(pkgName:N/A;version:N/A;versionCode:N/A)"
						+ " to BBS for ANR/FC/TOMB_STONE...");
			} catch (Exception e) {
				DLog.e(TAG, "can't send error message to BBS for ANR/FC/TOMB_STONE...");
				e.printStackTrace();
			} catch (NoSuchMethodError e) {
				e.printStackTrace();
			}
		} else {
			if (send != -1) {
				try {
					DLog.e(TAG, "send error message:" + tag + ";"
							+ data.timeTAG
							+ "(pkgName:" + data.packageName + ";version:"
							+ data.versionName + ";versionCode:" + data.versionCode
							+ ")" + " to BBS for ANR/FC/TOMB_STONE...");
				} catch (Exception e) {
					DLog.e(TAG, "can't send error message to BBS for ANR/FC/TOMB_STONE...");
					e.printStackTrace();
				} catch (NoSuchMethodError e) {
					e.printStackTrace();
				}
			}
		}
	}
}
