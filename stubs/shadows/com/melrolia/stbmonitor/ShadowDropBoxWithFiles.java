/*
 * Stand-in for DropBoxManager.addFile, which Robolectric's DropBox lacks (compiled with the tests):
 * the file's text becomes an entry of the given tag, stamped with the current time.
 */
package com.melrolia.stbmonitor;

import android.os.DropBoxManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDropBoxManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@Implements(DropBoxManager.class)
public class ShadowDropBoxWithFiles extends ShadowDropBoxManager {

    @Implementation
    protected void addFile(String tag, File file, int flags) throws IOException {
        addData(tag, System.currentTimeMillis(), Files.readAllBytes(file.toPath()));
    }
}
