/*
 * Builds text summaries of DropBoxData lists, one line per entry, and wraps them in
 * AESByteArrayInputStream objects. The stb summary lines hold time, tag and file name. The now and
 * daily lines hold date, tag, package and version. The stb and daily stream builders first drop
 * null elements and sort by DropBoxData.TimeComparator. Every stream builder returns null for an
 * empty summary or when the stream cannot be built.
 */
package com.melrolia.stbmonitor.report;

import com.melrolia.stbmonitor.queue.DropBoxData;
import com.melrolia.stbmonitor.utility.AESByteArrayInputStream;
import com.melrolia.stbmonitor.utility.Utility;
import com.melrolia.stbmonitor.utility.ZipUtility;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

public class StbSummary {
	/**
	 * For example, timeTAG 1000, tag "t" and file name "t@1000" give the line "1000:t:t@1000\n".
	 */
	public static final String SUMMARY_OUPUT_FORMAT = "%d:%s:%s\n";//time,data type,path
	//used for generating now summary record
	public static final String NOW_SUMMARY_FORMAT = "%s%%%s%%%s%%%s@%s\n";//time,data type,data activity,version code,version name
	//used for generating daily summary record
    public static final String DAILY_SUMMARY_FORMAT = "%s%%%s%%%s%%%s@%s\n";//time,data type,data activity,version code,version name

    public static String genNowSummary(List<DropBoxData> que)
    {
	    StringBuilder sb = new StringBuilder("");
        for (DropBoxData data : que) {
			  sb.append( String.format(Locale.US , NOW_SUMMARY_FORMAT, 
					  Utility.getDate(data.timeTAG), data.tag, data.packageName, data.versionCode,data.versionName));			
		}				
	    return sb.toString();
    }
    
    public static String genStbSummary(List<DropBoxData> que)
    {
	    StringBuilder sb = new StringBuilder();
	    long time; 
        for (DropBoxData data : que) {
        	 File file = new File(data.filePath);
        	 String fileDir = file.getParent()	;
        	 String fileName;
        	 // The parent directory is looked up in ZipUtility.prefixDirMap. For example,
        	 // "/data/system/dropbox/a@5" has the parent "/data/system/dropbox", and if that maps
        	 // to "db_" the name becomes "db_a@5".
        	 if(ZipUtility.prefixDirMap.containsKey(fileDir)){
        		 fileName = ZipUtility.prefixDirMap.get(fileDir)  + file.getName();
        	 }else{
        		 fileName = file.getName()	;
        	 }
        	 String tag = data.tag;
        	 time = data.timeTAG;
			 sb.append( String.format(Locale.US, SUMMARY_OUPUT_FORMAT, 
					   time, tag, fileName ));
		 }				
	    return sb.toString();
    }
    
    public static InputStream  genStbSummaryStream(List<DropBoxData> que, String iv)
    {
    	// The TreeSet sorts by time and keeps only one of any entries the comparator ranks equal.
    	// Nulls are skipped before they reach the comparator.
    	TreeSet<DropBoxData> st = new TreeSet<DropBoxData>(new DropBoxData.TimeComparator());
		for (DropBoxData d : que ) {
			if (d != null)
				st.add(d);
		}		
		ArrayList<DropBoxData> data = new ArrayList<DropBoxData>(st);
		String summary = genStbSummary(data);
    	 InputStream  is = null;
		try {
			// An empty input list gives an empty summary, so null is returned instead of a stream.
			if(!summary.equals("")){
				is = new AESByteArrayInputStream (summary, iv);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	   return is;
    }
    /**
     * Unlike the other two stream builders, this one keeps the caller's order and does not filter
     * out null elements.
     */
    public static InputStream  genNowSummaryStream(List<DropBoxData> data, String iv)
    {
		String summary = genNowSummary(data);
    	 InputStream  is = null;
		try {
			if(!summary.equals("")){
				is = new AESByteArrayInputStream (summary, iv);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	    return is;
    }
    
    /**
     * The line layout is the same as the now summary, one line per entry.
     */
    public static String genDailySummary(List<DropBoxData> que)
    {
	    StringBuilder sb = new StringBuilder("");
        for (DropBoxData data : que) {
			  sb.append( String.format(Locale.US, DAILY_SUMMARY_FORMAT, 
					  Utility.getDate(data.timeTAG), data.tag, data.packageName, data.versionCode,data.versionName));			
		}				
	    return sb.toString();
    }
    
    public static InputStream  genDailySummaryStream(List<DropBoxData> que, String iv)
    {
    	TreeSet<DropBoxData> st = new TreeSet<DropBoxData>(new DropBoxData.TimeComparator());
		for (DropBoxData d : que ) {
			if (d != null)
				st.add(d);
		}		
		ArrayList<DropBoxData> data = new ArrayList<DropBoxData>(st);
		String summary = genDailySummary(data);
    	 InputStream  is = null;
		try {
			if(!summary.equals("")){
				is = new AESByteArrayInputStream (summary, iv);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	    return is;
    }

}
