/*
 * Runs process-wide setup and turns preference changes into broadcasts. onCreate does the setup
 * only for the system user: it clears the private "upload" directory, records SD_PATH, initialises
 * DatabaseManager and registers this object as the preference listener. It also resets the on/off
 * preference when the build changes and clears APR reports when the stored version string differs.
 * onSharedPreferenceChanged then maps the on/off switch and the two queue intervals to
 * STB_MONITOR_ON_OFF_ACTION broadcasts limited to this package, and copies the log-line setting
 * into Global settings for every key in sDropboxSizeKeySet.
 */
package com.melrolia.stbmonitor;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.UserHandle;
import android.os.UserManager;
import android.preference.PreferenceManager;
import android.provider.Settings.Global;

import com.melrolia.stbmonitor.db.APRDB;
import com.melrolia.stbmonitor.db.DatabaseManager;
import com.melrolia.stbmonitor.helper.PropHandler;
import com.melrolia.stbmonitor.queue.STBMonitorQueue;
import com.melrolia.stbmonitor.report.APRReport;
import com.melrolia.stbmonitor.utility.DLog;
import com.melrolia.stbmonitor.utility.Info;

import java.io.File;
import java.util.HashSet;
import java.util.List;

public class StabilityMonitorApp extends Application implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	public static final String SUB_TAG = "StabilityMonitorApp";
	public static final String TAG = "StabilityMonitor";
	public static final String STB_MONITOR_ON_OFF_ACTION = "fih.stbmonitor.service_action";
	public static final String STB_MONITOR_ON_OFF_EXTRA_KEY = "action";
	public static final String STB_MONITOR_EXTRA_ON_VALUE = "start_task";
	public static final String STB_MONITOR_EXTRA_OFF_VALUE = "stop_task";

	/**
	 * Stays null until onCreate succeeds; it stays null for a non-system user or when the external
	 * storage lookup throws.
	 */
	public static String SD_PATH;
	public static String SD_PATH_ALTERN = "/data/media/0";
	public final static int DEVELOPER_MODE = 1;
	public final static int NOT_DEVELOPER_MODE = 0;

	public static final String DMC_REGULAR_QUE_STATUS_KEY = "dmc_regular_que_status_key";
	public static final String DMC_UPLPAD_NOW_LOCATION_KEY = "upload_now_key";

	/**
	 * Assigned first in onCreate, even for non-system users; getContext depends on it.
	 */
	public static StabilityMonitorApp sStabilityMonitorApp;

	public static final String STBMONITOR_VERSION_KEY = "stbmonitor_version";
	private static final String FISRT_INTO_KEY = "fisrt_into";
	public SharedPreferences mPrefs;
	public Resources mResources;

	private String mQueueUploadDefaultValue, mRegularUploadDefaultValue;
	private List<String> mUploadLocations;
	/**
	 * Starts as true and is replaced in onCreate by the UserManager answer.
	 */
	public static boolean sIsUserSystem = true;

	public static final String DMC_ACTION_PUSH_VALUE = "com.melrolia.action.DMC.NewValueSet";
	public static final String DMC_ACTION_PULL = "com.melrolia.action.DMC.Request.ReportValue";
	public static final String DMC_ACTION_PULL_VALUE = "com.melrolia.action.AP.intent.DMC.ReportValue";

	/**
	 * Null until a system-user onCreate fills it with the seven keys the log-size preference
	 * writes.
	 */
	public static HashSet<String> sDropboxSizeKeySet;

	/**
	 * Only valid after onCreate has run, since the static instance is null before that.
	 */
	public static Context getContext() {
		return sStabilityMonitorApp.getBaseContext();
	}

	public SharedPreferences getPres() {
		return mPrefs;
	}

	public void onCreate() {
		super.onCreate();
		sStabilityMonitorApp = this;
		UserManager userManager = (UserManager) getSystemService(Context.USER_SERVICE);
		// A non-system user returns early, leaving mPrefs and mResources null and the listener
		// unregistered, so no broadcasts come from this object.
		sIsUserSystem = userManager.isSystemUser();
		// only the system user runs the setup below
		if (!sIsUserSystem) {
			return ;
		}

		mResources = this.getResources();
		// clear leftover files in the private "upload" directory
		File dir = this.getDir("upload", MODE_PRIVATE);
		try {
			if (dir.isDirectory()) {
				// Only direct children are deleted, and errors are swallowed so cleanup never
				// stops startup; File.delete leaves a non-empty subdirectory in place.
				for (File child : dir.listFiles()) {
					child.delete();
				}
			}
		} catch (Exception e) {
		}
		DLog.i(TAG, "StabilityMonitorApp onCreate()" + "9.0010.05");
		try {
			// Throwable is caught so that a storage failure only logs and startup continues.
			SD_PATH = Environment.getExternalStorageDirectory().toString();
		} catch (Throwable e) {
			DLog.i(TAG, "Environment.getExternalStorageDirectory() has warnning...");
			e.printStackTrace();
		}

		APRDB mDbHelper = new APRDB(this);
		DatabaseManager.initializeInstance(mDbHelper);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Registered before the build check below, so a new build that changes the stored on/off
		// value fires onSharedPreferenceChanged and broadcasts start or stop; mResources is
		// already set for that handler.
		mPrefs.registerOnSharedPreferenceChangeListener(this);

		String buildNumber = Info.getSWVerInfo();
		// "unknown" replaces null so the string comparison below works. On first run the stored ""
		// differs from any value, so the block always runs once.
		if (buildNumber == null) {
			buildNumber = "unknown";
		}
		
		PropHandler.updateNetworkStatus(this);

		// on a new build, remember it and reset the on/off switch
		String userBuildNumber = mPrefs.getString(FISRT_INTO_KEY, "");

		if (!userBuildNumber.equals(buildNumber)) {
			Editor editor = mPrefs.edit();
			editor.putString(FISRT_INTO_KEY, buildNumber);
			// On a new build the switch is reset to on, or to off when is_cta_mode is true.
			editor.putBoolean("stability_monitor_on_off_key", getResources().getBoolean(R.bool.is_cta_mode) ? false : true);
			editor.commit();
		}

		// On first run or after a version change, stored reports are cleared once and the literal
		// is saved, so later starts skip this.
		if (!"9.0010.05".equals(mPrefs.getString(STBMONITOR_VERSION_KEY, ""))) {
			APRReport.clearAPRReport();
			mPrefs.edit()
					.putString(STBMONITOR_VERSION_KEY, "9.0010.05")
					.commit();
		}

		// Set on every system-user start of the process.
		STBMonitorQueue.processRestart = true;

		sDropboxSizeKeySet = new HashSet<String>();
		sDropboxSizeKeySet.add("logcat_for_system_server_crash");
		sDropboxSizeKeySet.add("logcat_for_system_server_anr");
		sDropboxSizeKeySet.add("logcat_for_system_server_watchdog");
		sDropboxSizeKeySet.add("logcat_for_system_app_crash");
		sDropboxSizeKeySet.add("logcat_for_system_app_anr");
		sDropboxSizeKeySet.add("logcat_for_data_app_crash");
		sDropboxSizeKeySet.add("logcat_for_data_app_anr");
	}

	/**
	 * Handlers only log received messages.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			DLog.i(TAG, "got message");
		};
	};

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (key.equals("stability_monitor_on_off_key")) {
			boolean onOff = sharedPreferences.getBoolean(
					"stability_monitor_on_off_key",
					mResources.getBoolean(R.bool.on_off_defult_value));
			DLog.d(TAG, SUB_TAG, " onSharedPreferenceChanged()  key="
					+ key + " value=" + onOff);

			// true broadcasts the start extra and false the stop extra; the default resource
			// applies only when the key is absent.
			if (onOff) {
				startUploadTask();
				DLog.i(TAG, SUB_TAG, "startUploadTask()");
			} else {
				stopUploadTask();
				DLog.i(TAG, SUB_TAG, "stopUploadTask()");
			}
		} else if (key.equals("queue_upload_interval_key")) {
			// The default string is loaded once and cached in the field for later changes.
			if (mQueueUploadDefaultValue == null)
				mQueueUploadDefaultValue = mResources
						.getString(R.string.queue_upload_interval_default_value);
			String queueUploadDefaultValue = sharedPreferences.getString(
					"queue_upload_interval_key",
					mQueueUploadDefaultValue);
			DLog.i(TAG, SUB_TAG, "update SHORT_QUE interval "
					+ queueUploadDefaultValue);
			// The interval goes out as an unparsed string together with the queue id.
			updateInterval(STBMonitorQueue.SHORT_QUE, queueUploadDefaultValue);
		} else if (key.equals("regular_upload_interval_key")) {
			if (mRegularUploadDefaultValue == null)
				mRegularUploadDefaultValue = mResources
						.getString(R.string.regular_upload_interval_default_value);
			String regularUploadDefaultValue = sharedPreferences.getString(
					"regular_upload_interval_key",
					mRegularUploadDefaultValue);
			DLog.i(TAG, SUB_TAG, "update REGULAR_QUE interval "
					+ regularUploadDefaultValue);
			updateInterval(STBMonitorQueue.REGULAR_QUE,
					regularUploadDefaultValue);
		} else if (key.equals("java_db_record_log_lines_key")) {
			String defaultSize = mResources.getString(R.string.defaule_dp_size);
			String size = mPrefs.getString("java_db_record_log_lines_key", null);
			// If the key was removed, the default is written back. That commit re-enters this
			// method with the same key, so the Global values end up written twice.
			if (size == null) {
				mPrefs.edit().putString("java_db_record_log_lines_key", defaultSize).commit();
				size = defaultSize;
			}

			for (String dropboxKey : sDropboxSizeKeySet) {
				DLog.i(TAG, SUB_TAG, "Global.putInt key=" + dropboxKey + " value=" + size);
				// size must be a decimal integer string; for example "2000" writes 2000 under each
				// of the seven keys, while a non-numeric value makes parseInt throw.
				Global.putInt(getContentResolver(), dropboxKey, Integer.parseInt(size));
			}
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		DLog.i(TAG, SUB_TAG + " onTerminate()");
		mPrefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	public void startUploadTask() {
		Intent intent = new Intent(StabilityMonitorApp.STB_MONITOR_ON_OFF_ACTION);
		// setPackage limits delivery to receivers in this app, and UserHandle.CURRENT sends it to
		// the current user.
		intent.setPackage(StabilityMonitorApp.this.getPackageName());
		intent.putExtra(StabilityMonitorApp.STB_MONITOR_ON_OFF_EXTRA_KEY,
				StabilityMonitorApp.STB_MONITOR_EXTRA_ON_VALUE);
		StabilityMonitorApp.this.sendBroadcastAsUser(intent, UserHandle.CURRENT);
	}

	public void stopUploadTask() {
		Intent intent = new Intent(StabilityMonitorApp.STB_MONITOR_ON_OFF_ACTION);
		intent.setPackage(StabilityMonitorApp.this.getPackageName());
		intent.putExtra(StabilityMonitorApp.STB_MONITOR_ON_OFF_EXTRA_KEY,
				StabilityMonitorApp.STB_MONITOR_EXTRA_OFF_VALUE);
		StabilityMonitorApp.this.sendBroadcastAsUser(intent, UserHandle.CURRENT);
	}

	/**
	 * Shares the action with start and stop; the receiver tells them apart by the "action" extra,
	 * here "update_interval" with "queId" and "interval".
	 */
	public void updateInterval(int queId, String interval) {
		Intent intent = new Intent(
				StabilityMonitorApp.STB_MONITOR_ON_OFF_ACTION);
		intent.putExtra(StabilityMonitorApp.STB_MONITOR_ON_OFF_EXTRA_KEY,
				"update_interval");
		intent.putExtra("queId", queId);
		intent.putExtra("interval",
				interval);
		intent.setPackage(this.getPackageName());
		this.sendBroadcastAsUser(intent, UserHandle.CURRENT);
	}
}
