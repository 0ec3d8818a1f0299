/*
 * Robolectric tests of the path from a manual upload request to the upload agent. Each setup
 * records one crash, has STBUploadIntentService zip it into the agent's pending folder, and then
 * runs UploadService under different networks and agent settings. Host supplies the device:
 * network states, the consent and Wi-Fi-only flags, and the pending and uploaded folders, which
 * the tests compare by file name. The last test checks that a connectivity broadcast arms the
 * queue-check alarm, and that the STBUploadRetryService it starts delivers the zip.
 */
package com.melrolia.stbmonitor;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import com.melrolia.stbmonitor.apruploadagent.UploadService;
import com.melrolia.stbmonitor.queue.STBUploadIntentService;
import com.melrolia.stbmonitor.queue.STBUploadRetryService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgentTest {
    private String zip;

    @Before
    public void setUp() throws Exception {
        Host.device();
        Host.record("data_app_crash", 1700000000000L, "Process: com.example.foo\n");
        // The setup depends on location "0" leaving the zip in the agent's pending folder, because
        // it reads the zip's name from there next.
        Host.broadcast(new Intent("fih.stbmonitor.service_action").putExtra("action", "upload_now")
                .putExtra("save_now_location", "0"));
        Host.runNext(STBUploadIntentService.class);
        zip = Host.pending()[0].getName();
    }

    private static void network(boolean wifi, boolean mobile) {
        Host.network(ConnectivityManager.TYPE_WIFI, wifi);
        Host.network(ConnectivityManager.TYPE_MOBILE, mobile);
    }

    @Test
    public void uploadServiceDeliversTheZipOverWifi() throws Exception {
        network(true, false);
        Host.runNext(UploadService.class);
        assertEquals(0, Host.pending().length);
        assertEquals(zip, Host.uploaded()[0].getName());
    }

    @Test
    public void zipStaysPendingWithoutAnAllowedNetwork() throws Exception {
        network(false, false);
        // The returned intent is kept so that this same UploadService start can be run again after
        // the network and agent settings change.
        Intent upload = Host.runNext(UploadService.class);
        assertEquals(zip, Host.pending()[0].getName());

        network(false, true);
        // Wi-Fi-only is on while only mobile is connected, so the zip must stay pending. Turning
        // Wi-Fi-only off below lets the same start deliver over mobile.
        Host.agent(true, true);
        Host.runService(upload);
        assertEquals(zip, Host.pending()[0].getName());
        assertEquals(0, Host.uploaded().length);

        Host.agent(true, false);
        Host.runService(upload);
        assertEquals(zip, Host.uploaded()[0].getName());
    }

    @Test
    public void networkChangeHasTheRetryServiceDeliverThePendingZip() throws Exception {
        Host.agent(true, true);
        network(false, false);
        Host.runNext(UploadService.class);
        assertEquals(1, Host.pending().length);

        network(true, false);
        // The elapsed time is read before the broadcast so that assertArmed can bound the trigger
        // between before + 5000 and now + 5000.
        long before = SystemClock.elapsedRealtime();
        Host.broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.assertArmed("fih.stbmonitor.regular_queue_file_upload_check", before, 5000);
        Intent retry = Host.fire("fih.stbmonitor.regular_queue_file_upload_check");
        assertEquals(STBUploadRetryService.class.getName(), retry.getComponent().getClassName());
        // The retry service uploads off the test thread, so the test polls until the upload folder
        // holds one file.
        Host.await("the retried upload", () -> Host.uploaded().length == 1);
        assertEquals(zip, Host.uploaded()[0].getName());
        assertEquals(0, Host.pending().length);
    }
}
