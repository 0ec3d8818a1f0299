/*
 * Robolectric tests of the app's DMC broadcasts. A NewValueSet intent carries settings as string
 * extras, which are validated one by one and stored in the default preferences. upload_now_key
 * starts a manual upload. A ReportValue request is answered with a broadcast addressed to the
 * DeviceMonitorControl package that lists the current values. Each test starts from Host.clean
 * rather than Host.device, so any value not pushed shows its default.
 */
package com.melrolia.stbmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.melrolia.stbmonitor.queue.STBUploadIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DmcTest {

    @Before
    public void setUp() {
        Host.clean();
    }

    /**
     * Pairs the arguments as key then value. An odd number of arguments throws on keyValues[i +
     * 1].
     */
    private static Intent push(String... keyValues) {
        Intent push = new Intent("com.melrolia.action.DMC.NewValueSet");
        for (int i = 0; i < keyValues.length; i += 2) {
            push.putExtra(keyValues[i], keyValues[i + 1]);
        }
        return push;
    }

    @Test
    public void newValuesAreStoredWhenValidAndIgnoredWhenNot() {
        // encrypted_key is stored trimmed, so " abc " becomes "abc". java_db_record_log_lines_key
        // is also copied into Settings.Global as logcat_for_data_app_crash.
        Host.broadcast(push("queue_upload_interval_key", "45", "upload_location_key", "1",
                "java_db_record_log_lines_key", "500", "encrypted_key", " abc "));
        assertEquals("45", Host.prefs().getString("queue_upload_interval_key", null));
        assertEquals("1", Host.prefs().getString("upload_location_key", null));
        assertEquals("500", Host.prefs().getString("java_db_record_log_lines_key", null));
        assertEquals("abc", Host.prefs().getString("encrypted_key", null));
        assertEquals(500, Settings.Global.getInt(Host.app().getContentResolver(), "logcat_for_data_app_crash", 0));

        // Each invalid value is dropped on its own: location 9, a non-numeric interval and a
        // negative line count leave the earlier values in place, and the interval key stays unset.
        Host.broadcast(push("upload_location_key", "9", "regular_upload_interval_key", "abc",
                "java_db_record_log_lines_key", "-5"));
        assertEquals("1", Host.prefs().getString("upload_location_key", null));
        assertNull(Host.prefs().getString("regular_upload_interval_key", null));
        assertEquals("500", Host.prefs().getString("java_db_record_log_lines_key", null));
    }

    @Test
    public void uploadNowKeyStartsTheManualUpload() {
        Host.broadcast(push("upload_now_key", "1"));
        // The push starts STBUploadIntentService with the upload_now action and passes the key's
        // value through as save_now_location.
        Intent upload = shadowOf(Host.app()).getNextStartedService();
        assertEquals(STBUploadIntentService.class.getName(), upload.getComponent().getClassName());
        assertEquals("upload_now", upload.getAction());
        assertEquals("1", upload.getStringExtra("save_now_location"));
    }

    @Test
    public void reportValueRequestIsAnsweredToDeviceMonitorControl() {
        Host.broadcast(push("queue_upload_interval_key", "45"));
        Host.broadcast(new Intent("com.melrolia.action.DMC.Request.ReportValue"));
        // Keeps the last ReportValue broadcast the app sent, from the shadow's record of every
        // broadcast.
        Intent answer = null;
        for (Intent sent : shadowOf(Host.app()).getBroadcastIntents()) {
            if ("com.melrolia.action.AP.intent.DMC.ReportValue".equals(sent.getAction())) {
                answer = sent;
            }
        }
        assertEquals("com.ralneza.DeviceMonitorControl", answer.getPackage());
        assertEquals("com.ralneza.stbmonitor", answer.getStringExtra("PackageName"));
        assertEquals("true", answer.getStringExtra("stability_monitor_on_off_key"));
        assertEquals("45", answer.getStringExtra("queue_upload_interval_key"));
        // Values that were never pushed come back as defaults: 18 and 200 match what boot writes,
        // the location is 0, and encrypted_key is empty.
        assertEquals("18", answer.getStringExtra("regular_upload_interval_key"));
        assertEquals("0", answer.getStringExtra("upload_location_key"));
        assertEquals("200", answer.getStringExtra("java_db_record_log_lines_key"));
        assertEquals("true", answer.getStringExtra("dmc_regular_que_status_key"));
        assertEquals("", answer.getStringExtra("encrypted_key"));
    }
}
