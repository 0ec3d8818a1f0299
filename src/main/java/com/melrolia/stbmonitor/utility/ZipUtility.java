/*
 * Builds zip archives of diagnostic files at best compression. The map overload writes entries
 * named by the map keys, taking content from files and then from caller streams. The list overload
 * gathers other files and folders plus dropbox records, with fallbacks for missing dropbox files,
 * into a de-duplicated set. It then hands that set to the set overload, which names each entry
 * from its parent directory using the static prefix tables and the slog rules. Files above the
 * size limit are archived as empty entries.
 */
package com.melrolia.stbmonitor.utility;

import android.os.Environment;
import android.util.Log;

import com.melrolia.stbmonitor.queue.DropBoxData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtility {
	public static final String SUB_TAG = "ZipUtility";
	public static final String TAG = "StabilityMonitor";
	
	/**
	 * Root path of shared storage, read once when the class loads; it forms one of the directory
	 * keys below.
	 */
	public static final String INTERNAL_PATH = Environment.getExternalStorageDirectory().toString();
	
	public static final String ZIP_SUB_FILE_NAME = ".zip";	    
	
	// Parent directory -> folder name used inside the zip
	public static HashMap<String, String> prefixDirMap = new HashMap<String, String>(){{
        // Keys are compared exactly against File.getParent(), so only files directly inside these
        // directories match, not files in their subfolders. Both dropbox directories map to the
        // same folder, so files with the same name from each would produce the same entry name.
        put("/data", "alog/");   
        put("/data/logs", "logs/");   
        put(INTERNAL_PATH+"/logs", "intenal_sd_logs/");
        put("/data/system/dropbox", "dropbox/");           	     
        put("/data/data/com.ralneza.stbmonitor/dropbox", "dropbox/");
        put("/data/last_alog", "last_alog/");
        put("/data/tombstones", "tombstones/");
        put("/data/anr", "anr/");                    	
    }};
    
    /**
     * Substrings searched for in a file's parent path; the first match in list order wins, so
     * "data/aee_exp" is tried before the shorter "aee_exp".
     */
    public static ArrayList<String> prefixDirList = new ArrayList<String>();	
	
	public static String AEE_EXP_FOLDER = "aee_exp";
	static {
		prefixDirList.add("m_external_sd/mtklog");
		prefixDirList.add("taglog");
		prefixDirList.add("mobilelog");
		prefixDirList.add("ramdump");
		prefixDirList.add("data/aee_exp");
		prefixDirList.add(AEE_EXP_FOLDER);
	}
	
	/**
	 * Returns true if at least one entry was written and no exception escaped; the zip file is
	 * created even when both maps are null or empty.
	 */
	public static Boolean generateZipFile(HashMap<String, File> nameFileMap,
			HashMap<String, InputStream> nameBufferMap, File zipFile) {


		byte[] buffer = new byte[1024];
		boolean result = false;
		DLog.i(TAG, SUB_TAG, "Upload Zip path: " + zipFile.getAbsolutePath());

		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			out.setLevel(Deflater.BEST_COMPRESSION);
			
			if (null == nameFileMap || 0 == nameFileMap.size()) {
				result = false;		
				if (null == nameFileMap)				
					DLog.i(TAG, SUB_TAG, "nameFileMap == null");
				else if (0 == nameFileMap.size())
					   DLog.i(TAG, SUB_TAG, "nameFileMap size == 0");
			}
			else {
				for (String name : nameFileMap.keySet()) {
					File file = nameFileMap.get(name);

					// Null and non-regular entries are skipped without affecting the result.
					if (null == file) {
						DLog.i(TAG, SUB_TAG, "one of nameFileMap file is null");
						continue;
					}
					else if (!file.isFile()) {
						DLog.i(TAG, SUB_TAG, "one of nameFileMap file is not a file : "+ file.getAbsolutePath());
						continue;
					}
										
					InputStream in = new FileInputStream(
							nameFileMap.get(name));

					out.putNextEntry(new ZipEntry(name));
					int len;
					while ((len = in.read(buffer)) > 0) {
						out.write(buffer, 0, len);
					}
					// Complete the entry
					out.closeEntry();
					in.close();
					result = true;
				}
			}			
						
			// Runs whether or not the file section wrote anything, so streams alone can make the
			// result true.
			if (null == nameBufferMap || 0 == nameBufferMap.size()) {
				if (null == nameBufferMap)				
					DLog.i(TAG, SUB_TAG, "nameStreamMap == null");
				else if (0 == nameBufferMap.size())
					   DLog.i(TAG, SUB_TAG, "nameStreamMap size == 0");				
			}
			else {
				for (String name : nameBufferMap.keySet()) {
					InputStream in = nameBufferMap.get(name);

					out.putNextEntry(new ZipEntry(name));
					int len;
					while ((len = in.read(buffer)) > 0) {
						out.write(buffer, 0, len);
					}
					// Complete the entry
					out.closeEntry();
					// Each caller-supplied stream is closed here once it has been read to the end.
					in.close();
					result = true;			
				}
			}			
		
			out.close();
		
		} 
		catch (Exception e) {
			result = false;
			e.printStackTrace();
		}
		
		return result;
	}	
	
		
	/**
	 * Returns false without creating the zip when nothing usable is found.
	 */
	public static boolean generateZipFile(ArrayList<DropBoxData> dropboxDataList, ArrayList<File> otherList, File zipFile) {

		DLog.i(TAG, SUB_TAG, "dropboxDataList size : " +((null == dropboxDataList)?0:dropboxDataList.size()));
		DLog.i(TAG, SUB_TAG, "otherList zize : " +((null == otherList)?0:otherList.size()));
		
		boolean result = false;		
		
		File file = null;
		// A HashSet compares File objects by path, so a path listed twice, or reached both
		// directly and through a folder, is zipped only once.
		HashSet<File> fileList = new HashSet<File>();

		// others		
		if (null != otherList) {
			for (File f : otherList) {
				// Paths containing the system dropbox directory are skipped here; dropbox content
				// enters only through dropboxDataList.
				if (f.getAbsolutePath().contains("/data/system/dropbox")) {
					DLog.i(TAG, SUB_TAG, "skip others : "+ f.getAbsolutePath());
					continue;
				}
				else if (null == f || !f.isFile()) {
										
					if (null == f || !f.isDirectory()) {
						continue;
					}
					
					DLog.i(TAG, SUB_TAG, "others folder: "+ f.getAbsolutePath());
					// Folders are expanded recursively to their regular files.
					for (File dirf : getDirFileList(f)) {
						if (fileList.add(dirf)) {
							;
						}
						else				
							DLog.e(TAG, SUB_TAG, "others : " + dirf.getAbsolutePath()+"is duplicated");					
					}					
					continue;
				}
			
				if (fileList.add(f)) {
				}
				else				
					DLog.e(TAG, SUB_TAG, "others : " + f.getAbsolutePath()+"is duplicated");
			}			
		}

		if (null != dropboxDataList) {
			// dropbox
			for (DropBoxData dropboxData : dropboxDataList) {
	
				if (null == dropboxData.filePath) {
					DLog.i(TAG, SUB_TAG, "one of the dropBoxData in dropboxDataList is null");
					continue;
				}
	
				file = new File(dropboxData.filePath);
				
				if (file.isFile()) {
					fileList.add(new File(dropboxData.filePath));
				}				
				else if (file.isDirectory()) {
					DLog.e(TAG, SUB_TAG, "dropbox : !!! "+dropboxData.filePath+" is folder");
				}
				else if (!file.exists()) {
					// For a missing record, the backup directory is tried by file name, and a
					// ".lost" sibling is also added if present.
					DLog.e(TAG, SUB_TAG, "dropbox : !!! "+dropboxData.filePath+" is not existed and try backup");
					File bkFile =  new File("/data/data/com.ralneza.stbmonitor/dropbox/", dropboxData.filePath.substring(dropboxData.filePath.lastIndexOf("/")+1));
					DLog.e(TAG, SUB_TAG, "bk path: "+bkFile.getAbsolutePath());
					if (bkFile.isFile()) {
						DLog.i(TAG, SUB_TAG, "dropbox(bk) : "+bkFile.getAbsolutePath());						
						fileList.add(bkFile);
					}

					File originalLostFile = new File(dropboxData.filePath.substring(0, dropboxData.filePath.indexOf("."))+".lost");
					if (originalLostFile.exists()) {
						fileList.add(originalLostFile);
						DLog.i(TAG, SUB_TAG, "dropbox(original lost) : "+originalLostFile.getAbsolutePath());	
					}					
					else
						DLog.i(TAG, SUB_TAG, "dropbox(bk and original) not found : "+bkFile.getAbsolutePath()+"\n"+originalLostFile.getAbsolutePath());					
				}					
			}
		}

		if (0 != fileList.size()) {
			result = generateZipFile(fileList, zipFile);
		}

		return result;
	}

	/**
	 * Returns true only if the loop finishes, even if every file was skipped; any exception after
	 * the zip is opened leaves it false.
	 */
	public static boolean generateZipFile(HashSet<File> fileList, File zipFile) {

		DLog.i(TAG, SUB_TAG, "start to zip " + zipFile.getName());

		boolean result = false;
		byte[] buffer = new byte[1024];
		ZipOutputStream out = null;
		InputStream in = null;
		File copyFile = null;

		try {
			if (null == fileList || 0 == fileList.size()) {

				result = false;
				if (null == fileList)
					DLog.i(TAG, SUB_TAG, "fileSet == null");
				else if (0 == fileList.size())
					DLog.i(TAG, SUB_TAG, "fileSet size == 0");
				// Returns before the output file is created.
				return result;
			}
			
			out = new ZipOutputStream(new FileOutputStream(zipFile));
			out.setLevel(Deflater.BEST_COMPRESSION);
						

			for (File file : fileList) {
				// Reset on every pass so that a temp file from an earlier file is not reused.
				copyFile = null;
								
				if (null == file) {
					DLog.i(TAG, SUB_TAG, "one of fileSet file is null");
					continue;
				}
				else if (!file.isFile()) {
					DLog.i(TAG, SUB_TAG, "one of fileSet file is not a file : "+ file.getAbsolutePath());
					continue;
				}
								
				// Oversized files (except ramdumps) are replaced by an empty temp file
				if (!file.getAbsolutePath().contains("ramdump/")) {
					long fileSize = file.length();
					// The limit is 41,943,040 bytes. A 50 MiB log is logged as "50" and archived
					// as a zero-length entry under its own name.
					if (fileSize > 1024*1024*40) {
						Log.i(TAG, SUB_TAG+file.getAbsolutePath() + " size too big to zip : " + (fileSize / 1024/ 1024));
						copyFile =  File.createTempFile("tmp_", "tmp");
						
					}
				}
				
				// If a file cannot be opened, it is skipped rather than ending the whole archive.
				try {
					if (null != copyFile) {
						in = new FileInputStream(copyFile);			
					}
					else {
						in = new FileInputStream(file);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (null != copyFile)
						copyFile.delete();
					continue;
				}
				
				
				//Name building
				String name =  file.getName();
				// Example: "/data/anr/traces.txt" has parent "/data/anr", giving "anr/traces.txt".
				String parent = file.getParent();				
				if (prefixDirMap.containsKey(file.getParent())) 
					name = prefixDirMap.get(file.getParent())+file.getName();
				// When the parent contains "slog", the entry goes under last_log or slog, with an
				// android, kernel or misc subfolder checked in that order. For example,
				// "/data/slog/last_log/kernel/k.log" becomes "last_log/kernel/k.log".
				if (parent.indexOf("slog") < 0) {
					for (String t : prefixDirList) {
						// The match can override a name already set from prefixDirMap. For
						// example, "/data/aee_exp/db.00/f" becomes "data/aee_exp/db.00/f".
						if (parent.contains(t)) {
							name = file.getAbsolutePath();				
							name = name.substring(name.indexOf(t));				
							break;
						}
					}
				}
				else {						
					if (parent.indexOf("last_log") >= 0) {
						if (parent.indexOf("android") >= 0)				
							name = "last_log/android/"+file.getName();
						else if (parent.indexOf("kernel") >= 0)				
							name = "last_log/kernel/"+file.getName();
						else if (parent.indexOf("misc") >= 0) 
							name = "last_log/misc/"+file.getName();				
						else 
							name = "last_log/"+file.getName();
					}						
					else {
						if (parent.indexOf("android") >= 0)								
							name = "slog/android/"+file.getName();
						else if (parent.indexOf("kernel") >= 0)			
							name = "slog/kernel/"+file.getName();
						else if (parent.indexOf("misc") >= 0)		
							name = "slog/misc/"+file.getName();		
						else 
							name = "slog/"+file.getName();	
					}
				}
				
			    // ZipOutputStream rejects duplicate entry names. The retry drops the first path
			    // component, so "/data/logs/a.txt" becomes "logs/a.txt"; a second failure aborts
			    // the archive.
			    try{
					out.putNextEntry(new ZipEntry(name));
			    }
			    catch(Exception e) {
					DLog.e(TAG, SUB_TAG, "exception:"+e.getMessage());					
					e.printStackTrace();
					String str2 = file.getAbsolutePath();				
					DLog.w(TAG, SUB_TAG, "zip into2 :"+str2.substring(str2.indexOf("/", 1)+1));		
					out.putNextEntry(new ZipEntry(str2.substring(str2.indexOf("/", 1)+1)));		

			    }
			    
				int len;
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
				// Complete the entry
				out.closeEntry();
				in.close();
				
				if (null != copyFile)
					copyFile.delete();		
			}
			result = true;
			out.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// Runs after both success and failure, so a stream left open by an exception is closed
			// and any leftover temp file is removed.
			try {
				if (null != in)
					in.close();
				if (null != out)
					out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (null != copyFile)
				copyFile.delete();
		}

		return result;
	}
	
	
	
	/**
	 * Returns regular files only; an unreadable directory, where listFiles returns null, adds
	 * nothing.
	 */
	private static ArrayList<File> getDirFileList(File dir) {

		ArrayList<File> list = new ArrayList<File>();
		File[] files = dir.listFiles();
		if (null == files)
			return list;
		
		for (File f : files) {
			if (null != f && f.isFile()) {
				list.add(f);
			}
			else if (null != f && f.isDirectory()){
				list.addAll(getDirFileList(f));
			}
		}
		
		return list;		
	}	
	
	
}
