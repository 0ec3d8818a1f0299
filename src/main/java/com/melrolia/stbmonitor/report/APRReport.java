/*
 * Keeps one process-wide, serializable tally of dropbox exception entries, split into six sorted
 * sets: fatal/system, crash, ANR, WTF, modem and other. getAPRReport builds that single instance
 * from memory, then from the serialized file, then from the database. addDropboxEntry finds the
 * entry's file on disk, parses package and version details, sorts the tag into a set through the
 * rank enums, and then either raises an item's count or inserts a new item. It then writes the
 * change to the database and re-serializes the whole report. toString and toInputStream render the
 * sets as text lines, the latter wrapped in an AES stream.
 */
package com.melrolia.stbmonitor.report;

import android.util.Log;
import android.util.SparseArray;

import com.melrolia.stbmonitor.StabilityMonitorApp;
import com.melrolia.stbmonitor.db.APRDB;
import com.melrolia.stbmonitor.db.DatabaseManager;
import com.melrolia.stbmonitor.fragment.ErrorLastFragment.ExceptionCategory;
import com.melrolia.stbmonitor.queue.DropBoxData;
import com.melrolia.stbmonitor.utility.AESByteArrayInputStream;
import com.melrolia.stbmonitor.utility.DLog;
import com.melrolia.stbmonitor.utility.ParserUtility;
import com.melrolia.stbmonitor.utility.SerializedUtility;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * Serializable so SerializedUtility can store the whole report, sets and comparators included; the
 * serialVersionUID must stay fixed or previously written files will fail to deserialize.
 */
public class APRReport implements Serializable {
	private static final long serialVersionUID = 5197855474977541384L;
    public static final String TAG = "StabilityMonitor";
    public static final String SUB_TAG = "APRReport";

    public static final String AP_TAG_KEY = "app";

    /**
     * Static, so it is not part of the serialized state; every read and write of it happens while
     * holding the APRReport.class lock.
     */
    private static APRReport mAPRReport; //Singleton pattern
    
    /**
     * File suffixes that addDropboxEntry appends to an entry's base path when looking for the file
     * actually on disk.
     */
    public final static String TXT_SUB_NAME = ".txt";
    public final static String LOST_SUB_NAME = ".lost";
    public final static String GZ_SUB_NAME = ".txt.gz";
    public final static String PFS_DAT_SUB_NAME = ".dat";
    public final static String PFS_DAT_GZ_SUB_NAME = ".dat.gz";
    public final static String NOT_AVAILABLE = "N/A";

    //Exception Tag key word
    //CRASH 
    public final static String AP_FC_TAG_POSTFIX = "_app_crash";
    public final static String AP_NATIVE_CRASH_TAG_POSTFIX = "_app_native_crash";
    //ANR
    public final static String AP_ANR_TAG_POSTFIX = "_app_anr";
    //WTF
    public final static String AP_WTF_POSTFIX = "_app_wtf";
    //TOMBSTON
    public final static String TOMBSTON_TAG = "SYSTEM_TOMBSTONE";

    //category
    public final static int ALL_REPORT = -1;
    /**
     * These ints double as SparseArray keys in saveDB, which reads keys 0 to size-1, so the six
     * categories must stay contiguous from 0.
     */
    public final static int FATAL = 0;	//exception(FRAMEWORK_REBOOT/SMPL_RESET/POWER_CUT/UNKNOWN_RESET) , app behavior (system crash/system anr)
    public final static int MODEMISU = 1;
    public final static int CRASH = 2;  //tombstone , system app and active app crash
    public final static int ANR = 3;    //system app and active app anr
    public final static int WTF = 4; //system app and active app wtf
    public final static int Other = 5;  //others    
    
    //exception set rank 
    public enum CrashExceptionSet {
    	/**
    	 * Constant names must match dropbox tags exactly, since contains compares against toString
    	 * and addDropboxEntry then calls valueOf; ranks 101-105 place crashes after system (1-65)
    	 * and before ANR (201+).
    	 */
    	system_app_crash(101)
    	, system_app_native_crash(102)
    	, data_app_crash(103)
    	, data_app_native_crash(104)
        , SYSTEM_TOMBSTONE(105);

        /**
         * Overwritten by every constructor; it is what becomes ExceptionItem.rank and so drives
         * sort order.
         */
        public int rank = Integer.MIN_VALUE ;
    	
        CrashExceptionSet(int rank){
            this.rank = rank ;
        }
        
    	/**
    	 * Linear scan lets callers test a tag before valueOf, which would throw
    	 * IllegalArgumentException for an unknown name; a null value throws NullPointerException
    	 * here.
    	 */
    	public static boolean contains(String value) {
    		boolean result = false ;
    		for(CrashExceptionSet item : CrashExceptionSet.values() ){
    			if(value.equals(item.toString())){
    				result = true ;
    				break ;
    			}
    		}
    		return result ;
    	}        
    }
    
    /**
     * system_server_anr also appears in SYSExceptionSet, and addDropboxEntry tests that enum
     * first, so such entries go to the fatal set with rank 10, not 203.
     */
    public enum ANRExceptionSet {
    	system_app_anr(201)
    	, data_app_anr(202)
    	, system_server_anr(203);

        public int rank = Integer.MIN_VALUE ;
    	
        ANRExceptionSet(int rank){
            this.rank = rank ;
        }
        
    	public static boolean contains(String value) {
    		boolean result = false ;
    		for(ANRExceptionSet item : ANRExceptionSet.values() ){
    			if(value.equals(item.toString())){
    				result = true ;
    				break ;
    			}
    		}
    		return result ;
    	}        
    }        
    
    /**
     * Ranks 301-303 sort WTF entries after the ANR range.
     */
    public enum WTFExceptionSet {
    	system_app_wtf(301)
    	, data_app_wtf(302)
    	, system_server_wtf(303);

        public int rank = Integer.MIN_VALUE ;
    	
        WTFExceptionSet(int rank){
            this.rank = rank ;
        }
        
    	public static boolean contains(String value) {
    		boolean result = false ;
    		for(WTFExceptionSet item : WTFExceptionSet.values() ){
    			if(value.equals(item.toString())){
    				result = true ;
    				break ;
    			}
    		}
    		return result ;
    	}        
    }            
    
    /**
     * Lowest ranks of all, so within the fatal set system_server_crash (1) sorts ahead of
     * SMPL_RESET (65).
     */
    public enum SYSExceptionSet {
    	system_server_crash(1)
    	, system_server_anr(10)
    	, system_server_watchdog(25)
    	, FRAMEWORK_REBOOT(30)
        , KERNEL_PANIC(45)
    	, UNKNOWN_RESET(50)
    	, SYSTEM_RESTART(55)
    	, POWER_CUT(60)
    	, SMPL_RESET(65);

    
        public int rank = Integer.MIN_VALUE ;
    	
        SYSExceptionSet(int rank){
            this.rank = rank ;
        }
        
    	public static boolean contains(String value) {
    		boolean result = false ;
    		for(SYSExceptionSet item : SYSExceptionSet.values() ){
    			if(value.equals(item.toString())){
    				result = true ;
    				break ;
    			}
    		}
    		return result ;
    	}
    }          
    /**
     * Sort order follows rank, not declaration order: MDLOGGER_FIHISH_MEMORY_DUMP (415) sorts
     * before MDLOGGER_CRASHED (435).
     */
    public enum MODEMExceptionSet {
        MDLOGGER_CRASHED(435)
        , MDLOGGER_RESTART(440)
        , MODEM_FATAL_ERROR(455)
        , MDLOGGER_FIHISH_MEMORY_DUMP(415)
        , MDLOGGER_FIHSSR(444);
    
        public int rank = Integer.MIN_VALUE ;
        
        MODEMExceptionSet(int rank){
            this.rank = rank ;
        }
        
        public static boolean contains(String value) {
            boolean result = false ;
            for(MODEMExceptionSet item : MODEMExceptionSet.values() ){
                if(value.equals(item.toString())){
                    result = true ;
                    break ;
                }
            }
            return result ;
        }
    }
    
    /**
     * PFS entries never reach classification, because addDropboxEntry returns early for any path
     * containing "PFS@".
     */
    public enum OtherExceptionSet {
        	SYSTEM_BOOT(505)
        	,SYSTEM_LAST_KMSG(510)
            ,last_alog_main(520)
            ,last_alog_events(525)
            ,last_alog_system(530)
            ,last_alog_radio(535)
        	,PFS (540) 
        	,PFM(545) 
            ,user_FB(550)
        	,HOST_RAMDUMP(560) ;

        public int rank = Integer.MIN_VALUE ;
        
            OtherExceptionSet(int rank){
            this.rank = rank ;
        }

        public static boolean contains(String value) {
            boolean result = false ;
            for(OtherExceptionSet item : OtherExceptionSet.values() ){
                if(value.equals(item.toString())){
                    result = true ;
                    break ;
                }
            }
            return result ;
        }
    }


    //Application Error records
    private TreeSet<ExceptionItem> mCrashSet;
    /**
     * Each set's comparator decides both order and what counts as a duplicate on add.
     */
    private TreeSet<ExceptionItem> mANRSet;
    private TreeSet<ExceptionItem> mWTFSet;    
    /**
     * Built at declaration, unlike the other sets, which the constructor builds; both happen
     * before the constructor body returns.
     */
    private TreeSet<ExceptionItem> mSysExceptionSet = new TreeSet<ExceptionItem>(new SimpleComparator(SortType.APP));  //System Exception records
    private TreeSet<ExceptionItem> mOtherExceptionSet;
    
    private TreeSet<ExceptionItem> mModemExceptionSet;

    /**
     * App-type sets use the APP comparator, which breaks ties on package and version; modem and
     * other use SYS, which stops at rank, tag and count.
     */
    private APRReport(){
    	mCrashSet = new TreeSet<ExceptionItem>(new SimpleComparator(SortType.APP));    
    	mANRSet = new TreeSet<ExceptionItem>(new SimpleComparator(SortType.APP));       
    	mWTFSet = new TreeSet<ExceptionItem>(new SimpleComparator(SortType.APP));       
    	mModemExceptionSet = new TreeSet<ExceptionItem>(new SimpleComparator(SortType.SYS));  
    	mOtherExceptionSet = new TreeSet<ExceptionItem>(new SimpleComparator(SortType.SYS));
    }

    /**
     * Lookup order is memory, then serialized file, then database; the whole sequence runs under
     * the class lock, so concurrent first calls build only one instance.
     */
    public static APRReport getAPRReport(){
    	
    	synchronized (APRReport.class) {
			if (mAPRReport == null) {
                mAPRReport = (APRReport) SerializedUtility
                        .getSerializateObj(SerializedUtility.SERIALIZED_APR_REPORT_NAME);
                // no data, so read from DB
                if (mAPRReport == null) {
                    mAPRReport = new APRReport();

                    // When rebuilding from the database, the sets made by the constructor are
                    // replaced, so their order comes from whatever comparators DatabaseManager
                    // supplies.
                    mAPRReport.mCrashSet = DatabaseManager.getInstance()
                            .getExceptionItem(ExceptionCategory.CRASH.rank);
                    mAPRReport.mANRSet = DatabaseManager.getInstance()
                            .getExceptionItem(ExceptionCategory.ANR.rank);
                    mAPRReport.mWTFSet= DatabaseManager.getInstance()
                            .getExceptionItem(ExceptionCategory.WTF.rank);
                    mAPRReport.mSysExceptionSet = DatabaseManager
                            .getInstance().getExceptionItem(
                                    ExceptionCategory.FATAL.rank);
                    mAPRReport.mOtherExceptionSet = DatabaseManager
                            .getInstance().getExceptionItem(
                                    ExceptionCategory.Other.rank);
                    mAPRReport.mModemExceptionSet = DatabaseManager
                            .getInstance().getExceptionItem(
                                    ExceptionCategory.MODEMISU.rank);
                    
                    DLog.e(TAG, SUB_TAG,
                            "new APRReport() and try to read from DB");

                } else {
                    DLog.e(TAG, SUB_TAG,
                            "get APRReport from Serialized file");
                    // A serialized report with no database file on disk means the database was
                    // lost, so saveDB copies the in-memory sets back into it.
                    File f = new File(StabilityMonitorApp.getContext().getDatabasePath(APRDB.DB_NAME).getAbsolutePath());
                    if (!f.exists()) {
                        saveDB();
                    }
                }

            } else {
                DLog.e(TAG, SUB_TAG, "get APRReport from memory");
            }
			return mAPRReport;
		}
	}

    /**
     * Drops the serialized file, the cached instance and all database rows, so the next
     * getAPRReport starts with empty sets; any exception is only printed.
     */
    public static void clearAPRReport(){
    	synchronized(APRReport.class) {
            try {
                DLog.i(TAG, SUB_TAG, "clear APR report");
                
                SerializedUtility.delSerializateObj(SerializedUtility.SERIALIZED_APR_REPORT_NAME);
                mAPRReport = null;
                
                DatabaseManager.getInstance().removeAll();
                
                // Matches names containing "txt", which covers both .txt and .txt.gz copies in
                // that directory.
                File dirDataData = new File("/data/data/com.ralneza.stbmonitor");
                if (dirDataData.isDirectory()) {
                    // listFiles returns null when the directory cannot be read, which is reported
                    // as having no files.
                    if (dirDataData.listFiles() != null) {
                        File[] files = dirDataData.listFiles();
                        for (File file : files) {
                            if (file.getName().contains("txt")) {
                                file.delete();
                            }
                        }
                    } else {
                        DLog.i(TAG,SUB_TAG, "There is no files under /data/data/com.ralneza.stbmonitor...");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Runs only from getAPRReport while holding the lock, after mAPRReport is set; each item is
     * written with its SparseArray key as the category.
     */
    private static void saveDB() {
        SparseArray<TreeSet<ExceptionItem>> report = new SparseArray<TreeSet<ExceptionItem>>();

        // SparseArray.append accepts keys out of order, so after these six calls the keys are 0 to
        // 5 and size is 6.
        report.append(ANR, mAPRReport.mANRSet);
        report.append(CRASH, mAPRReport.mCrashSet);
        report.append(MODEMISU, mAPRReport.mModemExceptionSet);
        report.append(Other, mAPRReport.mOtherExceptionSet);
        report.append(WTF, mAPRReport.mWTFSet);
        report.append(FATAL, mAPRReport.mSysExceptionSet);

        // Indexing with get(key) works because keys are exactly 0..size-1; for example key 0
        // yields the fatal set.
        for (int key = 0; key < report.size(); key++) {
            TreeSet<ExceptionItem> curReportSet = report.get(key);
            for (ExceptionItem item : curReportSet) {
                DatabaseManager.getInstance().addExceptionItem(key, item.tag,
                        item.packageName, item.versionName, item.versionCode,
                        item.count, item.latestTimeTag, item.rank);
            }
        } 
    }    

    /**
     * Returns the live set, not a copy, so changes made by callers alter the report.
     */
    public TreeSet<ExceptionItem> getCrahSet() {
        return mCrashSet;
    }

    /**
     * Any category not listed yields null, so callers must check before iterating.
     */
    public TreeSet<ExceptionItem> getSpecificExceptionSet(ExceptionCategory category) {
        TreeSet<ExceptionItem> result;
        switch (category) {
            case FATAL:
                result = mSysExceptionSet;
                break;
            case CRASH:
                result = mCrashSet;
                break;
            case ANR:
                result = mANRSet;
                break;
            case WTF:
                result = mWTFSet;
                break;
            case MODEMISU:
                result = mModemExceptionSet;
                break;
            case Other:
                result = mOtherExceptionSet;
                break;
            default:
                result = null;
                break;
        }
        return result;
    }

    public TreeSet<ExceptionItem> getSystemExceptionSet() {
        return mSysExceptionSet;
    }

    
    //return encrypted inputStream of report
    public InputStream toInputStream(String key){
    	synchronized(this){
    		String reportString = this.toString();
    		
    		if(!reportString.equals("")){
    			try {
					return new AESByteArrayInputStream(reportString, key);
				} catch (Exception e) {
					e.printStackTrace();
				}     			
    		}
    		return null;    		
    	}    	
    }
    
    public String toString(){
    	return this.toString(ALL_REPORT);
    }

    /**
     * Sections always come out in the order fatal, crash, ANR, WTF, modem, other, one
     * ExceptionItem.toString line each; an unknown category gives an empty string.
     */
    public String toString(int category){
    	synchronized(this){
    		String result = "";
    		StringBuilder sb = new StringBuilder();
    		if( category==ALL_REPORT || category == FATAL ){
    			for(ExceptionItem sysException: mSysExceptionSet){
    				sb.append(sysException.toString() + "\n");
    			}			
    		}

    		
    		if( category==ALL_REPORT || category == CRASH ){
    			for(ExceptionItem item : mCrashSet){
        			sb.append(item.toString() + "\n");
    			}			
    		}      		
    		     		
    		if( category==ALL_REPORT || category == ANR ){
    			for(ExceptionItem item : mANRSet){
        			sb.append(item.toString() + "\n");
    			}			
    		}    		
    		if( category==ALL_REPORT || category == WTF ){
    			for(ExceptionItem item : mWTFSet){
        			sb.append(item.toString() + "\n");
    			}			
    		}          		
    		if( category==ALL_REPORT || category == MODEMISU ){
    			for(ExceptionItem item : mModemExceptionSet){
        			sb.append(item.toString() + "\n");
    			}			
    		} 
    		
    		if( category==ALL_REPORT || category == Other ){
    			for(ExceptionItem item : mOtherExceptionSet){
        			sb.append(item.toString() + "\n");
    			}			
    		}    		

    		result = sb.toString();
    		
    		return result;
    	}
    	
    }

    /**
     * Only entries whose file exists, is not a PFS dump and is not .lost are counted; each counted
     * entry changes the set, the database and the serialized file.
     */
    public void addDropboxEntry(DropBoxData data) {

        synchronized (this) {
            String tag = data.tag;
            long timeTag = data.timeTAG;
            
    		// Probes suffixes in order .txt, .txt.gz, .lost, then for "PFS@" paths .dat.gz and
    		// .dat; e.g. base /d/x with only x.txt.gz present resolves to /d/x.txt.gz.
    		File f = new File(data.filePath + TXT_SUB_NAME);
    		if(!f.exists()){
    			f = new File(data.filePath + GZ_SUB_NAME);
    			if(!f.exists()){
                    f = new File(data.filePath + LOST_SUB_NAME);
                    if (!f.exists()) {
                        if (data.filePath.contains("PFS@")) {
                            f = new File(data.filePath + PFS_DAT_GZ_SUB_NAME);
                            if (!f.exists()) {
                                f = new File(data.filePath + PFS_DAT_SUB_NAME);
                            }
                        }
                    }
    			}
    		}

    		// isFile rejects a directory with a matching name; on success the caller's DropBoxData
    		// now holds the real path.
    		if(f.exists() && f.isFile()){
    			data.filePath = f.getAbsolutePath(); //point data.filePath to the found file
    		}else{
    			DLog.i(TAG, SUB_TAG, data.filePath +" is not existed or had been changed to .lost");
                return;
    		}  
            
            DLog.i(TAG, SUB_TAG, "addDropboxEntry() " + tag);
            Map<String, String> reportProps = null ;
            
            // PFS entries only get N/A metadata and are neither counted nor saved.
            if (data.filePath.contains("PFS@")) {
                data.packageName = NOT_AVAILABLE;
                data.versionCode= NOT_AVAILABLE ;
                data.versionName = NOT_AVAILABLE;
                return;
            }else if( tag.contains( TOMBSTON_TAG )){
                reportProps = ParserUtility.dropboxExcepitonParser(f, ParserUtility.TYPE_AP_TOMBSTONE);
            }else if( tag.contains(AP_ANR_TAG_POSTFIX )){
                reportProps = ParserUtility.dropboxExcepitonParser(f, ParserUtility.TYPE_AP_ANR);
            }else if( tag.contains(AP_FC_TAG_POSTFIX)){
                reportProps = ParserUtility.dropboxExcepitonParser(f, ParserUtility.TYPE_AP_FC);
            }else if( tag.contains(AP_NATIVE_CRASH_TAG_POSTFIX)){
                reportProps = ParserUtility.dropboxExcepitonParser(f, ParserUtility.TYPE_AP_NATIVE_CRASH);
            }else if( tag.contains(AP_WTF_POSTFIX)){
                reportProps = ParserUtility.dropboxExcepitonParser(f, ParserUtility.TYPE_AP_WTF);
            }else if( tag.contains("PFM" )){
                reportProps = ParserUtility.dropboxExcepitonParser(f, ParserUtility.TYPE_AP_FC);
            }else{
                reportProps = new HashMap<String, String> ();
            }

            // Missing keys fall back to N/A, so the item's version fields are never null and
            // equals always takes its four-field branch.
            String packageName = reportProps.get("packageName") ;
            if( packageName == null ){
                packageName = NOT_AVAILABLE ;
            }
            data.packageName = packageName;

            String versionName = reportProps.get("version_name") ;
            if( versionName == null ){
                versionName = NOT_AVAILABLE ;
            }   
            data.versionName = versionName ;    

            String versionCode = reportProps.get("version_code") ;
            if( versionCode == null ){
                versionCode = NOT_AVAILABLE ;
            }   
            data.versionCode= versionCode ;
    			
    		// This constructor takes versionCode before versionName, the reverse of the
    		// seven-argument one.
    		ExceptionItem exceptionItem = new ExceptionItem(tag, packageName, versionCode, versionName);
    		
    		DLog.i(TAG, SUB_TAG, "exceptionItem  tag:" + tag 
    												+" packageName:"+ packageName
    												+" versionCode:"+ versionCode
    												+" versionName:" + versionName);

    		// A .lost entry still fills in the DropBoxData fields above but is not counted.
    		if(  f.getName().contains(LOST_SUB_NAME) ){
    			DLog.w(TAG,SUB_TAG, "ignore .lost dropbox");
    			return;
    		}
    		
            // Unmatched tags go to the other set with rank MAX_VALUE, so they sort after every
            // ranked item, and the database gets category -1.
            int itemRank = Integer.MAX_VALUE;
            int category = -1;
            TreeSet<ExceptionItem> targetSet = null;
            // Order matters where a tag is in two enums: system_server_anr matches here first.
            if (SYSExceptionSet.contains(tag)) {
                targetSet = mSysExceptionSet;
                category = ExceptionCategory.FATAL.rank;
                itemRank = SYSExceptionSet.valueOf(tag).rank;
            } else if(CrashExceptionSet.contains(tag)){
                targetSet = mCrashSet;
                category = ExceptionCategory.CRASH.rank;
                itemRank = CrashExceptionSet.valueOf(tag).rank;
            }else if(ANRExceptionSet.contains(tag)){
                targetSet = mANRSet;
                category = ExceptionCategory.ANR.rank;
                itemRank = ANRExceptionSet.valueOf(tag).rank;
            }else if(WTFExceptionSet.contains(tag)){
                targetSet = mWTFSet;
                category = ExceptionCategory.WTF.rank;
                itemRank = WTFExceptionSet.valueOf(tag).rank;
            }else if (MODEMExceptionSet.contains(tag)) {
                targetSet = mModemExceptionSet;
                category = ExceptionCategory.MODEMISU.rank;
                itemRank = MODEMExceptionSet.valueOf(tag).rank;
            }else if(OtherExceptionSet.contains(tag)){
                targetSet = mOtherExceptionSet;
                category = ExceptionCategory.Other.rank;
                itemRank = OtherExceptionSet.valueOf(tag).rank;
            }else{
                targetSet = mOtherExceptionSet;
                DLog.i(TAG, SUB_TAG, tag + ": no match any category");
            }

            boolean found = false;
            
            // This is a linear scan using equals rather than a TreeSet lookup, because the
            // comparator also orders by count and would not find an item whose count differs.
            // The count is part of the sort key, so the item is taken out while it changes.
            for (ExceptionItem item : targetSet) {
                // Uses equals, which here compares tag, package, version code and version name.
                if (item.equals(exceptionItem)) {
                    found = true;
                    targetSet.remove(item);
                    item.addCount();
                    item.setLatestTimeTag(timeTag);  //dropbox timeTag
                    DatabaseManager.getInstance().updateExceptionItemCount(tag,
                            packageName, versionName, versionCode,
                            item.getCount(), timeTag);
                    // Re-adding places the item by its new count; the break is needed because
                    // continuing to iterate after modifying the set would throw
                    // ConcurrentModificationException.
                    targetSet.add(item);
                    break;
                }
            }

            if(!found){
            	// Rank must be set before add because the comparator reads it; add reports fail
            	// when an element already compares equal, e.g. in a SYS-ordered set a same-rank,
            	// same-tag, count-1 item with another package.
            	exceptionItem.rank = itemRank;
            	DLog.i(TAG, SUB_TAG, "not found and add to TreeMap :" +(targetSet.add(exceptionItem)?"success":"fail")+ "   "+ ((SimpleComparator)targetSet.comparator()).type.toString());
            	
                // The timestamp is not a sort key, so setting it after add does not disturb order.
                exceptionItem.setLatestTimeTag(timeTag); //dropbox timeTag
                DatabaseManager.getInstance().addExceptionItem(category, tag,
                        packageName, versionName, versionCode, 1, timeTag,
                        itemRank);
            } 
            
            // The full report is rewritten after every counted entry so a restart can restore it
            // without the database.
            SerializedUtility.setSerializateObj(this ,SerializedUtility.SERIALIZED_APR_REPORT_NAME); 
        }
    }

    /**
     * APP adds package, version code and version name as tie-breakers; SYS does not.
     */
    public enum SortType implements Serializable{
    	APP ,
    	SYS ;
    }
    
    /**
     * Serializable because each TreeSet is serialized together with its comparator.
     */
    public static class SimpleComparator implements Comparator<ExceptionItem>, Serializable{

		private static final long serialVersionUID = -800199387362909832L;

		public SimpleComparator(SortType type) {
			this.type = type ;
		}
		
		public static final String DESC = "DESC";
		public static final String ASC = "ASC";
		private SortType type ;

		/**
		 * Base result is -1 when indexX is larger; ASC flips it, so ranks 10 vs 30 give -1 (10
		 * first), while DESC keeps it, so counts 5 vs 2 give -1 (5 first).
		 */
		private int compare(final int indexX , int indexY , String orderBy){
			int result = 0 ;
			
			if( indexX > indexY ){
				result = -1 ;
			}else if( indexX < indexY ){
				result = 1 ;
			}
			
			if( orderBy.equals(DESC))
				result *=1;
			else if( orderBy.equals(ASC))
				result *=-1;
			
			return result ;
		}

		/**
		 * Plain lexical compareTo; both values must be non-null or a NullPointerException is
		 * thrown.
		 */
		private int compare(final String value1 , final String value2){
			return value1.compareTo(value2);
		}
		
		@Override
		public int compare(ExceptionItem lhs, ExceptionItem rhs) {
			//rank		ASC
			//tag 		ASC
			//count		DESC
			//packageName	ASC
			//versionCode 	ASC
			//versionName 	ASC
			
			int result = compare( lhs.rank , rhs.rank , ASC );
			if( result == 0 ){
				result = compare( lhs.tag , rhs.tag );
			}
			if( result == 0 ){
				result = compare( lhs.count , rhs.count , DESC );
			}
			Log.i(TAG, type.toString() + " " +SortType.APP);
			// For SYS sets comparison ends after count, so items differing only in package or
			// version compare as equal.
			if( result == 0 && type.equals(SortType.APP)){ //for app
				result = compare( lhs.packageName , rhs.packageName );
			}
			if( result == 0 && type.equals(SortType.APP)){ //for app
				result = compare( lhs.versionCode , rhs.versionCode );
			}
			if( result == 0 && type.equals(SortType.APP)){ //for app
				result = compare( lhs.versionName , rhs.versionName );
			}
			return result;
		}
    	
    }    

    public static class ExceptionItem implements Serializable {

		private static final long serialVersionUID = -6249331961991502721L;
		
		private final String OUPUT_FORMAT = "%s%%%s%%%s@%s:%d"; //tag%packagename%versionCode@versionName:count
		private String packageName; 
    	private String versionName;
    	private String versionCode;
    	private int count;
        private String tag;
        /**
         * Left at 0 by the four-argument constructor until addDropboxEntry sets it.
         */
        public int rank ;
        /**
         * Set only by the single-argument constructor, which leaves tag and package null.
         */
        public String  title ;
        
        /**
         * Not used by equals, hashCode or the comparator, so updating it never changes an item's
         * place in a set.
         */
        private long latestTimeTag; //for dropbox entry timeStamp

        public ExceptionItem(String title){
            this.title = title;
        }

		/**
		 * A new item starts with count 1, matching the single occurrence being recorded.
		 */
		public ExceptionItem(String tag, String packageName, String versionCode, String versionName){
    		this.tag = tag;
    		this.packageName = packageName;
    		this.versionName = versionName;
    		this.versionCode = versionCode;
    		this.count = 1;
    	}    	
    	
    	/**
    	 * Argument order is versionName then versionCode, unlike the four-argument constructor.
    	 */
    	public ExceptionItem(String tag, String packageName, String versionName, String versionCode, int count, long lastTimeTag, int rank){
    		this.tag = tag;
    		this.packageName = packageName;
    		this.versionName = versionName;
    		this.versionCode = versionCode;
    		this.count = count;
    		this.rank = rank ;
    		this.latestTimeTag = lastTimeTag;
    	}    	
    	
    	public String getVersionName(){
    		return this.versionName;
    	}
    	
    	public String getPackageName(){
    		return this.packageName;
    	}
    	
    	public String getVersionCode(){
    		return this.versionCode;
    	}
    	
    	public int getCount(){
    		return this.count;
    	}
    	
    	/**
    	 * Count is a sort key, so a sorted set holding this item must remove it before this call
    	 * and re-add it after.
    	 */
    	public void addCount(){
    		this.count++;
    	}
    	
		public long getLatestTimeTag() {
			return latestTimeTag;
		}

		public void setLatestTimeTag(long lastTimeTag) {
			this.latestTimeTag = lastTimeTag;
		}
    
		public String getTag() {
			return tag;
		}
		
 
		
    	public void setPackageName(String packageName) {
			this.packageName = packageName;
		}

		public void setTag(String tag) {
			this.tag = tag;
		}

		public void setVersionCode(String versionCode) {
			this.versionCode = versionCode;
		}

		public void setVersionName(String versionName) {
			this.versionName = versionName;
		}

    	/**
    	 * Casts without a type check; the branch is picked by this item's own version fields, e.g.
    	 * with both set, items differing only in versionName are unequal.
    	 */
    	public boolean equals(Object o){
    		ExceptionItem target = (ExceptionItem) o;
    		boolean result = false ;
    		//if app: tag%packagename%version code@version name
    		if( versionCode != null && versionName != null ){
    			result = tag.equals(target.tag) &&
    					versionCode.equals(target.versionCode) &&
    					versionName.equals(target.versionName) &&
    					packageName.equals(target.packageName) 
    					;
    		//if sys: tag%packagename
    		}else{
    			result = tag.equals(target.tag) &&
    					packageName.equals(target.packageName)  
    					;
    		}
			
    		return result;
    	}

        /**
         * Uses the same fields as equals in each branch, so equal items always get equal hashes.
         */
        public int hashCode() {

            int result = 0;

            if (versionCode != null && versionName != null) {
                result = tag.hashCode() ^ packageName.hashCode()
                        ^ versionCode.hashCode() ^ versionName.hashCode();
            } else {
                result = tag.hashCode() ^ packageName.hashCode();
            }

            return result;
        }

    	/**
    	 * Locale.US keeps the count digits ASCII regardless of device locale.
    	 */
    	public String toString(){
    		return String.format(Locale.US, OUPUT_FORMAT, tag, packageName, versionCode, versionName, count);
    	}
    }    
}
