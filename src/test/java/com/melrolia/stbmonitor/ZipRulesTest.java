/*
 * Tests the rules ZipUtility.generateZipFile follows when it builds an archive: how entries are
 * named by source folder, the size cap, and the fallback to the dropbox backup folder. Two further
 * tests drive the upload service end to end, for the regular-queue switch and for the upload_now
 * location override. tearDown deletes the /data log folders the tests write into so their files
 * can't show up in later tests.
 */
package com.melrolia.stbmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.melrolia.stbmonitor.queue.DropBoxData;
import com.melrolia.stbmonitor.queue.STBMonitorQueue;
import com.melrolia.stbmonitor.queue.STBUploadIntentService;
import com.melrolia.stbmonitor.utility.ZipUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ZipRulesTest {
    /**
     * These are the absolute folders the tests create files in. The dropbox and Host.DATA files
     * are not listed here.
     */
    private static final String[] LOG_FOLDERS = {"/data/tombstones", "/data/anr", "/data/slog", "/data/logs"};
    private final File zip = new File(Host.DATA + "test.zip");

    @Before
    public void setUp() {
        Host.device();
    }

    @After
    public void tearDown() {
        for (String folder : LOG_FOLDERS) {
            Host.delete(new File(folder));
        }
    }

    @Test
    public void entryNamesFollowTheFoldersTheFilesComeFrom() throws Exception {
        HashSet<File> files = new HashSet<>(Arrays.asList(
                Host.file(Host.DROPBOX + "SYSTEM_BOOT@1.txt", "boot"),
                Host.file("/data/tombstones/tombstone_00", "t"),
                Host.file("/data/anr/traces.txt", "a"),
                Host.file(Host.DATA + "mtklog/mobilelog/APLog_1/main_log", "m"),
                Host.file("/data/slog/android/a.log", "s"),
                Host.file("/data/slog/last_log/kernel/k.log", "k")));
        assertTrue(ZipUtility.generateZipFile(files, zip));
        // /data/tombstones and /data/anr keep only their last folder name. The mtklog path is cut
        // to start at mobilelog. /data/slog/android stays under slog/, but /data/slog/last_log is
        // named from last_log without the slog prefix.
        assertEquals("[anr/traces.txt, dropbox/SYSTEM_BOOT@1.txt, last_log/kernel/k.log, mobilelog/APLog_1/main_log, "
                + "slog/android/a.log, tombstones/tombstone_00]", Host.unzip(zip).keySet().toString());
    }

    @Test
    public void filesOver40MiBGoInEmpty() throws Exception {
        File small = Host.file("/data/logs/small.log", "kept");
        File big = Host.file("/data/logs/big.log", "");
        try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
            // 40 × 1024 × 1024 + 1 = 41943041 bytes, one byte over the cap.
            raf.setLength(40L * 1024 * 1024 + 1);
        }
        assertTrue(ZipUtility.generateZipFile(new HashSet<>(Arrays.asList(small, big)), zip));
        Map<String, byte[]> entries = Host.unzip(zip);
        // An oversized file still gets its entry, but the entry holds no data, while the small
        // file beside it keeps its contents.
        assertEquals(0, entries.get("logs/big.log").length);
        assertEquals("kept", new String(entries.get("logs/small.log")));
    }

    @Test
    public void vanishedDropboxFileIsTakenFromTheBackupFolder() throws Exception {
        Host.file(STBMonitorQueue.DROPBOX_BACKUP_PATH + "data_app_crash@5.txt", "backed up");
        ArrayList<DropBoxData> queue = new ArrayList<>();
        // The queued path points to a dropbox file that doesn't exist, so the zip can only succeed
        // by reading the copy kept in DROPBOX_BACKUP_PATH.
        queue.add(new DropBoxData("data_app_crash", 5L, Host.DROPBOX + "data_app_crash@5.txt"));
        assertTrue(ZipUtility.generateZipFile(queue, null, zip));
        // The entry keeps its dropbox/ name even though the bytes came from the backup folder.
        assertEquals("backed up", new String(Host.unzip(zip).get("dropbox/data_app_crash@5.txt")));
    }

    @Test
    public void regularQueueIsNotUploadedWhileItsSwitchIsOff() throws Exception {
        Host.record("data_app_crash", 1700000000000L, "Process: com.example.foo\n");
        // The switch is turned off between the two records, so the test covers entries queued both
        // before and after the change.
        Host.broadcast(new Intent("com.melrolia.action.DMC.NewValueSet").putExtra("dmc_regular_que_status_key", "false"));
        Host.record("data_app_anr", 1700000600000L, "Process: com.example.foo\n");
        Host.broadcast(new Intent("fih.stbmonitor.regular_queue_time_expired"));
        // The broadcast only queues work, and runNext actually runs STBUploadIntentService.
        Host.runNext(STBUploadIntentService.class);
        assertEquals(0, Host.pending().length);
        // No zip is made, and queue 2 still holds an entry and is not emptied.
        assertEquals(1, STBMonitorQueue.getSizeByQue(2));
    }

    @Test
    public void uploadNowLocationWinsOverTheStoredLocation() throws Exception {
        Host.prefs().edit().putString("upload_location_key", "1").commit();
        Host.record("data_app_crash", 1700000000000L, "Process: com.example.foo\n");
        // The stored location "1" sends zips to SD, but save_now_location "0" in the upload_now
        // intent must override it for this upload.
        Host.broadcast(new Intent("fih.stbmonitor.service_action").putExtra("action", "upload_now")
                .putExtra("save_now_location", "0"));
        Host.runNext(STBUploadIntentService.class);
        assertEquals(1, Host.pending().length);
        // The zip goes to the agent's pending folder and nothing is written to the SD folder.
        assertEquals(0, Host.onSd().length);
    }
}
