/*
 * Handles broadcasts, but only while the app runs as the system user, and picks the work by intent
 * action. A secret-code dial opens the main activity, with a debug flag for one host. A
 * connectivity change refreshes network status and schedules an upload check. Boot completion
 * writes dropbox-related global settings on a worker thread. A settings broadcast stores validated
 * values in the default SharedPreferences, and a request broadcast sends the current values back.
 * A log-package broadcast unzips an archive, hands over its config files and installs the APK
 * inside. onReceive sets mContext, mResources and mPrefs on every call, and all other instance
 * methods and threads read them, so none of them may run before onReceive.
 */
package com.melrolia.stbmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.melrolia.stbmonitor.helper.PropHandler;
import com.melrolia.stbmonitor.report.APRReport;
import com.melrolia.stbmonitor.utility.DLog;
import com.melrolia.stbmonitor.utility.PackageUtil;
import com.melrolia.stbmonitor.utility.Utility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class StabilityMonitorReceiver extends BroadcastReceiver {
    public final static String DEBUG_EXTRA_KEY = "debug";
    public static final String TAG = "StabilityMonitor";
    public static final String SUB_TAG = "StabilityMonitorReceiver";
    /**
     * These three fields are reassigned at the start of every onReceive; threads started from
     * onReceive keep this instance and read them after onReceive has returned.
     */
    private Context mContext;
    private Resources mResources;
    private SharedPreferences mPrefs;
    /**
     * Static and null until ChangeSettingThread first runs, which replaces it with a new set each
     * time.
     */
    public static HashSet<String> sDropboxSizeKeySet;

    private String getSDCardPath() {
        // A fixed path rather than a storage query; the fallback config copy in onReceive writes
        // its config.txt under it.
        return "/sdcard";
    }

    private String getDbgCfgToolConfigPath(String path) {
        // Returns the first .xml file in the folder, or an empty string when there is none, which
        // the caller passes on as the config path.
        return getPathWithExt(path, ".xml");
    }

    private String getQxdmFilterPath(String path) {
        // Returns the first .cfg file, or an empty string; onReceive treats an empty result as
        // having no filter file.
        return getPathWithExt(path, ".cfg");
    }

    private String getConfigPath(String path) {
        // Returns the first .txt file, or an empty string; onReceive copies the file only when the
        // result is not empty.
        return getPathWithExt(path, ".txt");
    }

    /**
     * Matches by lowercased name, so ".xml" also finds "Config.XML"; the extension must be passed
     * in lowercase with its dot. listFiles gives no fixed order, so when two files match, either
     * may be returned. It returns null for a missing folder, and the null check covers that case.
     * The empty string is the "not found" result that callers test with isEmpty.
     */
    private String getPathWithExt(String path, final String extendName) {
        File folder = new File(path);
        String filePath = "";
        File configFile = null;
        File[] files = folder.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // accept files with the given extension
                return name.toLowerCase().endsWith(extendName);
            }
        });
        if (files != null && files.length > 0) {
            configFile = files[0];
            filePath = configFile.getPath();
            configFile = new File(filePath);
        } else {
            DLog.e(TAG, "There is no *." + extendName + " files found under " + path);
        }
        if (configFile != null && configFile.exists()) {
            return filePath;
        } else {
            DLog.e(TAG, "Found " + filePath + " under " + path + " but it's not exist!");
            return "";
        }
    }

    /**
     * Treats any package that getPackageInfo can resolve as installed; only NameNotFoundException
     * is caught and mapped to false.
     */
    private boolean isAppInstalled(Context ctx, String pName) {
        PackageManager pm = ctx.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(pName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * Copies in 1 KB chunks until read returns -1; try-with-resources closes both streams on every
     * path. A missing source or an unwritable destination is only logged, so the caller gets no
     * signal that the copy failed.
     */
    private void copyFile(String infilePath, String outfilePath) {
        File infile = new File(infilePath);
        File outfile = new File(outfilePath);
        try (InputStream inStream = new FileInputStream(infile);
             OutputStream outStream = new FileOutputStream(outfile)) {

            byte[] buffer = new byte[1024];

            int length;
            while ((length = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, length);
            }

            DLog.e(TAG, "copy files from " + infilePath + " to " + outfilePath);
        } catch (FileNotFoundException e) {
            DLog.d(TAG, "FileNotFoundException occurred when copy " + infilePath + " to " + outfilePath);
        } catch (IOException e) {
            DLog.e(TAG, "IOException occurred when copy " + infilePath + " to " + outfilePath + ": " + e);
            return;
        }
    }

    /**
     * Sets the persistent property, then reads it back. The shell write of the status to
     * /sdcard/getlogapk.txt runs only when the read-back value is empty. Any exception is printed
     * and swallowed. The only caller in this class passes "true".
     */
    private void writeGetLogApkFile(String status) {
        try {
            SystemProperties.set("persist.sys.qxdm_log_enabled", status);
            DLog.e(TAG, "write qxdm log status:" + status);
            boolean isEmpty = SystemProperties.get("persist.sys.qxdm_log_enabled", "").equals("");
            if(!isEmpty) return;
            Runtime.getRuntime().exec(new String[] {"sh", "-c", "echo " + status + " > /sdcard/getlogapk.txt"});
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds each target by joining the directory string and the entry name directly, so
     * desDirectory must end with a separator; onReceive passes a path ending in "/GetLogApk/".
     * Exceptions are printed and end the extraction at that point, and entries already written
     * stay on disk.
     */
    private void unZipFile(String zipPath, String desDirectory) {
        try (FileInputStream fis = new FileInputStream(zipPath);
             ZipInputStream zis = new ZipInputStream(new BufferedInputStream(
                    fis))) {
            ZipEntry entry = null;
            while ((entry = zis.getNextEntry()) != null) {
                String filename = entry.getName();
                File descFile = new File(desDirectory + filename);
                DLog.d(TAG, "unzip file path:" + desDirectory + filename);
                // skip entries that would end up outside the target folder
                if (!descFile.getCanonicalPath().startsWith(new File(desDirectory).getCanonicalPath() + File.separator)) {
                    DLog.e(TAG, "skip zip entry outside target folder: " + filename);
                    continue;
                }
                // Paths that already exist are left as they are, which is why onReceive empties
                // the folder before calling this.
                if (!descFile.exists()) {
                    if (!entry.isDirectory()) {
                        int length = 0;
                        byte[] buffer = new byte[1024];
                        try (FileOutputStream fos = new FileOutputStream(descFile);
                             BufferedOutputStream bos = new BufferedOutputStream(fos,
                                1024)) {
                            // zis.read returns -1 at the end of the current entry, not of the
                            // whole archive, so each pass of this loop writes exactly one entry.
                            while ((length = zis.read(buffer, 0, 1024)) != -1) {
                                bos.write(buffer, 0, length);
                            }
                            bos.flush();
                        }
                    } else {
                        descFile.mkdirs();
                    }
                    // Read and execute are granted to everyone, and write to the owner only; the
                    // same pattern is applied to the folders in onReceive.
                    descFile.setReadable(true,false);
                    descFile.setWritable(true,true);
                    descFile.setExecutable(true,false);
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes regular files recursively but keeps every directory, so the folder tree stays and
     * only the files go. A path that doesn't exist returns at once.
     */
    private void deleteFolder(String folderPath) {
        File fileDir = new File(folderPath);
        File[] files = null;
        if (fileDir.exists())
            files = fileDir.listFiles();
        else
            return;
        for (File f : files) {
            if (f.isDirectory()) {
                deleteFolder(f.getPath());
            } else {
                f.delete();
            }
        }
    }

    /**
     * Runs at boot off the main thread. It copies the log-lines preference into seven
     * Settings.Global keys, seeds the two upload-interval preferences from resources if they are
     * unset, and sizes the dropbox limits.
     */
    public class ChangeSettingThread extends Thread {
        public void run() {
            sDropboxSizeKeySet = new HashSet<String>();
            sDropboxSizeKeySet.add("logcat_for_system_server_crash");
            sDropboxSizeKeySet.add("logcat_for_system_server_anr");
            sDropboxSizeKeySet.add("logcat_for_system_server_watchdog");
            sDropboxSizeKeySet.add("logcat_for_system_app_crash");
            sDropboxSizeKeySet.add("logcat_for_system_app_anr");
            sDropboxSizeKeySet.add("logcat_for_data_app_crash");
            sDropboxSizeKeySet.add("logcat_for_data_app_anr");
            String defaultDpSize = mResources.getString(R.string.defaule_dp_size);
            String currentDpSize = mPrefs.getString("java_db_record_log_lines_key", null);

            // With no stored value, the resource default is saved and used; otherwise the stored
            // value replaces the default for the writes below.
            if (currentDpSize == null)
                mPrefs.edit().putString("java_db_record_log_lines_key", defaultDpSize).commit();
            else
                defaultDpSize = currentDpSize;
            for (String key : sDropboxSizeKeySet) {
                DLog.i(TAG, SUB_TAG, "Global.putInt key=" + key + " value=" + defaultDpSize);
                // Integer.parseInt throws NumberFormatException on non-numeric text; handleBundle
                // stores this exact key only after isPostiveInteger accepts the value.
                Settings.Global.putInt(mContext.getContentResolver(), key, Integer.parseInt(defaultDpSize));
            }

            // The variable is reused here; these interval checks only seed missing preferences and
            // write nothing to Settings.
            currentDpSize = mPrefs.getString("queue_upload_interval_key", null);

            if (currentDpSize == null)
                mPrefs.edit().putString("queue_upload_interval_key", mResources.getString(R.string.queue_upload_interval_default_value)).commit();

            currentDpSize = mPrefs.getString("regular_upload_interval_key", null);

            if (currentDpSize == null)
                mPrefs.edit().putString("regular_upload_interval_key", mResources.getString(R.string.regular_upload_interval_default_value)).commit();

            Settings.Global.putInt(mContext.getContentResolver(), "dropbox_age_seconds", 604800);
            // system size in whole GB
            float size = Utility.getSystemSize() / 1024 / 1024 / 1024;
            // The initial value equals the smallest tier, so it only matters if none of the
            // branches below assigns one.
            int dropboxQuotaKb = 5 * 1024;
            if (size <= 4) {
                dropboxQuotaKb = 5 * 1024;
            } else if (size <= 8) {
                dropboxQuotaKb = 10 * 1024;
            } else {
                dropboxQuotaKb = 20 * 1024;
            }
            Settings.Global.putInt(mContext.getContentResolver(), "dropbox_quota_kb", dropboxQuotaKb);
            Settings.Global.putInt(mContext.getContentResolver(), "dropbox_quota_percent",6);
            Settings.Global.putInt(mContext.getContentResolver(),"dropbox_reserve_percent",0);
        }
    }

    /**
     * Reads every extra as a string; getString returns null for non-string values, so those, along
     * with blank values, are skipped. Each value is trimmed and then checked by its key, and keys
     * that match no branch are ignored. All stored edits are committed together in one commit
     * after the loop.
     */
    public void handleBundle(Bundle bundle) {
        Set<String> keySet = bundle.keySet();
        String value = null;
        SharedPreferences.Editor editor = mPrefs.edit();
        for (String key : keySet) {
            value = bundle.getString(key);
            if (value == null || value.trim().equals("")) continue;
            value = value.trim();
            DLog.i(TAG, SUB_TAG, "Bundle key=" + key + " value=" + value);
            if (key.equals("stability_monitor_on_off_key")) {
                // Boolean.valueOf yields true only for "true" in any case; any other text is
                // stored as false.
                editor.putBoolean(key, Boolean.valueOf(value));
            } else if (key.equals("queue_upload_interval_key") || key.equals("regular_upload_interval_key")) {
                if (Utility.isPostiveDouble(value)) {
                    editor.putString(key, value);
                } else {
                    DLog.i(TAG, SUB_TAG, "interval value " + value + " is invalid");
                }
            } else if (key.equals("upload_location_key")) {
                List<String> values = Arrays.asList(mResources.getStringArray(R.array.upload_location_values));
                if (values.contains(value)) {
                    editor.putString(key, value);
                } else {
                    DLog.i(TAG, SUB_TAG, "upload loaction " + value + " is invalid");
                }
            } else if (key.startsWith("java_db_record_log_lines_key")) {
                if (Utility.isPostiveInteger(value)) {
                    editor.putString(key, value);
                } else {
                    DLog.i(TAG, SUB_TAG, "Dropbox log lines value " + value + "is invalid");
                }

            } else if (key.equals("upload_now_key")) {
                DLog.i(TAG, SUB_TAG, "DMC trigger upload now to " + value + " 0:toServer 1:toSD");
                List<String> values = Arrays.asList(mResources.getStringArray(R.array.upload_location_values));
                if (values.contains(value)) {
                    // Runs the upload during the loop, before editor.commit, so it sees the
                    // earlier preference values, not others in this same bundle.
                    Utility.uploadNow(mContext, value, "DMC");
                } else {
                    DLog.i(TAG, SUB_TAG, "upload now loaction " + value + " is invalid");
                }
            } else if (key.equals("dmc_regular_que_status_key")) {
                boolean statusValue = Boolean.valueOf(value);
                // Normalises the text to the string "true" or "false", matching the string form
                // that handleReturnBundle reads back.
                editor.putString(key, "" + statusValue);
            } else if (key.equals("encrypted_key")) {
                // The value was already trimmed at the top of the loop, so this second trim
                // changes nothing.
                editor.putString(key, value.trim());
            }
        }
        editor.commit();
    }

    /**
     * Fills the given bundle with every setting as a string and falls back to the resource default
     * for any preference that was never stored, so the reply always carries the same keys. Each
     * read uses the type that handleBundle stores: boolean for the on/off switch and String for
     * the rest.
     */
    public Bundle handleReturnBundle(Bundle bundle) {
        // supply the package name key first
        bundle.putString("PackageName", "com.ralneza.stbmonitor");
        boolean defultOnOffValue = mResources.getBoolean(R.bool.on_off_defult_value);
        bundle.putString("stability_monitor_on_off_key", String.valueOf(mPrefs.getBoolean("stability_monitor_on_off_key", defultOnOffValue)));
        String defaultQueueInterval = mResources.getString(R.string.queue_upload_interval_default_value);
        bundle.putString("queue_upload_interval_key", mPrefs.getString("queue_upload_interval_key", defaultQueueInterval));
        String defaultRegularInterval = mResources.getString(R.string.regular_upload_interval_default_value);
        bundle.putString("regular_upload_interval_key", mPrefs.getString("regular_upload_interval_key", defaultRegularInterval));
        String defaultLocation = mResources.getString(R.string.upload_location_default_value);
        bundle.putString("upload_location_key", mPrefs.getString("upload_location_key", defaultLocation));
        String defaultDpsize = mResources.getString(R.string.defaule_dp_size);
        bundle.putString("java_db_record_log_lines_key", mPrefs.getString("java_db_record_log_lines_key", defaultDpsize));
        boolean defaultStatus = Boolean.parseBoolean(mResources.getString(R.string.dmc_regular_que_default_status));
        bundle.putString("dmc_regular_que_status_key", mPrefs.getString("dmc_regular_que_status_key", "" + defaultStatus));
        String defaultEncryptedKey = mResources.getString(R.string.default_encrypted_key);
        bundle.putString("encrypted_key", mPrefs.getString("encrypted_key", defaultEncryptedKey));
        Set<String> keySet = bundle.keySet();
        for (String key : keySet) {
            // Every value put above is a String, so getString returns each one for the log.
            DLog.i(TAG, SUB_TAG, "key=" + key + "  value=" + bundle.getString(key));
        }
        return bundle;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        mContext = context;
        mResources = context.getResources();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String action = intent.getAction();
        boolean debug = false;
        DLog.i(TAG, SUB_TAG, "action=" + action);
        // Any non-system user returns here, before any action is handled, including boot and
        // settings broadcasts.
        if (!StabilityMonitorApp.sIsUserSystem) {
            Log.e(TAG, "user not system");
            return;
        }
        if (action.equals("android.provider.Telephony.SECRET_CODE")) {
            Intent i = new Intent(Intent.ACTION_MAIN);
            // Only host "3277" adds the debug extra; any other host opens the activity without it.
            // getData is used without a null check.
            if (intent.getData().getHost().equals("3277")) {
                DLog.i(TAG, SUB_TAG, "3277");
                debug = true;
                i.putExtra(DEBUG_EXTRA_KEY, debug);
            } else {
                DLog.i(TAG, SUB_TAG, "277");
            }
            i.setClass(context, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Started with a new-task flag, since a receiver context has no task, and for the
            // current user.
            context.startActivityAsUser(i, UserHandle.CURRENT);
        } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            PropHandler.updateNetworkStatus(context);
            // The 5000 ms delay gives the network time to settle before the upload check.
            Utility.startTimerForRegularQueueUploadCheck(context, 5000);
        } else if (action.equals("com.melrolia.action.DMC.NewValueSet")) {
            Bundle bundle = intent.getExtras();
            handleBundle(bundle);
        } else if (action.equals("com.melrolia.action.DMC.Request.ReportValue")) {
            Intent reportIntent = new Intent("com.melrolia.action.AP.intent.DMC.ReportValue");
            reportIntent.putExtras(handleReturnBundle(new Bundle()));
            // setPackage limits delivery of the reply to that single package.
            reportIntent.setPackage("com.ralneza.DeviceMonitorControl");
            context.sendBroadcastAsUser(reportIntent, UserHandle.CURRENT);
        } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            DLog.i(TAG, SUB_TAG, "receive android.intent.action.BOOT_COMPLETED in receiver, set the values of Settings...");
            // reset the global settings at boot completed
            new ChangeSettingThread().start();
        } else if (action.equals("fih.dbgcfgtool.DMC")) {
            DLog.i(TAG, "Get intent of GetLogApk");

            int version = getVersion(context, "com.ralneza.DbgCfgTool");
            // getVersion returns -1 when the package is missing, so this receiver steps aside only
            // for installed versions from 1 to 6002999. A missing package or any later version
            // lets it handle the task.
            if (version > 0 && version < 6003000) {
                DLog.i(TAG, "DbgCfgTool is installed & it's version is v" + version + ", DbgCfgTool would process the GetLogApk install task!");
                return;
            } else {
                DLog.i(TAG, "DbgCfgTool's version is v" + version + ", StabilityMonitor would process the GetLogApk install task!");
            }

            final String srcPath = intent.getStringExtra("GetLogApk_path");
            if (srcPath == null || srcPath.isEmpty()) {
                DLog.i(TAG, "GetLogApk_path is empty or null...");
                return;
            }
            DLog.i(TAG, "Downloaded GetLogApk path:" + srcPath);
            File file = new File(srcPath);
            String destPath = file.getParent();
            if (!srcPath.equals("")) {
                // The archive is unpacked into a GetLogApk folder next to the downloaded file.
                destPath = destPath + "/GetLogApk/";
                final String destDirPath = destPath;
                // Clearing old files first matters because unZipFile never overwrites existing
                // paths, and stale files would otherwise be picked up as config or APK.
                deleteFolder(destDirPath);
                final File destDirFile = new File(destDirPath);
                if (!destDirFile.exists()) {
                    destDirFile.mkdirs();
                    destDirFile.setReadable(true,false);
                    destDirFile.setWritable(true,true);
                    destDirFile.setExecutable(true,false);
                }
                // The archive's parent folder gets the same read, write and execute pattern as the
                // target folder.
                File parentDir = new File(file.getParent());
                parentDir.setReadable(true,false);
                parentDir.setWritable(true,true);
                parentDir.setExecutable(true,false);
                // Unzipping, config handling and install run on a new thread, because onReceive
                // runs on the main thread; the thread keeps the context that was passed in.
                new Thread(new Runnable() {
                    public void run() {
                        DLog.e(TAG, "unzip file from " + srcPath + " to " + destDirPath);
                        unZipFile(srcPath, destDirPath);
                        File[] unzippedFiles = destDirFile.listFiles();
                        // An empty folder here means the extraction produced nothing, so config
                        // and install are both skipped.
                        if (unzippedFiles == null || unzippedFiles.length == 0) {
                            DLog.e(TAG, "the unzip folder is empty!!");
                            return;
                        }

                        DLog.i(TAG, "copy config file if it exists...");
                        if (isAppInstalled(context, "com.ralneza.DbgCfgTool")) {
                            // configPath may be an empty string when no .xml was extracted, and it
                            // is sent that way.
                            String configPath = getDbgCfgToolConfigPath(destDirPath);
                            String filterPath = getQxdmFilterPath(destDirPath);
                            Intent configIntent = new Intent("fih.dbgcfgtool.UPDATE_LOG_CONFIG");
                            configIntent.putExtra("log_config_path", configPath);
                            configIntent.putExtra("replace_exist_config", false);
                            // Only when a .cfg file exists does the code set the property,
                            // broadcast the preference change and add the filter path to the
                            // config intent, which is sent after that broadcast.
                            if(!filterPath.isEmpty()) {
                                writeGetLogApkFile("true");
                                Intent qxdmIntent = new Intent("fih.dbgcfgtool.change_qxdm_prefernce_setting");
                                qxdmIntent.putExtra("qxdm_setting", true);
                                context.sendBroadcastAsUser(qxdmIntent, UserHandle.CURRENT);
                                configIntent.putExtra("qxdm_filter_path", filterPath);
                            }
                            context.sendBroadcastAsUser(configIntent, UserHandle.CURRENT);
                        } else {
                            String configPath = getConfigPath(destDirPath);
                            if (!configPath.isEmpty()) {
                                // Without the config tool, the first .txt file is copied as
                                // config.txt into a folder on /sdcard, which is created if it is
                                // missing.
                                String configDir = getSDCardPath() + "/GetLogApk/";
                                File destConfigFolder = new File(configDir);
                                if (!destConfigFolder.exists()) {
                                    destConfigFolder.mkdirs();
                                }
                                copyFile(configPath, configDir + "config.txt");
                            } else
                                DLog.i(TAG, "There is no config file found...");
                        }
                        DLog.i(TAG, "install apk!");

                        File apkFile = null;
                        String filePath = "";
                        // Only the first .apk found is installed; its package name is read from
                        // the APK file itself.
                        File[] files = destDirFile.listFiles(new FilenameFilter() {
                            public boolean accept(File dir, String name) {
                                return name.toLowerCase().endsWith(".apk");
                            }
                        });
                        if (files != null && files.length > 0) {
                            apkFile = files[0];
                            filePath = apkFile.getPath();
                            DLog.i(TAG, "path:" + filePath + ";AbsolutePath:" + apkFile.getAbsolutePath());
                            PackageUtil.installPackage(files[0], PackageUtil.getPackageName(apkFile.getAbsolutePath()));
                        } else {
                            DLog.e(TAG, "There is no apk is found!");
                        }
                    }

                }).start();
            } else {
                DLog.e(TAG, "zipped apk path not found!");
            }
        } else if (action.equals("com.ralneza.stbmonitor.action.fb")) { // write FB log
            String strTag = intent.getStringExtra("tag");

            // Only a tag equal to the user_FB constant's name is handled, and every other tag is
            // ignored. lines defaults to 10000 when the extra is absent.
            if ((strTag != null) && strTag.equals(APRReport.OtherExceptionSet.user_FB.toString())) {
                final String tag = strTag;
                final int lines = intent.getIntExtra("lines", 10000);

                // The dropbox record is written on a worker thread so the receiver returns at
                // once.
                new Thread() {
                    public void run() {
                        Utility.addDropboxRecord(context, tag, lines);
                    }
                }.start();
            }
        }
    }

    /**
     * Returns versionCode, or -1 when the package is not found; onReceive treats -1 as "not
     * installed".
     */
    private int getVersion(Context context, final String appPackage) {
        int version = -1;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(appPackage, PackageManager.GET_META_DATA);
            version = pi != null ? pi.versionCode : -1;
        } catch (PackageManager.NameNotFoundException e) {
            DLog.e(TAG, this.getClass().getSimpleName() + "Name not found" + e);
        }
        return version;
    }
}
