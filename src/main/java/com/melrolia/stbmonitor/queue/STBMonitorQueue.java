/*
 * Keeps two in-memory lists of dropbox error records, a short queue and a regular queue. Each list
 * is mirrored by an append-only text file under the app's data folder, so queued records can be
 * reloaded after the process restarts. Callers add records with add and read them with getQue,
 * getDbByQue or getSizeByQue. They hand a batch off with retrieveQue, which moves a list into its
 * backup list and deletes that queue's files. Most of these calls first ask checkQueStatus whether
 * the list may be stale; if so, restoreQue rebuilds it from disk. For MDLOGGER_FINISH_MEMORY_DUMP
 * records, the ramdump path the record names is also collected into modemDumpFilesSQ or
 * modemDumpFilesRQ. All state is static and shared by every caller.
 */
package com.melrolia.stbmonitor.queue;

import android.os.Build;
import android.os.SystemClock;

import com.melrolia.stbmonitor.report.APRReport;
import com.melrolia.stbmonitor.utility.DLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

public class STBMonitorQueue {
    private static final String TAG = "STBMonitorQueue";
	/**
	 * Set to elapsed realtime on each add call.
	 */
	private static long lastUpdateTime;
	private static final String DROPBOX_PATH = "/data/system/dropbox/";
	public static final String IF_OVER_UPLOAD_INTERVAL_TAG = "IF_OVER_UPLOAD_INTERVAL_TAG";
	/**
	 * checkModemDumpFile reads a dump note from here when the dropbox copy is gone, keeping the
	 * same file name. removeQue(SHORT_QUE) empties this folder.
	 */
	public static final String DROPBOX_BACKUP_PATH = "/data/data/com.ralneza.stbmonitor/dropbox/";
	/**
	 * One record per line, in the form filePath;versionCode;versionName;packageName, as written by
	 * writeFile.
	 */
	public static final String SHORT_QUE_PATH = "/data/data/com.ralneza.stbmonitor/shortque.txt";
	public static final String REGULAR_QUE_PATH = "/data/data/com.ralneza.stbmonitor/regularque.txt";
	private static final String POWERON_CAUSE_PATH = "/proc/poweroncause";
	
	/**
	 * When this file exists, readFile reads it instead of the main queue file. restoreQue and
	 * clearFile delete it.
	 */
	public static final String SHORT_QUE_BACKUP_PATH = "/data/data/com.ralneza.stbmonitor/shortque_backup.txt";
	public static final String REGULAR_QUE_BACKUP_PATH = "/data/data/com.ralneza.stbmonitor/regularque_backup.txt";
	
	/**
	 * The short and regular lists often hold the same DropBoxData objects, because add and
	 * refreshQue put one instance into both.
	 */
	private static ArrayList<DropBoxData> shortQueue=new ArrayList<DropBoxData>();
	private static ArrayList<DropBoxData> regularQueue=new ArrayList<DropBoxData>();
	
	/**
	 * These hold the snapshot taken by retrieveQue. They are reached with the codes
	 * SHORT_QUE_BACKUP and REGULAR_QUE_BACKUP and exist only in memory.
	 */
	private static ArrayList<DropBoxData> shortQueueBackup=new ArrayList<DropBoxData>(); 
	private static ArrayList<DropBoxData> regularQueueBackup=new ArrayList<DropBoxData>();
	
	/**
	 * Ramdump paths for dump records, one list per queue. Each list is cleared whenever its queue
	 * is reloaded or removed.
	 */
	public static ArrayList<String> modemDumpFilesSQ=new ArrayList<String>();
	public static ArrayList<String> modemDumpFilesRQ=new ArrayList<String>();
	
	/**
	 * Queue type codes. checkQueStatus, readFile, clearFile and writeFile treat any code other
	 * than SHORT_QUE as the regular queue.
	 */
	public static final int SHORT_QUE = 1;
	public static final int REGULAR_QUE = 2;
	public static final int SHORT_QUE_BACKUP = 11;
	public static final int REGULAR_QUE_BACKUP = 12;
	public static final int QUE_ALL = 10;
	private static final String QUE_FILE_PATH = "/data/data/com.ralneza.stbmonitor/";
	public static final long SHORT_QUE_TIEE_INTERVAL = 30*1000; //30sec
	public static final long REGULAR_QUE_TIEE_INTERVAL = 60*1000; //60sec
	/**
	 * Counted in seconds, unlike the millisecond intervals above: 30*24*60*60 = 2,592,000.
	 */
	public static final long MAX_RETURN_INTERVAL = 30 * 24 * 60 * 60; //30days
	
	/**
	 * Filled on first use by initErrorSet. refreshQue queues only dropbox files whose tag is in
	 * this set.
	 */
	static public HashSet<String> validTags = new HashSet<String>(); //accept error

	
	static public HashSet<String> kernelValidTags = new HashSet<String>(); //accept error
	/**
	 * A one-shot flag. The next checkQueStatus call consumes it, whichever queue it asks about, so
	 * only that one queue is forced to reload.
	 */
	static public boolean processRestart =false;
	
	/**
	 * Holds the largest timeTAG among kernel-class entries seen by refreshQue.
	 */
	private static long mLastErrorUpdateTime = 0;
	
	/**
	 * Fills the tag set on first call, then tests membership.
	 */
	public static boolean checkDataValidity(String tag){
		initErrorSet();
		
		if (validTags.contains(tag)){
			return true;
		}else{
			return false;
		}

	}
	
	public static boolean checkKernelError(String tag){
		initKernelErrorSet();
		
		if (kernelValidTags.contains(tag)){
			return true;
		}else{
			return false;
		}

	}
	
	public static void initErrorSet(){
		// The size check fills the set only once, so any tag added by other code before the first
		// call would stop these defaults from ever being loaded.
		if (validTags.size()==0){
			validTags.add("system_app_wtf");
			validTags.add("data_app_wtf");
			validTags.add("system_server_wtf");
			validTags.add("PFM");
			validTags.add("system_app_crash");
			
			validTags.add("system_app_anr");
			validTags.add("system_app_native_crash");
			validTags.add("data_app_native_crash");
			validTags.add("SYSTEM_TOMBSTONE");
			validTags.add("data_app_crash");
			validTags.add("data_app_anr");
			validTags.add("data_app_wtf");
			validTags.add("system_server_anr");
			validTags.add("system_server_watchdog");
			validTags.add("FRAMEWORK_REBOOT");
			
			validTags.add("MDLOGGER_CRASHED");
			validTags.add("MDLOGGER_RESTART");
			validTags.add("MODEM_FATAL_ERROR");
			
			validTags.add("POWER_CUT");
			validTags.add("SMPL_RESET");
			validTags.add("MDLOGGER_FINISH_MEMORY_DUMP");
			validTags.add("MDLOGGER_FIHSSR");
			validTags.add("PFS");
			validTags.add("HOST_RAMDUMP");

			validTags.add(APRReport.OtherExceptionSet.user_FB.toString());
		}
		
	}
	
	public static void initKernelErrorSet(){
		// Fills the set only while it is empty, the same way initErrorSet does.
		if (kernelValidTags.size()==0){
			kernelValidTags.add("SYSTEM_RESTART");
			kernelValidTags.add("KERNEL_PANIC");
			kernelValidTags.add("MODEM_FATAL_ERROR");
			kernelValidTags.add("UNKNOWN_RESET");
			kernelValidTags.add("POWER_CUT");
			kernelValidTags.add("SMPL_RESET");
			kernelValidTags.add("HOST_RAMDUMP");
			
			kernelValidTags.add("system_server_watchdog");
			kernelValidTags.add("system_server_crash");
			kernelValidTags.add("last_alog_events");
			kernelValidTags.add("last_alog_main");
			kernelValidTags.add("last_alog_radio");
			kernelValidTags.add("last_alog_system");
			kernelValidTags.add("PFS");
		}		
	}
	
	public static void add(DropBoxData data){
		lastUpdateTime = SystemClock.elapsedRealtime();
		
		// Only the short queue's status is checked, but both queues are restored. Restoring runs
		// first because restoreQue clears the list; the new record is then appended to both memory
		// and file, keeping them in step.
		if(!checkQueStatus(SHORT_QUE)){
			restoreQue(SHORT_QUE);
			restoreQue(REGULAR_QUE);
		}	
		// Runs before writeFile because it may add ".txt" to data.filePath, and the stored line
		// must carry that final path.
		checkModemDumpFile(data, 0);		
		
		shortQueue.add(data);
		regularQueue.add(data);
		
		writeFile(SHORT_QUE,data);
		writeFile(REGULAR_QUE,data);
	}
	
	/**
	 * Any queType other than SHORT_QUE lands in the regular list and file. checkModemDumpFile gets
	 * the raw code, so a backup code such as 11 records no dump path.
	 */
	public static void add(DropBoxData data,int queType){
		lastUpdateTime = SystemClock.elapsedRealtime();
		
		if(!checkQueStatus(queType)){
			restoreQue(queType);
		}	
		checkModemDumpFile(data, queType);
			
		if(queType==SHORT_QUE){
			shortQueue.add(data);
			writeFile(SHORT_QUE,data);
		}else{
			regularQueue.add(data);
			writeFile(REGULAR_QUE,data);
		}		
	}
	
	/**
	 * Returns the dump path read from the given note file, or "" on null or failure, never null.
	 */
	public static String checkModemDumpFile(String filePath){
		// check the modem dump file	
		try{
			String modemDumpPath = readModemDumpFile(filePath);
			if (modemDumpPath == null)
				return "";
			if (!modemDumpPath.isEmpty()) {
				DLog.e(TAG, "get modem dump file path:" + modemDumpPath);
				return modemDumpPath;
			} else {
				DLog.e(TAG, "can't get modem dump file path...");
				return "";
			}			
		}catch(Exception e){
			DLog.e(TAG, "checkModemDumpFile fail...");
			e.printStackTrace();
		}	
		return "";
	}

	/**
	 * Only MDLOGGER_FINISH_MEMORY_DUMP records are handled. queType 0 sends the path to both dump
	 * lists, and SHORT_QUE or REGULAR_QUE to one. Any other code records nothing.
	 */
	public static void checkModemDumpFile(DropBoxData data, int queType){
		if (data==null) {
			DLog.e(TAG, "data is null in checkModemDumpFile");
			return;
		}
		
		if (data.tag==null){
			DLog.e(TAG, "data.tag is null in checkModemDumpFile");
			return;
		}
		
		// check the modem dump file		
		try{
			if (data.tag.equals("MDLOGGER_FINISH_MEMORY_DUMP"))
			{
				if(data.filePath.indexOf(".txt")<0&&data.filePath.indexOf(".lost")<0){
					data.filePath = data.filePath + ".txt";
				}
				
				String tag=data.filePath;
				File temp = new File(data.filePath);
				
				// If the dropbox copy has gone, the same file name under DROPBOX_BACKUP_PATH is
				// read instead.
				if(!temp.exists()){
					tag=data.filePath.replace(DROPBOX_PATH, DROPBOX_BACKUP_PATH);
				}
				
				String modemDumpPath = readModemDumpFile(tag);
				if (modemDumpPath == null)
					return;
				if (!modemDumpPath.isEmpty()) {
					if(queType==SHORT_QUE){
						modemDumpFilesSQ.add(modemDumpPath);
					}else if(queType==REGULAR_QUE){
						modemDumpFilesRQ.add(modemDumpPath);
					}else if(queType==0) { // add both short queue and regular queue
						modemDumpFilesSQ.add(modemDumpPath);
						modemDumpFilesRQ.add(modemDumpPath);
					}
					DLog.e(TAG, "get modem dump file path:" + modemDumpPath);
				}else {
					DLog.e(TAG, "can't get modem dump file path...");
				}
				
			}
		}catch(Exception e){
			DLog.e(TAG, "checkModemDumpFile fail...");
			e.printStackTrace();
		}		
	}

	/**
	 * Returns true when the in-memory list can be used as it is, and false when the caller should
	 * call restoreQue. For example, an empty short list with a 120-byte shortque.txt returns
	 * false, so the persisted records get loaded.
	 */
	public static boolean checkQueStatus(int queType){
		if(processRestart){
			String tag="";
			
			if (queType == SHORT_QUE) {
				tag="shortQue";
				// A restart invalidates what is in memory, so the list and its dump paths are
				// dropped before false is returned.
				shortQueue.clear();
				modemDumpFilesSQ.clear();
			}else{
				tag="regularQue";
				regularQueue.clear();
				modemDumpFilesRQ.clear();
			}
			
			DLog.e(TAG, "APP had been restarted, restore queue:" + tag);
			processRestart=false;
			
			return false;
		}
		
		String checkPath="";
		int size=0;
		boolean fileChecked=false;
		
		if(queType==SHORT_QUE){
			checkPath=SHORT_QUE_PATH;
			size=shortQueue.size();
		}else{
			checkPath=REGULAR_QUE_PATH;
			size=regularQueue.size();
		}
		
		// An empty list next to a non-empty file means the records were saved but not loaded. A
		// missing or empty file means there is nothing to reload.
		if(size==0){
			File f = new File(checkPath);
			if(f.exists()){
				if(f.length()>0)
					fileChecked = false;
				else
					fileChecked = true;
			}else{
				fileChecked = true;
			}
		}else if(size==1){
			try{
				DropBoxData data=null;
				
				if(queType==SHORT_QUE){
					data = shortQueue.get(0);
				}else{
					data = regularQueue.get(0);
				}
				
				if (data!=null &&data.tag.indexOf("wtf")>=0) {
					if(data.packageName.indexOf("com.ralneza.stbmonitor")>=0){
						File f = new File(checkPath);
						if(f.exists()){
							if(f.length()>0)
								fileChecked = false;
							else
								fileChecked = true;
						}else{
							fileChecked = true;
						}							
					}else{
						fileChecked = true;
					}
				}else {					
					fileChecked = true;
				}
				
			}catch(Exception e){
				e.printStackTrace();
				fileChecked = true;
			}	
		}else{
			fileChecked = true;
		}	
		
		return fileChecked;
	} 
	
	
	/**
	 * Creates the data folder if it is missing. Reads the backup file when present, otherwise the
	 * main queue file. Returns an empty list, not null, when neither can be read.
	 */
	public static ArrayList<String> readFile(int queType){
		BufferedReader in =null;
		ArrayList<String> datas = new ArrayList<String>();
		
		File basicFolder = new File(QUE_FILE_PATH);
		
		if (!basicFolder.exists()) {
			basicFolder.mkdirs();
		}		
		
		File file = null;
		String queuePath ="";
		if(queType==SHORT_QUE){
			file = new File(SHORT_QUE_BACKUP_PATH);
			if (file.exists()){
				queuePath = SHORT_QUE_BACKUP_PATH;
			}else {
				DLog.e(TAG, "Can't get short que backup restore file...");
				queuePath = SHORT_QUE_PATH;				
			}
		}else{
			file = new File(REGULAR_QUE_BACKUP_PATH);
			if (file.exists()){
				queuePath = REGULAR_QUE_BACKUP_PATH;
			}else {
				DLog.e(TAG, "Can't get regular que backup restore file...");
				queuePath = REGULAR_QUE_PATH;				
			}
		}		
		
		try {
			file = new File(queuePath);
			in =  new BufferedReader(new FileReader(file));
			String data = null;
			
			while ((data = in.readLine()) != null) {
				datas.add(data);
			}
		}catch(FileNotFoundException t){
			DLog.e(TAG, "FileNotFoundException("+queuePath+") error for reading dropbox record...");
			
		}catch(IOException e){
			DLog.e(TAG, "IOException("+queuePath+") error for reading dropbox record...");
		}finally{
			try{
				if (in != null) {
					in.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}									
		}
		
		return datas;
	}
	
	/**
	 * The first line of the dump note names the ramdump path. If that line is the tag itself or
	 * missing, or the read fails, the newest file in the ramdump folder is used instead.
	 */
	public static String readModemDumpFile(String filePath){
		BufferedReader in =null;
		String modemDumpPath = "";
		
		File file = null;
		String queuePath = filePath;
		try {
			file = new File(queuePath);
			in =  new BufferedReader(new FileReader(file));
			String data = null;
			
			data = in.readLine();
			if (data == null || data.equals("MDLOGGER_FINISH_MEMORY_DUMP"))
				modemDumpPath = "";
			else 
				modemDumpPath = data;
			
		}catch(FileNotFoundException t){
			DLog.e(TAG, "FileNotFoundException("+queuePath+") error for reading modem dump file...");
			t.printStackTrace();
			
		}catch(IOException e){
			DLog.e(TAG, "IOException("+queuePath+") error for reading modem dump file...");
			e.printStackTrace();
		}finally{
			try{
				if (in != null) {
					in.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}									
		}
		
		// Fallback: picks the entry with the latest lastModified in the ramdump folder, which
		// moved to /data/vendor/ramdump/ from SDK 28 on. For example, with a at time 100 and b at
		// time 300, b wins. idx starts at 0, so the first entry is used when no timestamp is above
		// 0.
		if (modemDumpPath.equals("")) { // try again to get latest from /data/ramdump
			String path = "";
			if(Build.VERSION.SDK_INT >= 28){
				path = "/data/vendor/ramdump/"; 
			}else{
				path = "/data/ramdump/";
			}
			
			int idx = 0;
			long latest = 0;
			File fList = new File(path);
			String[] chList = fList.list();
		
			for (int i=0; i < chList.length; i++) { //search the latest of file
				File f = new File(path + chList[i]);
				long time = f.lastModified();
				if (time > latest) {
					latest = time;
					idx = i;
				}
			}
			
			modemDumpPath = path + chList[idx];
		}
		
		return modemDumpPath;
	}
	
	public static DropBoxData getDbByQue(int queType,int index){	
		try{
			// checkQueStatus sends any non-short code through the regular branch, so asking for a
			// backup queue can also reload the regular queue.
			if(!checkQueStatus(queType)){
				restoreQue(queType);
			}			
			
			switch(queType){
				case SHORT_QUE:
					return shortQueue.get(index);
				case REGULAR_QUE:
					return regularQueue.get(index);
				case SHORT_QUE_BACKUP:
					return shortQueueBackup.get(index);
				case REGULAR_QUE_BACKUP:
					return regularQueueBackup.get(index);
				default:
					return null;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Returns -1 for an unknown code or a failure, never throws.
	 */
	public static int getSizeByQue(int queType){	
		try{
			if(!checkQueStatus(queType)){
				restoreQue(queType);
			}		
			
			switch(queType){
				case SHORT_QUE:
					return shortQueue.size();
				case REGULAR_QUE:
					return regularQueue.size();
				
				case SHORT_QUE_BACKUP:
					return shortQueueBackup.size();
				case REGULAR_QUE_BACKUP:
					return regularQueueBackup.size();
				default:
					return -1;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return -1;
	}	
	
	/**
	 * Returns the live list, not a copy, so a caller's changes alter the queue. Unknown codes
	 * return null.
	 */
	public static ArrayList<DropBoxData> getQue(int queType){
		if(!checkQueStatus(queType)){
			restoreQue(queType);
		}	
		
		switch(queType){
			case SHORT_QUE:
				return shortQueue;
			case REGULAR_QUE:
				return regularQueue;
			
			case SHORT_QUE_BACKUP:
				return shortQueueBackup;
			case REGULAR_QUE_BACKUP:
				return regularQueueBackup;
			default:
				return null;
		}
	}
	
	public static void removeQue(int queType){
		try{		
			switch(queType){
				case SHORT_QUE:
					shortQueue.clear();
					clearFile(SHORT_QUE);
					// Only removing the short queue also deletes every file in
					// DROPBOX_BACKUP_PATH. Backup queues are cleared only in memory.
					modemDumpFilesSQ.clear(); // clear modem ramdump paths, and dropbox files
					clearBackupDropboxFile(); 
					break;
				case REGULAR_QUE:
					regularQueue.clear();
					clearFile(REGULAR_QUE);
					modemDumpFilesRQ.clear(); 
					break;
				
				case SHORT_QUE_BACKUP:
					shortQueueBackup.clear();
					break;
				case REGULAR_QUE_BACKUP:	
					regularQueueBackup.clear();	
					break;
				default:
					break;
			}	
		}catch(Exception e){
			e.printStackTrace();
		}	
		
	}

	/**
	 * Hands off the current batch. The list is shallow-cloned into its backup, then emptied and
	 * its files deleted, and the backup code is returned for reading. Dump path lists are left as
	 * they are.
	 */
	public static int retrieveQue(int queType){	
		if(!checkQueStatus(queType)){
			restoreQue(queType);
		}	
		
		switch(queType){
			case SHORT_QUE:
				try{	
					// Clearing before the new clone is assigned empties the old backup object, so
					// a caller still holding it from getQue sees it empty.
					shortQueueBackup.clear();
					shortQueueBackup=(ArrayList<DropBoxData>)shortQueue.clone();
					shortQueue.clear();
					clearFile(SHORT_QUE);
					
					return SHORT_QUE_BACKUP;
				}catch(Exception e){
					e.printStackTrace();
					
					return -1;
				}				
				
			case REGULAR_QUE:
				try{
					regularQueueBackup.clear();
					regularQueueBackup=(ArrayList<DropBoxData>)regularQueue.clone();
					regularQueue.clear();
					clearFile(REGULAR_QUE);
					
					return REGULAR_QUE_BACKUP;					
				}catch(Exception e){
					e.printStackTrace();
					
					return -1;
				}
			default:
				break;			
		}
		
		return -1;
	}
	
	/**
	 * Deletes both the main and the backup file of the queue. Any code other than SHORT_QUE
	 * selects the regular files.
	 */
	public static void clearFile(int queType){
		File file = null;
		String queuePath ="";
		String backupPath="";
				
		if(queType==SHORT_QUE){
			queuePath = SHORT_QUE_PATH;	
			backupPath=SHORT_QUE_BACKUP_PATH;
		}else{
			queuePath = REGULAR_QUE_PATH;	
			backupPath=REGULAR_QUE_BACKUP_PATH;
		}				
			
		file = new File(queuePath);
		file.delete();
		
		file = new File(backupPath);
		file.delete();		
	}
	
	public static void clearBackupFile(int queType){		
		File file = null;
		String backupPath="";
				
		if(queType==SHORT_QUE){			
			backupPath=SHORT_QUE_BACKUP_PATH;
		}else{			
			backupPath=REGULAR_QUE_BACKUP_PATH;
		}				
			
		file = new File(backupPath);
		file.delete();		
	} 
	
	/**
	 * Deletes each entry directly inside DROPBOX_BACKUP_PATH.
	 */
	public static void clearBackupDropboxFile(){		
		File file = null;
		String backupPath= DROPBOX_BACKUP_PATH;
					
			
		file = new File(backupPath);
		String[] chList = file.list();
		for (int i=0; i < chList.length; i++) {
			File del = new File(DROPBOX_BACKUP_PATH + chList[i]);
			del.delete();		
		}
	} 
	
	/**
	 * Scans the dropbox folder and appends each accepted entry to both lists, whatever queType is
	 * given. It writes no queue file, so these entries are held in memory only.
	 */
	public static void refreshQue(int queType){
		String[] list = new File(DROPBOX_PATH).list();
		
		for(int i=0;i<list.length;i++){		
			DropBoxData data = new DropBoxData();
			String[] temp = list[i].split("@");
			
			if(!(temp.length == 2)||temp[0].indexOf("event_")==0)
				continue;	
			
			if(!checkDataValidity(temp[0])){
				continue;
			}
			
			data.tag=temp[0];
			data.timeTAG = Long.parseLong(temp[1].substring(0, temp[1].indexOf(".")));
			data.filePath=DROPBOX_PATH+list[i];
			
			shortQueue.add(data);
			regularQueue.add(data);
			
			// Because checkDataValidity is tested first, only tags in both sets reach APRReport
			// here. POWER_CUT does, while KERNEL_PANIC never does.
			if(checkKernelError(temp[0])){ // for APR
				APRReport.getAPRReport().addDropboxEntry(data);
				if(data.timeTAG > mLastErrorUpdateTime) {
					mLastErrorUpdateTime = data.timeTAG;
				}
			}				
			
			DLog.e(TAG, "Add data:"+list[i]+" into queue...");
		}
	}
	
	/**
	 * Rebuilds the list from the queue file, which holds every queued record, so a list that was
	 * already loaded is not doubled. A malformed line is logged and skipped, so one bad record
	 * never stops the rest.
	 */
	public static void restoreQue(int queType){
		ArrayList<String> queues = new ArrayList<String>();
		String tag ="";
		if(queType==SHORT_QUE){
			queues = readFile(SHORT_QUE);
			tag="shortQue";
			shortQueue.clear();
			modemDumpFilesSQ.clear();
		}else{
			queues = readFile(REGULAR_QUE);
			tag="regularQue";
			regularQueue.clear();
			modemDumpFilesRQ.clear();
		}			

		if (queues == null) {
			DLog.e(TAG, "restoreQue fail...");
			return;
		}			
			
		for(int j=0;j<queues.size();j++){
			try{
				String[] temps;
				DropBoxData dd = new DropBoxData();
				temps = queues.get(j).split(";");
				
				if(temps==null){
					DLog.e(TAG, "data format incorrect:"+queues.get(j));
					continue;
				}
				
				String[] temp = temps[0].split("@");
				
				if(!(temp.length == 2)){
					continue;
				}	
				
				temp[0]=temp[0].substring(temp[0].lastIndexOf("/")+1);
				
				DLog.e(TAG, "restore data:"+queues.get(j)+" into "+tag+" queue...");
					
				
				dd.tag=temp[0];	
				
				if(temp[1].indexOf(".")<0)
					dd.timeTAG = Long.parseLong(temp[1]);
				else
					dd.timeTAG = Long.parseLong(temp[1].substring(0, temp[1].indexOf(".")));
				
				dd.filePath=temps[0];
				
				
				// With fewer than four fields, the version and package stay unset. A null field
				// written by writeFile comes back as the text "null".
				if(temps.length>=4){
					dd.versionCode= temps[1];
					dd.versionName= temps[2];
					dd.packageName= temps[3];
				}else{
					DLog.e(TAG, "the length of data:"+temps.length);
				}		
				
				if(queType==SHORT_QUE){
					shortQueue.add(dd);
					checkModemDumpFile(dd, SHORT_QUE);
				}else{
					regularQueue.add(dd);
					checkModemDumpFile(dd, REGULAR_QUE);
				}
			
			}catch(Exception e){
				DLog.e(TAG, "restore:parsing "+queues.get(j)+" fails...");
				e.printStackTrace();
			}		
		}
		
		//clear backup file
		if(queType==SHORT_QUE){
			clearBackupFile(SHORT_QUE);
		}else{
			clearBackupFile(REGULAR_QUE);
		}	
		
	}
	
	/**
	 * Creates the data folder if needed and appends one line in append mode. A failure is only
	 * logged, so the list in memory and the file can then differ.
	 */
	public static void writeFile(int queType,DropBoxData data){
		BufferedWriter out=null;

		File basicFolder = new File(QUE_FILE_PATH);
		
		if (!basicFolder.exists()) {
			basicFolder.mkdirs();
		}
		
		String queuePath ="";
		if(queType==SHORT_QUE)
			queuePath=SHORT_QUE_PATH;
		else
			queuePath=REGULAR_QUE_PATH;
		
		try {
			out = new BufferedWriter(new FileWriter(queuePath,true));
			String record="";
			// Fields are joined with ';' and not escaped; restoreQue splits on the same character.
			record=data.filePath+";"+data.versionCode+";"+data.versionName+";"+data.packageName+"\n";
			out.write(record);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			DLog.e(TAG, "Write dropbox record data error~");
		}
	}	
	
	/**
	 * An empty path lists DROPBOX_PATH. Returns bare file names with no filtering.
	 */
	public static ArrayList<String> retrieveFiles(String path){	
		String[] list ;
		if(path.isEmpty()){
			list = new File(DROPBOX_PATH).list();
		}else {
			list = new File(path).list();
		}
		ArrayList<String> rtArray = new ArrayList<String>();
		
		for(int i=0;i<list.length;i++){				
			rtArray.add(list[i]);
			DLog.e(TAG, "Add data:"+list[i]+" into file list...");
		}
		
		return rtArray;
	}
	
	/**
	 * Unlike refreshQue, applies no tag filter and keeps event_ entries. Only names with exactly
	 * one "@" are parsed.
	 */
	public static ArrayList<DropBoxData> retrieveDropboxFiles(){	
		String[] list = new File(DROPBOX_PATH).list();
		ArrayList<DropBoxData> rtArray = new ArrayList<DropBoxData>();
		
		for(int i=0;i<list.length;i++){		
			String[] temp = list[i].split("@");
			
			if(!(temp.length == 2))
				continue;			
			
			DropBoxData data = new DropBoxData();
			data.tag=temp[0];
			data.timeTAG = Long.parseLong(temp[1].substring(0, temp[1].indexOf(".")));
			data.filePath=DROPBOX_PATH+list[i];
			rtArray.add(data);
			
			DLog.e(TAG, "Add data:"+list[i]+" into dropbox file list...");
		}
		
		return rtArray;
	}
	
	/**
	 * Returns the first line of /proc/poweroncause, or a fixed message when the file cannot be
	 * read. An empty file gives null.
	 */
	public static String getPoweronCause(){
		BufferedReader in = null;
		String cause = null;
		
		File file = null;
		String dbPath = POWERON_CAUSE_PATH;

		try {
			file = new File(dbPath);
			in = new BufferedReader(new FileReader(file));			
			cause = in.readLine();
			
		} catch (FileNotFoundException t) {
			DLog.e(TAG, "FileNotFoundException(" + dbPath + ") error for reading poweron cause...");
			t.printStackTrace();
			
			cause = "Can't access poweron cause file...";
		} catch (IOException e) {
			DLog.e(TAG,	"IOException(" + dbPath	+ ") error for reading poweron cause...");
			e.printStackTrace();
			
			cause = "Can't access poweron cause file...";
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		
		return cause;
	}
	
}
