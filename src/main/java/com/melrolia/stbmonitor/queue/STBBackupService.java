/*
 * Copies each file listed in the short queue into the app's private dropbox folder. The copies
 * stay there until LogCollection deletes them after a short-queue collection. Work runs on the
 * IntentService worker thread, one intent at a time, and nothing in the intent is read.
 */
package com.melrolia.stbmonitor.queue;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.melrolia.stbmonitor.utility.DLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class STBBackupService extends IntentService {
	
	private final String TAG = "STBBackupService";
	private final String DROPBOX_PATH = "/data/system/dropbox/";

    public STBBackupService() {
        super("STBBackupService");
    }
    
	public STBBackupService(String name) {
		super(name);
	}

	/**
	 * Returns null, so clients cannot bind; the service only handles started intents.
	 */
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
		try {
		    // mkdir creates only the last folder level, and its result is not checked.
		    File backupFolder = new File("/data/data/com.ralneza.stbmonitor/dropbox/");
		    if (!(backupFolder.exists())) {
                backupFolder.mkdir();
            }
		    
		    int queSize = STBMonitorQueue.getSizeByQue(STBMonitorQueue.SHORT_QUE);
		    DLog.i(TAG, "queSize:" + queSize + "...");
		    
		    for (int i = 0; i < queSize; i++) {
                DropBoxData dData = STBMonitorQueue.getDbByQue(STBMonitorQueue.SHORT_QUE, i);
                File f = new File(dData.filePath);
                
                // Missing source files are logged and skipped; existing ones are copied under the
                // same name, overwriting an earlier copy.
                if (f.exists()) {
                    String dropboxFileName = f.getName();
                    String newDropboxFilePath = "/data/data/com.ralneza.stbmonitor/dropbox/" 
                                                + dropboxFileName;
                    copyfileEx(dData.filePath, newDropboxFilePath, false);			
                    DLog.i(TAG, "Backup dropbox file:" + dropboxFileName + "...");
                } else {
                    DLog.e(TAG, dData.filePath + "not exist! Backup dropbox file fails...");
                }
		    }
		} catch (Exception e) {
		    e.printStackTrace();
        }
		
	}

	/**
	 * Copies the file in 1024-byte chunks until read() returns -1. Exceptions are logged and not
	 * rethrown, so the caller goes on with the next file.
	 */
	private void copyfileEx(String srFile, String dtFile, boolean del){ 
		File f1;
		File f2;
		
		try { 
			f1 = new File(srFile); 
			f2 = new File(dtFile); 
			InputStream in = new FileInputStream(f1); 

			//For Overwrite the file. 
			OutputStream out = new FileOutputStream(f2); 

			byte[] buf = new byte[1024]; 
			int len; 
			while ((len = in.read(buf)) > 0){ 
				out.write(buf, 0, len); 
			} 
			in.close();
			out.close();
			DLog.d(TAG, "copy "+srFile+" to "+dtFile);
			if (del){
				f2.delete();
			}
		} catch (FileNotFoundException e) { 
			e.printStackTrace();
			DLog.d(TAG, "FileNotFoundException occurred when copy "+srFile+" to "+dtFile);
		} catch (IOException e) { 
			e.printStackTrace();
		} 
	}
}
