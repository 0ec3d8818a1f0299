/*
 * Runs the settings screen backed by the default shared preferences and keeps each item's summary
 * in step with its stored value. onCreate loads R.xml.settings and removes the encryption item. It
 * then sets the on/off state and the summaries for the encrypted key, upload location, the two
 * upload intervals and the dropbox line count. In debug mode it first swaps in the debug entry
 * arrays for both intervals. The fragment registers itself as a change listener, rewrites the
 * matching summary when one of these keys changes, and unregisters in onDestroy. mConnection keeps
 * the STBMonitorService taken from a LocalBinder while connected.
 */
package com.melrolia.stbmonitor.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;

import com.melrolia.stbmonitor.MainActivity;
import com.melrolia.stbmonitor.R;
import com.melrolia.stbmonitor.queue.STBMonitorService;
import com.melrolia.stbmonitor.utility.DLog;

public class SettingFragment extends PreferenceFragment implements
	OnSharedPreferenceChangeListener {

    public static final String TAG = "StabilityMonitor";
    public static final String SUB_TAG = "SettingFragment";

    /**
     * These keys name both the preferences in R.xml.settings and their stored values, so a change
     * here must also be made in the XML.
     */
    public static final String STB_MONITOR_ON_OFF_KEY = "stability_monitor_on_off_key";
    public static final String UPLOAD_LOCATION_KEY = "upload_location_key";
    public static final String QUEUE_UPLOAD_INTERVAL_KEY = "queue_upload_interval_key";
    public static final String REGULAR_UPLOAD_INTERVAL_KEY = "regular_upload_interval_key";
    public static final String ENCRYPTED_KEY = "encrypted_key";
    public static final String ENCRYPTION_KEY = "encryption_key";
    public static final String SYSTEM_SERVER_WATCHDOG_SIZE_KEY = "logcat_for_system_server_watchdog";
    public static final String SYSTEM_SERVER_ANR_SIZE_KEY = "logcat_for_system_server_anr";
    public static final String SYSTEM_SERVER_CRAH_SIZE_KEY = "logcat_for_system_server_crash";
    public static final String SYSTEM_APP_ANR_SIZE_KEY = "logcat_for_system_app_anr";
    public static final String SYSTEM_APP_CRASH_SIZE_KEY = "logcat_for_system_app_crash";
    public static final String DATA_APP_ANR_SIZE_KEY = "logcat_for_data_app_anr";
    public static final String DATA_APP_CRASH_SIZE_KEY = "logcat_for_data_app_crash";
    /**
     * ERROR_LOGCAT_PREFIX is the shared prefix of the seven logcat size keys above.
     */
    public static final String ERROR_LOGCAT_PREFIX = "logcat_for_";
    public static final String DROPBOX_LOG_LINES_KEY = "java_db_record_log_lines_key";
    public static final String DROPBOX_SIZE_UNIT = "line(s)";
    /**
     * The location values are strings holding indexes into R.array.upload_location_options. They
     * are parsed with Integer.parseInt here and in MainFragment, and they are also passed to
     * Utility.uploadNow.
     */
    public static final String UPLOAD_LOCATION_SERVER = "0";
    public static final String UPLOAD_LOCATION_SD = "1";

    private String[] mUploadOption;
    private String mRegularUploadDefaultValue;
    private String mQueueUploadDefaultValue;
    private String mUploadLocationDefaultValue;
    private Activity mContext;
    private boolean mOnOffDefaultValue;
    private STBMonitorService mService;
    /**
     * mService is null until onServiceConnected runs and becomes null again after a disconnect.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

	@Override
	public void onServiceConnected(ComponentName className,
		IBinder service) {
	    // The cast needs the binder to be STBMonitorService.LocalBinder, which only a service in
	    // the same process can return.
	    STBMonitorService.LocalBinder binder = (STBMonitorService.LocalBinder) service;
	    mService = binder.getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
	    mService = null;
	}
    };
    private Resources mResource;

    SharedPreferences mPrefs;
    TwoStatePreference mOnOffPreference;
    ListPreference mQueueUploadPreference;
    ListPreference mRegularUploadPreference;
    ContentResolver mContentResolver;
    Preference mUoloadLocationPreference;
    Preference mEncryptedPreference;
    Preference mDorpboxPreference;
    private String mStrDropboxSizeDefaultValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// set Context
	mContext = getActivity();
	mResource = mContext.getResources();
	mUploadOption = mResource.getStringArray(R.array.upload_location_options);
	// Load the preferences from an XML resource
	mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

	addPreferencesFromResource(R.xml.settings);

	mEncryptedPreference = findPreference(ENCRYPTED_KEY);
	// The summary shows the stored key or, if none is stored, the resource default.
	mEncryptedPreference.setSummary(mPrefs.getString(ENCRYPTED_KEY,
		mResource.getString(R.string.default_encrypted_key)));

	Preference encryptionPerference = findPreference(ENCRYPTION_KEY);
	// The encryption item is removed on every run, whatever the debug mode.
	getPreferenceScreen().removePreference(encryptionPerference);
	// The cast requires the XML item for this key to be a two-state preference such as a switch or
	// checkbox.
	mOnOffPreference = (TwoStatePreference) findPreference(STB_MONITOR_ON_OFF_KEY);
	mOnOffDefaultValue = mResource.getBoolean(R.bool.on_off_defult_value);
	boolean onoff = mPrefs.getBoolean(STB_MONITOR_ON_OFF_KEY,
		mOnOffDefaultValue);
	mOnOffPreference.setChecked(onoff);

	mUoloadLocationPreference = findPreference(UPLOAD_LOCATION_KEY);
	mUploadLocationDefaultValue = mResource
		.getString(R.string.upload_location_default_value);
	String location = mPrefs.getString(UPLOAD_LOCATION_KEY,
		mUploadLocationDefaultValue);
	// The stored location is used as an array index; for example, "1" shows mUploadOption[1]. A
	// non-numeric value throws NumberFormatException, and an index beyond the array throws an
	// out-of-bounds exception.
	int index = Integer.parseInt(location);
	mUoloadLocationPreference.setSummary(mUploadOption[index]);

	mQueueUploadPreference = (ListPreference) findPreference(QUEUE_UPLOAD_INTERVAL_KEY);
	// In debug mode the entries and values are replaced before the summary is set, so choices made
	// in the list come from the debug arrays.
	if (MainActivity.sDebugMode) {
	    mQueueUploadPreference.setEntries(mResource
		    .getStringArray(R.array.debug_queue_upload_interval_options));
	    mQueueUploadPreference
		    .setEntryValues(mResource
			    .getStringArray(R.array.debug_queue_upload_interval_values));
	}
	mQueueUploadDefaultValue = mResource
		.getString(R.string.queue_upload_interval_default_value);
	String queueUploadInterval = mPrefs.getString(QUEUE_UPLOAD_INTERVAL_KEY,
		mQueueUploadDefaultValue);
	// The stored interval is inserted as the format argument of the summary string resource.
	mQueueUploadPreference.setSummary(mResource.getString(
		R.string.queue_upload_interval_summary, queueUploadInterval));

	mRegularUploadPreference = (ListPreference) findPreference(REGULAR_UPLOAD_INTERVAL_KEY);
	if (MainActivity.sDebugMode) {
	    mRegularUploadPreference
		    .setEntries(mResource
			    .getStringArray(R.array.debug_regular_upload_interval_options));
	    mRegularUploadPreference
		    .setEntryValues(mResource
			    .getStringArray(R.array.debug_regular_upload_interval_values));
	}
	mRegularUploadDefaultValue = mResource
		.getString(R.string.regular_upload_interval_default_value);
	String regularUploadInterval = mPrefs.getString(
		REGULAR_UPLOAD_INTERVAL_KEY, mRegularUploadDefaultValue);
	mRegularUploadPreference.setSummary(mResource.getString(
		R.string.regular_upload_interval_summary, regularUploadInterval));
	mContentResolver = mContext.getContentResolver();

	mDorpboxPreference = findPreference(DROPBOX_LOG_LINES_KEY);
	mStrDropboxSizeDefaultValue = mResource.getString(R.string.defaule_dp_size);
	String dropboxLogSize = mPrefs.getString(DROPBOX_LOG_LINES_KEY, mStrDropboxSizeDefaultValue);
	// The summary appends the unit to the stored count; for example, a stored "200" shows as "200
	// line(s)".
	mDorpboxPreference.setSummary(dropboxLogSize + " " + DROPBOX_SIZE_UNIT);

	// Registration comes after every preference field is assigned, because the listener
	// dereferences those fields.
	mPrefs.registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onDestroy() {
	super.onDestroy();
	mPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	DLog.i(TAG, SUB_TAG, "onSharedPreferenceChanged()  key= " + key);
	if (key.equals(STB_MONITOR_ON_OFF_KEY)) {
	    // Setting the checked state here keeps the switch in step when the value is written
	    // without a click on it.
	    boolean value = sharedPreferences.getBoolean(STB_MONITOR_ON_OFF_KEY, mOnOffDefaultValue);
	    mOnOffPreference.setChecked(value);
	} else if (key.equals(UPLOAD_LOCATION_KEY)) {
	    String location = mPrefs.getString(UPLOAD_LOCATION_KEY, mUploadLocationDefaultValue);
	    mUoloadLocationPreference.setSummary(mUploadOption[Integer.parseInt(location)]);
	} else if (key.equals(QUEUE_UPLOAD_INTERVAL_KEY)) {
	    String queueUploadInterval = mPrefs.getString(QUEUE_UPLOAD_INTERVAL_KEY,
		    mQueueUploadDefaultValue);
	    mQueueUploadPreference.setSummary(mResource.getString(
		    R.string.queue_upload_interval_summary, queueUploadInterval));
	} else if (key.equals(REGULAR_UPLOAD_INTERVAL_KEY)) {
	    String regularUploadInterval = mPrefs.getString(REGULAR_UPLOAD_INTERVAL_KEY,
		    mRegularUploadDefaultValue);
	    mRegularUploadPreference.setSummary(mResource.getString(
		    R.string.regular_upload_interval_summary, regularUploadInterval));
	} else if (key.equals(DROPBOX_LOG_LINES_KEY)) {
	    String dropboxLogSize = mPrefs.getString(key, mStrDropboxSizeDefaultValue);
	    mDorpboxPreference.setSummary(dropboxLogSize + " " + DROPBOX_SIZE_UNIT);
	} else if (key.equals(ENCRYPTED_KEY)) {
	    mEncryptedPreference.setSummary(mPrefs.getString(ENCRYPTED_KEY,
		    mResource.getString(R.string.default_encrypted_key)));
	}
    }
}
