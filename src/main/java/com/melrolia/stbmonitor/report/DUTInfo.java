/*
 * Wraps the device information string from Utility.getDutInfo in an AESByteArrayInputStream built
 * with the given iv. It returns null when that string is null or empty, or when building the
 * stream throws.
 */
package com.melrolia.stbmonitor.report;

import android.content.Context;

import com.melrolia.stbmonitor.utility.AESByteArrayInputStream;
import com.melrolia.stbmonitor.utility.Utility;

import java.io.InputStream;

public class DUTInfo {

	public static InputStream  getDUTInfoStream(Context ctx, String iv)
	{
		String dut_info = Utility.getDutInfo(ctx);
		InputStream  is = null;
		try {
			if(dut_info != null && !dut_info.equals("")){
				is = new AESByteArrayInputStream (dut_info, iv);
			    return is;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return is;
	}
}
