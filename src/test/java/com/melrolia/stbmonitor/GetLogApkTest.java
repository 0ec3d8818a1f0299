/*
 * Checks how the fih.dbgcfgtool.DMC broadcast handles a GetLogApk zip. The app unpacks it into a
 * GetLogApk folder beside the zip, copies getlog_config.txt to /sdcard/GetLogApk/config.txt,
 * installs GetLog.apk through PackageInstaller, and broadcasts APK_INSTALL_CPMPLETE. The test
 * builds the zip in a host folder and removes that folder and /sdcard afterwards.
 */
package com.melrolia.stbmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.content.pm.PackageInstaller;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GetLogApkTest {
    private static final File DOWNLOADS = new File("/data/local/tmp/getlog");

    @After
    public void tearDown() {
        Host.delete(DOWNLOADS);
        Host.delete(new File("/sdcard"));
    }

    private static boolean installed() {
        for (Intent sent : shadowOf(Host.app()).getBroadcastIntents()) {
            if ("com.ralneza.stbmonitor.APK_INSTALL_CPMPLETE".equals(sent.getAction())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void getLogApkIsUnpackedItsConfigCopiedAndItsApkInstalled() throws Exception {
        DOWNLOADS.mkdirs();
        File zip = new File(DOWNLOADS, "GetLogApk.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("getlog_config.txt"));
            out.write("log_level=verbose\n".getBytes());
            out.putNextEntry(new ZipEntry("GetLog.apk"));
            // The apk entry holds the build's packaged resources from target/resources.ap_, whose
            // manifest names this app, so the install session reports com.ralneza.stbmonitor.
            out.write(Files.readAllBytes(new File("target/resources.ap_").toPath()));
        }
        Host.broadcast(new Intent("fih.dbgcfgtool.DMC").putExtra("GetLogApk_path", zip.getPath()));

        // Unpacking and installing run off the test thread. The completion broadcast is the sign
        // they have finished.
        Host.await("the install", GetLogApkTest::installed);
        assertEquals("log_level=verbose\n", new String(Files.readAllBytes(new File("/sdcard/GetLogApk/config.txt").toPath())));
        PackageInstaller.SessionInfo session = Host.app().getPackageManager().getPackageInstaller().getAllSessions().get(0);
        assertEquals("com.ralneza.stbmonitor", session.getAppPackageName());
        // The download folder, the unpacked folder and the apk must not be writable by others.
        for (File f : new File[] {DOWNLOADS, new File(DOWNLOADS, "GetLogApk"), new File(DOWNLOADS, "GetLogApk/GetLog.apk")}) {
            assertFalse(f + " is world-writable", Files.getPosixFilePermissions(f.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
        }
    }
}
