/*
 * Runs the upload agent's own upload of its pending files on the IntentService worker thread. The
 * intent's content is never read, so every start triggers the same upload.
 */
package com.melrolia.stbmonitor.apruploadagent;

import android.app.IntentService;
import android.content.Intent;

import com.melrolia.UploadAgentService.UploadAgent;
import com.melrolia.stbmonitor.utility.DLog;

/**
 * The service UploadHelper hands to the upload agent; the agent's upload of its pending files runs
 * here.
 */
public class UploadService extends IntentService {
    private final String TAG = "UploadService";

    public UploadService() {
        super("UploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        DLog.i(TAG, "upload pending files...");
        UploadAgent.getUploadAgent(this).startSelfUpload(this);
    }
}
