/*
 * Finds the app's launcher activity through the package manager and drives it to the resumed
 * state. It then reads the action bar tabs and renders the decor view into a bitmap. NATIVE
 * graphics mode is what makes the draw produce real pixels and not a blank image.
 */
package com.melrolia.stbmonitor;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: Robolectric plays the device's home screen, launches the app from its launcher
 * intent, prints the action bar's tabs and writes a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        // getLaunchIntentForPackage gives null when the manifest declares no launcher activity,
        // and the next line would then throw NullPointerException.
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and visible, so the decor view is
        // attached and laid out before its size is read below.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        // getActionBar gives null under a theme without an action bar, and the loop would then
        // throw.
        ActionBar bar = activity.getActionBar();
        for (int i = 0; i < bar.getTabCount(); i++) {
            System.out.println("tab " + (i + 1) + ": " + bar.getTabAt(i).getText());
        }
        View screen = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws IllegalArgumentException for a width or height of zero, so
        // this relies on the layout done by setup().
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png");
    }
}
