package com.melrolia.stbmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** The device's part in the tests: its folders, networks and the agent's user settings. */
public class Host {
    public static final String DROPBOX = "/data/system/dropbox/";
    public static final String DATA = "/data/data/com.ralneza.stbmonitor/";

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void nameNetworks(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            name(info);
        }
    }

    private static void name(NetworkInfo info) {
        ReflectionHelpers.setField(info, "mTypeName",
                info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
    }

    /** Sets the state of the device's Wi-Fi or mobile network. */
    public static void network(int type, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
        name(info);
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(type, info);
    }

    /** The user's choices in the upload agent. */
    public static void agent(boolean userAgree, boolean wifiOnly) {
        Settings.Global.putInt(app().getContentResolver(), "upload_agent_user_agree", userAgree ? 1 : 0);
        Settings.Global.putInt(app().getContentResolver(), "upload_agent_wifi_only", wifiOnly ? 1 : 0);
    }

    /** Empties the app's and the DropBox's host folders. */
    public static void clean() {
        delete(new File(DATA));
        delete(new File(DROPBOX));
        new File(DROPBOX).mkdirs();
        new File(DATA).mkdirs();
    }

    public static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    /** Writes a dropbox file as the system would, and returns its path without extension. */
    public static String dropboxFile(String tag, long time, String text) throws IOException {
        String path = DROPBOX + tag + "@" + time;
        try (FileWriter w = new FileWriter(path + ".txt")) {
            w.write(text);
        }
        return path;
    }
}
