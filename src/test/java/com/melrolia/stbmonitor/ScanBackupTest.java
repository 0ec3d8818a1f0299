/*
 * Runs the scan and backup intent services directly through Host.runNextService(). The scan test
 * writes four entries, timed relative to the scan time, both as dropbox files and into the shadow
 * DropBoxManager. It then starts STBScanIntentService with that time and checks what ends up in
 * the queues, the report and files/upload. The backup test checks that STBBackupService copies a
 * recorded short-queue file byte for byte into DROPBOX_BACKUP_PATH.
 */
package com.melrolia.stbmonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.DropBoxManager;

import com.melrolia.stbmonitor.queue.STBBackupService;
import com.melrolia.stbmonitor.queue.STBMonitorQueue;
import com.melrolia.stbmonitor.queue.STBScanIntentService;
import com.melrolia.stbmonitor.report.APRReport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ScanBackupTest {

    @Before
    public void setUp() {
        Host.device();
    }

    @Test
    public void scanRecordsQueuesAndCollectsTheEntriesFromTheGivenTime() throws Exception {
        long scanTime = System.currentTimeMillis();
        DropBoxManager dropbox = (DropBoxManager) Host.app().getSystemService(Context.DROPBOX_SERVICE);
        // Three entries fall within two seconds before scanTime and one lies 600000 ms earlier.
        // The expected queue 2 size of 3 (two KERNEL_PANIC, one SYSTEM_RESTART) leaves that older
        // entry out.
        long[] times = {scanTime - 1000, scanTime - 999, scanTime - 2000, scanTime - 600000};
        String[] tags = {"KERNEL_PANIC", "KERNEL_PANIC", "SYSTEM_RESTART", "KERNEL_PANIC"};
        for (int i = 0; i < times.length; i++) {
            Host.dropboxFile(tags[i], times[i], "reset\n");
            shadowOf(dropbox).addData(tags[i], times[i], "reset\n".getBytes());
        }
        Host.app().startService(new Intent(Host.app(), STBScanIntentService.class).putExtra("time", scanTime));
        Host.runNextService();

        // CHECK_ERR_FINISH in scan_result marks that the scan ran to its end.
        assertEquals("CHECK_ERR_FINISH", Host.prefs().getString("scan_result", null));
        assertEquals(3, STBMonitorQueue.getSizeByQue(2));
        String report = APRReport.getAPRReport().toString();
        assertTrue(report.contains("KERNEL_PANIC%N/A%N/A@N/A:2\n"));
        assertTrue(report.contains("SYSTEM_RESTART%N/A%N/A@N/A:1\n"));
        // The scan feeds only queue 2, leaves queue 1 empty and writes exactly one file under
        // files/upload.
        assertEquals(0, STBMonitorQueue.getSizeByQue(1));
        assertEquals(1, new File(Host.DATA + "files/upload").list().length);
    }

    @Test
    public void backupServiceCopiesTheShortQueueFilesIntoTheBackupFolder() throws Exception {
        String path = Host.record("data_app_crash", 1700000000000L, "Process: com.example.foo\n");
        File backup = new File(STBMonitorQueue.DROPBOX_BACKUP_PATH, "data_app_crash@1700000000000.txt");
        // The old copy is deleted first so the later read proves the service wrote it.
        backup.delete();
        assertFalse(backup.exists());
        Host.app().startService(new Intent(Host.app(), STBBackupService.class));
        Host.runNextService();
        // Host.record returns a path without the extension; the queue file is that path plus .txt.
        assertArrayEquals(Files.readAllBytes(new File(path + ".txt").toPath()), Files.readAllBytes(backup.toPath()));
    }
}
