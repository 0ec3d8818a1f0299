/*
 * Stores and loads objects with Java serialization in files under the app's private
 * "serialization" directory, keeping a second copy whose name ends in "bk". Writes put the main
 * file first and then the backup. Reads try the main file and fall back to the backup if it is
 * missing or won't deserialize. Deletes remove both files. Every public method is synchronized on
 * the class, so these steps never interleave.
 */
package com.melrolia.stbmonitor.utility;

import android.content.Context;

import com.melrolia.stbmonitor.StabilityMonitorApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerializedUtility {
    public static final String TAG = "StabilityMonitor";
    public static final String SUB_TAG = "SerializedUtility";

    /**
     * Read once when the class is first loaded; the methods without a context parameter use it.
     */
    public static Context sContext = StabilityMonitorApp.getContext();
    public static String SERIALIZED_APR_REPORT_NAME = "aprReport";
    public static String SERIALIZED_BillBOARD_NAME  = "billBoard";
    public static String SERIALIZED_FOLDER_NAME     = "serialization";
    
    /**
     * Removes both the main file and its "bk" backup; either file may already be missing.
     */
    public synchronized static void delSerializateObj(String fileName, Context context){
    	File file = new File(context.getDir(SERIALIZED_FOLDER_NAME, Context.MODE_PRIVATE), fileName);
    	if(file.exists() && file.isFile())
    		file.delete();
    	
    	file = new File(context.getDir(SERIALIZED_FOLDER_NAME, Context.MODE_PRIVATE), fileName + "bk");
    	if(file.exists() && file.isFile()){
    		file.delete();
    	}
    	
    }
    
    public synchronized static void delSerializateObj(String fileName){
    		delSerializateObj(fileName, sContext);
    }
    /**
     * get a apr report from serialized
     * @param fileName serialized receive file name
     * @return the deserialized object, or null if neither the file nor its backup can be read
     */
    public synchronized static Object getSerializateObj(String fileName){
        Object obj = null;
        File file = new File(sContext.getDir(SERIALIZED_FOLDER_NAME, Context.MODE_PRIVATE), fileName);
        if(file.exists() && file.isFile()){
            try (FileInputStream fileIn = new FileInputStream(file);
                 ObjectInputStream in = new ObjectInputStream(fileIn)) {
                obj = in.readObject();
            } catch(Exception e) {
                DLog.e(TAG, SUB_TAG, "got exception, when get APRReport");
                e.printStackTrace();
            }
        } else {
            DLog.e(TAG, SUB_TAG, "file was not existed, when get APRReport");
        }
        
        // A main file that holds a serialized null also leads here, so the backup is read as well
        // and may return a different object.
        if(obj == null){
            DLog.e(TAG, SUB_TAG, "try to read bk, when get APRReport");
            file = new File(sContext.getDir(SERIALIZED_FOLDER_NAME, Context.MODE_PRIVATE), fileName + "bk");
            // isFile() is false for a missing file, so no separate exists() check is needed.
            if(file.isFile()){
                try (FileInputStream fileIn = new FileInputStream(file);
                     ObjectInputStream in = new ObjectInputStream(fileIn)) {
                    obj = in.readObject();
                } catch(Exception e) {
                    DLog.e(TAG, SUB_TAG, "try to read bk got exception, when get APRReport");
                    e.printStackTrace();
                }
            }
        }
        return obj;
    }
    /**
     * set a obj to serialized
     * @param obj the object to serialize
     * @param fileName serialized file name
     * @return true if the main file was written
     */
	public synchronized static boolean setSerializateObj(final Object obj, final String fileName) {
		boolean rVal = false;
		File file = new File(
				sContext.getDir(SERIALIZED_FOLDER_NAME, Context.MODE_PRIVATE),
				fileName);
		File fileBK = new File(
				sContext.getDir(SERIALIZED_FOLDER_NAME, Context.MODE_PRIVATE),
				fileName + "bk");

		// If writing the main file throws, the backup is never opened, so the previous backup
		// survives for getSerializateObj to fall back on.
		try {
			try (FileOutputStream fileOut = new FileOutputStream(file);
				 ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
				out.writeObject(obj);
			}
			// Set before the backup is written, so a failed backup write still returns true.
			rVal = true;
			// backup
			try (FileOutputStream fileOut = new FileOutputStream(fileBK);
				 ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
				out.writeObject(obj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rVal;
	}

}
