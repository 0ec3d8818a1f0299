/*
 * Tests the storage and parsing layer on its own: DBHelper row operations, how DeviceInfo reads
 * the fver property and falls back to build files, package extraction by ParserUtility, and how
 * STBMonitorQueue restores from its backup file. setUp clears Host state and the static DeviceInfo
 * instance before each test. Because of this, every test builds device info from the properties
 * and files it sets up itself.
 */
package com.melrolia.stbmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melrolia.stbmonitor.queue.DBHelper;
import com.melrolia.stbmonitor.queue.DropBoxData;
import com.melrolia.stbmonitor.queue.STBMonitorQueue;
import com.melrolia.stbmonitor.utility.Info;
import com.melrolia.stbmonitor.utility.ParserUtility;
import com.ralneza.info.DeviceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    @Before
    public void setUp() {
        Host.clean();
        // Clearing the static field sDeviceInfo means DeviceInfo.getInstance in this test can't
        // return an instance left over from an earlier test with other properties.
        ReflectionHelpers.setStaticField(DeviceInfo.class, "sDeviceInfo", null);
    }

    @Test
    public void dbHelperCreatesFetchesUpdatesAndDeletesRecords() {
        DBHelper db = new DBHelper(Host.app());
        // On a database cleared by Host.clean, the first row created is fetched as id 1 below.
        db.createRow(new DropBoxData("data_app_crash", 1000L, "/data/system/dropbox/a.txt", "12", "1.2", "com.foo"));
        assertEquals(1, db.fetchAllRows().size());
        DropBoxData row = db.fetchRow(1);
        assertEquals("data_app_crash", row.tag);
        assertEquals(1000L, row.timeTAG);
        assertEquals("com.foo", row.packageName);

        db.updateRow(1, new DropBoxData("data_app_anr", 2000L, "/data/system/dropbox/b.txt", "13", "1.3", "com.bar"));
        assertEquals("data_app_anr", db.fetchRow(1).tag);
        assertEquals("1.3", db.fetchRow(1).versionName);

        db.deleteRow(1);
        // A deleted id gives back a record with timeTAG -1, not null, so callers check that
        // sentinel.
        assertEquals(-1L, db.fetchRow(1).timeTAG);
        assertTrue(db.fetchAllRows().isEmpty());
        db.close();
    }

    @Test
    public void deviceInfoReadsTheFverPropertyAndTheDeviceIds() {
        // From "P1-0120-X-M01-00A.bin" the asserts expect project P1, model M01 and sub-version
        // 00A. The software version "012000A" joins the second field "0120" with "00A", leaving
        // out the ".bin".
        ShadowSystemProperties.override("ro.build.odm.fver", "P1-0120-X-M01-00A.bin");
        ShadowSystemProperties.override("persist.radio.imei", "359000000000001");
        ShadowBuild.setSerial("STB0001");
        assertEquals("012000A", Info.getSWVerInfo());
        DeviceInfo info = DeviceInfo.getInstance();
        assertEquals("P1", info.getProject());
        assertEquals("M01", info.getModel());
        assertEquals("00A", info.getSubVersion());
        assertEquals("359000000000001", info.getDeviceID(Host.app()));
        assertEquals("STB0001", info.getSerialNumber(Host.app()));
    }

    @Test
    public void deviceInfoFallsBackToTheBuildFilesWhenFverIsEmpty() throws Exception {
        // The test keeps what Host.firstMissing returns so that the finally block removes exactly
        // what it created under /system/etc.
        File created = Host.firstMissing(new File("/system/etc/fver"));
        Host.file("/system/build_proj", "PRJ_M01_01_23\n");
        // fver is left empty, so the test requires DeviceInfo to take its values from build_proj.
        Host.file("/system/etc/fver", "");
        try {
            DeviceInfo info = DeviceInfo.getInstance();
            assertEquals("M01", info.getModel());
            // From "PRJ_M01_01_23" the model is M01 and the version joins "01" and "23" into
            // "0123". The sub-version stays empty because fver holds nothing.
            assertEquals("0123", info.getVersion());
            assertEquals("", info.getSubVersion());
        } finally {
            // Cleanup runs in finally, so a failed assert can't leave fallback files behind for
            // later tests.
            new File("/system/build_proj").delete();
            Host.delete(created);
        }
    }

    @Test
    public void parserFindsThePackageInTextGzAndTombstoneFiles() throws Exception {
        // The process "com.foo:remote" must come back as "com.foo", with the part after the colon
        // dropped.
        Map<String, String> crash = ParserUtility.dropboxExcepitonParser(
                Host.file(Host.DROPBOX + "data_app_crash@1.txt", "Time: 1\nProcess: com.foo:remote\nFlags: 0\n"), ParserUtility.TYPE_AP_FC);
        assertEquals("com.foo", crash.get(ParserUtility.PACKAGE_NAME_KEY));

        // The ".txt.gz" file is really gzip-compressed, so the parser must decompress it before it
        // can find the Process line.
        File gz = new File(Host.DROPBOX + "data_app_anr@2.txt.gz");
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
            out.write("Process: com.bar\nSubject: Input dispatching timed out\n".getBytes());
        }
        assertEquals("com.bar", ParserUtility.dropboxExcepitonParser(gz, ParserUtility.TYPE_AP_ANR)
                .get(ParserUtility.PACKAGE_NAME_KEY));

        // For tombstones the name is taken from between ">>> " and " <<<", giving the binary path
        // and not a package name.
        File tombstone = Host.file(Host.DROPBOX + "SYSTEM_TOMBSTONE@3.txt", "Build: x\npid: 9, tid: 9, name: netd  >>> /system/bin/netd <<<\n");
        assertEquals("/system/bin/netd", ParserUtility.dropboxExcepitonParser(tombstone, ParserUtility.TYPE_AP_TOMBSTONE)
                .get(ParserUtility.PACKAGE_NAME_KEY));

        // A ".lost" file yields an empty map, even though its text holds a valid Process line.
        assertTrue(ParserUtility.dropboxExcepitonParser(Host.file(Host.DROPBOX + "data_app_crash@4.lost", "Process: com.foo\n"),
                ParserUtility.TYPE_AP_FC).isEmpty());
    }

    @Test
    public void queueRestoresFromItsBackupFileFirstAndSkipsMalformedLines() throws Exception {
        // Both files exist. The main queue file's anr entry must not be restored, which shows that
        // the backup file wins when present.
        Host.file(STBMonitorQueue.SHORT_QUE_PATH, "/data/system/dropbox/data_app_anr@1000.txt;1;1.0;com.old\n");
        // The backup lines have the form path;versionCode;versionName;package. "garbage line" has
        // no fields, and "@abc" has a time that isn't a number, so both are skipped and only the
        // crash@2000 line counts.
        Host.file(STBMonitorQueue.SHORT_QUE_BACKUP_PATH, "garbage line\n/data/system/dropbox/data_app_crash@abc.txt;1;1.0;com.bad\n"
                + "/data/system/dropbox/data_app_crash@2000.txt;12;1.2;com.foo\n");
        assertEquals(1, STBMonitorQueue.getSizeByQue(1));
        DropBoxData restored = STBMonitorQueue.getDbByQue(1, 0);
        assertEquals("data_app_crash", restored.tag);
        assertEquals(2000L, restored.timeTAG);
        assertEquals("12", restored.versionCode);
        assertEquals("com.foo", restored.packageName);
        // After restoring, the backup file must be gone so that it isn't restored a second time.
        assertFalse(new File(STBMonitorQueue.SHORT_QUE_BACKUP_PATH).exists());
    }
}
