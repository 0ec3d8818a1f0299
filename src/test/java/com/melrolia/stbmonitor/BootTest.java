/*
 * Robolectric tests of what the app does after boot. The system boot broadcast sets DropBox and
 * logcat limits in Settings.Global, and stores default upload intervals and the boot start_time in
 * the default preferences. The agent's BootComplete broadcast starts STBMonitorService, whose scan
 * records recent DropBox entries into the report and queue 2, and adds one FRAMEWORK_REBOOT entry.
 * ShadowDropBoxWithFiles and the Logcat rule provide the DropBox and logcat the app reads. The
 * second test scans twice to show that a repeated scan adds nothing.
 */
package com.melrolia.stbmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.DropBoxManager;
import android.provider.Settings;

import com.melrolia.stbmonitor.queue.DropBoxData;
import com.melrolia.stbmonitor.queue.STBMonitorService;
import com.melrolia.stbmonitor.queue.STBMonitorQueue;
import com.melrolia.stbmonitor.report.APRReport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDropBoxWithFiles.class)
public class BootTest {
    @Rule
    public final Host.Logcat logcat = new Host.Logcat();

    @Before
    public void setUp() {
        Host.device();
    }

    @Test
    public void bootCompletedWritesDropboxSettingsIntervalsAndStartTime() throws Exception {
        long before = System.currentTimeMillis();
        Host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ContentResolver settings = Host.app().getContentResolver();
        // The boot settings are written on the app's own thread, so the test polls
        // dropbox_reserve_percent until it reads 0 and then reads the other values directly.
        Host.await("the boot settings", () -> Settings.Global.getInt(settings, "dropbox_reserve_percent", -1) == 0);
        assertEquals(604800, Settings.Global.getInt(settings, "dropbox_age_seconds"));
        assertEquals(20 * 1024, Settings.Global.getInt(settings, "dropbox_quota_kb"));
        assertEquals(6, Settings.Global.getInt(settings, "dropbox_quota_percent"));
        assertEquals(200, Settings.Global.getInt(settings, "logcat_for_system_server_watchdog"));
        assertEquals("30", Host.prefs().getString("queue_upload_interval_key", null));
        assertEquals("18", Host.prefs().getString("regular_upload_interval_key", null));
        long start = Long.parseLong(Host.prefs().getString("start_time", "0"));
        // start_time holds milliseconds as a string and must fall inside the test's own time
        // window.
        assertTrue(start >= before && start <= System.currentTimeMillis());
    }

    /**
     * Returns the file names of the entries in queue 2, for example system_app_crash@<time>.txt,
     * so they can be compared with the names Host.dropboxFile writes.
     */
    private static List<String> regularQueue() {
        List<String> names = new ArrayList<>();
        for (DropBoxData d : STBMonitorQueue.getQue(2)) {
            names.add(new File(d.filePath).getName());
        }
        return names;
    }

    private static int entries(DropBoxManager dropbox, String tag) {
        int n = 0;
        // getNextEntry returns the first entry strictly after the given time, so passing each
        // entry's own time moves the walk forward until it returns null.
        for (DropBoxManager.Entry e = dropbox.getNextEntry(tag, 0); e != null; e = dropbox.getNextEntry(tag, e.getTimeMillis())) {
            n++;
        }
        return n;
    }

    private void scan() throws Exception {
        // The init intent must be the next STBMonitorService start. scan_result turning to
        // CHECK_ERR_FINISH is the test's sign that the scan has finished.
        Intent init = Host.runNext(STBMonitorService.class);
        assertEquals("init", init.getAction());
        Host.await("the boot scan", () -> "CHECK_ERR_FINISH".equals(Host.prefs().getString("scan_result", "")));
    }

    @Test
    public void bootScanRecordsAndQueuesEntriesSinceBootOnce() throws Exception {
        Host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        long boot = Long.parseLong(Host.prefs().getString("start_time", "0"));
        DropBoxManager dropbox = (DropBoxManager) Host.app().getSystemService(Context.DROPBOX_SERVICE);
        // Offsets are in milliseconds from start_time. The three entries at most one second before
        // it are expected in the queue, while the anr from ten minutes (600000 ms) before it is
        // expected to be left out.
        String[][] added = {{"system_app_crash", "-1000", "Process: com.example.foo\n"},
                {"system_app_crash", "-999", "Process: com.example.foo\n"}, {"SYSTEM_RESTART", "-500", "restart\n"}, {"system_app_anr", "-600000", "Process: com.example.old\n"}};
        for (String[] entry : added) {
            long time = boot + Long.parseLong(entry[1]);
            // Each entry exists both as a file in the host's DropBox folder and in the shadow
            // DropBoxManager.
            Host.dropboxFile(entry[0], time, entry[2]);
            shadowOf(dropbox).addData(entry[0], time, entry[2].getBytes());
        }

        Host.broadcast(new Intent("com.melrolia.AprUploadService.BootComplete"));
        scan();
        assertEquals(3, regularQueue().size());
        assertTrue(regularQueue().contains("system_app_crash@" + (boot - 1000) + ".txt"));
        assertTrue(regularQueue().contains("system_app_crash@" + (boot - 999) + ".txt"));
        assertTrue(regularQueue().contains("SYSTEM_RESTART@" + (boot - 500) + ".txt"));
        assertTrue(APRReport.getAPRReport().toString().contains("system_app_crash%com.example.foo%"));
        // The scan fills only queue 2 and leaves queue 1 empty. It produces a single file in the
        // agent's upload folder.
        assertEquals(0, STBMonitorQueue.getSizeByQue(1));
        assertEquals(1, new File(Host.DATA + "files/upload").list().length);
        Host.await("the FRAMEWORK_REBOOT entry", () -> entries(dropbox, "FRAMEWORK_REBOOT") == 1);

        Host.broadcast(new Intent("com.melrolia.AprUploadService.BootComplete"));
        scan();
        // The second scan must not append to the queue file, add a zip or add another
        // FRAMEWORK_REBOOT entry. The sleep gives a late write time to show up before the count is
        // checked.
        assertEquals(3, Files.readAllLines(new File(STBMonitorQueue.REGULAR_QUE_PATH).toPath()).size());
        assertEquals(3, regularQueue().size());
        assertEquals(1, new File(Host.DATA + "files/upload").list().length);
        Thread.sleep(500);
        assertEquals(1, entries(dropbox, "FRAMEWORK_REBOOT"));
    }
}
