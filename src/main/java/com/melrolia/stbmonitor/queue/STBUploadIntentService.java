/*
 * Handles upload requests on the IntentService worker thread, choosing the work by the intent
 * action. "shortQue" collects the short queue. "regularQue" records the upload time, collects the
 * regular queue, then applies the uptime limit to old error logs. "upload_now" uploads to the
 * location passed in the intent. Any other action does nothing, and every branch swallows its own
 * exceptions.
 */
package com.melrolia.stbmonitor.queue;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.melrolia.stbmonitor.utility.DLog;
import com.melrolia.stbmonitor.utility.Utility;

public class STBUploadIntentService extends IntentService {

    private final String TAG = "STBUploadIntentService";
    private final String DROPBOX_PATH = "/data/system/dropbox/";

    public STBUploadIntentService() {
        super("STBUploadIntentService");
    }

    public STBUploadIntentService(String name) {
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

    /**
     * Once device uptime exceeds MAX_RETURN_INTERVAL, this drops the short queue and its backup a
     * single time. The "IF_OVER_UPLOAD_INTERVAL_TAG" preference acts as a latch: it is set to
     * "false" when the queues are removed and back to "true" whenever uptime is under the limit. A
     * non-numeric uptime string makes Long.valueOf throw, which the caller's catch absorbs.
     */
    private void shoudlReturnErrorLogs(Context ctx) {
        long dut_up_time = Long.valueOf(Utility.getDutUptime(ctx));
        if (dut_up_time > STBMonitorQueue.MAX_RETURN_INTERVAL) { // 30 days = 30*24*60*60 sec
            String fil_tag = LogCollection.getPreference(ctx,
                    "IF_OVER_UPLOAD_INTERVAL_TAG");
            if (fil_tag == null || !fil_tag.equals("false")) {
                LogCollection.setPreference(ctx,
                        "IF_OVER_UPLOAD_INTERVAL_TAG", "false");
                STBMonitorQueue.removeQue(STBMonitorQueue.SHORT_QUE);
                STBMonitorQueue.removeQue(STBMonitorQueue.SHORT_QUE_BACKUP);
            }
        } else
            LogCollection.setPreference(ctx, "IF_OVER_UPLOAD_INTERVAL_TAG",
                    "true");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "Service Destroyed.. ");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context ctx = this;
        String action = intent.getAction();

        if (action.equals("shortQue")) {
            // The preference is cleared before collection, so it is reset even if collect throws.
            LogCollection.setPreference(ctx, "start_alarm", "0");
            try {
                DLog.e(TAG, "Collect short queue....");
                LogCollection.collect(ctx, LogCollection.COL_SHORT_QUE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (action.equals("regularQue")) {
            try {
                // Record when the regular queue upload was started
                STBMonitorReceiver.saveRegularQueueUploadTime(ctx);
                DLog.e(TAG, "Collect regular queue....");
                LogCollection.collect(ctx, LogCollection.COL_REGULAR_QUE);
                // The uptime check runs only after a regular collection that did not throw.
                shoudlReturnErrorLogs(ctx);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (action.equals("upload_now")) {
            try {
                DLog.e(TAG,
                        "Collect short queue because of tester trigger....");
                // If the intent lacks the "save_now_location" extra, null is passed on.
                LogCollection.uploadNow(ctx,
                        intent.getStringExtra("save_now_location"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
