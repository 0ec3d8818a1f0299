/*
 * Stand-in for the maker's upload agent library and its upload server, which can't be had here.
 * Handed-over files wait in the agent's pending folder, /data/data/<package>/files/upload/, and
 * the "server" is the folder /data/data/<package>/files/uploaded/: startSelfUpload moves each
 * pending file there when the network allows it, and leaves it pending otherwise.
 */
package com.melrolia.UploadAgentService;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class UploadAgent implements IUploadAgent {
    private static UploadAgent sAgent;

    private final Context mContext;

    private UploadAgent(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized IUploadAgent getUploadAgent(Context context) {
        if (sAgent == null) {
            sAgent = new UploadAgent(context);
        }
        return sAgent;
    }

    private static File folder(Context context, String name) {
        return new File("/data/data/" + context.getPackageName() + "/files/" + name + "/");
    }

    @Override
    public void startAgentUpload(Context context, Class<?> service, File[] files, String tag, boolean force) {
        File pending = folder(context, "upload");
        pending.mkdirs();
        for (File f : files) {
            move(f, pending);
        }
        context.startService(new Intent(context, service));
    }

    @Override
    public void startAgentUpload(Context context, Class<?> service, File[] files, String tag, boolean force,
            boolean killAfterUpload) {
        startAgentUpload(context, service, files, tag, force);
    }

    @Override
    public void startSelfUpload(Context context) {
        File[] pending = folder(context, "upload").listFiles();
        if (pending == null || !isNetworkAllowed(context)) {
            return;
        }
        File server = folder(context, "uploaded");
        server.mkdirs();
        for (File f : pending) {
            move(f, server);
        }
    }

    private static void move(File file, File folder) {
        try {
            Files.move(file.toPath(), new File(folder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean isNetworkAllowed(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_WIFI)
                || isConnected(context, ConnectivityManager.TYPE_ETHERNET)
                || (!isWifiOnly() && check3GStatus(context));
    }

    private static boolean isConnected(Context context, int type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getNetworkInfo(type);
        return info != null && info.isConnected();
    }

    @Override
    public String getDUTInfoString() {
        String serial = "";
        String imei = "";
        try {
            serial = Build.getSerial();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            imei = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE)).getImei();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "Model: " + Build.MODEL + "\n"
                + "Build: " + Build.DISPLAY + "\n"
                + "Serial: " + serial + "\n"
                + "IMEI: " + imei + "\n"
                + "DUT up time: " + SystemClock.elapsedRealtime() / 1000 + "\n";
    }

    private boolean globalFlag(String name) {
        return Settings.Global.getInt(mContext.getContentResolver(), name, 0) == 1;
    }

    @Override
    public boolean isUserAgreeUpload() {
        return globalFlag("upload_agent_user_agree");
    }

    @Override
    public boolean isWifiOnly() {
        return globalFlag("upload_agent_wifi_only");
    }

    @Override
    public boolean check3GStatus(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    @Override
    public boolean checkWifiStatus(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_WIFI);
    }
}
