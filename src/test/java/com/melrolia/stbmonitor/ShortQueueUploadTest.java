/*
 * Checks that firing the short queue turns queued dropbox records into zip archives that go to the
 * upload agent. Each test starts from Host.device(), records entries, fires "shortQue", and then
 * looks at the pending folder, the zip contents and the size of queue 1. The expected strings fix
 * the archive layout: which entries it holds, the summary line form time:tag:path, and the
 * separate archive kept for PFS entries. In every case queue 1 must be empty afterwards, whether
 * the zip went out or consent was refused.
 */
package com.melrolia.stbmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.melrolia.stbmonitor.apruploadagent.UploadService;
import com.melrolia.stbmonitor.queue.STBMonitorQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShortQueueUploadTest {
    private static final long T1 = 1700000000000L;
    private static final long T2 = 1700000600000L;

    @Before
    public void setUp() {
        Host.device();
    }

    @Test
    public void shortQueueZipGoesToTheAgentWithLogsSummaryAndReport() throws Exception {
        Host.record("data_app_crash", T1, "Process: com.example.foo\n");
        Host.fire("shortQue");

        File[] zips = Host.pending();
        assertEquals(1, zips.length);
        assertTrue(zips[0].getName().contains("_STB_"));
        Map<String, byte[]> zip = Host.unzip(zips[0]);
        // The expected value is compared as the keySet's string, so the map that Host.unzip
        // returns must list its keys in this same order on every run.
        assertEquals("[APRInfo.txt, logs.zip, stb_summary.txt]", zip.keySet().toString());
        assertEquals("Process: com.example.foo\n",
                new String(Host.unzip(zip.get("logs.zip")).get("dropbox/data_app_crash@" + T1 + ".txt")));
        assertEquals(T1 + ":data_app_crash:dropbox/data_app_crash@" + T1 + ".txt\n", new String(zip.get("stb_summary.txt")));
        assertEquals("data_app_crash%com.example.foo%12@1.2:1\n", new String(zip.get("APRInfo.txt")));
        // In the agent stub, startAgentUpload starts the service class it is given, so this shows
        // that the app handed over UploadService.
        assertEquals(UploadService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
        // The short queue must be emptied once its zip has been handed over.
        assertEquals(0, STBMonitorQueue.getSizeByQue(1));
    }

    @Test
    public void pfsEntryGoesOutInItsOwnZip() throws Exception {
        // PFS is recorded first, with the later time, so the split into two archives has to come
        // from the tag and not from the recording order.
        Host.record("PFS", T2, "pfs data\n");
        Host.record("data_app_crash", T1, "Process: com.example.foo\n");
        Host.fire("shortQue");

        File[] zips = Host.pending();
        assertEquals(2, zips.length);
        // The test picks the archives by name rather than by index, so it doesn't depend on the
        // order of the array that Host.pending returns.
        File pfs = zips[0].getName().contains("_PFS_") ? zips[0] : zips[1];
        File stb = pfs == zips[0] ? zips[1] : zips[0];
        Map<String, byte[]> pfsZip = Host.unzip(pfs);
        // The PFS archive has no APRInfo.txt and uses its own summary file name.
        assertEquals("[logs.zip, pfs_summary.txt]", pfsZip.keySet().toString());
        assertEquals(T2 + ":PFS:dropbox/PFS@" + T2 + ".txt\n", new String(pfsZip.get("pfs_summary.txt")));
        // The inner logs.zip holds only the PFS file, so the crash entry must not leak into this
        // archive.
        assertEquals("[dropbox/PFS@" + T2 + ".txt]", Host.unzip(pfsZip.get("logs.zip")).keySet().toString());
        assertEquals(T1 + ":data_app_crash:dropbox/data_app_crash@" + T1 + ".txt\n",
                new String(Host.unzip(stb).get("stb_summary.txt")));
    }

    @Test
    public void withoutConsentNothingGoesOutAndTheShortQueueIsDropped() throws Exception {
        Host.record("data_app_crash", T1, "Process: com.example.foo\n");
        // With the agent set up as Host.agent(false, false), the test expects the no-consent path:
        // no zip at all, and the queue still cleared.
        Host.agent(false, false);
        Host.fire("shortQue");
        assertEquals(0, Host.pending().length);
        assertEquals(0, STBMonitorQueue.getSizeByQue(1));
    }

    @Test
    public void sdLocationSavesTheZipInTheAprFolder() throws Exception {
        Host.prefs().edit().putString("upload_location_key", "1").commit();
        Host.record("data_app_crash", T1, "Process: com.example.foo\n");
        Host.fire("shortQue");
        // With location "1" nothing goes to the agent's pending folder. The single zip lands on
        // the SD side and carries DUTInfo.txt as a fourth entry.
        assertEquals(0, Host.pending().length);
        assertEquals(1, Host.onSd().length);
        assertEquals("[APRInfo.txt, DUTInfo.txt, logs.zip, stb_summary.txt]",
                Host.unzip(Host.onSd()[0]).keySet().toString());
    }
}
