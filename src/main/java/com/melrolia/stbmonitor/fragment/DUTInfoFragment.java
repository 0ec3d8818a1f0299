/*
 * Shows device details on a preference screen. It loads the dut_info preference resource, then
 * fills a summary for each key below with a value read once, at creation time. Values that change
 * later are not refreshed while the fragment stays alive.
 */
package com.melrolia.stbmonitor.fragment;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.melrolia.stbmonitor.R;
import com.melrolia.stbmonitor.utility.Info;
import com.melrolia.stbmonitor.utility.Utility;

public class DUTInfoFragment extends PreferenceFragment {
    /**
     * Each key is passed to Utility.setStringSummary together with this fragment, after the
     * dut_info resource has been added.
     */
    private final static String STABILITY_VERSION_PREF = "stability_monitor_version";
    private final static String BUILD_NUMBER_PREF = "build_number";
    private final static String DEVICE_MODEL_PREF = "device_model";
    private final static String HW_VERSION_PREF = "hw_version";
    private final static String IMEI_NUMBER_PREF = "imei_number";
    private final static String MEID_PREF = "meid_number";
    private final static String SERIAL_NO_PREF="serial_no";
    private final static String KERNEL_VERSION_PREF="kernel_version";
    Context mContext;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity serves as the Context for the IMEI lookup. It is captured in
        // onCreate, while the fragment is attached.
        mContext=getActivity();
        // This must run before the summary calls below, which set text on the preferences this
        // resource adds.
        addPreferencesFromResource(R.xml.dut_info);
        // The version text is a fixed literal, not read from the installed package.
        Utility.setStringSummary(this, STABILITY_VERSION_PREF, "9.0010.05");
        Utility.setStringSummary(this, BUILD_NUMBER_PREF, Build.DISPLAY);
        Utility.setStringSummary(this, DEVICE_MODEL_PREF, Build.MODEL);
        Utility.setStringSummary(this, HW_VERSION_PREF, Info.getBasebandVersion());
        Utility.setStringSummary(this, IMEI_NUMBER_PREF, Info.getIMEI(mContext));
        Utility.setStringSummary(this,SERIAL_NO_PREF, Info.getSerialNO());
        Utility.setStringSummary(this, MEID_PREF, Info.getMEID());
        Utility.setStringSummary(this,KERNEL_VERSION_PREF,Info.getFormattedKernelVersion());
    }
}
