/*
 * Bundles collected dropbox log entries, extra files and generated summary text into one zip in
 * the app-private "upload" directory, then either moves that zip to an "FIH_APR" folder on
 * external storage or hands it to the upload agent for the server. start() runs first: for
 * short-queue runs it pulls the "PFS" entries into a separate helper that uploads them under the
 * "PFS" tag, then calls start(tag) for the rest under "STB". start(tag) builds an intermediate
 * logs zip (except for the regular queue), adds summary streams chosen by trigger type and tag,
 * writes the final zip, routes it, and deletes the intermediate zip. The caller's lists are
 * changed in place, and the static StabilityMonitorApp.SD_PATH may be overwritten when the
 * alternate storage root is used.
 */
package com.melrolia.stbmonitor.apruploadagent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.FileUtils;
import android.preference.PreferenceManager;
import android.util.Log;

import com.melrolia.UploadAgentService.IUploadAgent;
import com.melrolia.UploadAgentService.UploadAgent;
import com.melrolia.stbmonitor.R;
import com.melrolia.stbmonitor.StabilityMonitorApp;
import com.melrolia.stbmonitor.queue.DropBoxData;
import com.melrolia.stbmonitor.queue.LogCollection;
import com.melrolia.stbmonitor.report.APRReport;
import com.melrolia.stbmonitor.report.DUTInfo;
import com.melrolia.stbmonitor.report.StbSummary;
import com.melrolia.stbmonitor.utility.DLog;
import com.melrolia.stbmonitor.utility.Info;
import com.melrolia.stbmonitor.utility.Utility;
import com.melrolia.stbmonitor.utility.ZipUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class UploadHelper {
    public static final String TAG = "StabilityMonitor";
    public static final String SUB_TAG = "UploadHelper";

    /**
     * Both start methods return this when they run to the end; start(String) returns -1 instead
     * when uploading is refused before any file is written.
     */
    public static final int RUN_SUCCESS = 0;

    public static final String UPLOAD_FILENANE      = "upload.zip";
    public static final String LOGS_FILENAME      = "logs.zip";
    public static final String STB_SUMMARY_FILENAME = "stb_summary.txt";
    public static final String NOW_SUMMARY_FILENAME = "now_summary.txt";
    public static final String PFS_SUMMARY_FILENAME = "pfs_summary.txt";
    public static final String DAILY_SUMMARY_FILENAME = "daily_summary.txt";

    public static final String UPLOAD_FOLDER = "upload";

    public static final String DUTInfo_FILENAME = "DUTInfo.txt";
    public static final String APR_INFO_FILENAE = "APRInfo.txt";

    public static final String UPLOAD_TAG = "STB";

    /**
     * Passed as the force flag on both server upload paths; KILL_AFTER_UPLOAD is passed only on
     * the manual path.
     */
    public static final boolean FOORCE_UPLOAD = true;
    public static final boolean KILL_AFTER_UPLOAD = true;

    private Context mContext;
    /**
     * start() removes "PFS" entries from this list in place, so the caller's list shrinks after a
     * short-queue run.
     */
    private ArrayList<DropBoxData> mDropboxDataList;
    /**
     * The RAM dump step appends the ramdump folder to this list in place, so the caller's list
     * grows too.
     */
    private ArrayList<File> mOtherList;
    /**
     * "1" forces the SD destination, any other non-null value forces the server, and null defers
     * to the stored preference.
     */
    private String mSaveNowUploadLocation;
    private int mTriggerType;
    /**
     * Set only by the second constructor and read only for manual runs to build now_summary.txt;
     * when it is null that summary is skipped.
     */
    private ArrayList<DropBoxData> mRegularQueList;

    public static final String APR_FOLDER = "FIH_APR";

    /**
     * Leaves mRegularQueList null, so a helper built this way never adds now_summary.txt.
     */
    public UploadHelper(Context context, ArrayList<DropBoxData> dropboxDataList,
            ArrayList<File> others,
            String saveNowUploadLocation,
            int triggerType) {
        this.mContext = context;
        this.mDropboxDataList = dropboxDataList;
        this.mOtherList = others;
        this.mSaveNowUploadLocation = saveNowUploadLocation;
        this.mTriggerType = triggerType;
    }

    public UploadHelper(Context context, ArrayList<DropBoxData> dropboxDataList,
            ArrayList<File> others,
            String saveNowUploadLocation,
            int triggerType,
            ArrayList<DropBoxData> regularQueList) {
        this.mContext = context;
        this.mDropboxDataList = dropboxDataList;
        this.mOtherList = others;
        this.mSaveNowUploadLocation = saveNowUploadLocation;
        this.mTriggerType = triggerType;
        this.mRegularQueList = regularQueList;
    }

    public int start() {
        // short queue: PFS entries are uploaded separately
        if (mTriggerType == LogCollection.COL_SHORT_QUE) {
            ArrayList<DropBoxData> pfsList = new ArrayList<DropBoxData>();
            // Removing through the iterator is what keeps the loop valid while the list shrinks;
            // calling remove on the list itself here would throw ConcurrentModificationException.
            for (Iterator<DropBoxData> it = mDropboxDataList.iterator(); it.hasNext(); ) {
                DropBoxData data = it.next();
                if (data.tag.equals("PFS")) {
                    it.remove();
                    pfsList.add(data);
                }
            }
            if (!pfsList.isEmpty()) {
                // The nested helper gets an empty extra-file list, so the extra files go only into
                // the STB archive. It calls start("PFS") directly, so it does not split again, and
                // its return value is ignored.
                new UploadHelper(mContext,
                        pfsList,
                        new ArrayList<File>(),
                        mSaveNowUploadLocation,
                        mTriggerType).start("PFS");
            }
        }
        // If every entry was PFS, or the list was empty, no STB archive is built and the call
        // still counts as a success.
        if(mDropboxDataList.isEmpty()) {
            return RUN_SUCCESS;
        } else {
            return start(UPLOAD_TAG);
        }
    }

    /**
     * The tag picks the summary file name, decides whether APRInfo.txt is added, and is passed to
     * the zip naming and to the upload agent.
     */
    public int start(String tag) {
        // uploading is disabled in CTA mode
        if (mContext.getResources().getBoolean(R.bool.is_cta_mode)) {
            DLog.i(TAG, SUB_TAG, "can't trigger uploading");
            return -1;
        }

        // 2: manual
        if (mTriggerType == LogCollection.COL_MANUAL_OP && mSaveNowUploadLocation == null) {
            DLog.i(TAG, SUB_TAG, "can't trigger uploading manually without any uploading location !!!");
            return -1;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String uploadLocation =  sharedPreferences.getString("upload_location_key",
                mContext.getResources().getString(R.string.upload_location_default_value));
        // "0": server, "1": SD
        String uploadDestination =
                ("1".equals(mSaveNowUploadLocation)
                 || (mSaveNowUploadLocation == null && uploadLocation.equals("1")))
                ? "1" : "0";

        DLog.i(TAG,
                SUB_TAG,
                "start upload process ... "
                + " triggerType=" + mTriggerType + "  0:short 1:regular 2:manual"
                + " " + " uploadNowLocation=" + mSaveNowUploadLocation + "  0:server 1:SD"
                + " " + " uploadDestination=" + uploadDestination + "  0:server 1:SD");

        // An empty key means every summary stream is added without the ".AES" suffix on its name.
        String encryptedKey = sharedPreferences.getString("encrypted_key", "").trim();
        File destDir = mContext.getDir(UPLOAD_FOLDER, Context.MODE_PRIVATE);
        HashMap<String, InputStream> others = new HashMap<String, InputStream>();
        HashMap<String, File> files = new HashMap<String, File>();

        // The intermediate zip is named by the current millisecond time and sits in the same
        // directory as the final zip, so the refusal cleanup below also deletes it.
        File logs_zip = new File(destDir, "" + new Date().getTime() + ".zip");
        boolean logsZnFileGenerated = false;

        // 1: regular
        if(mTriggerType != LogCollection.COL_REGULAR_QUE) {

            DLog.i(TAG, SUB_TAG, "gen logs.zip begin");
            //collect and gen logs.zip
            logsZnFileGenerated = ZipUtility.generateZipFile(mDropboxDataList, mOtherList, logs_zip);

            DLog.i(TAG, SUB_TAG, "gen logs.zip[" + logs_zip.getAbsolutePath() + "] : " + logsZnFileGenerated);
        }

        //prepare for adding logs.zip to the final zip file
        if(logsZnFileGenerated) {
            files.put(LOGS_FILENAME, logs_zip);

        } else {
            files = null; // no logs.zip
        }

        //collect stb_summary.txt information
        if(mDropboxDataList != null && mTriggerType == LogCollection.COL_SHORT_QUE) {

            // for RAM dump
            boolean isRAMDumpExsist = false;
            // The summary is built from the whole entry list before the RAM dump check, so it does
            // not depend on the dump folder.
            InputStream summaryStream = StbSummary.genStbSummaryStream(mDropboxDataList, encryptedKey);

            // One "HOST_RAMDUMP" entry anywhere in the list is enough to start the dump handling.
            for (int i = 0; i < mDropboxDataList.size(); ++i) {
                if (mDropboxDataList.get(i).tag.equals("HOST_RAMDUMP")) {
                    isRAMDumpExsist = true;
                }
            }

            if (isRAMDumpExsist == true) {
                String strsdcard_path = LogCollection.getRealSDCardPath();
                // The dump arrives in "dump_1" and is renamed to "ramdump", replacing whatever the
                // earlier ramdump folder held.
                File dump_path = new File (strsdcard_path + "/dump_1/");
                String RAMDUMP_PATH = strsdcard_path + "/ramdump/";
                Log.i(TAG, "RAMDUMP_PATH: "+RAMDUMP_PATH);

                File file=new File(RAMDUMP_PATH);
                if (dump_path.exists()){
                    if(file.exists()) {
                        // The old folder is emptied first because renaming a directory onto a
                        // non-empty one fails.
                        FileUtils.deleteContents(file);
                    }
                    boolean bool = dump_path.renameTo(file);
                    Log.i(TAG, dump_path.getName() + " to " + file.getName() +" success? " +bool);
                    // The folder and each file in it get the current time as their modified time
                    // after the move.
                    file.setLastModified(System.currentTimeMillis());
                    for(int j=0;j<file.listFiles().length;j++) {
                        File temp_file = file.listFiles()[j];
                        Log.i(TAG, "Set mofify time: " + temp_file.getName());
                        temp_file.setLastModified(System.currentTimeMillis());
                    }
                }
                else {
                    try {
                        Log.i(TAG, dump_path.getCanonicalPath() +" is not exist");
                    }
                    catch (IOException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }

                // The ramdump folder is added even when dump_1 was missing, so an existing ramdump
                // folder from an earlier run is still zipped.
                mOtherList.add(new File (LogCollection.getRealSDCardPath() + "/ramdump/"));
                // This rewrites the same logs_zip path, so the archive now holds the entries, the
                // extra files and the ramdump folder.
                boolean ramDumpZipGenerated = ZipUtility.generateZipFile(mDropboxDataList, mOtherList, logs_zip);
                if(ramDumpZipGenerated) {
                    files.put(LOGS_FILENAME, logs_zip);
                    Log.i(TAG, "Zip success? " + String.valueOf(ramDumpZipGenerated));
                }
                

            }
            // Only the "STB" tag gets stb_summary.txt; any other tag, such as "PFS", gets
            // pfs_summary.txt.
            String filename = tag.equals(UPLOAD_TAG) ? STB_SUMMARY_FILENAME : PFS_SUMMARY_FILENAME;

            if (summaryStream != null) {
                // With a non-empty key the entry becomes, for example, "stb_summary.txt.AES".
                others.put(filename + (encryptedKey.isEmpty() ? "" : ".AES"), summaryStream);
                DLog.i(TAG, SUB_TAG, "gen " + filename + " stream");
            } else {
                DLog.i(TAG, "[" + SUB_TAG + "] no " + filename + " info");
            }
        }

        // Only the regular queue gets the daily summary, built from the same entry list.
        if(mDropboxDataList != null && mTriggerType == LogCollection.COL_REGULAR_QUE) {

            //collect daily_summary.txt information
            InputStream stream = StbSummary.genDailySummaryStream(mDropboxDataList, encryptedKey);
            
            if(stream != null) {
                others.put(DAILY_SUMMARY_FILENAME+(encryptedKey.isEmpty()? "" : ".AES"), stream);
                DLog.i(TAG, SUB_TAG, "gen " + DAILY_SUMMARY_FILENAME + " stream");
            } else {
                DLog.i(TAG, "[" + SUB_TAG + "] no "+ DAILY_SUMMARY_FILENAME +" info");
            }

        }

        //collect now_summary.txt information
        if(mRegularQueList != null && mTriggerType == LogCollection.COL_MANUAL_OP) {

            InputStream stream = StbSummary.genNowSummaryStream(mRegularQueList, encryptedKey);
            if(stream != null) {
                others.put(NOW_SUMMARY_FILENAME+(encryptedKey.isEmpty()? "" : ".AES"), stream);
                DLog.i(TAG, SUB_TAG, "gen " + NOW_SUMMARY_FILENAME + " stream");
            } else {
                DLog.i(TAG, "[" + SUB_TAG + "] no "+ NOW_SUMMARY_FILENAME +" info");
            }
        }

        //add APRInfo.txt
        if(tag.equals(UPLOAD_TAG)) {
            InputStream stream = APRReport.getAPRReport().toInputStream(encryptedKey);
            if(stream != null) {
                others.put(APR_INFO_FILENAE + (encryptedKey.isEmpty() ? "" : ".AES"), stream);
                DLog.i(TAG, SUB_TAG, "gen " + APR_INFO_FILENAE + " stream");
            } else{
                DLog.i(TAG, SUB_TAG, "no " + APR_INFO_FILENAE + " info");
            }
        }
        

        //add DUTInfo.txt
        if (uploadDestination.equals("1")) {
            InputStream stream = DUTInfo.getDUTInfoStream(mContext, encryptedKey);
            if(stream != null) {
                others.put(DUTInfo_FILENAME + (encryptedKey.isEmpty() ? "" : ".AES"), stream);
                DLog.i(TAG, SUB_TAG, "gen " + DUTInfo_FILENAME + " stream");
            } else{
                DLog.i(TAG, SUB_TAG, "no " + DUTInfo_FILENAME + " info");
            }
        }

        // If the name lookup returns null, the current millisecond time is used as the file name.
        String zipFileName = Info.getZipName(mContext, tag);

        if(zipFileName == null) {
            zipFileName = "" + new Date().getTime();
        }

        //generate the final zip file
        File finalZipFile = new File(destDir, zipFileName);

        // The final archive combines the logs zip under the name "logs.zip" with every in-memory
        // stream gathered above.
        boolean succeed = ZipUtility.generateZipFile(files, others, finalZipFile);
        DLog.i(TAG, SUB_TAG, "zip (final)" + zipFileName + " : " + succeed);

        // If building the final zip fails, nothing is moved or uploaded, but the method still ends
        // by deleting the logs zip and returning RUN_SUCCESS.
        if(succeed) {
            DLog.i(TAG, SUB_TAG, finalZipFile.length() + " byte(s)");

            IUploadAgent uploadAgent = UploadAgent.getUploadAgent(mContext);
            sharedPreferences.getString("queue_upload_interval_key", "1");

            if(uploadDestination.equals("1")) {

                //final zip to SD card
                String path = StabilityMonitorApp.SD_PATH;

                // If a plain file occupies the folder path, it is deleted, and the folder is
                // created readable, writable and executable by everyone.
                File dir = new File(path + "/" + APR_FOLDER);
                if (!dir.isDirectory()) {
                    if(dir.isFile()) {
                        dir.delete();
                    }
                    dir.mkdir();
                    dir.setExecutable(true,false);
                    dir.setReadable(true, false);
                    dir.setWritable(true,false);
                }
                // The target name comes from a second getZipName call rather than from
                // zipFileName.
                String filePath = path + "/" + APR_FOLDER + "/" + Info.getZipName(mContext, tag);

                File newSD_file = new File(filePath);

                // A rename fails across filesystems, so the copy below is the fallback for moving
                // from app-private storage to external storage.
                boolean success = finalZipFile.renameTo(newSD_file);
                newSD_file.setReadable(true,false);
                DLog.i(TAG, SUB_TAG, "save logs to SD " + success);


                // The file is copied with a 1 KB buffer; success is set only after the whole copy
                // finishes without an exception.
                if(!success){
                    // try saving by using stream
                    try {
                        byte[] data = new byte[1024];
                        FileInputStream fileInputStream = new FileInputStream(finalZipFile);
                        FileOutputStream fileOutputStream = new FileOutputStream(newSD_file);
                        int len;
                        while((len = fileInputStream.read(data)) !=-1) {
                            fileOutputStream.write(data, 0, len);
                        }
                        fileInputStream.close();
                        fileOutputStream.flush();
                        fileOutputStream.close();
                        success=true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    DLog.i(TAG, SUB_TAG, "save logs to SD by using stream : "  + success);
                }

                // Only when both the rename and the copy fail on SD_PATH is the same sequence
                // tried under SD_PATH_ALTERN.
                if(!success){
                    String SD_PATH_1 = StabilityMonitorApp.SD_PATH_ALTERN;

                    File dir_1 = new File(SD_PATH_1 + "/" + APR_FOLDER);
                    if (!dir_1.isDirectory()) {
                        if(dir_1.isFile()) {
                            dir_1.delete();
                        }
                        dir_1.mkdir();
                        dir_1.setExecutable(true,false);
                        dir_1.setReadable(true, false);
                        dir_1.setWritable(true,false);
                    }
                    String filePath_1 = SD_PATH_1 + "/" + APR_FOLDER + "/" + Info.getZipName(mContext, tag);

                    File newSD_file_1 = new File(filePath_1);

                    success = finalZipFile.renameTo(newSD_file_1);
                    newSD_file_1.setReadable(true,false);
                    DLog.i(TAG, SUB_TAG, "save logs to SD by using path(/data/media/0) : "  + success);

                    if(!success){
                    // try saving by using stream
                    try {
                        byte[] data = new byte[1024];
                        FileInputStream fileInputStream = new FileInputStream(finalZipFile);
                        FileOutputStream fileOutputStream = new FileOutputStream(newSD_file_1);
                        int len;
                        while((len = fileInputStream.read(data)) !=-1) {
                            fileOutputStream.write(data, 0, len);
                        }
                        fileInputStream.close();
                        fileOutputStream.flush();
                        fileOutputStream.close();
                        success = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    DLog.i(TAG, SUB_TAG, "save logs to SD by using stream(/data/media/0) : "  + success);

                    }
                    // The media scan below then targets the alternate path. When that save worked,
                    // the static SD_PATH is switched to the alternate root, so later runs save
                    // there first.
                    newSD_file = newSD_file_1;
                    if(success){
                        StabilityMonitorApp.SD_PATH = StabilityMonitorApp.SD_PATH_ALTERN;
                        
                    }

                }

                // delete
                finalZipFile.delete();

                // scan to update gallery
                Utility.fileScan(newSD_file.getAbsolutePath(),mContext);
            } else {
                DLog.i(TAG, SUB_TAG, "save logs to Server");

                // 0: short, 1: regular
                if(mTriggerType == LogCollection.COL_REGULAR_QUE || mTriggerType == LogCollection.COL_SHORT_QUE){

                    DLog.i(TAG, SUB_TAG, "upload short/long que by AprUploadSercie to Server");

                    if(Utility.isUserAgreeUpload(mContext)) {
                        uploadAgent.startAgentUpload(mContext,
                                UploadService.class,
                                new File[] {finalZipFile},
                                tag,
                                FOORCE_UPLOAD);
                    } else {
                        DLog.i(TAG, SUB_TAG, "user do not allow");

                        // On refusal, every file in the upload directory is deleted, including
                        // this final zip, the logs zip and any other leftovers there.
                        File delDir = finalZipFile.getParentFile();
                        File[] allFiles = null;
                        if(delDir != null) {
                            allFiles = delDir.listFiles();
                        }
                        if(allFiles != null) {
                            for(File f : allFiles) {
                                f.delete();
                            }
                        }

                    }
                    
                } else if(mTriggerType == LogCollection.COL_MANUAL_OP){
                    // This six-argument overload may be missing at run time; catching Error means
                    // a NoSuchMethodError is logged instead of ending the process.
                    try{
                        DLog.i(TAG, SUB_TAG, "(uplod now)force upload");
                        uploadAgent.startAgentUpload(mContext,
                        UploadService.class,
                        new File[] {finalZipFile},
                        tag,
                        FOORCE_UPLOAD,
                        KILL_AFTER_UPLOAD);
                    }catch(Error e){
                        DLog.e(TAG, "no such method error");
                        e.printStackTrace();
                    }

                }

            }
        }

        // delete logs.zip
        if(logsZnFileGenerated) {
            // The intermediate zip is removed whatever happened to the final archive.
            boolean isLogsFileDeleted = logs_zip.delete();
            DLog.i(TAG, SUB_TAG, "delete " + logs_zip.getAbsolutePath() + " : " + isLogsFileDeleted);
        }
        // Reached after every path past the early checks, including a failed zip, a failed save or
        // a refused upload.
        return RUN_SUCCESS;
    }
}
