/*
 * Static helpers for the stability monitor that decide when collected data is uploaded, capture
 * logs, and wrap a shared upload agent. Connectivity answers come from flags kept by PropHandler.
 * Uploads are started in three ways: a package-local broadcast for an immediate upload, a one-shot
 * alarm for a later queue check, or a retry service that is started at most once per process.
 * addDropboxRecord turns recent logcat output into a DropBox text entry. Shared state is the
 * cached iUploadAgent, created lazily by its wrappers, and the bUploadRetryServiceStarted flag.
 */
package com.melrolia.stbmonitor.utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.DropBoxManager;
import android.os.Environment;
import android.os.SystemClock;
import android.os.UserHandle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.melrolia.UploadAgentService.IUploadAgent;
import com.melrolia.UploadAgentService.UploadAgent;
import com.melrolia.stbmonitor.R;
import com.melrolia.stbmonitor.StabilityMonitorApp;
import com.melrolia.stbmonitor.helper.PropHandler;
import com.melrolia.stbmonitor.queue.DropBoxData;
import com.melrolia.stbmonitor.queue.STBUploadRetryService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utility {
	
    public static final String SUB_TAG = "Utility";
    public static final String TAG = "StabilityMonitor";	
	/**
	 * Created on first use by any agent wrapper below and reused after that, so the Context passed
	 * to later calls is ignored.
	 */
	private static IUploadAgent iUploadAgent;
	
	/**
	 * Action and extras for the broadcast built in uploadNow: the action extra carries the
	 * upload-now value and the location extra carries the save path.
	 */
	public static final String STB_MONITOR_SERVICE_ACTION= "fih.stbmonitor.service_action";
	public static final String STB_MONITOR_SERVICE_ACTION_TYPE_EXTRA="action";
	public static final String STB_MONITOR_SERVICE_ACTION_TYPE_EXTRA_UPLLOAD_NOW_VALUE="upload_now";
	public static final String STB_MONITOR_UPLOAD_LOCATION_EXTRA="save_now_location";
	
    /**
     * Set by checkIfUploadRegularQueue after it starts STBUploadRetryService; nothing in this
     * class resets it, so the service is started at most once per process through this path.
     */
    public static boolean bUploadRetryServiceStarted=false;	
    
	/**
	 * Reads the static connection flags kept by PropHandler instead of asking the system, and
	 * returns true if Wi-Fi, mobile or Ethernet is marked connected.
	 */
	public static   boolean checkConnectedStatus(Context context) {
		
		boolean bConnected = false;		
	    if (PropHandler.haveConnectedWifi || PropHandler.realHaveConnectedMobile || PropHandler.haveEthernetConnection)
		    bConnected=true;

	    return bConnected;
		
	}
	
    /**
     * Returns false only when the upload directory exists and lists at least one entry; a missing
     * directory or a null listing counts as nothing queued and gives true.
     */
    public static boolean checkIfLocalQueueUpload(){
    	boolean bUpload=true;
    	File dir=new File("/data/data/com.ralneza.stbmonitor/files/upload/");
    	if (dir.exists()){
            String[] children = dir.list();
            if (children != null){
                if (children.length>0)
            		bUpload=false;
            }
        }    	
    	return bUpload;
    }		
    
    public static void checkIfUploadRegularQueue(Context context){
        // Checks the upload permission first, so the retry service starts only when PropHandler
        // allows uploads for this context.
        if (PropHandler.isAllowedUpload(context)){
            DLog.i(TAG, SUB_TAG, "upload regular data(previously try to upload but not successful)...");
            if (bUploadRetryServiceStarted==false){
        		Intent intent = new Intent(context, STBUploadRetryService.class);
            	context.startServiceAsUser(intent, UserHandle.CURRENT);
                bUploadRetryServiceStarted=true;
            }else {
                DLog.i(TAG, SUB_TAG, "STBUploadRetryService already started...");            	
            }   
        }            		
    }  	
	
	public static void commitLatestDBTagPrefs(Context c, String tag, long time){
		// Locking on the class serialises writers; commit() writes synchronously, so the value is
		// stored before the method returns.
		synchronized(Utility.class){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
			SharedPreferences.Editor editor = prefs.edit();
			// The stored value is two lines, the tag and then the time formatted by getDate.
			editor.putString("latest_dropbox_tag_key", tag + "\n" + getDate(time)).commit();
		}
	}
	
    public static void addDropboxRecord(Context context, String dropboxTag) {
        // Uses a default of 10000 lines for each logcat buffer dump.
        addDropboxRecord(context, dropboxTag, 10000);
    }    		
	
	public static String getDate(long time) {
		Date date = new Date(time);
		// A new formatter is built on each call because SimpleDateFormat is not thread-safe; it
		// formats in the device's default time zone.
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
		return sDateFormat.format(date);
	}
	
	public static void startTimerForRegularQueueUploadCheck(Context context, long time) {
		Intent intent = new Intent("fih.stbmonitor.regular_queue_file_upload_check");
		intent.setPackage(context.getPackageName());
	    // The fixed request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent, so a
	    // new call replaces a pending check instead of adding another one.
	    PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    long firstime=SystemClock.elapsedRealtime();
	    AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    // Sets a one-shot alarm that fires time milliseconds after now on the elapsed-realtime
	    // clock; ELAPSED_REALTIME does not wake a sleeping device.
	    am.set(AlarmManager.ELAPSED_REALTIME, firstime+time, pi);
	}		
    
	

	public static void uploadNow(Context context, String save_location, String trigger) {
		Intent intent = new Intent(STB_MONITOR_SERVICE_ACTION);
		intent.putExtra(STB_MONITOR_SERVICE_ACTION_TYPE_EXTRA,STB_MONITOR_SERVICE_ACTION_TYPE_EXTRA_UPLLOAD_NOW_VALUE);	
		intent.putExtra(STB_MONITOR_UPLOAD_LOCATION_EXTRA,save_location);
		// Limiting the broadcast to this package keeps other apps from receiving the upload-now
		// request.
		intent.setPackage(context.getPackageName());
	    context.sendBroadcastAsUser(intent,UserHandle.CURRENT);
		DLog.e(TAG ,SUB_TAG, "send intent to trigger uploadNow action by "+trigger+" uploadLocation="+save_location);
	    
	}	
	
    public static void addDropboxRecord(Context context, String dropboxTag, int max_line) {     
        Process logcatMain = null;
        Process logcatRadio = null;
        PrintWriter dropBoxWriter = null;
        InputStreamReader mainReader = null;
        InputStreamReader radioReader = null;
        try {
            // Copies logs into a temporary file, hands the file to DropBoxManager under
            // dropboxTag, and then deletes it; all exceptions are logged and not rethrown.
            File dropboxFile = File.createTempFile(dropboxTag, "dropbox");
            dropboxFile.deleteOnExit();
            dropBoxWriter = new PrintWriter(dropboxFile);
            // The -t option makes logcat print the last max_line lines and exit, so the read loops
            // below reach end of stream.
            logcatMain = new ProcessBuilder().command(
                    "/system/bin/logcat", "-v", "time", "-b", "events", "-b", "main", "-b", "system", "-t", String.valueOf(max_line))
                    .redirectErrorStream(true).start();
            try {
                // Stdin is not used, and with redirectErrorStream the errors are merged into
                // stdout, so both are closed at once.
                logcatMain.getOutputStream().close();
            } catch (IOException ignored) {
            }
            try {
                logcatMain.getErrorStream().close();
            } catch (IOException ignored) {
            }
            mainReader = new InputStreamReader(logcatMain.getInputStream());

            // Second dump, covering only the crash buffer, which is written after the main
            // section.
            logcatRadio = new ProcessBuilder().command(
                    "/system/bin/logcat", "-v", "time", "-b", "crash", "-t", String.valueOf(max_line))
                    .redirectErrorStream(true).start();
            try {
                logcatRadio.getOutputStream().close();
            } catch (IOException ignored) {
            }
            try {
                logcatRadio.getErrorStream().close();
            } catch (IOException ignored) {
            }
            radioReader = new InputStreamReader(logcatRadio.getInputStream());

            final char[] buf = new char[8192];
            int len = 0;

            // Dump events, main and system logs to dropbox
            dropBoxWriter.write("--------- beginning of alog\n");
            // Reads until read() returns -1 at the end of the stream; the main output is drained
            // completely before the crash output is read.
            while ((len = mainReader.read(buf)) > 0) {
                dropBoxWriter.write(buf, 0, len);
            }

            // Dump crash to dropbox
            dropBoxWriter.write("\n--------- beginning of crash\n");
            while ((len = radioReader.read(buf)) > 0) {
                dropBoxWriter.write(buf, 0, len);
            }            
            
            // Closing flushes the writer before DropBox reads the file; the second close in the
            // finally block has no effect on an already closed PrintWriter.
            dropBoxWriter.close();
            DLog.e(TAG, "add dropbox  tag:" + dropboxTag + "   lines:"+max_line);
            if (dropboxFile != null && dropboxFile.isFile()) {
                DropBoxManager db = (DropBoxManager) context.getSystemService(Context.DROPBOX_SERVICE);
                db.addFile(dropboxTag, dropboxFile, DropBoxManager.IS_TEXT);
            }

            dropboxFile.delete();
        } catch (Exception ex) {
            Log.e(TAG, "Error running logcat", ex);
        } finally {
            if (dropBoxWriter != null) {
                dropBoxWriter.close();
            }
            // Destroying the processes ensures no logcat child is left running if an exception
            // stopped the reads early.
            if (logcatMain != null) {
                logcatMain.destroy();
            }
            if (logcatRadio != null) {
                logcatRadio.destroy();
            }
            if (mainReader != null) {
                try {
                    mainReader.close();
                } catch (IOException ignored) {
                }
            }

            if (radioReader != null) {
                try {
                    radioReader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }		
	
	/**
	 * Returns a size in bytes, summed over every line of the proc file whose second-to-last
	 * space-separated token ends in g or m; if nothing matches, it returns the fixed default
	 * below.
	 */
	public static long getSystemSize(){
		long systemSize=0;
		BufferedReader reader=null;
		Process process=null;
		try {
			process = Runtime.getRuntime().exec("cat /proc/AllHWList/emmcinfo");
			
			reader= new BufferedReader(
					new InputStreamReader(process.getInputStream()));
			int pos=-1;			
			float fsize=0f; // in KB units after scaling by 1024
			String line=null;			
		    while((line=reader.readLine())!= null){
		    	// Splits on single spaces, so repeated spaces give empty tokens, which the isEmpty
		    	// check skips.
		    	String[] seperated = line.toLowerCase().split(" ");
		    	pos=seperated.length-2;
		    	DLog.d(TAG, line);
		    	// A line with one token gives pos -1 and is skipped.
		    	if (pos>=0){
			    	if ((seperated[pos].isEmpty())==false){
			    		String data1=seperated[pos].trim();
			    		String last=data1.substring(data1.length()-1);
			    		DLog.i(TAG, "seperated["+pos+"]"+data1+" status="+0+" last ="+last );
			    		if ((last.equals("g"))||(last.equals("m"))){
				    		fsize=Float.parseFloat(data1.substring(0,data1.length()-1));
				    		DLog.d(TAG, "data1="+data1+" last ="+last+"  fsize="+fsize);
				    		int mb = 1024*1024;
				    		int kb = 1024;
				    		byte[ ] bytes = last.getBytes();
				    		int flag=1;
				    		switch (bytes[0]){
				    			case 'g':flag=mb;break;
				    			case 'm':flag=kb;break;
				    			default:flag=1;break;				    		
					    	}
				    		// The value is scaled by 1024 and then by the suffix factor; for
				    		// example, "3.5g" gives 3584 times 1048576, which is 3758096384, and
				    		// "512m" gives 524288 times 1024, which is 536870912. The float
				    		// product is truncated to long before it is multiplied by flag.
				    		systemSize+=((long) (1024L*fsize))*flag;
				    		DLog.d(TAG, "size="+systemSize);
			    		}		
		    		}else { // parsed error;
		    			continue; //skip
		    		}
		    	}
		    }		
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader!=null)
					reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (process!=null)
				process.destroy();
		}
		
		if (systemSize==0)
			systemSize=0x400000000L; // 16G
		return systemSize;
	}
		
	public static void fileScan(String url,Context context){
		// Rewrites the alternate SD path prefix to the real external storage path before the file
		// URI is built for the media scanner.
		url = url.replace(StabilityMonitorApp.SD_PATH_ALTERN,Environment.getExternalStorageDirectory().toString());
		DLog.i(TAG, SUB_TAG,"scan : "+url);		
		context.sendBroadcastAsUser(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"+url)), UserHandle.CURRENT);
	}
	
	/**
	 * Returns true only for SYSTEM_TOMBSTONE entries whose packageName is dex2oat or netstat; a
	 * null entry gives false.
	 */
	public static boolean filterDropbox(DropBoxData data){
		
		boolean result=false;
		if (data!=null) {
			String packageName=data.packageName;								
			if ("SYSTEM_TOMBSTONE".equals(data.tag)){
				if (("dex2oat".equals(packageName))||("netstat".equals(packageName))){
					result=true;
				}		
            }
		}		
		return result;
	}
	
 	public static String getDutInfo(Context context){
    	if (iUploadAgent==null) {
    		iUploadAgent=UploadAgent.getUploadAgent(context);
    	}
		return iUploadAgent.getDUTInfoString();
	}
	public static boolean isUserAgreeUpload(Context context){
    	if (iUploadAgent==null) {
    		iUploadAgent=UploadAgent.getUploadAgent(context);
    	}		
		return iUploadAgent.isUserAgreeUpload();
	}
	
	public static boolean check3GStatus(Context context){
    	if (iUploadAgent==null) {
    		iUploadAgent=UploadAgent.getUploadAgent(context);
    	}		
		return iUploadAgent.check3GStatus(context);
	}
    
    public static boolean checkWifiStatus(Context context){
    	if (iUploadAgent==null) {
    		iUploadAgent=UploadAgent.getUploadAgent(context);
    	}		
		return iUploadAgent.checkWifiStatus(context);    	
    }
    
    public static boolean isWifiOnly(Context context){
    	if (iUploadAgent==null) {
    		iUploadAgent=UploadAgent.getUploadAgent(context);
    	}		
		return iUploadAgent.isWifiOnly();    	
    }    	
    	    

	
    /**
     * Zero counts as positive here: "0" and "5" give true, while "-1", "1.5", null and non-numeric
     * text give false and print a stack trace.
     */
    public static boolean isPostiveInteger(String str){
    	boolean result=false;
    	try {
    		int number = Integer.parseInt(str);
    		if(number >= 0){
    			result = true ;
    		}
    	} catch (Exception  e) {
    		e.printStackTrace();
    	}
    	return result;
    }
    
    /**
     * Accepts zero and also "Infinity"; "NaN" parses but fails the >= 0 test, so it gives false.
     */
    public static boolean isPostiveDouble(String str){
    	boolean result=false;
    	try {
    		double d = Double.parseDouble(str);
    		if(d >= 0){
    			result = true ;
    		}
    	} catch (Exception  e) {
    		e.printStackTrace();
    	}
    	return result;
    }
        
    /**
     * If setting the summary throws a RuntimeException, a second attempt uses the
     * device_info_default string resource.
     */
    public static void setStringSummary(PreferenceFragment fragment, String preference, String defaultValue) {
        try {
            fragment.findPreference(preference).setSummary(defaultValue);
        } catch (RuntimeException e) {
            fragment.findPreference(preference).setSummary(fragment.getResources().getString(R.string.device_info_default));
        }
    }    
    
    public static String getDutUptime(Context context){
    	String str=getDutInfo(context);
    	String str_prefix="DUT up time:";
    	// skip the prefix and the separator character after it
    	int start=str.indexOf(str_prefix)+str_prefix.length()+1;
    	// Takes the text from just past the prefix and separator up to the next newline, then
    	// trims it; for example, "DUT up time: 12h\n" yields "12h".
    	String dut_uptime=str.substring(start,str.indexOf("\n", start));
    	DLog.e(TAG, SUB_TAG,str_prefix+dut_uptime);
    	return dut_uptime.trim();    	
    }
}
