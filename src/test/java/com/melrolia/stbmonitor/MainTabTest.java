/*
 * Exercises the Main tab's MainFragment, starting each test with a fresh Host.device() setup. It
 * covers summaries derived from recorded dropbox entries, items that answer a click with a toast,
 * and the upload-now dialog that starts STBUploadIntentService. It also covers the long-queue
 * toggle, the reset item and an entry that exists only in debug mode. open launches MainActivity
 * and fetches the fragment by its Main tag. click then performs a preference click, drains the
 * main looper and returns the newest toast text.
 */
package com.melrolia.stbmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.melrolia.stbmonitor.fragment.MainFragment;
import com.melrolia.stbmonitor.queue.STBMonitorQueue;
import com.melrolia.stbmonitor.queue.STBUploadIntentService;
import com.melrolia.stbmonitor.report.APRReport;
import com.melrolia.stbmonitor.utility.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainTabTest {
    /**
     * Set by each test through open before click uses it; calling click first would dereference
     * null.
     */
    private MainFragment main;

    @Before
    public void setUp() {
        Host.device();
    }

    private MainFragment open(boolean debug) {
        return (MainFragment) Host.launch(debug).getFragmentManager().findFragmentByTag("Main");
    }

    private String click(String key) {
        main.findPreference(key).performClick(main.getPreferenceScreen());
        // Idling lets the click's posted work and its toast run before the text is read. An item
        // that shows no toast leaves an earlier toast's text as the result.
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void showsPowerOnCauseAndLatestDropboxTag() throws Exception {
        Host.record("data_app_crash", 1700000000000L, "Process: com.example.foo\n");
        main = open(false);
        // Power-on cause has no value in this setup, so the summary shows the Unknown fallback.
        // The dropbox summary joins the latest tag and its formatted time with a newline.
        assertEquals("Unknown", main.findPreference("power_on_cause_key").getSummary());
        assertEquals("data_app_crash\n" + Utility.getDate(1700000000000L),
                main.findPreference("latest_dropbox_tag_key").getSummary());
    }

    @Test
    public void uploadNowAsksServerOrSdAndStartsTheManualUpload() throws Exception {
        main = open(false);
        click("upload_now_location_key");
        AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getFragmentManager()
                .findFragmentByTag("upload_dialog_tag")).getDialog();
        assertEquals("Server", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("SD card", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Choosing the negative SD card button must start the manual upload with save_now_location
        // "1".
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper();
        Intent upload = shadowOf(Host.app()).getNextStartedService();
        assertEquals(STBUploadIntentService.class.getName(), upload.getComponent().getClassName());
        assertEquals("upload_now", upload.getAction());
        assertEquals("1", upload.getStringExtra("save_now_location"));
    }

    @Test
    public void checkItemsShowTheirToasts() {
        main = open(false);
        assertTrue(click("check_dutinfo_key").contains("DUT up time: "));
        // The first toast reports 3G and network up with Wifi down. Switching Wifi on through
        // Host.network changes only the Wifi part of the next toast.
        assertEquals("3G : true \nWifi : false \nNetwork : true", click("check_network_key"));
        Host.network(ConnectivityManager.TYPE_WIFI, true);
        assertEquals("3G : true \nWifi : true \nNetwork : true", click("check_network_key"));
        assertEquals("User allowed uploading : true", click("check_allow_uplod_key"));
        Host.agent(false, true);
        // Host.agent(false, true) turns the user upload permission off, and the toast follows it
        // on the next click.
        assertEquals("User allowed uploading : false", click("check_allow_uplod_key"));
        Host.network(ConnectivityManager.TYPE_WIFI, false);
        // This toast is discarded; the click only repeats the network check with Wifi down before
        // the wifi-only item is read.
        click("check_network_key");
        assertEquals("is wifi only : true   allow upload(self): false", click("check_is_wifi_only_key"));
    }

    @Test
    public void longQueueItemFlipsTheRegularQueueStatus() {
        main = open(false);
        // Each click toggles the stored dmc_regular_que_status_key string and toasts the
        // transition, so two clicks bring it back to true.
        assertEquals("on --> off", click("switch_long_que_on_off_key"));
        assertEquals("false", Host.prefs().getString("dmc_regular_que_status_key", null));
        assertEquals("off --> on", click("switch_long_que_on_off_key"));
        assertEquals("true", Host.prefs().getString("dmc_regular_que_status_key", null));
    }

    @Test
    public void resetClearsTheReportAndBothQueues() throws Exception {
        Host.record("data_app_crash", 1700000000000L, "Process: com.example.foo\n");
        // One recorded entry lands in queue 1, in queue 2 and in the APR report. Reset must empty
        // all three and remove the file at SHORT_QUE_PATH.
        assertEquals(1, STBMonitorQueue.getSizeByQue(1));
        assertEquals(1, STBMonitorQueue.getSizeByQue(2));
        assertFalse(APRReport.getAPRReport().toString().isEmpty());
        main = open(false);
        click("reset_data_key");
        assertEquals(0, STBMonitorQueue.getSizeByQue(1));
        assertEquals(0, STBMonitorQueue.getSizeByQue(2));
        assertEquals("", APRReport.getAPRReport().toString());
        assertFalse(new File(STBMonitorQueue.SHORT_QUE_PATH).exists());
    }

    @Test
    public void categoryItemShowsOnlyInDebugMode() {
        // Each open launches a new activity. Debug mode decides whether check_category_key exists
        // in the preference tree at all, not just whether it is shown.
        assertNull(open(false).findPreference("check_category_key"));
        assertNotNull(open(true).findPreference("check_category_key"));
    }
}
