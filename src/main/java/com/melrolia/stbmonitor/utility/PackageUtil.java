/*
 * Reads package names from APK files and installs an APK through a PackageInstaller session.
 * Context and PackageManager are captured when the class loads, so StabilityMonitorApp's context
 * must exist before first use. installPackage copies the file into a session and commits it. The
 * outcome arrives later as an ACTION_APK_INSTALL_COMPLETE broadcast to this app.
 */
package com.melrolia.stbmonitor.utility;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageInstaller.Session;
import android.content.pm.PackageInstaller.SessionParams;
import android.content.pm.PackageManager;

import com.melrolia.stbmonitor.StabilityMonitorApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class PackageUtil {
    public static final String ACTION_APK_INSTALL_COMPLETE =
            "com.ralneza.stbmonitor.APK_INSTALL_CPMPLETE";

    private static Context sContext = StabilityMonitorApp.getContext();
    private static PackageManager sPm = sContext.getPackageManager();

    private static IntentSender createIntentSender(Context context, int id) {
        Intent intent = new Intent(ACTION_APK_INSTALL_COMPLETE);
        intent.setPackage(context.getPackageName());
        // The session id as request code keeps each session's PendingIntent distinct instead of
        // matching one made for another id.
        PendingIntent pi = PendingIntent.getBroadcast(context, id, intent, 0);
        IntentSender sender = pi.getIntentSender();
        return sender;
    }

    public static String getPackageName(String apkPath) {
        String ret = null;

        if (sPm != null) {
            PackageInfo pi =
                    sPm.getPackageArchiveInfo(apkPath, PackageManager.GET_META_DATA);
            // Null is returned when the archive cannot be parsed or no manager exists.
            if (pi != null) {
                ret = pi.packageName;
            }
        }

        return ret;
    }

    public static boolean installPackage(File f, String pkgName) {
        // true only means the commit was handed to the installer, not that installation succeeded.
        boolean isSuccess = true;
        Session session = null;

        try (InputStream in = new FileInputStream(f)) {
            PackageInstaller packageInstaller = sPm.getPackageInstaller();
            int sessionId = 0;
            SessionParams params = new SessionParams(
                    SessionParams.MODE_FULL_INSTALL);
            params.setInstallLocation(PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY);
            params.setAppPackageName(pkgName);
            sessionId = packageInstaller.createSession(params);
            session = packageInstaller.openSession(sessionId);
            // Length -1 marks the size as unknown; the file is copied in 64 KiB chunks.
            try (OutputStream out = session.openWrite("COSU", 0, -1)) {
                byte[] buffer = new byte[65536];
                int c;
                while ((c = in.read(buffer)) != -1) {
                    out.write(buffer, 0, c);
                }
                // Flushes the written bytes to disk before the stream closes and the session is
                // committed.
                session.fsync(out);
            }
            session.commit(createIntentSender(sContext, sessionId));

        } catch (Exception e) {
            isSuccess = false;
            e.printStackTrace();
            // Discards a session left open by a failure, e.g. when reading the file fails midway.
            if (session != null) {
                session.abandon();
            }
        }

        return isSuccess;
    }

}
