package com.melrolia.stbmonitor.utility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.melrolia.stbmonitor.StabilityMonitorApp;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * this class support parsing dropbox exception files and convert .gz file to string output
 * 
 */
public class ParserUtility {
    public static final String TAG = "StabilityMonitor";
    public static final String SUB_TAG = "ParserUtility";
    /**
     * define the dropbox exception begin key word
     */
    private static final String PKG_BEGIN_KEYWORD = "Process:";
    /**
     * define the dropbox exception end key word
     */
    private static final String PKG_END_KEYWORD = "\n";
    /**
     * define the tombstone begin key word
     */
    private static final String TOMBSTONE_PGK_BEGIN_KEYWORD = ">>>";
    /**
     * define the tombstone end key word
     */
    private static final String TOMBSTONE_PGK_END_KEYWORD = "<<<";
    /**
     * the map index
     */
    public static final String PACKAGE_NAME_KEY = "packageName";
    /**
     * the map index
     */
    public static final String VERSION_CODE = "version_code";
    /**
     * the map index
     */
    public static final String VERSION_NAME = "version_name";
    /**
     * the tpye to make the excepiton tombstone
     */
    public static final int TYPE_AP_TOMBSTONE = 0x01;
    /**
     * the tpye to make the excepiton force close
     */
    public static final int TYPE_AP_FC = 0x02;
    /**
     * the tpye to make the excepiton anr
     */
    public static final int TYPE_AP_ANR = 0x03;
    /**
     * the tpye to make the excepiton native crash
     */
    public static final int TYPE_AP_NATIVE_CRASH = 0x04;
    /**
     * the tpye to make the excepiton wtf
     */
    public static final int TYPE_AP_WTF = 0x05;

    public enum VersionType {
        VERSIONCODE,VERSIONNAME;
    }
    
    private static Context sContext = StabilityMonitorApp.getContext();
    private static PackageManager sPm;
    
/**
 * int the maximum of unZipGZ
 */
  private static final int GZ_MAX_SIZE = 1000;
  /**
   * parse a dropbox exception file for the package name and its version
   * 
   * @param file the dropbox exception file
   * @param type the exception type
   * @return a map with the package name, version code and version name
   */
  public synchronized static Map<String, String> dropboxExcepitonParser(final File file,
      final int type) {
      Map<String, String> result = new HashMap<String, String>();
      DLog.i(TAG, SUB_TAG, file.getAbsolutePath());
      // Names containing ".lost" yield an empty map at once, with no parsing and no version
      // lookup.
      if (file.isFile() && file.getName().contains(".lost")) {
          return result;
      }
      String pkg = null;
      // The ".txt.gz" test must stay ahead of the ".txt" test, because a ".txt.gz" name also
      // contains ".txt" and would otherwise be read as plain text.
      if (file.isFile() && file.getName().contains(".txt.gz")) {
          byte[] buffer = new byte[1024];
          try (FileInputStream fileIn = new FileInputStream(file);
               GZIPInputStream gzIn = new GZIPInputStream(fileIn);
               BufferedReader reader = new BufferedReader(new InputStreamReader(gzIn))) {
              String temp;
              while ((temp = reader.readLine()) != null) {
              	// A tombstone line counts only if it holds both ">>>" and "<<<"; the first such
              	// line wins and reading stops.
              	if(type == TYPE_AP_TOMBSTONE){
              		if(temp.contains(TOMBSTONE_PGK_BEGIN_KEYWORD) 
              				&& temp.contains(TOMBSTONE_PGK_END_KEYWORD)){
              			pkg = findWord(temp, 
									TOMBSTONE_PGK_BEGIN_KEYWORD,
	                                TOMBSTONE_PGK_END_KEYWORD);
              			result.put(PACKAGE_NAME_KEY, pkg);
                        break;
              		}
              	} else if(type == TYPE_AP_FC||
              			type == TYPE_AP_ANR||
              			type == TYPE_AP_NATIVE_CRASH ||
              			type == TYPE_AP_WTF){
              		// The first line containing "Process:" wins. A type outside these four reads
              		// the whole file, matches nothing and leaves pkg null.
              		if(temp.contains(PKG_BEGIN_KEYWORD)) {
              			pkg = findWord(temp, PKG_BEGIN_KEYWORD);
              			result.put(PACKAGE_NAME_KEY, pkg);
              			break;
              		}
              	}
              }
          } catch (FileNotFoundException fileNotFoundException) {
              fileNotFoundException.printStackTrace();
          } catch (IOException iOException) {
              iOException.printStackTrace();
          }
      } else if (file.isFile() && file.getName().contains(".txt")) {
    	  BufferedReader bf = null;
    	  try {
    		  bf = new BufferedReader(new FileReader(file));
              String temp;
              while ((temp = bf.readLine()) != null) {
              	if(type == TYPE_AP_TOMBSTONE){
              		if(temp.contains(TOMBSTONE_PGK_BEGIN_KEYWORD) 
              				&& temp.contains(TOMBSTONE_PGK_END_KEYWORD)){
              			pkg = findWord(temp, 
									TOMBSTONE_PGK_BEGIN_KEYWORD,
	                                TOMBSTONE_PGK_END_KEYWORD);
              			result.put(PACKAGE_NAME_KEY, pkg);
                        break;
              		}
              	} else if(type == TYPE_AP_FC||
              			type == TYPE_AP_ANR||
              			type == TYPE_AP_NATIVE_CRASH ||
              			type == TYPE_AP_WTF){
                  if(temp.contains(PKG_BEGIN_KEYWORD)) {
                      pkg = findWord(temp, PKG_BEGIN_KEYWORD);
                      result.put(PACKAGE_NAME_KEY, pkg);
                      break;
                  }
              	}
              }
          } catch (FileNotFoundException fileNotFoundException) {
              fileNotFoundException.printStackTrace();
          } catch (IOException iOException) {
              iOException.printStackTrace();
          } finally {
        	  if(bf != null){
                  try {
					bf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
              }
          }
      } else {
          DLog.e(TAG, SUB_TAG, file.getAbsolutePath() + " is illegal name or not existed");
      }
    //get version code and version name
      if( pkg!= null ) {
    	  result.put(VERSION_CODE, getVersion(pkg,VersionType.VERSIONCODE));
    	  result.put(VERSION_NAME, getVersion(pkg,VersionType.VERSIONNAME));
      } else {
          DLog.e(TAG, SUB_TAG, "package name is null, can't parse version");
      }
      return result;
  }
  /**
   * match string with begin_key
   * @param wholeLine
   * @param begKey
   * @return
   */
	private static String findWord(String wholeLine, String begKey) {
		// Callers check that begKey is in the line first, since indexOf would give -1 otherwise.
		// Example: "Process: com.foo:bar" gives beginIndex 0 + 8 = 8, the rest " com.foo:bar", cut
		// at the first ':' and trimmed to "com.foo".
		String word = null;
		
		try{
			int beginIndex = wholeLine.indexOf(begKey);
			beginIndex += begKey.length();
			String pkg2End = wholeLine.substring(beginIndex);
            word = pkg2End;
			if(pkg2End.indexOf(":") >= 0)
				word = pkg2End.split(":")[0];
		} catch (Exception e){
			e.printStackTrace();
		}
		if(word != null)
			word = word.trim();

		DLog.i(TAG, SUB_TAG, "key word : " + word);
		return word;
    }
	/**
	 * match string with begin_key and end_key
	 * @param wholeLine
	 * @param begKey
	 * @param endKey
	 * @return
	 */
	private static String findWord(String wholeLine, String begKey, String endKey) {
		// The end key is searched only after the begin key, so a "<<<" earlier in the line is
		// ignored. Example: "name: x  >>> com.foo <<<" gives "com.foo". With no "<<<" after ">>>",
		// substring throws, the exception is caught and null is returned.
		String word = null;
		
		try{
			int beginIndex = wholeLine.indexOf(begKey);
			beginIndex += begKey.length();
			int endIndex = wholeLine.indexOf(endKey,beginIndex);
			String pkg2End = wholeLine.substring(beginIndex,endIndex).trim();
            word = pkg2End;
			if(pkg2End.indexOf(":") >= 0)
				word = pkg2End.split(":")[0];
		} catch (Exception e){
			e.printStackTrace();
		}
		
		if(word != null)
			word = word.trim();

		DLog.i(TAG, SUB_TAG, "key word : " + word);
		return word;
    }
	/**
	 * get a apk version
	 * 
	 * @param packageName a package name
	 * @param type which version to get
	 * @return the version code or version name, null if it can't be got
	 */
	public static String getVersion(final String packageName, final VersionType type) {

		// The context is fetched again here if it was null when the class loaded; the
		// PackageManager is then cached for later calls.
		if(sContext == null) 
			sContext = StabilityMonitorApp.getContext();
		if(sPm == null)
			sPm = sContext.getPackageManager();
		
		PackageInfo packageInfo;
		String version = null;
		
		try {
			// Any failure, such as an unknown or null package name, is caught and gives null.
			packageInfo = sPm.getPackageInfo(packageName, 0);
			switch(type){
			case VERSIONCODE:
				// The int versionCode is turned into its decimal string, e.g. 42 becomes "42".
				version = (packageInfo.versionCode + "");
				break;
			case VERSIONNAME:
				// versionName is copied as is and may be null.
				version = (packageInfo.versionName);
				break;
				default:
					return null;
			}
			DLog.i(TAG, SUB_TAG, type.toString() + " : " + version);
			return version;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}
  /**
  * unzip a .gz file into a string
  * @param gzFile the .gz file
  * @return the unzipped content, at most GZ_MAX_SIZE characters, empty if it can't be read
  */
 public static String unZipGZ(final File gzFile) {
     String outPut = "";
     byte[] buffer = new byte[1024];
    
     // The whole decompressed content is held in memory before decoding.
     try (FileInputStream fileIn = new FileInputStream(gzFile);
          GZIPInputStream gzInputStream = new GZIPInputStream(fileIn)) {
         ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
         int n;
         // read returns -1 at end of stream, which ends the loop.
         while ((n = gzInputStream.read(buffer)) > 0) {
            byteArrayOutputStream.write(buffer, 0, n);
         }
         byteArrayOutputStream.close();
         // The bytes are decoded as UTF-8.
         outPut = new String(byteArrayOutputStream.toByteArray(), "UTF-8");
         int lentgh = outPut.length() > GZ_MAX_SIZE ? GZ_MAX_SIZE : outPut.length();
         outPut = outPut.substring(0, lentgh);
     } catch (IOException iOException) {
         iOException.printStackTrace();
     } catch (Exception e) {
    	 e.printStackTrace();
     } catch (OutOfMemoryError outOfMemoryError) {
    	 outOfMemoryError.printStackTrace();
     }
     return outPut;
 }
    
}
