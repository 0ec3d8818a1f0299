/*
 * Tracks connectivity in static flags shared across the process and decides from them whether an
 * upload may run. updateNetworkStatus refreshes the flags from ConnectivityManager and logs each
 * network's state; isAllowedUpload then reads them, so its answer reflects only the last refresh.
 * isAllowedUpload also rewrites haveConnectedMobile from the wifi-only setting, which is why the
 * link state read from the system is kept separately.
 */
package com.melrolia.stbmonitor.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.melrolia.stbmonitor.utility.Utility;

public class PropHandler {

	private static final String TAG = "StbMonitor";
	public static boolean haveConnectedWifi = false;
	public static boolean haveConnectedMobile = false;
	public static boolean realHaveConnectedMobile = false;
	public static boolean haveEthernetConnection = false;
	public static boolean haveMobileSetting = false;

	public static void updateNetworkStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		StringBuilder builder = new StringBuilder();
		// A flag changes only when a network of its type is listed; absent types keep their
		// earlier value, and haveMobileSetting is never reset to false here.
		for (NetworkInfo ni : netInfo) {
			if (ni.getTypeName().equalsIgnoreCase("WIFI"))
				haveConnectedWifi = ni.isConnected();
			if (ni.getTypeName().equalsIgnoreCase("MOBILE")) {
				haveMobileSetting = true;
				haveConnectedMobile = ni.isConnected();
				realHaveConnectedMobile = haveConnectedMobile;
			}
			if (ni.getTypeName().equalsIgnoreCase("ETHERNET"))
				haveEthernetConnection = ni.isConnected();
			// Both type names set the same flag, so whichever of the two comes later in the array
			// decides it.
			if (ni.getTypeName().equalsIgnoreCase("ETH"))
				haveEthernetConnection = ni.isConnected();

			builder.append(ni.getTypeName() + ":" + ni.isConnected() + "  ");
		}

		Log.i(TAG, builder.toString());
	}

	public static boolean isAllowedUpload(Context context) {
		Log.i(TAG, "isAllowedUpload()  haveMobileSetting=" + haveMobileSetting);
		if (haveMobileSetting) {
			Log.i(TAG, "isWifiOnly()  isWifiOnly=" + Utility.isWifiOnly(context));
			if (Utility.isWifiOnly(context)) {
				// Not allow to upload log via 3G/LTE
				haveConnectedMobile = false;
			} else {
				// Allow to upload log via 3G/LTE
				haveConnectedMobile = true;
			}
		}

		boolean result = true;
		Log.i(TAG, "haveConnectedWifi || haveConnectedMobile || haveEthernetConnection: " + haveConnectedWifi + " " + haveConnectedMobile + " " + haveEthernetConnection
				+ "   result:"+(haveConnectedWifi || haveConnectedMobile || haveEthernetConnection));

		// Example: wifi and ethernet off, mobile connected, wifi-only on: haveConnectedMobile was
		// forced false above, so the result is false.
		if (!(haveConnectedWifi || haveConnectedMobile || haveEthernetConnection)) {
			result = false;
		}

		return result;
	}
}
