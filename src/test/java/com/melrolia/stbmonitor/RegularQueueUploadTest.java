/*
 * Drives the regular queue timer. A fih.stbmonitor.regular_queue_time_expired broadcast must start
 * STBUploadIntentService with action regularQue, which packs queue 2 into a pending zip. It also
 * stores the upload time, sets IF_OVER_UPLOAD_INTERVAL_TAG and re-arms the regularQue alarm. The
 * second test advances elapsed time past thirty days, after which the short queue is emptied and
 * stays empty while queue 2 still fills.
 */
package com.melrolia.stbmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;

import com.melrolia.stbmonitor.queue.STBMonitorQueue;
import com.melrolia.stbmonitor.queue.STBUploadIntentService;
import com.melrolia.stbmonitor.utility.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RegularQueueUploadTest {
    private static final long T1 = 1700000000000L;

    @Before
    public void setUp() {
        Host.device();
    }

    private static void regularQueueTimeExpires() throws Exception {
        Host.broadcast(new Intent("fih.stbmonitor.regular_queue_time_expired"));
        assertEquals("regularQue", Host.runNext(STBUploadIntentService.class).getAction());
    }

    @Test
    public void regularQueueZipCarriesTheDailySummaryAndTheReport() throws Exception {
        Host.record("data_app_crash", T1, "Process: com.example.foo\n");
        // Elapsed time is read before the broadcast so assertArmed can check the new trigger
        // against it.
        long before = SystemClock.elapsedRealtime();
        regularQueueTimeExpires();

        assertEquals(1, Host.pending().length);
        Map<String, byte[]> zip = Host.unzip(Host.pending()[0]);
        assertEquals("[APRInfo.txt, daily_summary.txt]", zip.keySet().toString());
        assertEquals(Utility.getDate(T1) + "%data_app_crash%com.example.foo%12@1.2\n", new String(zip.get("daily_summary.txt")));
        // APRInfo.txt holds one line per tag%package%version key with its count after the colon,
        // here 1.
        assertEquals("data_app_crash%com.example.foo%12@1.2:1\n", new String(zip.get("APRInfo.txt")));
        // Only the layout is checked: two digits, two digits, four digits, then a two-digit time.
        assertTrue(Host.prefs().getString("last_regular_queue_upload_time", "").matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(0, STBMonitorQueue.getSizeByQue(2));
        assertEquals("true", Host.prefs().getString("IF_OVER_UPLOAD_INTERVAL_TAG", null));
        // The alarm is re-armed for 18 * 3600000 ms, i.e. 18 hours.
        Host.assertArmed("regularQue", before, 18 * 3600000L);
    }

    @Test
    public void pastThirtyDaysOfUptimeTheShortQueueIsDroppedAndNewEntriesStayOut() throws Exception {
        Host.record("data_app_crash", T1, "Process: com.example.foo\n");
        assertEquals(1, STBMonitorQueue.getSizeByQue(1));
        // Advancing 31 days of uptime makes the same expiry store false instead of true and empty
        // queue 1.
        ShadowSystemClock.advanceBy(Duration.ofDays(31));
        regularQueueTimeExpires();
        assertEquals("false", Host.prefs().getString("IF_OVER_UPLOAD_INTERVAL_TAG", null));
        assertEquals(0, STBMonitorQueue.getSizeByQue(1));

        // A new entry after the cutoff goes only to queue 2.
        Host.record("data_app_crash", T1 + 1000, "Process: com.example.foo\n");
        assertEquals(0, STBMonitorQueue.getSizeByQue(1));
        assertEquals(1, STBMonitorQueue.getSizeByQue(2));
    }
}
