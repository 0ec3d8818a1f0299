/*
 * Builds the main preference screen, which shows device status and offers manual actions on the
 * stored monitoring data. onCreate loads R.xml.main_fragment and the default shared preferences.
 * onActivityCreated then fills the power-on-cause summary, and each onResume refreshes the latest
 * dropbox tag summary. onPreferenceTreeClick dispatches on the clicked key: it opens the upload
 * dialog, shows status toasts, flips a stored queue switch, or clears the report and queue data.
 * The upload dialog is handed a Message targeting a DialogHandler, which starts the upload for
 * what code 1 or 2 and shows a spinner that it closes 7000 ms later.
 */
package com.melrolia.stbmonitor.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Button;
import android.widget.Toast;

import com.melrolia.stbmonitor.MainActivity;
import com.melrolia.stbmonitor.R;
import com.melrolia.stbmonitor.helper.PropHandler;
import com.melrolia.stbmonitor.queue.STBMonitorQueue;
import com.melrolia.stbmonitor.report.APRReport;
import com.melrolia.stbmonitor.utility.DLog;
import com.melrolia.stbmonitor.utility.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class MainFragment extends PreferenceFragment implements
        OnPreferenceClickListener {

    /**
     * TAG and SUB_TAG are passed together to DLog on every log call in this class.
     */
    public static final String TAG = "StabilityMonitor";
    public static final String SUB_TAG = "MainFragment";

    /**
     * onPreferenceTreeClick compares these strings with the clicked preference's key, so each must
     * equal the key in R.xml.main_fragment for its branch to run.
     */
    public static final String UPLOAD_NOW_LOCATION_KEY = "upload_now_location_key";
    public static final String CHECK_DUTINFO_KEY = "check_dutinfo_key";
    public static final String CHECK_NETWORK_KEY = "check_network_key";
    public static final String CHECK_CATEGORY_KEY = "check_category_key";
    public static final String RESET_DATA_KEY = "reset_data_key";
    public static final String CHECK_ALLOW_UPLOAD_KEY = "check_allow_uplod_key";
    public static final String CHECK_IS_WIFI_ONLY_KEY = "check_is_wifi_only_key";
    public static final String SWITCH_LONG_QUE_ON_OFF_KEY = "switch_long_que_on_off_key";
    /**
     * This key is used both as the preference key and as the shared-preference key whose value
     * onResume shows as the summary.
     */
    public static final String LATEST_DROPBOX_TAG_KEY = "latest_dropbox_tag_key";
    public static final String POWER_ON_CAUSE_KEY = "power_on_cause_key";

    public static final String UPLOAD_DIALOG_TAG = "upload_dialog_tag";

    Context mContext;
    SharedPreferences mPrefs;
    Resources mResources;
    // Buttons
    Button mUploadButton;
    File file;

    /**
     * Starts from the resource default and replaces it with the first line of /proc/poweroncause
     * when that file can be read. On any exception the default stays, and the finally block logs
     * whichever value was chosen.
     */
    private void setupViewComponent() {
        String cause = mResources.getString(R.string.power_on_cause_defalut_value);
        try {
            FileReader reader = new FileReader("/proc/poweroncause");
            BufferedReader br = new BufferedReader(reader);
            String line = br.readLine();
            // readLine returns null for an empty file, so an empty file also leaves the default in
            // place.
            if (line != null) {
                cause = line;
            }
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            DLog.i(TAG, SUB_TAG, "power on cause : " + cause);
        }

        // findPreference returns null when the key is absent from the loaded XML, so the
        // setSummary call needs this item to exist.
        Preference preference = findPreference(POWER_ON_CAUSE_KEY);
        preference.setSummary(cause);
    }

    /**
     * onActivityCreated runs after onCreate, so the preferences are already loaded when
     * setupViewComponent looks them up.
     */
    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        setupViewComponent();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set Context
        mContext = getActivity();
        // mContext is the hosting activity; the toasts, string lookups and each DialogHandler use
        // it.
        mResources = mContext.getResources();
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.main_fragment);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The category item exists only in debug mode.
        if (!MainActivity.sDebugMode) {
            // CHECK_CATEGORY_KEY has no branch in onPreferenceTreeClick, so a click on it in debug
            // mode reaches the false return.
            getPreferenceScreen().removePreference(findPreference(CHECK_CATEGORY_KEY));
        }
    }

    /**
     * Returns true without doing anything; the actions on this screen run in
     * onPreferenceTreeClick.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        return true;
    }

    /**
     * Returning true marks the click as handled; returning false for an unknown key leaves the
     * click to the framework's default handling.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Get the key
        String key = preference.getKey();
        DLog.i(TAG, SUB_TAG, "key : " + key);
        if (key.equals(UPLOAD_NOW_LOCATION_KEY)) {
            // Ask where to upload
            Bundle dialogParameter = new Bundle();
            dialogParameter.putString("title",
                    mContext.getString(R.string.upload_now_dialog_title));
            dialogParameter.putString("text", null);
            String[] options = mResources.getStringArray(R.array.upload_location_options);
            // The button labels are picked by parsing the location constants as indexes: "0"
            // selects options[0] for the positive button and "1" selects options[1] for the
            // negative one, so the array needs at least two entries.
            dialogParameter.putString("positive_but_str",
                    options[Integer.parseInt(SettingFragment.UPLOAD_LOCATION_SERVER)]);
            dialogParameter
                    .putString("negative_but_str", options[Integer.parseInt(SettingFragment.UPLOAD_LOCATION_SD)]);

            // Each dialog gets its own DialogHandler, and the Message it carries targets that
            // handler.
            dialogParameter.putParcelable("message",
                    Message.obtain(new DialogHandler(mContext)));
            SimpleDialogFragment dlgFragment = SimpleDialogFragment.newInstance(dialogParameter);
            dlgFragment.show(getFragmentManager(), UPLOAD_DIALOG_TAG);

        } else if (key.equals(CHECK_DUTINFO_KEY)) {
            // The empty-string concatenation makes a null result print as "null" instead of
            // throwing.
            Toast.makeText(mContext, "" + Utility.getDutInfo(mContext), Toast.LENGTH_LONG).show();
        } else if (key.equals(CHECK_NETWORK_KEY)) {
            // updateNetworkStatus runs before the three Utility checks, so anything it updates is
            // in place when they are read.
            PropHandler.updateNetworkStatus(mContext);
            Toast.makeText(mContext,
                    "3G : " + Utility.check3GStatus(mContext) + " " + "\nWifi : "
                            + Utility.checkWifiStatus(mContext) + " " + "\nNetwork : "
                            + Utility.checkConnectedStatus(mContext), Toast.LENGTH_LONG).show();
        } else if (key.equals(CHECK_ALLOW_UPLOAD_KEY)) {
            Toast.makeText(mContext,
                    "User allowed uploading : " + Utility.isUserAgreeUpload(mContext),
                    Toast.LENGTH_LONG).show();
        } else if (key.equals(CHECK_IS_WIFI_ONLY_KEY)) {
            Toast.makeText(
                    mContext,
                    "is wifi only : " + Utility.isWifiOnly(mContext) + "   allow upload(self): "
                            + PropHandler.isAllowedUpload(mContext), Toast.LENGTH_LONG).show();
        } else if (key.equals(SWITCH_LONG_QUE_ON_OFF_KEY)) {
            // The switch is stored as a string. parseBoolean treats only "true" (in any case) as
            // on, and a missing key defaults to "true". Example: with no stored value, isOn is
            // true, "false" is written, and the toast reads "on --> off".
            String defaultOnOff = "true";
            boolean isOn = Boolean.parseBoolean(mPrefs.getString(
                    "dmc_regular_que_status_key", defaultOnOff));
            // commit writes synchronously, so the new value is stored before the toast appears.
            mPrefs.edit().putString("dmc_regular_que_status_key", !isOn + "")
                    .commit();
            Toast.makeText(mContext, isOn ? "on --> off" : "off --> on", Toast.LENGTH_LONG)
                    .show();
        } else if (key.equals(RESET_DATA_KEY)) {
            // Reset clears the report and all four queues, both the short and regular queues and
            // each one's backup.
            APRReport.clearAPRReport();
            STBMonitorQueue.removeQue(STBMonitorQueue.SHORT_QUE);
            STBMonitorQueue.removeQue(STBMonitorQueue.SHORT_QUE_BACKUP);
            STBMonitorQueue.removeQue(STBMonitorQueue.REGULAR_QUE);
            STBMonitorQueue.removeQue(STBMonitorQueue.REGULAR_QUE_BACKUP);
            DLog.i(TAG, SUB_TAG, "remove StabilityMonitor data...");
        } else {
            return false;
        }
        return true;
    }

    /**
     * The summary is reread on every resume, so a tag stored while the screen was away is shown on
     * return, or "N/A" if none has been stored.
     */
    @Override
    public void onResume() {
        super.onResume();
        Preference preference = findPreference(LATEST_DROPBOX_TAG_KEY);
        preference.setSummary(mPrefs.getString(LATEST_DROPBOX_TAG_KEY, "N/A"));

    }

    /**
     * DialogHandler is created with the no-argument Handler constructor, so it handles messages on
     * the looper of the thread that built it, here the thread running onPreferenceTreeClick. Its
     * own mContext field shadows the fragment's field.
     */
    public class DialogHandler extends Handler {
        public static final String MANUAL_TRIGGER = "manual";
        public static final int DELAY_TIME = 7000;
        public static final int POSITIVE_WHAT = 1;
        public static final int NEGATIVE_WHAT = 2;
        public static final int SHOW_PROGRESS_WHAT = 3;
        public static final int DISMISS_PROGRESS_WHAT = 4;

        private ProgressDialog mProgressDialog;
        private Context mContext;

        public DialogHandler(Context context) {
            mContext = context;
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Server upload uses location "0" and the SD card uses "1". The show message is
                // queued and runs after this call returns, and the dismiss is scheduled DELAY_TIME
                // (7000 ms) later, whatever the upload's outcome.
                case POSITIVE_WHAT:
                    // upload to server
                    Utility.uploadNow(mContext, SettingFragment.UPLOAD_LOCATION_SERVER, MANUAL_TRIGGER);
                    sendEmptyMessage(SHOW_PROGRESS_WHAT);
                    sendEmptyMessageDelayed(DISMISS_PROGRESS_WHAT, DELAY_TIME);
                    break;
                case NEGATIVE_WHAT:
                    // upload to SDcard
                    Utility.uploadNow(mContext, SettingFragment.UPLOAD_LOCATION_SD, MANUAL_TRIGGER);
                    sendEmptyMessage(SHOW_PROGRESS_WHAT);
                    sendEmptyMessageDelayed(DISMISS_PROGRESS_WHAT, DELAY_TIME);
                    break;
                case SHOW_PROGRESS_WHAT:
                    showProgressDialog();
                    break;
                case DISMISS_PROGRESS_WHAT:
                    dismissProgressDialog();
                    break;
                default:
                    break;
            }
        }

        /**
         * Dismisses only a dialog that exists and is still showing. Any exception from dismiss is
         * logged instead of being thrown.
         */
        private void dismissProgressDialog() {
            if (null != mProgressDialog && mProgressDialog.isShowing()) {
                try {
                    mProgressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                    DLog.e(TAG, SUB_TAG, "progress dialog got some exception");
                }
            }

        }

        /**
         * Builds a new spinner on each call and keeps only the latest one in mProgressDialog.
         * Because it cannot be cancelled, only the delayed dismiss message closes it.
         */
        private void showProgressDialog() {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setTitle("Under Processing");
            mProgressDialog.setMessage("Please Wait!!!");
            mProgressDialog.setIcon(R.drawable.ic_launcher);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.show();
        }

    }
}
