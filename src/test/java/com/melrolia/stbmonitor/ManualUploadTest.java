/*
 * Checks the upload_now service action end to end. A fih.stbmonitor.service_action broadcast with
 * a save location is run through STBUploadIntentService, and the zip it produces is unpacked and
 * inspected. setUp records one crash entry at T1 and places a raw SYSTEM_BOOT dropbox file at T2,
 * so both kinds of source must show up in logs.zip. Location "1" writes to SD and leaves nothing
 * pending. Location "0" queues the zip in Host.pending() and starts UploadService.
 */
package com.melrolia.stbmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.melrolia.stbmonitor.apruploadagent.UploadService;
import com.melrolia.stbmonitor.queue.STBUploadIntentService;
import com.melrolia.stbmonitor.report.APRReport;
import com.melrolia.stbmonitor.utility.EncryptionAES;
import com.melrolia.stbmonitor.utility.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ManualUploadTest {
    private static final long T1 = 1700000000000L;
    private static final long T2 = 1700000600000L;

    @Before
    public void setUp() throws Exception {
        Host.device();
        Host.record("data_app_crash", T1, "Process: com.example.foo\n");
        Host.dropboxFile("SYSTEM_BOOT", T2, "boot\n");
    }

    private static void uploadNow(String location) throws Exception {
        Host.broadcast(new Intent("fih.stbmonitor.service_action").putExtra("action", "upload_now")
                .putExtra("save_now_location", location));
        // The intent Host.runNext hands back for STBUploadIntentService must carry the upload_now
        // action, proving the broadcast reached the service.
        assertEquals("upload_now", Host.runNext(STBUploadIntentService.class).getAction());
    }

    @Test
    public void uploadNowToSdSavesAllDropboxFilesWithSummariesAndDutInfo() throws Exception {
        uploadNow("1");
        assertEquals(1, Host.onSd().length);
        Map<String, byte[]> zip = Host.unzip(Host.onSd()[0]);
        assertEquals("[APRInfo.txt, DUTInfo.txt, logs.zip, now_summary.txt]", zip.keySet().toString());
        Map<String, byte[]> logs = Host.unzip(zip.get("logs.zip"));
        assertTrue(logs.containsKey("dropbox/data_app_crash@" + T1 + ".txt"));
        assertTrue(logs.containsKey("dropbox/SYSTEM_BOOT@" + T2 + ".txt"));
        assertEquals(Utility.getDate(T1) + "%data_app_crash%com.example.foo%12@1.2\n", new String(zip.get("now_summary.txt")));
        assertTrue(new String(zip.get("DUTInfo.txt")).contains("DUT up time: "));
        assertEquals(0, Host.pending().length);
    }

    @Test
    public void uploadNowToServerHandsTheZipToTheAgent() throws Exception {
        uploadNow("0");
        assertEquals(0, Host.onSd().length);
        assertEquals(1, Host.pending().length);
        // The server copy has no DUTInfo.txt; only the SD copy adds it.
        assertEquals("[APRInfo.txt, logs.zip, now_summary.txt]", Host.unzip(Host.pending()[0]).keySet().toString());
        assertEquals(UploadService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void encryptedKeySealsTheEntriesWhichDecryptBackWithIt() throws Exception {
        // The NewValueSet broadcast sets encrypted_key. After that every text entry is stored as
        // name.AES, while logs.zip keeps its plain name.
        Host.broadcast(new Intent("com.melrolia.action.DMC.NewValueSet").putExtra("encrypted_key", "abc"));
        uploadNow("1");
        Map<String, byte[]> zip = Host.unzip(Host.onSd()[0]);
        assertEquals("[APRInfo.txt.AES, DUTInfo.txt.AES, logs.zip, now_summary.txt.AES]", zip.keySet().toString());
        String sealed = new String(zip.get("APRInfo.txt.AES"));
        String report = APRReport.getAPRReport().toString();
        assertNotEquals(report, sealed);
        assertEquals(report, EncryptionAES.getdecrypt("abc", sealed));
        assertEquals(Utility.getDate(T1) + "%data_app_crash%com.example.foo%12@1.2\n",
                EncryptionAES.getdecrypt("abc", new String(zip.get("now_summary.txt.AES"))));
        // A key differing by one character must make decryption throw, not return wrong text.
        assertThrows(Exception.class, () -> EncryptionAES.getdecrypt("abd", sealed));
    }
}
