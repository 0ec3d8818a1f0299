/*
 * Collects a device's build details (project, model, version, sub-version), its modem identifiers,
 * its serial number and its SKU properties, and caches them in one shared instance obtained
 * through getInstance. Build details are read lazily. The first getter that finds its field null
 * calls readInfo, which tries the ro.build.odm.fver property, then /proc/fver, then
 * /system/build_proj with /system/build_id, and stops at the first source that parses. Device
 * identifiers come from persist.radio system properties before TelephonyManager. The serial number
 * comes from Build.getSerial. System properties are read by reflection on
 * android.os.SystemProperties.
 */
package com.ralneza.info;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.melrolia.stbmonitor.utility.DLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Locale;

public class DeviceInfo {

    public static String TAG = "DevInfoLib";

    /**
     * Serial values in this list count as "no serial". isDefaultPsn compares against them ignoring
     * case.
     */
    private static final String DEFAULT_PSN[] = { "unknown", "0123456789ABCDEF" };

    /**
     * Both Build fields are copied once, when the single instance is constructed.
     */
    private String mBuildModel = Build.MODEL;

    private String mBuildNumber = Build.DISPLAY;

    /**
     * A null in any of these four fields means the build details have not been read yet. readInfo
     * sets them together when a source parses.
     */
    private String mProject;

    private String mModel;

    private String mVersion;

    private String mSubVersion;

    /**
     * Null until getDeviceID first runs. It is set to "" when no source gives a value, so later
     * calls skip every lookup.
     */
    private String mDeviceID;

    private String mDeviceID2;

    private String mSerialNumber;

    private String mSkuId;

    private String mSkuRule;

    /**
     * Created on first use by getInstance and kept for the life of the process.
     */
    private static DeviceInfo sDeviceInfo;

    private DeviceInfo() {
    }



    /**
     * The invoked get is static, so the receiver argument is ignored. Any reflection failure is
     * printed and yields null.
     */
    public static String getSystemProperty(String key) {
        String result = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            result = (String) get.invoke(c, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Unlike the one-argument form, a failure here yields "" rather than null. Callers in this
     * class can therefore call isEmpty on the result directly.
     */
    public static String getSystemProperty(String propName, Object defaultValue) {
        String result = "";
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            result = (String) get.invoke(null, propName, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns false for null, because equalsIgnoreCase(null) is false.
     */
    private boolean isDefaultPsn(String psn) {
        for (String defaultPsn : DEFAULT_PSN) {
            if (defaultPsn.equalsIgnoreCase(psn))
                return true;
        }
        return false;
    }

    /**
     * Each source sets the fields only when it parses completely. When the first two fail, the
     * build_proj fallback may leave mModel and mVersion null, and getters will then call readInfo
     * again on every call.
     */
    private void readInfo() {
        boolean b;
        String build_info;
        int sep;
        String build_version;

        b = readInfoFromPropertyFver(); // read from system property
        if (b)
            return;

        b = readInfoFromFver();
        if (b)
            return;

        // Fallback parse of the first line of /system/build_proj. For "ABC_X100_01_02": sep=3
        // gives project "ABC", sep3=8 gives model "X100", and version "01_02" becomes "0102".
        build_info = getBuildInfo();
        sep = build_info.indexOf("_", 0);
        // With no underscore, the whole line is the project and model/version come from build_id.
        // For example, "1234_5678" becomes "12345678", giving model "1234" and version "5678". Any
        // other length leaves both unset.
        if (sep == -1) {
            mProject = build_info;
            DLog.v(TAG, "[DeviceInfo] Read from build_id");
            build_version = getBuildVersion();
            build_version = build_version.replace("_", "");
            if (build_version.length() == 8) {
                mModel = build_version.substring(0, 4);
                mVersion = build_version.substring(4, 8);
            }
        } else {
            mProject = build_info.substring(0, sep);
            DLog.v(TAG, "[DeviceInfo] Read from build_proj");
            int sep2, sep3;
            sep2 = sep + 1;
            sep3 = build_info.indexOf("_", sep2);
            // With only one underscore, model and version are left as they were.
            if (sep3 != -1) {
                mModel = build_info.substring(sep2, sep3);
                mVersion = build_info.substring(sep3 + 1);
                mVersion = mVersion.replace("_", "");
            }
        }
        // The sub-version is always taken from getBuildSubVersion in this fallback path, whichever
        // branch ran.
        mSubVersion = getBuildSubVersion();
    }

    /**
     * Expects a first line like "MLF,ABC-0102-X-M100-005.bin", parsed as project "ABC", version
     * "0102", a skipped field "X", model "M100" and sub-version "005" (up to the first "." after
     * the model). Early returns still close the reader through the finally block.
     */
    private boolean readInfoFromFver() {

        File fverFile = new File("/proc/fver");
        boolean result = false;

        if (fverFile.isFile()) {

            BufferedReader in = null;
            try {
                in = new BufferedReader(new FileReader(fverFile), 256);
                try {
                    String strMlf           = in.readLine();
                    // Only the first line of /proc/fver is parsed, and it must begin with "MLF" in
                    // any letter case. An empty file has no first line.
                    if (strMlf == null || !strMlf.toUpperCase(Locale.getDefault()).startsWith("MLF")) {
                        DLog.v(TAG, "wrong strMlf format : " + strMlf);
                        return false;
                    }
                    // If there is no comma, indexOf gives -1, so beginIndex becomes 0 and the
                    // project text starts at the beginning of the line.
                    int    beginIndex       = strMlf.indexOf(",", 0) + 1;
                    int    endIndex         = strMlf.indexOf("-", beginIndex);
                    if (endIndex == -1)
                        return false;
                    String readProject      = strMlf.substring(beginIndex, endIndex).trim();
                    beginIndex              = endIndex + 1;
                    endIndex                = strMlf.indexOf("-", beginIndex);
                    if (endIndex == -1)
                        return false;
                    String readVersion      = strMlf.substring(beginIndex, endIndex);
                    beginIndex              = endIndex + 1;
                    // The third dash-separated field is only located, never stored.
                    endIndex                = strMlf.indexOf("-", beginIndex);
                    if (endIndex == -1)
                        return false;
                    beginIndex              = endIndex + 1;
                    endIndex                = strMlf.indexOf("-", beginIndex);
                    if (endIndex == -1)
                        return false;
                    String readModel        = strMlf.substring(beginIndex, endIndex);
                    beginIndex              = endIndex + 1;
                    endIndex                = strMlf.indexOf(".", beginIndex);
                    if (endIndex == -1)
                        return false;
                    String readSubVersion   = strMlf.substring(beginIndex, endIndex);

                    // Fields are assigned only after every delimiter has been found, so a
                    // malformed line leaves earlier values untouched.
                    DLog.v(TAG, "get device info from /proc/fver : " + strMlf);
                    mProject = readProject;
                    mVersion = readVersion;
                    mModel = readModel;
                    mSubVersion = readSubVersion;
                    result = true;
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Same dash layout as /proc/fver but without the "MLF," prefix. For "ABC-0102-X-M100-005.bin"
     * it yields "ABC", "0102", "M100" and "005". An empty property returns false without parsing.
     */
    private boolean readInfoFromPropertyFver() {
        String propertyValue = "";
        String readProject   = "";
        String readVersion   = "";
        String readModel     = "";
        String readSubVersion = "";

        propertyValue = getSystemProperty("ro.build.odm.fver", "");
        DLog.v(TAG, "property  ro.build.odm.fver : " + propertyValue);

        if (!propertyValue.isEmpty()) {
            try {
                int endIndex = propertyValue.indexOf("-");
                if (endIndex != -1) {
                    readProject = propertyValue.substring(0, endIndex).trim();
                } else {
                    return false;
                }
                int beginIndex = endIndex + 1;
                endIndex       = propertyValue.indexOf("-", beginIndex);
                if (endIndex != -1) {
                    readVersion = propertyValue.substring(beginIndex, endIndex);
                } else {
                    return false;
                }
                beginIndex = endIndex + 1;
                endIndex   = propertyValue.indexOf("-", beginIndex);
                if (endIndex == -1) {
                    return false;
                }
                beginIndex = endIndex + 1;
                endIndex   = propertyValue.indexOf("-", beginIndex);
                if (endIndex != -1) {
                    readModel = propertyValue.substring(beginIndex, endIndex);
                } else {
                    return false;
                }
                beginIndex    = endIndex + 1;
                // The sub-version is exactly three characters after the fourth dash. If fewer
                // remain, substring throws, the exception is caught and the method returns false
                // with no fields changed.
                endIndex      = beginIndex + 3;
                readSubVersion = propertyValue.substring(beginIndex, endIndex);

                DLog.v(TAG, "get device info from system property ro.build.odm.fver  : " + propertyValue);
                mProject    = readProject;
                mVersion    = readVersion;
                mModel      = readModel;
                mSubVersion = readSubVersion;
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Reads the whole of config.txt from the app's private file storage, sized by available(), and
     * decodes it with the platform charset. Returns null when the file cannot be opened.
     */
    private String getDeviceIdFromFile(Context context) {

        FileInputStream fis = null;
        String deviceIdStr = null;

        try {
            fis = context.openFileInput("config.txt");

            try {
                byte[] buffer = new byte[fis.available()];
                fis.read(buffer);
                deviceIdStr = new String(buffer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return deviceIdStr;
    }

    /**
     * MODE_PRIVATE replaces any existing config.txt content rather than appending.
     */
    private void writeDeviceIdToFile(Context context, String device_id) {

        FileOutputStream fos = null;

        try {
            fos = context.openFileOutput("config.txt", Context.MODE_PRIVATE);

            try {
                fos.write(device_id.getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Locking on the class object makes concurrent first calls share a single instance.
     */
    public static DeviceInfo getInstance() {
        synchronized (DeviceInfo.class) {
            if (sDeviceInfo == null) {
                sDeviceInfo = new DeviceInfo();
            }
            return sDeviceInfo;
        }
    }

    /**
     * Returns the trimmed first line of /system/build_proj, or "" if the file is missing,
     * unreadable or empty.
     */
    protected String getBuildInfo() {

        BufferedReader in = null;
        String str = "";

        try {
            in = new BufferedReader(new FileReader("/system/build_proj"), 256);
            try {
                str = in.readLine();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return (str != null) ? str.trim() : "";
    }

    public String getBuildModel() {
        return mBuildModel;
    }

    public String getBuildNumber() {
        return mBuildNumber;
    }

    /**
     * Uses the second line of /system/build_proj. If that line is absent or empty, it falls back
     * to /system/etc/fver and takes the text between its last "-" and last ".". For
     * "ABC-0102-X-M100-005.bin" that gives "005".
     */
    protected String getBuildSubVersion() {

        BufferedReader in = null;
        String str = "";
        String subVersion;

        try {
            in = new BufferedReader(new FileReader("/system/build_proj"), 256);
            try {
                in.readLine();
                str = in.readLine();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A missing build_proj leaves str as "", so the fver fallback also runs in that case.
        if (str == null || str.equals("")) {
            subVersion = str;
            try {
                in = new BufferedReader(new FileReader("/system/etc/fver"), 256);
                try {
                    String version = in.readLine();
                    if (version == null)
                        version = "";
                    int startIndex = version.lastIndexOf("-");
                    int endIndex = version.lastIndexOf(".");

                    if (startIndex != -1 && endIndex != -1)
                        subVersion = version.substring(startIndex + 1, endIndex);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // subVersion is null only when build_proj had no second line and fver did not supply a
            // value. It is turned into "" so trim cannot fail.
            if (subVersion == null) {
                subVersion = "";
            } else {
                DLog.v(TAG, "get sub-version from /system/etc/fver : " + subVersion.trim());
            }
            return subVersion.trim();
        }

        DLog.v(TAG, "get sub-version from /system/build_proj :" + str.trim());
        return str.trim();
    }

    /**
     * Returns the trimmed first line of /system/build_id, or "" when the file is missing or empty.
     */
    protected String getBuildVersion() {

        BufferedReader in = null;
        String str = "";

        try {
            in = new BufferedReader(new FileReader("/system/build_id"), 256);
            try {
                str = in.readLine();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // a missing or unreadable build_id leaves the version empty
        }

        if (str == null) {
            str = "";
        } else {
            DLog.v(TAG, "get build version from /system/build_id : " + str.trim());
        }
        return str.trim();
    }

    /**
     * An empty result means the property is unset or could not be read.
     */
    private String getImeiFromProperty() {
        return getSystemProperty("persist.radio.imei", "");
    }

    private String getImei2FromProperty() {
        return getSystemProperty("persist.radio.imei2", "");
    }

    private String getMeidFromProperty() {
        return getSystemProperty("persist.radio.meid", "");
    }


    /**
     * Lookup order is the IMEI property, then the MEID property, then TelephonyManager.getImei(0).
     * Catching Throwable covers a SecurityException when phone-state permission is missing, and a
     * missing getImei method on platforms before API 26. Logged values pass through
     * EncryptUtil.encryptString instead of appearing in raw form.
     */
    public String getDeviceID(Context context) {
        String property = null;
        if (mDeviceID == null){
         property = getImeiFromProperty();
         if (!property.isEmpty()) {
            mDeviceID = property;
            DLog.i(TAG, "get DeviceID IMEI from Property : " + EncryptUtil.encryptString(mDeviceID));
         }
         }
         if (mDeviceID == null) {
           property = getMeidFromProperty();
           if (!property.isEmpty()) {
            mDeviceID = property;
            DLog.i(TAG, "get DeviceID MEID from Property : " + EncryptUtil.encryptString(mDeviceID));
          }
         }
        
         if (mDeviceID == null) {
         TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
         String s = null;
         try {
         s = tm.getImei(0);
         } catch (Throwable e) {
         e.printStackTrace();
         }
                 
         // Storing "" caches the failure. Because each check tests for null, later calls return ""
         // without querying again.
         if (s == null) {
         mDeviceID = "";
         } else {
         mDeviceID = s;
         }
         DLog.i(TAG, "get DeviceID from TelephonyManager : " + EncryptUtil.encryptString(mDeviceID));
         }
         return mDeviceID;
    }
    
    
    /**
     * Same caching scheme as getDeviceID, for the second slot. There is no MEID step, and
     * TelephonyManager is asked for slot index 1.
     */
    public String getDeviceID2(Context context) {
        
        
         String property = null;
         if (mDeviceID2 == null) {
         property = getImei2FromProperty();
         if (!property.isEmpty()) {
         mDeviceID2 = property;
         DLog.i(TAG, "get DeviceID2 IMEI from Property : " + EncryptUtil.encryptString(mDeviceID2));
         }
         }
         if (mDeviceID2 == null) {
         TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
         String s = null;
         try {
         s = tm.getImei(1);
         } catch (Throwable e) {
         e.printStackTrace();
         }
         
         if (s == null) {
         mDeviceID2 = "";
         } else {
         mDeviceID2 = s;
         }
         DLog.i(TAG, "get DeviceID2  from TelephonyManager  : " + EncryptUtil.encryptString(mDeviceID2));
         }
         return mDeviceID2;
    }

    

    /**
     * Calls readInfo while mModel is still null, which re-reads every source each time the
     * fallback could not parse a model.
     */
    public String getModel() {
        if (mModel == null)
            readInfo();

        return mModel;
    }

    public String getProject() {
        if (mProject == null)
            readInfo();

        return mProject;
    }

    /**
     * Build.getSerial can throw a SecurityException without the required permission; this is
     * caught. A null, empty or placeholder serial is cached as "" and logged as an error, so the
     * lookup runs only once. The context argument is not used.
     */
    public String getSerialNumber(Context context) {

        if (mSerialNumber == null) {
            String serial = null;
            
            try {
                serial = Build.getSerial();
            } catch (Throwable e) {
                e.printStackTrace();
            }

            
            if (serial != null && serial.length() > 0 && !isDefaultPsn(serial)) {
                mSerialNumber = serial;
                DLog.i(TAG, "get serial number from Build.SERIAL : " + EncryptUtil.encryptString(mSerialNumber));
            } else {                    
                mSerialNumber = "";
                DLog.e(TAG, "can't get serial number");
            }
        }

        return mSerialNumber;
    }

    /**
     * An empty result is not treated as final, so the property is read again on each call until it
     * has a value.
     */
    public String getSkuId() {

        if (mSkuId == null || mSkuId.isEmpty())
            mSkuId = getSystemProperty("ro.cda.skuid.id_final", "");

        return mSkuId;
    }

    /**
     * Same re-read rule as getSkuId, for the ro.cda.skuid.id property.
     */
    public String getSkuRule() {

        if (mSkuRule == null || mSkuRule.isEmpty())
            mSkuRule = getSystemProperty("ro.cda.skuid.id", "");

        return mSkuRule;
    }

    /**
     * Triggers the same readInfo pass as the other build getters, which fills all four build
     * fields together.
     */
    public String getSubVersion() {
        if (mSubVersion == null)
            readInfo();

        return mSubVersion;
    }

    public String getVersion() {
        
        if (mVersion == null)
            readInfo();

        return mVersion;
    }

}
