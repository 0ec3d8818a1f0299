/*
 * Runs as an Android started service that scans the system DropBox for crash, ANR, kernel and boot
 * entries and passes new ones to STBMonitorQueue and LogCollection for upload. It also collects a
 * queue or uploads at once when a start intent asks for it. onStartCommand picks the work from the
 * intent action and status and posts a Runnable on the main-thread Handler; that Runnable starts a
 * worker thread, which does the I/O and then calls stopSelf. The boot scan records its progress in
 * the scan_result preference, so a restart with a null intent can repeat an unfinished scan. Two
 * text files in the app data folder track entry paths already handled: one lasts for a single
 * scan, and the other is kept across scans and cut to half once it grows past MAX_NUM_RECORD
 * lines.
 */
package com.melrolia.stbmonitor.queue;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.DropBoxManager;
import android.os.DropBoxManager.Entry;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemProperties;
import android.preference.PreferenceManager;

import com.melrolia.stbmonitor.R;
import com.melrolia.stbmonitor.report.APRReport;
import com.melrolia.stbmonitor.utility.DLog;
import com.melrolia.stbmonitor.utility.Utility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class STBMonitorService extends Service {
    private final String TAG = "STBMonitorService";

    private Context mContext;

    /**
     * Folder prefixed to each entry's tag@time name to form DropBoxData.filePath; that string is
     * the key written to and matched in both tracking files.
     */
    private final String DROPBOX_PATH = "/data/system/dropbox/";

    private final String DROPBOS_MONITOR_ON_OFF_KEY = "stability_monitor_on_off_key";
    private final String SERVICE_START_TIME_KEY = "service_start_time_key";

    /**
     * Folder created on demand before either tracking file is written; both files sit directly
     * inside it.
     */
    private final String APRINFO_FOLDER_PATH = "/data/data/com.ralneza.stbmonitor/";
    /**
     * Per-scan list of handled entry paths, one per line; it is deleted at the end of each
     * completed scan.
     */
    private final String APRINFO_FILE_PATH = "/data/data/com.ralneza.stbmonitor/ScanedAPRInfo.txt";

    private long mCheckDelayInterval  = 0;

    private final String QUEUE_UPLOAD_INTERVAL_KEY = "queue_upload_interval_key";
    private final String REGULAR_UPLOAD_INTERVAL_KEY = "regular_upload_interval_key";

    /**
     * Values stored under the scan_result preference, in the order a boot scan reaches them; any
     * value other than CHECK_ERR_FINISH makes a null-intent restart run the scan again.
     */
    private final String CHECK_ERR_INIT = "CHECK_ERR_INIT";
    private final String CHECK_ERR_RESTORE = "CHECK_ERR_RESTORE";
    private final String CHECK_ERR_SCAN = "CHECK_ERR_SCAN";
    private final String CHECK_ERR_ADD = "CHECK_ERR_ADD";
    private final String CHECK_ERR_UPLOAD = "CHECK_ERR_UPLOAD";
    private final String CHECK_ERR_FINISH = "CHECK_ERR_FINISH";

    /**
     * Long-lived list of handled entry paths that survives across scans;
     * arrangeErrInfoDuplicatedFile copies part of it to the backup path and renames that copy over
     * it.
     */
    private final String DUPLICATE_CHECK_FILE_PATH = "/data/data/com.ralneza.stbmonitor/duplicatedCheck.txt";
    private final String DUPLICATE_CHECK_BACKUP_FILE_PATH = "/data/data/com.ralneza.stbmonitor/duplicatedCheckBackup.txt";
    /**
     * Line count above which the long-lived file is trimmed; with 101 lines the trim keeps the
     * last 50.
     */
    private final int MAX_NUM_RECORD = 100;

    /**
     * How far before the boot time, in milliseconds, the scan starts reading each tag: 160000 ms
     * is 160 seconds. It is public, static and not final, so other code may change it before a
     * scan runs.
     */
    public static long RETRIEVE_BACK_TIME = 160000L;

    private BroadcastReceiver serviceReceiver;

    /**
     * Hands the service instance itself to clients bound from the same process, so they can call
     * its public methods such as uploadNow directly.
     */
    public class LocalBinder extends Binder{
        public STBMonitorService getService(){
            return STBMonitorService.this;
        }
    }
    private final IBinder mBinder = new LocalBinder();
    /** method for clients */
    public IBinder onBind(Intent intent) {
        DLog.e(TAG,"onBind....");
        return mBinder;
    }
    @Override
    public void onCreate() {
        super.onCreate();
    	DLog.e(TAG,"onCreate....");
    }
    /**
     * Boot time from the init intent, or restored from the boot_time preference after a restart;
     * zero makes the scan fall back to the current time.
     */
    private long mStartTime = 0;
    private boolean bIsServiceRestart = false;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // mContext is set here and not in onCreate, so the collect runnables and uploadNow rely on
        // at least one start command having run.
        this.mContext = this;
        DLog.e(TAG,"onStart....");

        String dmcRegularQueWorkingStatus;

        // A non-null intent picks the work from its action and, for init, its status. An init with
        // any other status, or the addRecord action, posts nothing and leaves the service running.
        if (intent != null) {
            String action = intent.getAction();
            String status = intent.getStringExtra("status");
            if (action != null) {
                if (action.equals("init")) {
                    if (status != null) {
                        if (status.equals("init")) {
                            //scan flag reset to CHECK_ERR_INIT
                            LogCollection.setPreference(STBMonitorService.this,
                                    "scan_result", CHECK_ERR_INIT);

                            //start_alarm flag reset to 0
                            LogCollection.setPreference(STBMonitorService.this,
                                    "start_alarm", "0");

                            // The boot time is also saved as a string so a restarted process can
                            // parse it back; a missing extra gives 0.
                            mStartTime  = intent.getLongExtra("time", 0);
                            LogCollection.setPreference(STBMonitorService.this, "boot_time", String.valueOf(mStartTime));
                            DLog.e(TAG, "checkError");

                            // Posting with zero delay lets onStartCommand return before the scan
                            // starts; checkError itself moves the work onto a new thread.
                            handler.postDelayed(checkError, 0);
                        }
                        else if (status.equals("upload_now") ) {
                            DLog.e(TAG,"upload_now request...");
                            // The location extra may be absent, in which case null is passed on to
                            // LogCollection.uploadNow.
                            String saveNowuploadLocation = intent.getStringExtra("save_now_location");
                            uploadNow(saveNowuploadLocation);
                        }
                    }
                }
                else if (action.equals("shortQue")) {
                    //start_alarm flag reset to 0
                    LogCollection.setPreference(STBMonitorService.this,
                            "start_alarm", "0");

                    // Collection runs only after start_alarm is reset to 0.
                    handler.postDelayed(collectLogsForShortQue, 0);
                }
                else if (action.equals("regularQue")) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(STBMonitorService.this);
                    // The resource default is parsed as a boolean, so anything other than true
                    // (ignoring case) becomes false; it is then turned back into the string true
                    // or false as the preference default.
                    boolean defaultDmcRegularQueStatus = Boolean.parseBoolean(getResources().getString(R.string.dmc_regular_que_default_status));
                    dmcRegularQueWorkingStatus = sp.getString("dmc_regular_que_status_key", defaultDmcRegularQueStatus + "");
                    // LogCollection reads this shared static field, so it is set before
                    // collectLogsForRegularQue is posted.
                    LogCollection.mDmcRegularQue = dmcRegularQueWorkingStatus;

                    handler.postDelayed(collectLogsForRegularQue, 0);
                }
                else if (action.equals("addRecord")) {

                }
            }
            else {
                // A start without an action does no work; the service stops itself after 1200 ms.
                DLog.e(TAG,"service incoming intent action is null...");
                handler.postDelayed(stopService, 1200);
            }
        }
        else {
            // The platform passes a null intent when it recreates a sticky service after its
            // process was killed, so this branch decides whether the boot scan has to be resumed.
            DLog.e(TAG,"service incoming intent is null...");

            //Check the last scan flag, if != CHECK_ERR_FINISH => secondary initial
            String checkFlag = LogCollection.getPreference(STBMonitorService.this, "scan_result");

            if (checkFlag.equals(CHECK_ERR_FINISH)) {
                handler.postDelayed(stopService, 1200);
            }
            else {
                DLog.e(TAG,"boot scan fails, restart scan");
                bIsServiceRestart = true;
                try {
                    // The boot time saved by the init branch is reused so the resumed scan covers
                    // the same window; a missing or unparsable value gives 0, so the scan starts
                    // from the current time minus RETRIEVE_BACK_TIME.
                    mStartTime = Long.parseLong(LogCollection.getPreference(STBMonitorService.this, "boot_time"));
                }
                catch (Exception ex) {
                    mStartTime = 0;
                    DLog.e(TAG, "Get boot time fail...");
                    ex.printStackTrace();
                }
                handler.postDelayed(checkError, 0);
            }
        }
        // The base implementation returns the sticky start mode by default, which is what brings
        // the service back with the null intent handled above.
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public void onDestroy() {
        DLog.e(TAG,"onDestroy....");
        super.onDestroy();
    }

    /**
     * Created on the thread that constructs the service, so posted runnables run on that thread's
     * looper; each runnable starts its own thread for the real work.
     */
    private Handler handler  = new Handler();
    /**
     * Stops the service from a short-lived thread; only the two delayed 1200 ms posts in
     * onStartCommand use it.
     */
    private Runnable stopService = new Runnable(){
        public void run() {
            DLog.e(TAG,"stop service in runnable...");
            new Thread(new Runnable() {
               public void run() {
                   STBMonitorService.this.stopSelf();
               }
            }).start();
        }
    };
    /**
     * Boot scan: restores the queues, reads DropBox entries from shortly before boot, records each
     * new entry once, queues it and may collect the short queue right away. Each stage writes its
     * scan_result value when done, and the thread ends with stopSelf whether or not a stage threw.
     */
    private Runnable checkError = new Runnable(){
        public void run() {
            new Thread(new Runnable() {
                Context context =  STBMonitorService.this;
                // Captured when the worker object is created, so every tag in the scan uses the
                // same reference time.
                long nowtime = System.currentTimeMillis();
                public void run() {
                    try {
                        DLog.e(TAG, "checkError....");
                        LogCollection.getPreference(context, "scan_result");
                        //Restore STBMonitor Queue->Shortque and Regularque
                        try{
                            STBMonitorQueue.restoreQue(STBMonitorQueue.SHORT_QUE);
                            STBMonitorQueue.restoreQue(STBMonitorQueue.REGULAR_QUE);
                        }catch(Exception e){
                            DLog.e(TAG, "fail to restore queue...");
                            e.printStackTrace();
                        }
                        DLog.e(TAG, "restore data....");
                        LogCollection.setPreference(context, "scan_result", CHECK_ERR_RESTORE);
                        DropBoxManager db = (DropBoxManager) context.getSystemService(Context.DROPBOX_SERVICE);
                        // Without the DropBox service nothing can be scanned; scan_result stays at
                        // CHECK_ERR_RESTORE, so a later null-intent restart will try again.
                        if (db == null) {
                            DLog.e(TAG, "finish checkError, stop self...");
                            STBMonitorService.this.stopSelf();
                            return;
                        }

                        // A set merges tags that appear both in kernelValidTags and in the fixed
                        // list; its iteration order is not defined, so tags may be read in any
                        // order.
                        HashSet<String> tags = new HashSet<String>();
                        // initKernelErrorSet is called before kernelValidTags is read.
                        STBMonitorQueue.initKernelErrorSet();
                        for (String str : STBMonitorQueue.kernelValidTags) {
                            tags.add(str);
                        }
                        tags.add("PFM");
                        tags.add("system_app_crash");
                        tags.add("system_app_anr");
                        tags.add("system_app_native_crash");
                        tags.add(APRReport.OtherExceptionSet.user_FB.toString());

                        tags.add("SYSTEM_BOOT");

                        Iterator<String> iterator = tags.iterator();
                        Entry dbEntry = null;
                        ArrayList<DropBoxData> recordAry = new ArrayList<DropBoxData>();

                        // bToUpload turns true once any entry other than SYSTEM_BOOT is read, even
                        // one that later proves already handled; rebootTimes only feeds the log
                        // line.
                        boolean bToUpload = false;
                        int rebootTimes = 0;
                        while (iterator.hasNext()) {
                            // The window start is reset for every tag. With mStartTime 500000 it
                            // is 340000; with mStartTime 100000 it would be -60000, which falls
                            // back to nowtime, so only entries newer than now are read.
                            long lastEntryTime = nowtime - RETRIEVE_BACK_TIME;

                            if (mStartTime != 0)
                                lastEntryTime = mStartTime-RETRIEVE_BACK_TIME;
                            if (lastEntryTime <=0) {
                                lastEntryTime = nowtime;
                            }
                            String tag = iterator.next();

                            // Reads the entries of one tag one after another until getNextEntry
                            // returns null; dbEntry is declared outside the loop because the loop
                            // condition reads it.
                            do {
                                if (!tag.equals("MDLOGGER_FINISH_MEMORY_DUMP")) {
                                    dbEntry = db.getNextEntry(tag, lastEntryTime);
                                    if (dbEntry != null)  {
                                        DropBoxData rawData = new DropBoxData();
                                        rawData.tag = dbEntry.getTag();
                                        rawData.timeTAG = dbEntry.getTimeMillis();
                                        // The path is built from the tag and timestamp alone and
                                        // serves as the key for one entry in both tracking files.
                                        rawData.filePath = DROPBOX_PATH + rawData.tag + "@" + rawData.timeTAG;
                                        // Only the tag and time are needed, so the entry is closed
                                        // at once to release its data.
                                        dbEntry.close();
                                        // A SYSTEM_RESTART entry that neither tracking file lists
                                        // adds one FRAMEWORK_REBOOT record on a separate thread,
                                        // so each restart entry produces such a record only once
                                        // while the tracking files keep its path.
                                        if (rawData.tag.equals("SYSTEM_RESTART") &&
                                                        !checkIfAPRInfoAdded(rawData.filePath) && !checkIfErrInfoDuplicated(rawData.filePath)) {
                                            //SYSTEM_RESTART -> calculate scanned system_restart times (rebootTimes)
                                            //+ add a FRAMEWORK_REBOOT dropbox record
                                            DLog.e(TAG, "find SYSTEM_RESTART:" + rawData.filePath + ";times:" + String.valueOf(++rebootTimes));
                                            Thread thread = new Thread(new Runnable() {
                                                public void run() {
                                                    String reason = "FRAMEWORK_REBOOT";
                                                    Utility.addDropboxRecord(STBMonitorService.this, reason);
                                                }
                                            });
                                            thread.start();
                                        }
                                        // Every entry read, including SYSTEM_BOOT and restart
                                        // entries, goes into recordAry; filtering out handled
                                        // entries happens in the second loop.
                                        recordAry.add(rawData);
                                        // getNextEntry returns entries strictly after the given
                                        // time, so this entry's own time moves past it without
                                        // skipping one recorded 1 ms later.
                                        lastEntryTime = rawData.timeTAG;

                                        DLog.e(TAG, "entry:" + rawData.tag + ";" + rawData.timeTAG);
                                        // The latest SYSTEM_BOOT time is saved to preferences for
                                        // each such entry; boot entries never trigger an upload by
                                        // themselves.
                                        if (rawData.tag.equals("SYSTEM_BOOT")) {
                                            Utility.commitLatestDBTagPrefs(STBMonitorService.this, rawData.tag, rawData.timeTAG);
                                        }
                                        else {
                                            bToUpload = true;
                                        }
                                    }
                                    else {
                                        DLog.e(TAG, "can't get DropBoxManager.entry....");
                                    }
                                }
                            } while (dbEntry != null);
                        }

                        // Reached once every tag has been read to its end.
                        LogCollection.setPreference(context, "scan_result", CHECK_ERR_SCAN);

                        //Get REGULAR_QUE status
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(STBMonitorService.this);
                        // Same default handling as the regularQue action: the resource value is
                        // parsed as a boolean and the stored preference string is used as is.
                        boolean defaultDmcRegularQueStatus = Boolean.parseBoolean(getResources().getString(R.string.dmc_regular_que_default_status));
                        LogCollection.mDmcRegularQue = sp.getString("dmc_regular_que_status_key", defaultDmcRegularQueStatus + "");

                        //Get user consent upload condition
                        boolean bUserAgreeUpload = Utility.isUserAgreeUpload(context);
                        // A stored false, or any non-empty value other than true, keeps entries
                        // out of the short queue in this scan.
                        boolean bOverUploadInterval = shoudUpload(context);
                        boolean bDmcRegularQueSetTrueByDefault = LogCollection.mDmcRegularQue.equals("true");
                        // The short queue is collected at the end only when at least one non-boot
                        // entry was found and the upload interval allows it.
                        boolean bHaveAtLeastOneError = bToUpload && bOverUploadInterval;

                        for (int i=0;i < recordAry.size(); i++) {
                            DropBoxData rawData = recordAry.get(i);
                            // ScanedAPRInfo.txt lists paths handled in the current scan. It
                            // is deleted only after this loop, so a scan resumed after a crash skips
                            // entries it already handled.
                            if (checkIfAPRInfoAdded(rawData.filePath)) {
                                DLog.e(TAG, rawData.filePath + " had been added into queue....");
                                continue;
                            }
                            // The long-lived file catches entries handled in earlier scans, which
                            // the per-scan file no longer lists.
                            if (checkIfErrInfoDuplicated(rawData.filePath)) {
                                DLog.e(TAG, rawData.filePath + " already kept in check duplicate file....");
                                continue;
                            }
                            // Both files are written before the black-list check, so filtered
                            // entries are also marked as handled and are not looked at again.
                            writeAddedAPRInfo(rawData.filePath);
                            writeAddedErrInfo(rawData.filePath);

                            //Write the raw data into raw table
                            APRReport.getAPRReport().addDropboxEntry(rawData);

                            //*CHECK*/   Check black list
                            if (Utility.filterDropbox(rawData)) {
                                continue;
                            }
                            //Add short queue data into queue1
                            //*CHECK*/  user consent + upload interval check
                            if (bUserAgreeUpload) {
                                if (bOverUploadInterval) {
                                    STBMonitorQueue.add(rawData, STBMonitorQueue.SHORT_QUE);
                                } else {
                                    String log = rawData.tag + "@" + rawData.timeTAG + " is dropped because of the MAX_RETURN_INTERVAL is exceed:" + STBMonitorQueue.MAX_RETURN_INTERVAL;
                                    DLog.e(TAG, log);
                                }
                            }
                            //Add regular queue data into queue2
                            if ( bDmcRegularQueSetTrueByDefault ) {
                                STBMonitorQueue.add(rawData, STBMonitorQueue.REGULAR_QUE);
                            }
                        }
                        // The per-scan file is removed only after every entry is handled; the
                        // long-lived file is then trimmed if it holds more than MAX_NUM_RECORD
                        // lines.
                        deletedAddedAPRInfoFile();
                        arrangeErrInfoDuplicatedFile();

                        LogCollection.setPreference(context, "scan_result", CHECK_ERR_ADD);
                        // If collect throws, scan_result skips CHECK_ERR_UPLOAD but still reaches
                        // CHECK_ERR_FINISH below.
                        if (bHaveAtLeastOneError) {
                            DLog.e(TAG, "Collect short queue due to poweron error found ....");
                            try {
                                LogCollection.collect(context, LogCollection.COL_SHORT_QUE);
                                LogCollection.setPreference(context, "scan_result", CHECK_ERR_UPLOAD);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        LogCollection.setPreference(context, "scan_result", CHECK_ERR_FINISH);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    DLog.e(TAG, "finish checkError, stop self...");
                    STBMonitorService.this.stopSelf();
                }
            }).start();
        }
    };
    /**
     * Collects the short queue on demand for the shortQue action, off the main thread, then stops
     * the service.
     */
    private Runnable collectLogsForShortQue = new Runnable(){
        public void run() {
            // This part runs on the Handler thread; the log lines show the thread names on both
            // sides of the hand-off.
            DLog.e(TAG, "Outside ThreadName(SQ):" + Thread.currentThread().getName() + "....");
            new Thread(new Runnable() {
                public void run() {
                    DLog.e(TAG, "Inner ThreadName(SQ):" + Thread.currentThread().getName() + "....");
                    try {
                        DLog.e(TAG, "Collect short queue....");
                        LogCollection.collect(mContext, LogCollection.COL_SHORT_QUE);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    DLog.e(TAG, "finish collectLogsForShortQue, stop self...");
                    STBMonitorService.this.stopSelf();
                }
            }).start();
        }
    };

    /**
     * return humanreadable version
     * @return humanreadable version
     */
    public String readVersionString(){
        // persist.sys properties keep their value across reboots; an unset property yields an
        // empty string.
        return SystemProperties.get("persist.sys.STBVersion", "");
    }

    /**
     * set humanreadable version to system properties.
     * then you can read this value by calling readVersionString().
     * @param version humanreadable version
     */
    public void writeVersionString(String version){
        SystemProperties.set("persist.sys.STBVersion", version);
        DLog.e(TAG, "version changed("+version+")");
    }

    /**
     * upload now
     */
    public void uploadNow(final String saveNowuploadLocation){
        // Unlike the collect runnables this thread has no catch, so stopSelf runs only if
        // LogCollection.uploadNow returns normally.
        new Thread(new Runnable(){
            public void run(){
                DLog.e(TAG, "Collect short queue because of tester trigger....");
                LogCollection.uploadNow(mContext, saveNowuploadLocation);
                DLog.e(TAG, "finish uploadNow stop self...");
                STBMonitorService.this.stopSelf();
            }
        }).start();

    }

    //check errors after each reboot
    private boolean shoudUpload(Context context) {
        // An unset or empty preference counts as within the interval and returns true; otherwise
        // Boolean.valueOf gives true only for true in any letter case, so a value such as yes
        // returns false.
        String dueCheckReboot = LogCollection.getPreference(context, "IF_OVER_UPLOAD_INTERVAL_TAG");
        if (dueCheckReboot!=null && !dueCheckReboot.equals(""))
            return Boolean.valueOf(dueCheckReboot);
        else
            return true;
    }

    /**
     * Same pattern as the short-queue runnable, for the regularQue action; onStartCommand has
     * already set mDmcRegularQue.
     */
    private Runnable collectLogsForRegularQue = new Runnable(){
        public void run() {
            DLog.e(TAG, "Outside ThreadName(RQ):" + Thread.currentThread().getName() + "....");

            new Thread(new Runnable() {
                public void run() {
                    DLog.e(TAG, "Inner ThreadName(RQ):"+Thread.currentThread().getName()+"....");
                    try {
                        DLog.e(TAG, "Collect regular queue....");
                        LogCollection.collect(mContext, LogCollection.COL_REGULAR_QUE);
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    DLog.e(TAG, "finish collectLogsForRegularQue, stop self...");
                    STBMonitorService.this.stopSelf();
                }
            }).start();
        }
    };

    /**
     * Reads the stored service start time; a missing key or a failed read returns the current
     * time.
     */
    private long getMEStartTime(Context context) {
        Long defaultLong = System.currentTimeMillis();
        Long ret = defaultLong;
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            ret = sp.getLong(SERVICE_START_TIME_KEY, defaultLong);
        }
        catch (Exception ex) {
            DLog.e(TAG,"can't get perference...");
            ex.printStackTrace();
        }
        return ret;
    }
    /**
     * apply writes to disk in the background, but the in-memory preferences are updated at once,
     * so a later read in this process sees the value.
     */
    private void setMEStartTime(Context context, Long value) {
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            sp.edit().putLong(SERVICE_START_TIME_KEY, value).apply();
        }
        catch (Exception ex) {
            DLog.e(TAG,"can't get perference...");
            ex.printStackTrace();
        }
    }

    /**
     * Copies each record's file into a dropbox folder under the app data folder, keeping its file
     * name; records whose file is missing are only logged.
     */
    private void  backupDropboxData(ArrayList<DropBoxData>recordAry) {
        try {
            File backupFolder = new File("/data/data/com.ralneza.stbmonitor/dropbox/");
            if (!backupFolder.exists()) {
                // mkdir creates only this last folder level, so the folder above it must already
                // exist.
                backupFolder.mkdir();
            }

            int backupCnt = recordAry.size();
            for (int i=0; i<backupCnt; i++) {
                DropBoxData data = recordAry.get(i);
                File f = new File(data.filePath);
                if (f.exists()) {
                    String filename =  f.getName();
                    copyfileEx(data.filePath, "/data/data/com.ralneza.stbmonitor/dropbox/" + filename, false);

                    DLog.i(TAG, "Backup dropbox file:" + filename +"...");
                }
                else {
                    DLog.e(TAG, data.filePath + " not exist! Backup dropbox file fails...");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies in 1 KB chunks; with moveMode the source is deleted only after the copy finished
     * without an exception. Errors are logged, not thrown.
     */
    private void copyfileEx(String sFile, String tFile,
        boolean moveMode) {
        File sourceFile = new File(sFile);
        File targetFile = new File(tFile);
        try (FileInputStream ins = new FileInputStream(sourceFile);
             FileOutputStream out = new FileOutputStream(targetFile)) {
            byte[] buff = new byte[1024];

            int c = 0;
            // read returns -1 at end of stream, which ends the loop.
            while ((c = ins.read(buff)) > 0) {
                out.write(buff, 0, c);
            }

            ins.close();
            out.close();

            String info = "copy " + sFile + " to " + tFile;
            DLog.d(TAG, info);

            if (moveMode) {
                sourceFile.delete();
            }
        }
        catch(FileNotFoundException e){
           e.printStackTrace();
           String info = "FileNotFoundException occurred when copy " + sFile + " to " + tFile;
           DLog.d(TAG, info);
        }
        catch(IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Returns true for the two system_server tags, and otherwise when the time text ends in 000,
     * for example 123456000. A time text shorter than three characters makes substring throw.
     */
    private boolean filterOutUnexpectedRecord(String tag, String timeTag) {
        boolean bIsUnexpected = false;
        if (tag.equals("system_server_watchdog") || tag.equals("system_server_crash")) {
            return true;
        }
        String suffix = timeTag.substring(timeTag.length()-3);
        if (suffix.equals("000")) {
            bIsUnexpected = true;
        }
        return bIsUnexpected;
    }

    /**
     * Appends one path per line and creates the folder first; a write failure is only logged, so
     * the entry is still processed but not marked.
     */
    private void writeAddedAPRInfo(String path) {
        File file = new File(APRINFO_FOLDER_PATH);
        if (!file.exists())
            file.mkdirs();

        String filePath = APRINFO_FILE_PATH;
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(filePath, true))) {
            String line = path+"\n";
            bw.write(line);
        }
        catch(Exception ex){
            ex.printStackTrace();
            DLog.e(TAG, "WriteAddedAPRInfo fail...");
        }
    }
    /**
     * Deleting the file means the next scan starts with no per-scan marks.
     */
    private void deletedAddedAPRInfoFile() {
        File f = new File(APRINFO_FILE_PATH);
        if (f.exists())
            f.delete();
    }
    /**
     * Exact whole-line match against the per-scan file; a missing file or a read error both give
     * false.
     */
    private boolean checkIfAPRInfoAdded(String filePath) {
        File f = new File(APRINFO_FILE_PATH);
        if (!f.exists())
            return false;

        BufferedReader br = null;
        try {
            FileReader reader = new FileReader(f);
            br = new BufferedReader(reader);
            String line = br.readLine();
            while(line != null) {
                if (filePath.equals(line)) {
                    return true;
                }
                line = br.readLine();
            }
        } catch (FileNotFoundException e) {
            String info = "FileNotFoundException(" + filePath + ") error in checkIfAPRInfoAdded...";
            DLog.e(TAG, info);
            e.printStackTrace();
        } catch (IOException e) {
            String info = "IOException(" + filePath + ") error in checkIfAPRInfoAdded...";
            DLog.e(TAG, info);
            e.printStackTrace();
        }
        finally {
            if(br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Same append format as writeAddedAPRInfo, but into the long-lived file, which is never
     * deleted, only trimmed.
     */
    private void writeAddedErrInfo(String path) {

        File file = new File(APRINFO_FOLDER_PATH);
        if (!file.exists())
            file.mkdirs();

        String filePath = DUPLICATE_CHECK_FILE_PATH;
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(filePath, true))) {
            String line = path+"\n";
            bw.write(line);
        }
        catch(Exception ex){
            ex.printStackTrace();
            DLog.e(TAG, "writeAddedErrInfo fail...");
        }
    }

    /**
     * Trims the long-lived file in two passes: it counts the lines, then copies those after index
     * MAX_NUM_RECORD / 2 to the backup path and renames that over the original. With 101 lines,
     * indexes 51 to 100 are kept, which is 50 lines.
     */
    private void arrangeErrInfoDuplicatedFile() {

        File f = new File(DUPLICATE_CHECK_FILE_PATH);
        if (!f.exists()) return;

        BufferedReader br = null;
        BufferedReader br2 = null;
        try {
            br = new BufferedReader(new FileReader(f));
            String line = br.readLine();
            int lineCnt = 0;
            // lineCnt ends equal to the number of lines, since the first line was read before the
            // loop and each pass reads one more.
            while (line != null) {
                line = br.readLine();
                lineCnt++;
            }

            if ( lineCnt > MAX_NUM_RECORD) {
                //backup the last half
                File fBackupFolder = new File(APRINFO_FOLDER_PATH);
                if (!fBackupFolder.exists()) {
                    fBackupFolder.mkdirs();
                }
                try {
                    // The counting reader is closed and cleared before the file is reopened, so
                    // the outer finally does not close it a second time.
                    br.close();
                    br = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                BufferedWriter outWrite = null;
                try {
                    br2 = new BufferedReader(new FileReader(f));
                    // The backup is opened in append mode, so any lines already in it stay ahead
                    // of the copied ones.
                    outWrite = new BufferedWriter(new FileWriter(DUPLICATE_CHECK_BACKUP_FILE_PATH, true));
                    String line2 = br2.readLine();
                    int lineCnt2 = 0;
                    while (line2 != null) {
                        if (lineCnt2 > (MAX_NUM_RECORD / 2)) {
                            String totalLine = line2 + "\n";
                            outWrite.write(totalLine);
                        }
                        line2 = br2.readLine();
                        lineCnt2++;
                    }
                    outWrite.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    DLog.e(TAG, "Write " + DUPLICATE_CHECK_BACKUP_FILE_PATH + " fail...");
                    lineCnt = -1; //not to delete origin file
                }
                finally {
                    if (br2 != null) {
                        try {
                            br2.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (outWrite != null) {
                        try {
                            outWrite.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                //delete original file and move the backup file to its name
                try {
                    if (lineCnt > 0) { //successfully write back file
                        File fBackup = new File(DUPLICATE_CHECK_BACKUP_FILE_PATH);
                        if (fBackup.exists()) {
                            //if original file exist, delete original file and move backup file to original name file
                            f.delete();
                            File newF = new File(DUPLICATE_CHECK_FILE_PATH);
                            fBackup.renameTo(newF);
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    DLog.e(TAG, "Write " + DUPLICATE_CHECK_BACKUP_FILE_PATH + " fail...");
                }
            }
        } catch (FileNotFoundException e) {
            DLog.e(TAG, "FileNotFoundException error in arrangeErrInfoDuplicatedFile...");
            e.printStackTrace();
        } catch (IOException e) {
            DLog.e(TAG, "IOException error in arrangeErrInfoDuplicatedFile...");
            e.printStackTrace();
        }
        finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return;
    }
    /**
     * Unlike checkIfAPRInfoAdded, this matches when the path occurs anywhere in a line, so a
     * stored x@12345 also matches a query of x@1234; a missing file or a read error gives false.
     */
    private boolean checkIfErrInfoDuplicated(String filePath) {
        File f = new File(DUPLICATE_CHECK_FILE_PATH);
        if (!f.exists())
            return false;

        BufferedReader br = null;
        try {
            FileReader reader = new FileReader(f);
            br = new BufferedReader(reader);
            String line = br.readLine();
            while(line != null) {
                int tmpIdx = line.indexOf(filePath);
                if (tmpIdx >= 0) {
                    return true;
                }
                line = br.readLine();
            }
        } catch (FileNotFoundException e) {
            String info = "FileNotFoundException(" + filePath + ") error in checkIfErrInfoDuplicated...";
            DLog.e(TAG, info);
            e.printStackTrace();
        } catch (IOException e) {
            String info = "IOException(" + filePath + ") error in checkIfErrInfoDuplicated...";
            DLog.e(TAG, info);
            e.printStackTrace();
        }
        finally {
            if(br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

}
