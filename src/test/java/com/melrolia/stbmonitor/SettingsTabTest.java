/*
 * Opens the Settings tab (index 1, tag SETTINGs) after Host.clean() and checks that preference
 * summaries follow their values and that changes are passed on. Picking a short interval re-arms
 * the shortQue alarm. The dropbox log line count is written to the Settings.Global logcat_for_
 * values of seven tags. Debug mode swaps in shorter interval choices.
 */
package com.melrolia.stbmonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {

    @Before
    public void setUp() {
        Host.clean();
    }

    private PreferenceFragment open(boolean debug) {
        MainActivity activity = Host.launch(debug);
        activity.getActionBar().selectTab(activity.getActionBar().getTabAt(1));
        ShadowLooper.idleMainLooper();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("SETTINGs");
    }

    @Test
    public void shortIntervalChoiceUpdatesItsSummaryAndReArmsTheShortQueueAlarm() {
        PreferenceFragment settings = open(false);
        ListPreference interval = (ListPreference) settings.findPreference("queue_upload_interval_key");
        assertEquals("30 minute(s)", interval.getSummary());
        long before = SystemClock.elapsedRealtime();
        interval.performClick(settings.getPreferenceScreen());
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        // In normal mode the choices are 15, 30 and 60, so item 2 picks 60. This stores "60",
        // updates the summary and re-arms shortQue at 60 * 60000 ms.
        shadowOf(choices).clickOnItem(2);
        choices.dismiss();
        ShadowLooper.idleMainLooper();
        assertEquals("60", Host.prefs().getString("queue_upload_interval_key", null));
        assertEquals("60 minute(s)", interval.getSummary());
        Host.assertArmed("shortQue", before, 60 * 60000L);
    }

    @Test
    public void dropboxLogLinesGoToTheGlobalLogcatSizes() throws Exception {
        PreferenceFragment settings = open(false);
        EditTextPreference lines = (EditTextPreference) settings.findPreference("java_db_record_log_lines_key");
        assertEquals("200 line(s)", lines.getSummary());
        lines.setText("300");
        // setText skips the edit dialog, and the looper is idled before the summary and the global
        // values are read.
        ShadowLooper.idleMainLooper();
        assertEquals("300 line(s)", lines.getSummary());
        for (String tag : new String[] {"system_server_crash", "system_server_anr", "system_server_watchdog",
                "system_app_crash", "system_app_anr", "data_app_crash", "data_app_anr"}) {
            assertEquals(300, Settings.Global.getInt(Host.app().getContentResolver(), "logcat_for_" + tag));
        }
    }

    @Test
    public void uploadLocationSummaryFollowsItsValue() {
        PreferenceFragment settings = open(false);
        ListPreference location = (ListPreference) settings.findPreference("upload_location_key");
        assertEquals("Server", location.getSummary());
        // setValue alone is enough for the summary to follow: "1" reads SD card and the default
        // reads Server.
        location.setValue("1");
        assertEquals("SD card", location.getSummary());
    }

    @Test
    public void debugModeOffersTheDebugIntervals() {
        PreferenceFragment settings = open(true);
        // Debug lists are shorter and fractional. The last assertion opens a second, non-debug
        // activity to compare against the normal short-queue choices.
        assertArrayEquals(new String[] {"0.5", "1", "5"},
                ((ListPreference) settings.findPreference("queue_upload_interval_key")).getEntryValues());
        assertArrayEquals(new String[] {"0.05", "0.5", "1"},
                ((ListPreference) settings.findPreference("regular_upload_interval_key")).getEntryValues());
        assertArrayEquals(new String[] {"15", "30", "60"},
                ((ListPreference) open(false).findPreference("queue_upload_interval_key")).getEntryValues());
    }
}
