/*
 * Stand-in for the maker's upload agent library (com.melrolia.UploadAgentService), which can't be
 * had here: only the members the app calls. See UploadAgent and the README.
 */
package com.melrolia.UploadAgentService;

import android.content.Context;

import java.io.File;

public interface IUploadAgent {

    void startAgentUpload(Context context, Class<?> service, File[] files, String tag, boolean force);

    void startAgentUpload(Context context, Class<?> service, File[] files, String tag, boolean force,
            boolean killAfterUpload);

    void startSelfUpload(Context context);

    String getDUTInfoString();

    boolean isUserAgreeUpload();

    boolean isWifiOnly();

    boolean check3GStatus(Context context);

    boolean checkWifiStatus(Context context);
}
