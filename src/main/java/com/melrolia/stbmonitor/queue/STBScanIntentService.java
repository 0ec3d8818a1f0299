/*
 * Scans the Android DropBox for new system log entries and queues them for upload, running each
 * request on the IntentService worker thread. It first restores the short and regular queues. For
 * every tag in STBMonitorQueue.kernelValidTags it then reads entries from a look-back start time
 * onward. Found entries are turned into DropBoxData, added to the APR report and to
 * STBMonitorQueue, and the short queue is collected when at least one entry was found. After each
 * stage the "scan_result" preference is updated, so after a failure it names the last stage
 * reached.
 */
package com.melrolia.stbmonitor.queue;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.DropBoxManager;
import android.os.DropBoxManager.Entry;
import android.os.IBinder;
import android.util.Log;

import com.melrolia.stbmonitor.report.APRReport;
import com.melrolia.stbmonitor.utility.DLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class STBScanIntentService extends IntentService {
  
    private final String TAG = "STBScanIntentService";
    private final String CHECK_ERR_INIT = "CHECK_ERR_INIT";
    private final String CHECK_ERR_RESTORE =  "CHECK_ERR_RESTORE";
    private final String CHECK_ERR_SCAN = "CHECK_ERR_SCAN";
    private final String CHECK_ERR_ADD = "CHECK_ERR_ADD";
    private final String CHECK_ERR_UPLOAD = "CHECK_ERR_UPLOAD";
    private final String CHECK_ERR_FINISH = "CHECK_ERR_FINISH";
    private final String DROPBOX_PATH = "/data/system/dropbox/";

    public STBScanIntentService() {
        super("STBScanIntentService");
    }

    public STBScanIntentService(String name) {
        super(name);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "Service Started.. ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "Service Destroyed.. ");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Context ctx  = this ;
        long currentTime = System.currentTimeMillis();
        // Without a "time" extra this is 0, and the window is then measured back from the current
        // time instead.
        long lastScanTime = intent.getLongExtra("time",0);
        try{
            DLog.e(TAG, "checkError....");
            // The "scan_result" markers are written in a fixed order: INIT, RESTORE, SCAN, ADD,
            // UPLOAD, FINISH. The value left behind shows how far the last scan got.
            LogCollection.setPreference(ctx, "scan_result", CHECK_ERR_INIT);
            //Restore lost Item
            STBMonitorQueue.restoreQue(STBMonitorQueue.SHORT_QUE);
            STBMonitorQueue.restoreQue(STBMonitorQueue.REGULAR_QUE);
            DLog.e(TAG, "restore data....");
            LogCollection.setPreference(ctx, "scan_result", CHECK_ERR_RESTORE);
            DropBoxManager dropBoxManager = (DropBoxManager)ctx.getSystemService(Context.DROPBOX_SERVICE);
            // Returning here leaves "scan_result" at CHECK_ERR_RESTORE, and nothing is scanned or
            // queued.
            if(dropBoxManager == null)
                return;
            
            long lastEntryTime = 0;
            boolean getDropBoxEntry = false;
            Entry e = null;
            List<DropBoxData> data = new ArrayList<DropBoxData>();
            // The tag set is filled lazily, only the first time a scan finds it empty.
            if (0 == STBMonitorQueue.kernelValidTags.size())
                STBMonitorQueue.initKernelErrorSet();
            Iterator<String> iterator = STBMonitorQueue.kernelValidTags.iterator();
            while(iterator.hasNext()) {
                // The start is recomputed for each tag. For example, with lastScanTime 1,000,000
                // and a look-back of 60,000 ms, the scan starts at 940,000.
                long start_time = currentTime - STBMonitorService.RETRIEVE_BACK_TIME;
                if(lastScanTime != 0)
                    start_time = lastScanTime - STBMonitorService.RETRIEVE_BACK_TIME;
                String tag = iterator.next();
                // Resetting the cursor per tag makes every tag scan from the same start time
                // rather than from where the previous tag ended.
                lastEntryTime = start_time;
                do{
                    // The break leaves only this tag's do-while loop, and the outer loop moves on
                    // to the next tag.
                    if (tag.equals("MDLOGGER_FINISH_MEMORY_DUMP"))
                        break ;	//memory dump finish entries are skipped
                    e = dropBoxManager.getNextEntry(tag, lastEntryTime);
                    if (e != null) {
                            DropBoxData dropData = new DropBoxData();
                            dropData.tag = e.getTag();
                            dropData.timeTAG = e.getTimeMillis();
                            dropData.filePath = DROPBOX_PATH + dropData.tag + "@" + dropData.timeTAG;
                            data.add(dropData);
                            // getNextEntry returns entries strictly after the given time, so this
                            // entry's own time stops it from returning the same entry again
                            // without skipping one recorded 1 ms later.
                            lastEntryTime = e.getTimeMillis();
                            // Each entry is closed as soon as its tag and time are copied, because
                            // only those two values are kept.
                            e.close();
                            DLog.e(TAG, "entry:" + dropData.tag + ";" + dropData.timeTAG);
                            // The flag is set if any tag yields an entry, and it decides below
                            // whether the short queue is collected.
                            getDropBoxEntry =true;
                    } else{
                        DLog.e(TAG, "can't get DropBoxManager.entry....");
                    }
                }while(e != null);
            }
            LogCollection.setPreference(ctx, "scan_result", CHECK_ERR_SCAN);
            // Entries reach the report and queue only after all tags are scanned, grouped by tag
            // and ordered by time within each tag.
            for(int i = 0; i< data.size();i++){
                DropBoxData dropData = data.get(i);
                APRReport.getAPRReport().addDropboxEntry(dropData);
                STBMonitorQueue.add(dropData);
            }
            LogCollection.setPreference(ctx, "scan_result", CHECK_ERR_ADD);
            // A failure in collection is swallowed, so CHECK_ERR_FINISH is still written after it.
            // CHECK_ERR_UPLOAD is skipped in that case.
            if(getDropBoxEntry){
                try {
                    DLog.e(TAG, "Collect short queue due to poweron error found ....");
                    LogCollection.collect(ctx, LogCollection.COL_SHORT_QUE);
                    LogCollection.setPreference(ctx, "scan_result", CHECK_ERR_UPLOAD);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                LogCollection.setPreference(ctx, "scan_result", CHECK_ERR_FINISH);
            }
            else
                LogCollection.setPreference(ctx, "scan_result", CHECK_ERR_FINISH);
        } catch (Exception e) {
            // Any exception ends the scan and leaves "scan_result" at the last stage that was
            // written.
            e.printStackTrace();
        } finally {
            DLog.e(TAG, "finish checkError, stop self...");
        }
   }
}
