/*
 * Checks that the feedback broadcast with the tag user_FB makes the app add a DropBox entry
 * holding logcat's main and crash buffers, and that any other tag adds nothing. The Logcat rule
 * provides the logcat the app runs, and ShadowDropBoxWithFiles keeps the added entries readable.
 */
package com.melrolia.stbmonitor;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.DropBoxManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDropBoxWithFiles.class)
public class FeedbackTest {
    @Rule
    public final Host.Logcat logcat = new Host.Logcat();

    @Test
    public void userFeedbackAddsADropboxEntryWithTheDeviceLog() throws Exception {
        DropBoxManager dropbox = (DropBoxManager) Host.app().getSystemService(Context.DROPBOX_SERVICE);
        Host.broadcast(new Intent("com.ralneza.stbmonitor.action.fb").putExtra("tag", "other").putExtra("lines", 50));
        Host.broadcast(new Intent("com.ralneza.stbmonitor.action.fb").putExtra("tag", "user_FB").putExtra("lines", 50));
        // The entry is written on the app's own thread, so the test polls for it.
        Host.await("the user_FB entry", () -> dropbox.getNextEntry("user_FB", 0) != null);
        // A limit of 100000 characters is enough to read the whole log output into one string.
        String log = dropbox.getNextEntry("user_FB", 0).getText(100000);
        assertTrue(log.startsWith("--------- beginning of alog\n"));
        assertTrue(log.contains("of the main buffer"));
        assertTrue(log.contains("\n--------- beginning of crash\n"));
        assertTrue(log.contains("of the crash buffer"));
        assertNull(dropbox.getNextEntry("other", 0));
    }
}
