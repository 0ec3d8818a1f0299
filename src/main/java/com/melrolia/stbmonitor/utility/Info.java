/*
 * Collects device identity and version strings for reports. IMEI and MEID are fetched once and
 * cached in static fields, while project, software version and serial come from the DeviceInfo
 * singleton on every call. getZipName combines these into an archive name. The kernel and baseband
 * readers take the first line of a /proc file and fall back to "Unavailable" on I/O errors.
 */
package com.melrolia.stbmonitor.utility;

import android.content.Context;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;

import com.ralneza.info.DeviceInfo;
import com.melrolia.stbmonitor.StabilityMonitorApp;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Generalized utility class for return project info from the device. 
 */
public class Info {

	public static String sIMEI;
	public static String sMEID;
	public static String sProjectName;
	public static String sSerialNo;

	
	public static final String FILENAME_PROC_VERSION = "/proc/version";

	public static String getIMEI(Context context) {
		// Cached only once a non-null id comes back; a null result leaves sIMEI null, so the next
		// call queries TelephonyManager again while callers get "".
		if (sIMEI == null) {
			sIMEI = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
					.getDeviceId();
		}
		return sIMEI == null ? "" : sIMEI;

	}

	public static String getMEID() {
		if (sMEID == null) {
			// The "" default means a missing property is cached as empty rather than null, so the
			// lookup happens once.
			sMEID = SystemProperties.get("persist.radio.meid", "");
		}
		return (sMEID == null ? "" : sMEID);

	}

	public static String getProjectName() {
		return DeviceInfo.getInstance().getProject();
	}

	public static String getSWVerInfo() {
		// Version and sub-version are joined with no separator.
		return DeviceInfo.getInstance().getVersion() + DeviceInfo.getInstance().getSubVersion();
	}

	public static String getZipName(Context context) {
		return getZipName(context, null);
	}

	public static String getZipName(Context context, String productLine) {
		// Null selects "STB".
		String prodLine = productLine == null ? "STB" : productLine;
		// The id is the IMEI, else the MEID, else the serial; e.g. project "P1", no IMEI, MEID
		// "A0" and time 12345 give "P1_STB_A0_12345.zip". The millisecond timestamp keeps
		// successive names distinct.
		return getProjectName() + "_" + prodLine + "_"
				+ (getIMEI(context).isEmpty() ? (getMEID().isEmpty() ? getSerialNO() : getMEID()) : getIMEI(context))
				+ "_" + (new Date()).getTime() + ".zip";
	}

	public static String getBasebandVersion() {
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/baseband"), 256);
			try {
				// Only the first line is returned; an empty file yields null, not "Unavailable".
				return reader.readLine();
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			DLog.e("Settings->Status", "IO Exception when getting Build version for Device Info screen");
			e.printStackTrace();
		}

		return "Unavailable";

	}

	public static String getFormattedKernelVersion() {
		try {
			return formatKernelVersion(readLine(FILENAME_PROC_VERSION));

		} catch (IOException e) {
			DLog.e("StabilityMonitor", "IO Exception when getting kernel version for Device Info screen");
			e.printStackTrace();

			return "Unavailable";
		}
	}

	private static String formatKernelVersion(String rawKernelVersion) {
		// Example:
		// Linux version 3.0.31-g6fb96c9 (android-build@xxx.xxx.xxx.xxx.com) \
		// (gcc version 4.6.x-xxx 20120106 (prerelease) (GCC) ) #1 SMP PREEMPT \
		// Thu Jun 28 11:02:39 PDT 2012

		final String PROC_VERSION_REGEX = "Linux version (\\S+) " + /* group 1: "3.0.31-g6fb96c9" */
		"\\((\\S+?)\\) " + /* group 2: "x@y.com" (kernel builder) */
		"(?:\\(gcc.+? \\)) " + /* ignore: GCC version information */
		"(#\\d+) " + /* group 3: "#1" */
		"(?:.*?)?" + /* ignore: optional SMP, PREEMPT, and any CONFIG_FLAGS */
		"((Sun|Mon|Tue|Wed|Thu|Fri|Sat).+)"; /* group 4: "Thu Jun 28 11:02:39 PDT 2012" */

		Matcher m = Pattern.compile(PROC_VERSION_REGEX).matcher(rawKernelVersion);
		// matches() needs the whole line to fit the pattern, so any text outside it gives
		// "Unavailable".
		if (!m.matches()) {
			DLog.e("StabilityMonitor", "Regex did not match on /proc/version: " + rawKernelVersion);
			return "Unavailable";
		} else if (m.groupCount() < 4) {
			DLog.e("StabilityMonitor", "Regex match on /proc/version only returned " + m.groupCount()
					+ " groups");
			return "Unavailable";
		}

		// Output has three lines: version, then builder and build number, then build date; the
		// sample above gives "3.0.31-g6fb96c9", "android-build@... #1" and "Thu Jun 28 ...".
		return (new StringBuilder(m.group(1))).append("\n").append(m.group(2)).append(" ")
				.append(m.group(3)).append("\n").append(m.group(4)).toString();
	}

	private static String readLine(String filename) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(filename), 256);
		try {
			return reader.readLine();
		} finally {
			reader.close();
		}
	}

	public static String getSerialNO() {
		return DeviceInfo.getInstance().getSerialNumber(StabilityMonitorApp.getContext());
	}

}
