/*
 * Handles every broadcast the stability monitor reacts to and turns each one into a service start,
 * an alarm change or a preference write. Boot-completed records a start time. A later boot-scan
 * broadcast uses that time: it clears the queues when the firmware version has changed, backs up
 * the queue files and decides whether the regular queue is overdue for upload. Dropbox entries are
 * checked and passed on as records, and service commands start, stop or retime the upload alarms.
 * The static queue intervals are shared by every receiver instance and are reloaded from default
 * preferences before alarms are rescheduled.
 */
package com.melrolia.stbmonitor.queue;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.DropBoxManager;
import android.os.SystemClock;
import android.os.UserHandle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.melrolia.stbmonitor.StabilityMonitorApp;
import com.melrolia.stbmonitor.report.APRReport;
import com.melrolia.stbmonitor.utility.DLog;
import com.melrolia.stbmonitor.utility.Info;
import com.melrolia.stbmonitor.utility.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Android creates a receiver instance for each broadcast, so only the static fields below carry
 * values from one broadcast to the next while the process lives.
 */
public class STBMonitorReceiver extends BroadcastReceiver {
    private static final String TAG = "STBMonitorReceiver";
    private final String BOOT_SCAN_KEY = "if_boot_scan";
    private final String BOOT_SCANNED = "scanned";
    private final String DROPBOX_PATH = "/data/system/dropbox/";
    private final String DROPBOS_MONITOR_ON_OFF_KEY = "stability_monitor_on_off_key";
    private final String QUEUE_UPLOAD_INTERVAL_KEY = "queue_upload_interval_key";
    private final String REGULAR_UPLOAD_INTERVAL_KEY = "regular_upload_interval_key";
    public static final String LAST_REGULAR_QUEUE_UPLOAD_TIME = "last_regular_queue_upload_time";
    private final String VERSION_FILE_PATH = "/data/data/com.ralneza.stbmonitor/";
    private final String VERSION_FILE_NAME = "version.txt";
    /**
     * Set only by getQueInterval and kept on this instance, so it is not shared between
     * broadcasts.
     */
    SharedPreferences mPrefs;

    /**
     * Upload intervals in milliseconds, shared by all instances. They start from the queue class
     * defaults and are replaced by getQueInterval or by an update_interval command.
     */
    public static long mShortQueInterval = STBMonitorQueue.SHORT_QUE_TIEE_INTERVAL;
    public static long mRegularQueInterval = STBMonitorQueue.REGULAR_QUE_TIEE_INTERVAL;

    /**
     * Operation codes for updateAlarmManager; any other value leaves the alarms untouched.
     */
    private final int OP_START = 1;
    private final int OP_STOP = 2;
    private final int OP_UPDATE = 3;
    /**
     * Elapsed-realtime alarms count from boot and do not wake the device, so a deadline that
     * passes in sleep fires at the next wake.
     */
    private final int alarmType = AlarmManager.ELAPSED_REALTIME;

    private void bootScanCheck(Context context, long intervalTime,
							   long triggerTime){
        Intent scan_intent = new Intent("fih.stbmonitor.bootScan");
        PendingIntent pendingScanIntent = PendingIntent.getBroadcast(
                context, 0, scan_intent, PendingIntent.FLAG_UPDATE_CURRENT);
        long elapsedTime = SystemClock.elapsedRealtime();
        long startTime = elapsedTime + triggerTime;

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if(intervalTime > 0){
            am.setRepeating(alarmType, startTime, intervalTime,pendingScanIntent);
        }else{
            am.set(alarmType, startTime, pendingScanIntent);
        }
    }

    private void cancelBootScanCheck(Context context){
        Intent scan_intent = new Intent("fih.stbmonitor.bootScan");
        PendingIntent pendingScanIntent = PendingIntent.getBroadcast(
                context, 0, scan_intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingScanIntent);
    }

    /**
     * Copies path1 over path2 without deleting anything afterwards; startBootScan uses it to back
     * up the queue files.
     */
    private void copyfile(String path1,String path2){
        copyfileEx(path1,path2,false);
    }

    /**
     * Streams the file in 1024-byte chunks until read returns no more bytes. A missing source or
     * an unwritable target is logged and ignored, and other I/O errors return without a log, so
     * callers never learn whether the copy succeeded.
     */
    private void copyfileEx(String path1,String path2, boolean del){
        File infile = null;
        File outfile = null;

        InputStream in = null;
        OutputStream out = null;
        try{
            infile = new File(path1);
            outfile = new File(path2);

            in  = new FileInputStream(infile);
            out = new FileOutputStream(outfile);

            int ncopybytes = 0;
            byte[] buf = new byte[1024];

            while (   (ncopybytes = in.read(buf)) > 0){
                out.write(buf, 0, ncopybytes);
            }
            in.close();
            out.close();
            StringBuilder sb = new StringBuilder();
            sb.append("copy ");
            sb.append(path1);
            sb.append(" to ");
            sb.append(path2);
            Log.d(TAG, sb.toString());
            if(del && outfile != null){
                outfile.delete();
            }
        }catch(FileNotFoundException e){
            StringBuilder sb = new StringBuilder();
            sb.append("FileNotFoundException occurred when copy ");
            sb.append(path1);
            sb.append(" to ");
            sb.append(path2);
            Log.d(TAG, sb.toString());
        }catch(IOException e){
            return;
        }
    }

    /**
     * Formats the current moment in the default time zone, using whatever pattern the formatter
     * carries.
     */
    public static String getCurrentDateTimeString(SimpleDateFormat dateFormatter){
        Calendar c = Calendar.getInstance();
        return dateFormatter.format(c.getTime());
    }

    /**
     * Builds a fresh formatter on every call, so no instance is shared. The pattern keeps whole
     * seconds only, so stored times lose their milliseconds, and checkIfNeedToUpload parses them
     * back with this same pattern.
     */
    public static SimpleDateFormat getDateFormat(){
        return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
    }

    private void getDropboxData(String msg){
        try{
            Runtime r;
            StringBuilder sb = new StringBuilder();
            sb.append("dumpsys dropbox ");
            sb.append(msg);
            sb.append(" > ./data/queryResult.txt");
            r = Runtime.getRuntime();
            r.exec(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Defaults to on both when the key is absent and when reading preferences throws.
     */
    private boolean getOnOffSetting(Context context){
        boolean onOff = true;
        try{
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            //default is on
            onOff = prefs.getBoolean(DROPBOS_MONITOR_ON_OFF_KEY, true);
        }catch(Exception e){
            DLog.e(TAG, "can't get perference...");
            e.printStackTrace();
        }
        return onOff;
    }

    /**
     * Reads the short-queue interval as minutes and the regular-queue interval as hours, both as
     * decimal strings. The defaults "30" and "18" give 30*60000 = 1,800,000 ms and 18*3,600,000 =
     * 64,800,000 ms. If a value does not parse, the exception is logged and the static fields keep
     * their earlier values.
     */
    private void getQueInterval(Context context){
        try{
            mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            String queIntevral = mPrefs.getString(QUEUE_UPLOAD_INTERVAL_KEY, "30");
            mShortQueInterval = (long)(Double.parseDouble(queIntevral)*60000);

            String regularQueIntervalStr = mPrefs.getString(REGULAR_UPLOAD_INTERVAL_KEY, "18");
            mRegularQueInterval = (long)(Double.parseDouble(regularQueIntervalStr)*(60*60000));
        }catch(Exception e){
            DLog.e(TAG, "can't get perference...");
            e.printStackTrace();
        }
    }

    /**
     * Stamps the current time in the same format that checkIfNeedToUpload parses, which restarts
     * the regular-queue countdown from now.
     */
    public static void saveRegularQueueUploadTime(Context context){
        try{
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SimpleDateFormat date_formatter = getDateFormat();
            String currDateTime = getCurrentDateTimeString(date_formatter);
            prefs.edit().putString(LAST_REGULAR_QUEUE_UPLOAD_TIME,currDateTime).commit();
        }catch(Exception e){
            DLog.e(TAG, "saveRegularQueueUploadTime() exception occurred!...");
            e.printStackTrace();
        }
    }

    /**
     * Expects "start_time" to already hold a millisecond number, which the boot-completed branch
     * of onReceive stores. A missing or empty value makes parseLong throw.
     */
    private void startBootScan(Context context){
        boolean onOff = getOnOffSetting(context);
        String curFWVer = Info.getSWVerInfo();
        String prevFWVer = LogCollection.getPreference(context, "version_name");
        String snTime = LogCollection.getPreference(context, "start_time");
        long startTime = Long.parseLong(snTime);

        // An empty stored version means the first run; either that or a changed firmware version
        // wipes the report and both queues before anything is scanned.
        if(prevFWVer.equals("") || !prevFWVer.equals(curFWVer)){
            APRReport.clearAPRReport();
            // The new version is saved before the queues are removed, so the wipe happens once per
            // firmware change even if a later step fails.
            LogCollection.setPreference(context, "version_name", curFWVer);
            DLog.e(TAG, "Clear queue becuse version changed...");
            STBMonitorQueue.removeQue(STBMonitorQueue.SHORT_QUE);
            STBMonitorQueue.removeQue(STBMonitorQueue.REGULAR_QUE);
            StringBuilder sb = new StringBuilder();
            sb.append("Current ME version:");
            sb.append(curFWVer);
            sb.append("(preVersion:");
            sb.append(prevFWVer);
            sb.append(")");
            DLog.e(TAG, sb.toString());
        }

        // The version check above runs even when monitoring is off, so queues are still cleared on
        // a firmware change.
        if(onOff == true){
            Intent intent = new Intent(context, STBMonitorService.class);
            intent.setAction("init");
            intent.putExtra("status", "init");
            // Passes on the wall-clock boot time that the boot-completed branch recorded.
            intent.putExtra("time",startTime);
            context.startServiceAsUser(intent, UserHandle.CURRENT);

            DLog.e(TAG, "start boot scan...");
            // The intervals must be loaded before checkIfNeedToUpload, because it schedules the
            // repeating regular alarm with mRegularQueInterval.
            getQueInterval(context);

            DLog.e(TAG, "backup restore que file...");
            String srcPath = "/data/data/com.ralneza.stbmonitor/shortque.txt";
            String destPath = "/data/data/com.ralneza.stbmonitor/shortque_backup.txt";
            // Each backup overwrites the previous one on every boot scan.
            copyfile(srcPath, destPath);

            srcPath = "/data/data/com.ralneza.stbmonitor/regularque.txt";
            destPath = "/data/data/com.ralneza.stbmonitor/regularque_backup.txt";
            copyfile(srcPath, destPath);

            checkIfNeedToUpload(context);
        }else{
            DLog.e(TAG, "StabilityMonitor is tun off...");
        }
    }

    /**
     * Sets a one-shot alarm that fires the expiry broadcast timeInterval ms from now. Limiting the
     * intent to this package keeps other apps from receiving it.
     */
    private void startTimerForRegularQueue(Context context, long timeInterval){
        Intent intent = new Intent("fih.stbmonitor.regular_queue_time_expired");
        intent.setPackage(context.getPackageName());
        // The same action, package and request code 0 always resolve to the same PendingIntent, so
        // a new call replaces the pending alarm and stopTimerForRegularQueue can find it to
        // cancel.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        long elapsedTime = SystemClock.elapsedRealtime();

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.set(alarmType, elapsedTime + timeInterval, pendingIntent);
    }

    private void stopTimerForRegularQueue(Context context){
        Intent intent = new Intent("fih.stbmonitor.regular_queue_time_expired");
        intent.setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
    }

    /**
     * Chooses the upload action and interval by queue id, and ignores unknown ids. The short queue
     * always gets a one-shot alarm one interval from now. The regular queue gets a repeating alarm
     * whose first firing is one interval away and whose period is timeLength, so timeLength
     * matters only for the regular queue. Start and update do the same thing; stop cancels.
     */
    private void updateAlarmManager(Context context, int queId,
                                    long timeLength,int OP_TYPE){

        String uploadQueActionStr;
        long intervalTime;
        if (queId == STBMonitorQueue.SHORT_QUE){
            uploadQueActionStr = "shortQue";
            intervalTime = mShortQueInterval;
        }else if(queId == STBMonitorQueue.REGULAR_QUE){
            uploadQueActionStr = "regularQue";
            intervalTime = mRegularQueInterval;
        }else{
            return;
        }

        Intent intent = new Intent(context, STBUploadIntentService.class);
        intent.setAction(uploadQueActionStr);
        // The action string is part of the PendingIntent identity, so each queue has its own alarm
        // slot, and FLAG_UPDATE_CURRENT lets a later call replace that slot's alarm.
        PendingIntent pendingUploadActionIntent = PendingIntent.getService(context,
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        long elapsedTime = SystemClock.elapsedRealtime();

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (OP_TYPE == OP_START){
            if (queId == STBMonitorQueue.SHORT_QUE){
                am.set(alarmType, elapsedTime + intervalTime, pendingUploadActionIntent);
                // "start_alarm" records whether the short-queue alarm is armed: "1" after
                // scheduling, "0" after cancelling.
                LogCollection.setPreference(context, "start_alarm", "1");
            }else{
                am.setRepeating(alarmType, elapsedTime + intervalTime,timeLength, pendingUploadActionIntent);
            }
        }else if (OP_TYPE == OP_STOP){
            if (queId == STBMonitorQueue.SHORT_QUE){
                LogCollection.setPreference(context, "start_alarm", "0");
            }
            am.cancel(pendingUploadActionIntent);
        }else if (OP_TYPE == OP_UPDATE){
            if (queId == STBMonitorQueue.SHORT_QUE){
                am.set(alarmType, elapsedTime + intervalTime, pendingUploadActionIntent);
                LogCollection.setPreference(context, "start_alarm", "1");
            }else{
                am.setRepeating(alarmType, elapsedTime + intervalTime,timeLength, pendingUploadActionIntent);
            }
        }
    }

    /**
     * Starts the regular-queue upload at once instead of waiting for an alarm.
     */
    private void uploadRegularQueue(Context context){
        Intent regularrQueUploadIntent = new Intent(context, STBUploadIntentService.class);
        regularrQueUploadIntent.setAction("regularQue");
        context.startServiceAsUser(regularrQueUploadIntent, UserHandle.CURRENT);
    }

    /**
     * With FLAG_NO_CREATE, getService returns null unless a matching short-queue PendingIntent
     * already exists, so the check creates nothing. The start_alarm command uses it to avoid
     * rescheduling an alarm that is already armed.
     */
    boolean checkIAlarmExist(Context context){
        synchronized (this){
            boolean fResult = false;
            Intent alarmIntent = new Intent(context, STBUploadIntentService.class);
            alarmIntent.setAction("shortQue");
            PendingIntent pendingIntent = PendingIntent.getService(context,
                    0, alarmIntent, PendingIntent.FLAG_NO_CREATE);
            if(pendingIntent != null) fResult = true;
            return fResult;
        }
    }
    /**
     * Works out the whole hours since the last regular upload and compares them with the interval
     * hours read from preferences. Overdue or negative gaps upload now and arm the repeating
     * alarm. A missing timestamp is initialised to now and also arms that alarm. Otherwise it arms
     * a one-shot timer for the time that remains. Returns true only when an upload was started,
     * and any exception is logged and returns false.
     */
    public boolean checkIfNeedToUpload(Context context){
        boolean fNeedUpload = false;
        SimpleDateFormat date_formatter = getDateFormat();

        DLog.e(TAG, "check if regular queue need to upload....");
        long diffHoursInt = 0;
        try{
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String regularQueueInterval = prefs.getString(REGULAR_UPLOAD_INTERVAL_KEY, "18");
            double regularQueueIntervalDouble = Double.parseDouble(regularQueueInterval);
            String regularQueLastUploadTime = prefs.getString(LAST_REGULAR_QUEUE_UPLOAD_TIME, "");
            String currDateTime = getCurrentDateTimeString(date_formatter);

            if(!regularQueLastUploadTime.equals("")){
                Date regularQueueLastUploadTimeD = date_formatter.parse(regularQueLastUploadTime);
                Date currentDate = date_formatter.parse(currDateTime);
                long diff = currentDate.getTime() - regularQueueLastUploadTimeD.getTime();
                // Whole days plus leftover hours is the floor of diff in hours. For example, 2
                // days 5 hours 40 minutes gives diffDays = 2 and diffHours = 5, so diffHoursInt =
                // 53.
                long diffDays = diff / (24 * 60 * 60 * 1000);
                long diffHours = diff / (60 * 60 * 1000) % 24;
                diffHoursInt = diffDays*24 + diffHours;
            }else{
                // 1000 marks that no upload time has been stored yet
                diffHoursInt = 1000;
            }

            //check if need upload regular queue now;
            if(!((diffHoursInt >= 0) && (diffHoursInt < regularQueueIntervalDouble))){
                if(diffHoursInt != 1000){
                    fNeedUpload = true;
                    StringBuilder sb = new StringBuilder();
                    sb.append("diffHours:");
                    sb.append(diffHoursInt);
                    sb.append("(queueInterval:");
                    sb.append(regularQueueIntervalDouble);
                    sb.append("), regular queue should Upload now");
                    sb.append("(Last upload:");
                    sb.append(regularQueLastUploadTime);
                    sb.append("...)");
                    DLog.e(TAG, sb.toString());
                    uploadRegularQueue(context);
                }else{
                    //let current Time as last upload time
                    StringBuilder sb = new StringBuilder();
                    sb.append("diffHours:");
                    sb.append(diffHoursInt);
                    sb.append("(queueInterval:");
                    sb.append(regularQueueIntervalDouble);
                    sb.append("); Pref Key:");
                    sb.append(LAST_REGULAR_QUEUE_UPLOAD_TIME);
                    sb.append(" not initialized yet");
                    sb.append("(currentDate:");
                    sb.append(currDateTime);
                    sb.append(")...");
                    DLog.e(TAG, sb.toString());
                    prefs.edit().putString(LAST_REGULAR_QUEUE_UPLOAD_TIME,currDateTime).commit();
                }

                //update alarm manager timer for regular queue upload;
                updateAlarmManager(context, STBMonitorQueue.REGULAR_QUE,
                        mRegularQueInterval,OP_START);
            }else{
                StringBuilder sb = new StringBuilder();
                sb.append("diffHours:");
                sb.append(diffHoursInt);
                sb.append("(queueInterval:");
                sb.append(regularQueueIntervalDouble);
                sb.append("), reqular queue should not Upload");
                sb.append("(Last upload:");
                sb.append(regularQueLastUploadTime);
                sb.append(")...)");
                DLog.e(TAG, sb.toString());
                // The remaining time uses the preference hours, not mRegularQueInterval. With an
                // interval of 18 and a gap of 10, this gives 8*3,600,000 = 28,800,000 ms.
                long uploadTime = (long)((regularQueueIntervalDouble - diffHoursInt)*(60*60*1000));
                startTimerForRegularQueue(context, uploadTime);
            }
        }catch(Exception e){
            DLog.e(TAG, "can't get perference in checkIfNeedToUpload(), exception occurred!...");
            e.printStackTrace();
        }
        return fNeedUpload;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts are dropped unless the app marked itself as running for the system user.
        if(!StabilityMonitorApp.sIsUserSystem){
            Log.e(TAG, "user not system");
            return;
        }

        if(action == null) return;
        if(action.equals("android.intent.action.BOOT_COMPLETED")){
            // Only the start time is stored here; the scan itself waits for the separate
            // boot-complete broadcast that calls startBootScan.
            String startTimeString = String.valueOf(System.currentTimeMillis());
            LogCollection.setPreference(context,"start_time", startTimeString);
            DLog.e(TAG, "receive ACTION_BOOT_COMPLETED in StabilityMonitor.....");
		
        }else if(action.equals("fih.stbmonitor.service_action")){
            // This branch assumes the "action" extra is present.
            String service_action_str = intent.getStringExtra("action");
            if(service_action_str.equals("update_interval")){
                int queId = intent.getIntExtra("queId", STBMonitorQueue.SHORT_QUE);
                String inteval = intent.getStringExtra("interval");
                if(inteval != null){
                    StringBuilder sb = new StringBuilder();
                    sb.append("service receive update_interval(queId:");
                    sb.append(queId);
                    sb.append(";interval:");
                    sb.append(inteval);
                    DLog.e(TAG, sb.toString());
                    if(queId == STBMonitorQueue.SHORT_QUE){
                        // A value with a decimal point is read as fractional minutes, and a whole
                        // value as integer minutes. For example, "1.5" gives 90,000 ms and "2"
                        // gives 120,000 ms.
                        if(inteval.indexOf(".")>=0){
                            mShortQueInterval = (long)(Double.parseDouble(inteval)*60000);
                        }else{
                            mShortQueInterval = Long.parseLong(inteval)*60*1000;
                        }
                    }else{
                        if(inteval.indexOf(".")>=0){
                            // Regular intervals are in hours. For example, "0.5" gives 1,800,000
                            // ms and "2" gives 7,200,000 ms.
                            mRegularQueInterval = (long)(Double.parseDouble(inteval)*(60*60000));
                        }else{
                            mRegularQueInterval = Long.parseLong(inteval)*60*60000;
                        }
                        // Changing the regular interval cancels the pending one-shot timer and
                        // uploads straight away, and the OP_UPDATE call below then arms the
                        // repeating alarm with the new period.
                        stopTimerForRegularQueue(context);
                        sb = new StringBuilder();
                        sb.append("upload regular queue because of queue interval had been changed");
                        sb.append("(interval:");
                        sb.append(mRegularQueInterval);
                        sb.append(")...");
                        DLog.e(TAG, sb.toString());
                        uploadRegularQueue(context);
                    }

                    sb = new StringBuilder();
                    sb.append("update time interval:");
                    sb.append(mRegularQueInterval);
                    sb.append(" of queue:");
                    sb.append(queId);
                    DLog.e(TAG, sb.toString());
                    // mRegularQueInterval is passed for both queues; the short queue ignores it
                    // and uses mShortQueInterval.
                    updateAlarmManager(context, queId,
                            mRegularQueInterval,OP_UPDATE);
                }
            }else if(service_action_str.equals("stop_task")){
                DLog.e(TAG, "service receive stop_task request...");
                updateAlarmManager(context, STBMonitorQueue.SHORT_QUE,
                        mShortQueInterval,OP_STOP);
                updateAlarmManager(context, STBMonitorQueue.REGULAR_QUE,
                        mRegularQueInterval,OP_STOP);
            }else if(service_action_str.equals("start_task")){
                DLog.e(TAG, "service receive start_task request...");
                // The intervals are reloaded from preferences, so any interval set earlier by
                // update_interval is replaced by the stored settings.
                getQueInterval(context);
                updateAlarmManager(context, STBMonitorQueue.SHORT_QUE,
                        mShortQueInterval,OP_START);
                updateAlarmManager(context, STBMonitorQueue.REGULAR_QUE,
                        mRegularQueInterval,OP_START);
            }else if(service_action_str.equals("upload_now")){
                DLog.e(TAG, "service receive upload_now request...");
                Intent saveAndUploadNowIntent = new Intent(context, STBUploadIntentService.class);
                saveAndUploadNowIntent.setAction("upload_now");
                // The save location is passed on unchanged to the upload service.
                saveAndUploadNowIntent.putExtra("save_now_location",
                        intent.getStringExtra("save_now_location"));
                context.startServiceAsUser(saveAndUploadNowIntent, UserHandle.CURRENT);
            }else if(service_action_str.equals("start_alarm")){
                // The alarm is armed only when no short-queue PendingIntent exists, so repeated
                // requests do not keep pushing its deadline later.
                if(!checkIAlarmExist(context)){
                    DLog.e(TAG, "start alarm...");
                    updateAlarmManager(context, STBMonitorQueue.SHORT_QUE,
                            mShortQueInterval,OP_START);
                }
            }
        }else if(action.equals("android.intent.action.DROPBOX_ENTRY_ADDED")){
            String dropboxTag = intent.getStringExtra(DropBoxManager.EXTRA_TAG);
            // If the time extra is missing, a time of 0 is passed on.
            long dropboxTime = intent.getLongExtra(DropBoxManager.EXTRA_TIME, 0);

            if(dropboxTag == null){
                DLog.e(TAG, "dropboxTag is null in intent ACTION_DROPBOX_ENTRY_ADDED...");
                return;
            }
            StringBuilder sb = new StringBuilder();
            sb.append("dropboxTag:");
            sb.append(dropboxTag);
            sb.append(";dropboxTime:");
            sb.append(dropboxTime);
            DLog.e(TAG, sb.toString());

            // Tags that the queue does not accept are dropped here, before any service starts.
            boolean isDataValid = STBMonitorQueue.checkDataValidity(dropboxTag);
            if(isDataValid == false) return;

            Intent addRecordIntent = new Intent(context, STBIntentService.class);
            addRecordIntent.putExtra("tag", dropboxTag);
            addRecordIntent.putExtra("time", dropboxTime);
            addRecordIntent.setAction("addRecord");
            context.startServiceAsUser(addRecordIntent, UserHandle.CURRENT);
			
        }else if(action.equals("com.melrolia.AprUploadService.BootComplete")){
            StringBuilder sb = new StringBuilder();
            sb.append("receive intent com.melrolia.AprUploadService.BootComplete and start booting scan(");
            sb.append(System.currentTimeMillis());
            sb.append(")...");
            DLog.e(TAG, sb.toString());
            startBootScan(context);
        }else if(action.equals("fih.stbmonitor.regular_queue_time_expired")){
            // The one-shot timer has expired, so the upload starts at once. The intervals are then
            // reloaded, and the repeating alarm takes over with its first firing one full interval
            // from now.
            uploadRegularQueue(context);
            getQueInterval(context);
            StringBuilder sb = new StringBuilder();
            sb.append("regular_queue_time_expired and regular queue intevral:");
            sb.append(mRegularQueInterval);
            sb.append("...");
            DLog.e(TAG, sb.toString());
            updateAlarmManager(context, STBMonitorQueue.REGULAR_QUE,
                    mRegularQueInterval,OP_START);
        }else if(action.equals("fih.stbmonitor.regular_queue_file_upload_check")){
            DLog.i(TAG, "check if regular queue file did upload....");
            // The check itself, and anything it starts, is done by
            // Utility.checkIfUploadRegularQueue.
            Utility.checkIfUploadRegularQueue(context);
        }
    }
}
