/*
 * Gives the tests one place to drive the Robolectric device. It sets networks and the upload
 * agent's Settings.Global flags, sends broadcasts and drains the main looper, and runs started
 * services by hand in the order the app queued them. It also fires and inspects alarms, and writes
 * DropBox and app files on the host file system under fixed device paths. A test normally calls
 * device() or clean(), then record() or broadcast(), then runNext() or fire(), and reads the
 * result through prefs(), pending(), uploaded() or the queues. Everything is static; state lives
 * in Robolectric's application and in the host folders.
 */
package com.melrolia.stbmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.DropBoxManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.melrolia.stbmonitor.queue.STBIntentService;
import com.melrolia.stbmonitor.queue.STBMonitorQueue;
import com.melrolia.stbmonitor.report.APRReport;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The device's part in the tests: its folders, networks and the agent's user settings. */
public class Host {
    /**
     * Both paths are real folders on the host, which clean deletes and recreates before each test
     * that calls it.
     */
    public static final String DROPBOX = "/data/system/dropbox/";
    public static final String DATA = "/data/data/com.ralneza.stbmonitor/";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Renames every network the connectivity service already knows, so the app never sees one
     * without a type name.
     */
    static void nameNetworks(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            name(info);
        }
    }

    /**
     * mTypeName is set by reflection because NetworkInfo has no public setter. Every type other
     * than Wi-Fi is named MOBILE.
     */
    private static void name(NetworkInfo info) {
        ReflectionHelpers.setField(info, "mTypeName",
                info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
    }

    /** Sets the state of the device's Wi-Fi or mobile network. */
    public static void network(int type, boolean connected) {
        // The arguments are the state, the type, subtype 0, available true, and connected. A
        // disconnected network is still reported as available.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
        name(info);
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(type, info);
    }

    /** The user's choices in the upload agent. */
    public static void agent(boolean userAgree, boolean wifiOnly) {
        // Both flags are stored as 1 or 0, which is the form the app reads back from
        // Settings.Global.
        Settings.Global.putInt(app().getContentResolver(), "upload_agent_user_agree", userAgree ? 1 : 0);
        Settings.Global.putInt(app().getContentResolver(), "upload_agent_wifi_only", wifiOnly ? 1 : 0);
    }

    /** Opens MainActivity from the launcher intent, as the home screen does. */
    public static MainActivity launch(boolean debug) {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // The debug extra rides on the launcher intent, so the activity sees it in getIntent.
        launch.putExtra("debug", debug);
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Sends a broadcast as another app or the system would, and lets the receivers run. */
    public static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        // Idling the main looper runs the receivers before this returns. Without it, nothing the
        // broadcast triggers would have happened yet.
        ShadowLooper.idleMainLooper();
    }

    /** Installs an app on the device, whose crashes the monitor then reports with its version. */
    public static void installPackage(String name, String versionName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionName = versionName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** Runs the next service the app started, the way Android runs it, and returns its intent. */
    public static Intent runNextService() throws ClassNotFoundException {
        // getNextStartedService removes the intent from the shadow's list. If none is left it
        // returns null, and runService then throws.
        return runService(shadowOf(app()).getNextStartedService());
    }

    /** Runs the next start of the given service, passing over the app's other service starts. */
    public static Intent runNext(Class<?> service) throws ClassNotFoundException {
        Intent intent;
        // Each poll removes one started intent, so starts of other services skipped here are gone
        // for later calls. If the service was never started, the list runs dry and getComponent on
        // null throws.
        do {
            intent = shadowOf(app()).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(service.getName()));
        return runService(intent);
    }

    @SuppressWarnings("unchecked")
    public static Intent runService(Intent intent) throws ClassNotFoundException {
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        // An IntentService runs through handleIntent, which calls onHandleIntent on the test
        // thread. Any other service gets onStartCommand with flags 0 and start id 1.
        if (IntentService.class.isAssignableFrom(cls)) {
            Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().handleIntent();
        } else {
            Robolectric.buildService((Class<Service>) cls, intent).create().startCommand(0, 1);
        }
        return intent;
    }

    /** The system adds a DropBox entry: its file, then the broadcast; the app's service records it. */
    public static String record(String tag, long time, String text) throws Exception {
        // The file is written before the broadcast so that it exists when STBIntentService looks
        // for it.
        String path = dropboxFile(tag, time, text);
        Intent added = new Intent(DropBoxManager.ACTION_DROPBOX_ENTRY_ADDED);
        added.putExtra(DropBoxManager.EXTRA_TAG, tag).putExtra(DropBoxManager.EXTRA_TIME, time);
        broadcast(added);
        runNext(STBIntentService.class);
        return path;
    }

    /** The scheduled alarms' actions, with their trigger times and intervals. */
    public static Map<String, ScheduledAlarm> alarms() {
        Map<String, ScheduledAlarm> alarms = new HashMap<>();
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Alarms are keyed by their PendingIntent's action. If two alarms share an action, the
            // later one in the list wins.
            alarms.put(shadowOf(alarm.operation).getSavedIntent().getAction(), alarm);
        }
        return alarms;
    }

    /** The zips handed to the upload agent and still waiting there. */
    public static File[] pending() {
        return list(new File(DATA + "files/upload"));
    }

    /** The zips the agent stand-in delivered to its server folder. */
    public static File[] uploaded() {
        return list(new File(DATA + "files/uploaded"));
    }

    /** The zips saved to the SD card. */
    public static File[] onSd() {
        return list(new File(StabilityMonitorApp.SD_PATH, "FIH_APR"));
    }

    private static File[] list(File folder) {
        // listFiles returns null for a missing folder, which becomes an empty array so that length
        // checks read 0.
        File[] files = folder.listFiles();
        return files == null ? new File[0] : files;
    }

    public static Map<String, byte[]> unzip(File zip) throws IOException {
        return unzip(Files.readAllBytes(zip.toPath()));
    }

    public static Map<String, byte[]> unzip(byte[] zip) throws IOException {
        // A TreeMap keeps the entries sorted by name. A repeated name keeps its last contents.
        Map<String, byte[]> entries = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                entries.put(e.getName(), in.readAllBytes());
            }
        }
        return entries;
    }

    /** Fires the app's alarm for the action, and runs the service its PendingIntent starts. */
    public static Intent fire(String action) throws ClassNotFoundException {
        // The first idle lets pending main-thread work set the alarm. fireAlarm sends its
        // PendingIntent, the second idle runs what that posts, and the next started service is the
        // one returned.
        ShadowLooper.idleMainLooper();
        shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarms().get(action));
        ShadowLooper.idleMainLooper();
        return runNextService();
    }

    /** Checks that the alarm was set, at or after the elapsed time before, to fire after the delay. */
    public static ScheduledAlarm assertArmed(String action, long before, long delay) {
        ScheduledAlarm alarm = alarms().get(action);
        // The trigger, in elapsed time, must lie between before + delay and now + delay. With
        // before 1000, delay 5000 and now 1200, it must fall between 6000 and 6200.
        if (alarm == null || alarm.triggerAtTime < before + delay
                || alarm.triggerAtTime > SystemClock.elapsedRealtime() + delay) {
            throw new AssertionError(action + " not armed to fire after " + delay + " ms");
        }
        return alarm;
    }

    /** Waits for work the app does on its own threads. */
    public static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times, 50 ms apart (about ten seconds), and idles the main looper each
        // time so that work posted back to it also runs.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    /**
     * Puts the logcat stand-in (stubs/logcat) at the device's /system/bin/logcat while a test runs,
     * when that path is free.
     */
    public static class Logcat extends ExternalResource {
        private File installed;

        @Override
        protected void before() throws IOException {
            File logcat = new File("/system/bin/logcat");
            // An existing logcat is left untouched. Only the topmost folder or file created here
            // is noted, and after deletes it.
            if (!logcat.exists()) {
                installed = firstMissing(logcat);
                logcat.getParentFile().mkdirs();
                Files.copy(new File("stubs/logcat").toPath(), logcat.toPath());
                logcat.setExecutable(true);
            }
        }

        @Override
        protected void after() {
            if (installed != null) {
                delete(installed);
            }
        }
    }

    /** A clean device whose user agreed to uploads, with the app com.example.foo 1.2 installed. */
    public static void device() {
        clean();
        // Consent is on and Wi-Fi-only is off, so uploads go over any connected network.
        agent(true, false);
        installPackage("com.example.foo", "1.2", 12);
    }

    /** Empties the app's and the DropBox's host folders, then the report and queues as reset does. */
    public static void clean() {
        // The folders are deleted and then recreated empty, and APRReport and queues 1, 2, 11 and
        // 12 are reset so that nothing carries over between tests.
        delete(new File(DATA));
        delete(new File(DROPBOX));
        new File(DROPBOX).mkdirs();
        new File(DATA).mkdirs();
        APRReport.clearAPRReport();
        for (int queue : new int[] {1, 2, 11, 12}) {
            STBMonitorQueue.removeQue(queue);
        }
    }

    public static void delete(File f) {
        // Deletes depth first. listFiles returns null for a plain file or a missing path, which
        // ends the recursion.
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    /** The topmost part of the path that does not exist yet, which a test deletes after it. */
    public static File firstMissing(File f) {
        File missing = f;
        // Climbs while the parent is missing. For /system/bin/logcat when /system is absent, it
        // returns /system.
        for (File dir = f.getParentFile(); !dir.exists(); dir = dir.getParentFile()) {
            missing = dir;
        }
        return missing;
    }

    /** Writes a text file, with its folders. */
    public static File file(String path, String text) throws IOException {
        File f = new File(path);
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
        return f;
    }

    /** Writes a dropbox file as the system would, and returns its path without extension. */
    public static String dropboxFile(String tag, long time, String text) throws IOException {
        String path = DROPBOX + tag + "@" + time;
        file(path + ".txt", text);
        return path;
    }
}
