/*
 * Robolectric tests of recording one DropBox entry. Host.record writes the entry file, broadcasts
 * ENTRY_ADDED and runs STBIntentService. That service counts the entry in APRReport and the
 * database, adds it to queues 1 and 2, backs up the file, and arms the shortQue alarm when consent
 * is given. Other tests cover the report's order and categories, the modem dump fallback, missing
 * consent, and entries that are not queued.
 */
package com.melrolia.stbmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.DropBoxManager;
import android.os.SystemClock;

import com.melrolia.stbmonitor.db.DatabaseManager;
import com.melrolia.stbmonitor.queue.DropBoxData;
import com.melrolia.stbmonitor.queue.STBMonitorQueue;
import com.melrolia.stbmonitor.report.APRReport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DropboxEntryTest {
    /**
     * The two entry times are 600000 ms (ten minutes) apart, and each gives a distinct tag@time
     * file name.
     */
    private static final long T1 = 1700000000000L;
    private static final long T2 = 1700000600000L;

    @Before
    public void setUp() throws Exception {
        Host.device();
        // Firing any shortQue alarm left armed runs its service. The assertion confirms that each
        // test then starts with no shortQue alarm.
        Host.fire("shortQue");
        assertNull(Host.alarms().get("shortQue"));
    }

    @Test
    public void newEntryIsCountedQueuedBackedUpAndArmsTheShortQueueAlarm() throws Exception {
        long before = SystemClock.elapsedRealtime();
        String path = Host.record("data_app_crash", T1, "Process: com.example.foo:remote\n");

        assertTrue(APRReport.getAPRReport().toString().contains("data_app_crash%com.example.foo%12@1.2:1\n"));
        assertEquals(1, DatabaseManager.getInstance().getExceptionItemCount("data_app_crash", "com.example.foo", "1.2", "12"));
        DropBoxData queued = STBMonitorQueue.getDbByQue(1, 0);
        assertEquals(path + ".txt", queued.filePath);
        assertEquals("com.example.foo", queued.packageName);
        assertEquals("1.2", queued.versionName);
        assertEquals(path + ".txt", STBMonitorQueue.getDbByQue(2, 0).filePath);
        assertTrue(new File(STBMonitorQueue.DROPBOX_BACKUP_PATH + "data_app_crash@" + T1 + ".txt").isFile());
        // The alarm must fire 30 minutes after it was armed, the same as the default queue
        // interval of 30. start_alarm "1" marks it as armed.
        Host.assertArmed("shortQue", before, 30 * 60000L);
        assertEquals("1", Host.prefs().getString("start_alarm", null));

        // A second crash of the same package and version raises the database count to 2 and adds a
        // second entry to queue 1.
        Host.record("data_app_crash", T2, "Process: com.example.foo\n");
        assertEquals(2, DatabaseManager.getInstance().getExceptionItemCount("data_app_crash", "com.example.foo", "1.2", "12"));
        assertEquals(2, STBMonitorQueue.getSizeByQue(1));
    }

    @Test
    public void reportListsTheMostCountedItemFirst() throws Exception {
        Host.installPackage("com.example.bar", "2.0", 20);
        Host.record("data_app_crash", T1, "Process: com.example.bar\n");
        Host.record("data_app_crash", T2, "Process: com.example.foo\n");
        Host.record("data_app_crash", T2 + 1, "Process: com.example.foo\n");
        // Items are listed by count, highest first: foo with two crashes precedes bar with one.
        assertEquals("data_app_crash%com.example.foo%12@1.2:2\ndata_app_crash%com.example.bar%20@2.0:1\n",
                APRReport.getAPRReport().toString(APRReport.CRASH));
    }

    @Test
    public void emptyModemDumpNoteFallsBackToTheNewestRamdump() throws Exception {
        File ramdump = new File("/data/vendor/ramdump/modem.bin");
        // The topmost missing folder is noted so that the finally block deletes only what this
        // test created.
        File created = Host.firstMissing(ramdump);
        Host.file(ramdump.getPath(), "dump");
        try {
            // The entry's note is empty, so the queued modem dump is expected to be the newest
            // file under the ramdump folder.
            Host.record("MDLOGGER_FINISH_MEMORY_DUMP", T1, "");
            assertEquals("[" + ramdump + "]", STBMonitorQueue.modemDumpFilesSQ.toString());
        } finally {
            Host.delete(created);
        }
    }

    @Test
    public void withoutConsentOnlyTheRegularQueueTakesTheEntry() throws Exception {
        // With consent off, the entry still goes to queue 2, but queue 1 stays empty and no
        // shortQue alarm is armed.
        Host.agent(false, false);
        Host.record("data_app_crash", T1, "Process: com.example.foo\n");
        assertEquals(0, STBMonitorQueue.getSizeByQue(1));
        assertEquals(1, STBMonitorQueue.getSizeByQue(2));
        assertNull(Host.alarms().get("shortQue"));
    }

    @Test
    public void reportCategoriesAndTheEntriesThatAreNotQueued() throws Exception {
        // A system_server_anr is reported as FATAL and not as ANR.
        Host.record("system_server_anr", T1, "Subject: Input dispatching timed out\n");
        assertTrue(APRReport.getAPRReport().toString(APRReport.FATAL).contains("system_server_anr"));
        assertFalse(APRReport.getAPRReport().toString(APRReport.ANR).contains("system_server_anr"));

        // The tombstone is reported under the process name written between >>> and <<<.
        Host.record("SYSTEM_TOMBSTONE", T2, "pid: 1, tid: 1, name: dex2oat  >>> dex2oat <<<\n");
        assertTrue(APRReport.getAPRReport().toString(APRReport.CRASH).contains("SYSTEM_TOMBSTONE%dex2oat%"));

        // The entry's only file has the .lost extension. The service still runs but adds no
        // data_app_crash line, and queue 1 ends with one entry across all three entries recorded
        // here.
        Host.file(Host.DROPBOX + "data_app_crash@" + (T2 + 1) + ".lost", "Process: com.example.foo\n");
        Intent added = new Intent(DropBoxManager.ACTION_DROPBOX_ENTRY_ADDED)
                .putExtra(DropBoxManager.EXTRA_TAG, "data_app_crash").putExtra(DropBoxManager.EXTRA_TIME, T2 + 1);
        Host.broadcast(added);
        Host.runNextService();
        assertFalse(APRReport.getAPRReport().toString().contains("data_app_crash"));
        assertEquals(1, STBMonitorQueue.getSizeByQue(1));

        // An event_log entry starts no service at all.
        Host.broadcast(new Intent(DropBoxManager.ACTION_DROPBOX_ENTRY_ADDED)
                .putExtra(DropBoxManager.EXTRA_TAG, "event_log").putExtra(DropBoxManager.EXTRA_TIME, T2));
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }
}
