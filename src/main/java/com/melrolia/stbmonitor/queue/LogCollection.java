/*
 * Gathers crash and log files for one collection pass and hands them to UploadHelper for upload.
 * collect(Context,int) reads and then refreshes the stored last-upload time and sets uploadPolicy
 * from the user's consent. It then calls the three-argument collect, which copies the chosen
 * STBMonitorQueue queue into mFileList and, outside the regular queue, adds recent log files and
 * queued modem dumps to mOtherFileList. uploadNow gathers files of any age plus the modem ram
 * dumps found in the dropbox folder. The two static lists, mLastLogUploadTime and uploadPolicy are
 * shared between these methods, so the order of calls decides what each upload contains.
 */
package com.melrolia.stbmonitor.queue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.melrolia.stbmonitor.apruploadagent.UploadHelper;
import com.melrolia.stbmonitor.utility.DLog;
import com.melrolia.stbmonitor.utility.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;

public class LogCollection {
	private final static String TAG = "LogCollection";	

    /**
     * collect(Context,int) replaces this with ALLOW or NOT_ALLOW on every call, so DEVELOP only
     * applies until that method first runs.
     */
    public static int uploadPolicy = LogCollection.UP_POLICY_DEVELOP;
    /**
     * Holds the return of UploadHelper.start() from the last non-regular collect; regular-queue
     * uploads and uploadNow leave it unchanged.
     */
    public static int uploadResult = LogCollection.UP_RESULT_FAIL;
    public static int iShortQueAlarmStatus = 0;
    
	private final static String DROPBOX_PATH = "/data/system/dropbox/";
	private final static String TOMBSTONE_PATH = "/data/tombstones/";
    private final static String TRACES_PATH = "/data/anr/";
    private final static String EXSD_LOG_PATH = "/storage/sdcard1/logs/";
    private static final String LOG_PATH = "/data/";
    private static final String LAST_KMSG_PATH = "/data/system/dropbox/";
    private static final String LAST_ALOG_PATH = "/data/system/dropbox/";
    private static final String NEW_LOG_PATH = "/data/logs/";
    private static final String STATUS_FILE_PATH = "/data/data/com.ralneza.stbmonitor/";
    private static final String START_ALARM_FILE = "start_alarm.txt";
    private static final String SCAN_RESULT_FILE = "scan_result.txt";
    /**
     * Read once when the class loads, so every path built from it below is fixed from then on.
     */
    private static String SD_PATH = Environment.getExternalStorageDirectory().toString();
    private static String INSD_LOG_PATH = SD_PATH + "/logs/";
    private static final String MTK_AEE_EXP_PATH = "/data/aee_exp/";
    private static String MTK_LOG_PATH = SD_PATH + "/mtklog/";
    private static String MTK_MOBILE_LOG_PATH = SD_PATH + "/mtklog/mobilelog/";
    private static String MTK_AEE_EXP_LOG_PATH = "/data/vendor/mtklog/aee_exp/";
    private static String MTK_TAG_LOG_PATH = SD_PATH + "/mtklog/taglog/";
    private static String MTK_EXSD_PATH = "/mnt/m_external_sd";
    private static String MTK_EXSD_AEE_EXP_LOG_PATH = MTK_EXSD_PATH + "/mtklog/aee_exp/";
    private static String MTK_EXSD_MOBILE_LOG_PATH = MTK_EXSD_PATH + "/mtklog/mobilelog/";
    private static String SPRD_LOG_PATH = "/data/slog/";
    private static String SPRD_SD_LOG_PATH = SD_PATH + "/slog/";
    /**
     * collectOtherList overwrites this with the mount point found in /proc/mounts before each
     * scan.
     */
    private static String REAL_EX_SDCARD_PATH = Environment.getExternalStorageDirectory().toString();
    /**
     * Queued dropbox entries for the current pass; cleared before each queue is copied in.
     */
    private static ArrayList<DropBoxData> mFileList = new ArrayList<DropBoxData>();
    /**
     * Extra files sent with the queue; filled by collectOtherList, retrieveModemDumpfile and
     * retrieveAllRamdumpFileList.
     */
    private static ArrayList<File> mOtherFileList = new ArrayList<File>();
    /**
     * Kept as a string; while it equals "false", collect(Context,int) returns early for the
     * regular queue.
     */
    public static String mDmcRegularQue = "false";
    /**
     * Lower bound for the recent-file cutoff; 0 means no value has been loaded yet.
     */
    private static long mLastLogUploadTime = 0;
    
    public final static int UP_POLICY_DEVELOP = 0;
    public final static int UP_POLICY_USER_ALLOW = 1;
    public final static int UP_POLICY_USER_NOTALLOW= 2;
    public final static int UP_RESULT_SUCCESS = 0;
    public final static int UP_RESULT_FAIL = -1;
    public final static int UP_RESULT_CHECK_DONE = 2;
    
    /**
     * Caller codes accepted by both collect methods.
     */
    public final static int COL_SHORT_QUE = 0;
    public final static int COL_REGULAR_QUE = 1;
    public final static int COL_MANUAL_OP = 2;
    
    /**
     * Codes for collectOtherList; only CALLER_UPLOADNOW changes its behaviour.
     */
    public final static int CALLER_UPLOADNOW = 1;
    public final static int CALLER_SHORTQUE_COLLECTION = 2;
    public final static int CALLER_REGULARQUE_COLLECTION = 3;
	
	
    public static void collect(Context context, int caller){
        boolean collectFlag = false;
        
        try {
            // getPreference returns "" when nothing is stored, so the first run uses the current
            // time as the last upload time.
            String preTimeString = getPreference(context, "LastLogUploadTime");
            if (preTimeString != null && !(preTimeString.equals(""))){
                mLastLogUploadTime = Long.parseLong(preTimeString);
            }else {
                mLastLogUploadTime = Calendar.getInstance().getTimeInMillis();
            }
        } catch (Exception e) {
            DLog.e(TAG, "can't get last upload time...");
            e.printStackTrace();
        }
        
        // Written before any upload starts, so the next pass uses this pass's start time even if
        // the upload fails.
        setPreference(context, "LastLogUploadTime", String.valueOf(Calendar.getInstance().getTimeInMillis()));//store the latest upload time
        
        boolean isUserAgree = Utility.isUserAgreeUpload(context);
        if (isUserAgree) {
            uploadPolicy = UP_POLICY_USER_ALLOW;
            DLog.e(TAG, "uploadPolicy:UP_POLICY_USER_ALLOW");
        } else {
            uploadPolicy = UP_POLICY_USER_NOTALLOW;
            DLog.e(TAG, "uploadPolicy:UP_POLICY_USER_NOTALLOW");
        }
        
        // Here uploadPolicy can only be ALLOW or NOT_ALLOW. Only an allowed short queue takes this
        // branch; the else branch handles a refused short queue and all other callers.
        if ((caller == COL_SHORT_QUE) && (uploadPolicy != UP_POLICY_USER_NOTALLOW )){
            collectFlag = true ;
            collect(context, caller, null);
        } else
        {   
        	
            mFileList.clear();
            // collectFlag stays false here, so a refused short queue is dropped without any
            // upload.
            if (caller == COL_SHORT_QUE) {//user does not allow upload: drop the short queue
                STBMonitorQueue.removeQue(STBMonitorQueue.SHORT_QUE);
            } else {
                collectFlag = true;
            }
            // Checked after collectFlag is set, so a regular queue with the flag at "false"
            // uploads nothing.
            if ((caller == COL_REGULAR_QUE) && mDmcRegularQue.equals("false")){
                return;
            }
             
            if (collectFlag) {
                collect(context, caller, null);
            }
        }
    }
    
    
    /**
     * Copies the selected queue into mFileList, adds extra files unless uploads are refused,
     * starts the upload, and removes short-queue backups.
     */
    public static void collect(Context context, int caller, String fwdInfo) {
    	int queToRetrieve;

    	switch (caller) {
    	    case COL_SHORT_QUE:
    	        queToRetrieve = STBMonitorQueue.retrieveQue(STBMonitorQueue.SHORT_QUE);
    	        break;
    	    case COL_REGULAR_QUE:
    	        queToRetrieve = STBMonitorQueue.retrieveQue(STBMonitorQueue.REGULAR_QUE);
    	        break;
    	    // Manual operation reads the short queue, like COL_SHORT_QUE.
    	    case COL_MANUAL_OP:
    	        queToRetrieve = STBMonitorQueue.retrieveQue(STBMonitorQueue.SHORT_QUE);
    	        break;
    	    default:
    	        queToRetrieve = -1;
    	        break;
    	}
    	
    	if (queToRetrieve != -1){
    		mFileList.clear();
    		int queSize = STBMonitorQueue.getSizeByQue(queToRetrieve);
            DLog.e(TAG, "queSize:" + queSize);  
			
			// Only the short queue gives up when empty; a manual operation still uploads its extra
			// files with an empty queue list.
			if ((caller == COL_SHORT_QUE) && (queSize == 0)) {
			    DLog.e(TAG, "short queue size is 0, abandon upload...");
			    return;
			}
			
			for (int i = 0; i < queSize; i++) {
				DropBoxData dbData = STBMonitorQueue.getDbByQue(queToRetrieve, i);
				mFileList.add(dbData);
				DLog.e(TAG, "Add file path:" + dbData.filePath);
			}
        }
        
        // The regular queue sends only its queued entries, with no extra files, and does not
        // record the result in uploadResult.
        if (caller == COL_REGULAR_QUE) {
			DLog.e(TAG, "upload regular queue...");
			UploadHelper uploadHelper = new UploadHelper(context, mFileList, null, fwdInfo, caller);
            uploadHelper.start();
        } else {
            if ((uploadPolicy == UP_POLICY_DEVELOP) || (uploadPolicy == UP_POLICY_USER_ALLOW)) {
				// Not CALLER_UPLOADNOW, so only recent files are gathered here.
				collectOtherList(CALLER_SHORTQUE_COLLECTION);
				// Must run after collectOtherList, because that call clears mOtherFileList first.
				// COL_SHORT_QUE drains the short-queue dump list; any other caller drains the
				// regular one.
				retrieveModemDumpfile(caller);//add modem dump files collected from the queue
            } else {
                // Cleared so that files left over from an earlier pass are not sent when uploads
                // are refused.
                mOtherFileList.clear();
            }
            
            UploadHelper uploadhelper = new UploadHelper(context, mFileList, mOtherFileList, fwdInfo, caller);
            uploadResult = uploadhelper.start();
        }

        // Runs whatever the upload result. Maps each backed-up path to its copy, e.g.
        // "/data/system/dropbox/a.txt" becomes "/data/data/com.ralneza.stbmonitor/dropbox/a.txt",
        // the folder STBBackupService writes to. A failed delete is ignored.
        if (caller == COL_SHORT_QUE) {//remove the backup copies of the files in queue 11
            int size = STBMonitorQueue.getSizeByQue(STBMonitorQueue.SHORT_QUE_BACKUP);
            for (int i = 0; i < size; i++) {
                String backPath = STBMonitorQueue.getDbByQue(STBMonitorQueue.SHORT_QUE_BACKUP, i).filePath;
                String tempPath = backPath.replace("/data/system/dropbox/", "/data/data/com.ralneza.stbmonitor/dropbox/");
                File temp = new File(tempPath);
                temp.delete();
            }
        }
    }
	
	public static void genFileList(int caller){
	}

	
	/**
	 * @description:Load other related files into mOtherFileList
	 * @param caller CALLER_UPLOADNOW collects all files, any other value only recent ones
	 */
	public static void collectOtherList(int caller) {
	    boolean recentFileFlag = true;
	    
	    if (caller == CALLER_UPLOADNOW) {
	        recentFileFlag = false;
	    }
		
		// Starts from an empty list, so anything appended before this call is lost.
		mOtherFileList.clear();
		// Takes only files in /data/ whose names start with "alog", without descending into
		// subfolders.
		loadOtherFileList(LOG_PATH, "alog", recentFileFlag);
		loadOtherFileList(NEW_LOG_PATH, "", recentFileFlag);
		loadOtherFileListRecursive(MTK_MOBILE_LOG_PATH, "", recentFileFlag, true);
		loadOtherFileListRecursive(MTK_AEE_EXP_LOG_PATH, "", recentFileFlag, true);
		loadOtherFileListRecursive(MTK_TAG_LOG_PATH, "", recentFileFlag, true);
		loadOtherFileListRecursive(MTK_AEE_EXP_PATH, "", recentFileFlag, true);
		loadOtherFileListRecursive(SPRD_LOG_PATH, "", recentFileFlag, true);
		loadOtherFileListRecursive(SPRD_SD_LOG_PATH, "", recentFileFlag, true);
		// Resolved again on every call, so a card mounted after start-up is still scanned.
		REAL_EX_SDCARD_PATH = getRealSDCardPath();
        loadOtherFileListRecursive(REAL_EX_SDCARD_PATH + "/ramdump/", "", recentFileFlag, true);
	}
	
	/**
	 * Returns "" when the key is missing or the read throws.
	 */
	public static String getPreference(Context context, String name)
	{
	    String ret="";
	    try {
	        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
	        ret = preferences.getString(name, "");
	    } catch (Exception e) {
	        DLog.e(TAG, "can't get perference...");
	        e.printStackTrace();
	    }
	    return ret;
	}
	
	public static void setPreference(Context context, String name, String content)
	{
	    try {
	        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
	        // commit() writes synchronously; a failure is only logged.
	        preferences.edit().putString(name, content).commit();
	    } catch (Exception e) {
	        DLog.e(TAG, "can't get perference...");
	        e.printStackTrace();
	    }
	}

	/**
	 * Scans /proc/mounts line by line. For each line containing "dev/block/vold" it takes the
	 * second space-separated field, so "/dev/block/vold/x /mnt/ext vfat rw 0 0" gives "/mnt/ext".
	 * The last matching line wins. Returns "n/a" when nothing matches or reading fails before a
	 * match.
	 */
	public static String getRealSDCardPath()
	{
	    String path="n/a";
	    String sCurrentLine;
	    Process p = null;
	    InputStream is ;
	    InputStreamReader isr;
	    BufferedReader buffreader;
	    
	    try {
	        p = Runtime.getRuntime().exec("cat /proc/mounts");
	        is = p.getInputStream();  
	        isr = new InputStreamReader(is);  
	        buffreader = new BufferedReader(isr);  
	        while ((sCurrentLine = buffreader.readLine()) != null) {
	            if (sCurrentLine.contains("dev/block/vold")) {
	                path = sCurrentLine.split(" ")[1];
	                Log.i("TSM", "path: "+path);
	            }
	           }        
	        isr.close();  
	    } catch (Exception e){
	        return path;
	    } finally {
	        // Also closes the streams of the child process.
	        if (p != null)
	            p.destroy();
	    }

        return path;
	}
	
	/**
	 * Same scan as loadOtherFileListRecursive, but subfolders are skipped.
	 */
	private static void loadOtherFileList(String filePath, String fileName, boolean recentFileFlag){
	    loadOtherFileListRecursive(filePath, fileName, recentFileFlag, false);
	}
	
	/**
	 * filePath must end with "/" because entry names are appended to it directly. Adds matching
	 * files to mOtherFileList and, when recursive, scans subfolders with the same prefix and age
	 * rules.
	 */
	private static void loadOtherFileListRecursive(String filePath, String fileName, boolean recentFileFlag, boolean recursive){
	    File file = new File(filePath);
	    String[] files = file.list();
	    boolean isDirectory;
	    
	    DLog.e(TAG, "Load file list from" + filePath + " ...");
        
	    // list() gives null for a missing or unreadable folder, so that folder adds nothing.
	    if (files == null){
	    	DLog.e(TAG, "Can't get file list for:" + filePath + " ...");
	        return;
	    }
        
		long currentTime = Calendar.getInstance().getTimeInMillis();
		// Cutoff is now minus the short-queue interval minus 2 minutes (120000 ms).
		long comparedTime = (currentTime - STBMonitorReceiver.mShortQueInterval - 120000);
		
	    // Widens the window back to the last upload when that is older. Example: with a one-hour
	    // interval, the cutoff is now−3720000 ms; a last upload at now−7200000 moves the cutoff to
	    // that time. A more recent upload leaves the cutoff unchanged.
	    if(comparedTime > mLastLogUploadTime && mLastLogUploadTime!= 0){
            comparedTime = mLastLogUploadTime;
            DLog.e(TAG, "mLastLogUploadTime:" + mLastLogUploadTime);
        }
		
		if (!fileName.isEmpty()) {
			for(int i = 0; i< files.length; i++){
				// A prefix match. The same prefix is passed to subfolders, so files below them
				// must also start with it.
				if (files[i].indexOf(fileName) == 0) {
					File tmpFile = new File(filePath + files[i]);
					isDirectory = tmpFile.isDirectory();
					
					if (false == isDirectory) { 
					    if (recentFileFlag) {//only the files modified after comparedTime will be uploaded
					        // A file modified exactly at the cutoff is kept.
					        if (tmpFile.lastModified() < comparedTime) {
					            continue;
					        }
					    }
						mOtherFileList.add(tmpFile);
						DLog.e(TAG, "Add file:" + filePath + files[i] + " into file list...");
					} else {
					    if (recursive) {
					        loadOtherFileListRecursive(filePath + files[i] + "/", fileName, recentFileFlag, recursive);
							DLog.e(TAG, "Add directory:" + filePath + files[i] + " into file list...");
						} else {
							DLog.e(TAG, "Not add directory:" + filePath + files[i] + " into file list...");
						}
					}
				}
			}
		} else {
			// With an empty name filter, every file is taken, subject only to the age check.
			for(int i = 0; i < files.length; i++){
				File tmpFile = new File(filePath + files[i]);
				isDirectory = tmpFile.isDirectory();
				
				if (false == isDirectory) { 
				    if (recentFileFlag) {//only the files modified after comparedTime will be uploaded
                        if (tmpFile.lastModified() < comparedTime) {
                            continue;
                        }
                    }
					mOtherFileList.add(tmpFile);
					DLog.e(TAG, "Add file:" + filePath + files[i] + " into file list...");
				} else {
				    if (recursive) {
						loadOtherFileListRecursive(filePath + files[i] + "/", fileName, recentFileFlag, recursive);
						DLog.e(TAG, "Add directory:" + filePath + files[i] + " into file list...");
					} else {
						DLog.e(TAG, "Not add directory:" + filePath + files[i] + " into file list...");
					}
				}			
			}
		}
	}
	
	/**
	 * Adds the modem dump file for each dropbox entry named "MDLOGGER_FINISH_MEMORY_DUMP@…" with
	 * exactly one "@". It does not clear mOtherFileList, so it is called after collectOtherList.
	 */
	private static void retrieveAllRamdumpFileList() {
		File file = new File(DROPBOX_PATH);
        String[] files = file.list();
        
        DLog.e(TAG, "Load retrieve all ramdump file list...");
        
        if (files == null){
        	DLog.e(TAG, "Can't get file ramdump file list...");
            return;
        }

		for(int i = 0; i< files.length; i++){
			File tmpFile = new File(DROPBOX_PATH + files[i]);
			boolean isDirectory = tmpFile.isDirectory();

			if (false == isDirectory) {
				String prefix[] = files[i].split("@");
				if ((prefix.length == 2) && (prefix[0].equals("MDLOGGER_FINISH_MEMORY_DUMP"))) {
				    File f = null;
                    String path = STBMonitorQueue.checkModemDumpFile(DROPBOX_PATH + files[i]);
                    
                    // checkModemDumpFile returns "" when it has no file for the entry, and that
                    // entry is skipped.
                    if(!path.equals("")){
                        f = new File(path);	
                        mOtherFileList.add(f);
                        DLog.e(TAG, "Add ram dump file:" + path + " into file list...");
                    }					
				}
			} else {
				DLog.e(TAG, "Not add directory:" + DROPBOX_PATH + files[i] + " into ram dump file list...");
			}	
		}	
	}
	
	/**
	 * Moves every pending modem dump path into mOtherFileList. It clears the source list
	 * afterwards, so each path is uploaded only once.
	 */
	public static void retrieveModemDumpfile(int caller){
	 	File file = null;

    	if (caller == COL_SHORT_QUE) {
            int modemDumpQueSQSize = STBMonitorQueue.modemDumpFilesSQ.size(); 	    
            DLog.e(TAG, "retrieveModemDumpfile SQ size:" + modemDumpQueSQSize);
            
    		for (int i = 0; i < modemDumpQueSQSize; i++) {
        		file = new File(STBMonitorQueue.modemDumpFilesSQ.get(i));
				mOtherFileList.add(file);
        		DLog.e(TAG, "retrieveModemDumpfile path(SQ):" + STBMonitorQueue.modemDumpFilesSQ.get(i));
    		}
    		STBMonitorQueue.modemDumpFilesSQ.clear();
    	} else {
    	    int modemDumpQueRQSize = STBMonitorQueue.modemDumpFilesRQ.size();
    		
    	    DLog.e(TAG, "retrieveModemDumpfile RQ size:" + modemDumpQueRQSize);
    	    
    		for (int j = 0; j < modemDumpQueRQSize; j++) {
        		file = new File(STBMonitorQueue.modemDumpFilesRQ.get(j));
				mOtherFileList.add(file);
        		DLog.e(TAG, "retrieveModemDumpfile path(RQ):" + STBMonitorQueue.modemDumpFilesRQ.get(j));
    		}
    		STBMonitorQueue.modemDumpFilesRQ.clear();
    	}
	}
	
	/**
	 * Manual upload: collects log files of any age and all modem ram dumps, then sends the dropbox
	 * files together with the regular queue. It does not update the stored last-upload time or
	 * uploadResult.
	 */
	public static void uploadNow(Context context, String fwdInfo) {
		collectOtherList(CALLER_UPLOADNOW);
		retrieveAllRamdumpFileList();
		new UploadHelper(context, STBMonitorQueue.retrieveDropboxFiles(), mOtherFileList, fwdInfo, COL_MANUAL_OP,
	                         STBMonitorQueue.getQue(STBMonitorQueue.REGULAR_QUE)).start();
	}
}
