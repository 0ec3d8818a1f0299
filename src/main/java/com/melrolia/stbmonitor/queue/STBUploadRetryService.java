/*
 * Retries a pending upload once per service instance. onCreate starts a thread that calls
 * UploadAgent's self upload only when Utility.checkIfLocalQueueUpload returns false. The thread
 * then stops the service and clears Utility.bUploadRetryServiceStarted. Repeated start commands on
 * a running instance do not rerun the upload, because onCreate runs once per instance.
 */
package com.melrolia.stbmonitor.queue;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.melrolia.UploadAgentService.UploadAgent;
import com.melrolia.stbmonitor.utility.DLog;
import com.melrolia.stbmonitor.utility.Utility;

public class STBUploadRetryService extends Service {
    private final String TAG = "STBUploadRetryService";
    /**
     * The binder lets a client in the same process get this service object directly and call its
     * methods.
     */
    public class LocalBinder extends Binder {
        public STBUploadRetryService getService() {
            // Return this instance so clients can call public methods
            return STBUploadRetryService.this;
        }
    }

    public IBinder onBind(Intent intent) {
        DLog.i(TAG,"onBind....");
        return mBinder;
    }
    
    // This is the object that receives interactions from clients.
    private final IBinder mBinder = new LocalBinder();
    
    @Override
    public void onCreate() {
        super.onCreate();
        DLog.i(TAG,"onCreate....");
        // Upload on a separate thread to avoid blocking the service thread.
        Thread start = new Thread(){
            public void run(){
                STBUploadRetryService service = STBUploadRetryService.this;
                DLog.i(TAG, "Upload retry...");
                // An upload is attempted only when this check returns false. Otherwise the thread
                // just logs that there is nothing to upload.
                if (!Utility.checkIfLocalQueueUpload()) {
                    DLog.i(TAG, "network status changed, retry to upload...");
                    UploadAgent.getUploadAgent(service).startSelfUpload(service);
                }
                else
                    DLog.i(TAG, "network status changed(connected) and there is nothing to upload...");
                
                // The service stops itself from the worker thread once the attempt finishes, and
                // the started flag is cleared after the stop request.
                STBUploadRetryService.this.stopSelf();
                Utility.bUploadRetryServiceStarted = false;
            }
        };
        start.start();
    }

    @Override
    public void onDestroy() {
        DLog.i(TAG,"onDestroy....");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

}
