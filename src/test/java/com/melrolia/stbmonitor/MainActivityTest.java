package com.melrolia.stbmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Intent;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Host.clean();
    }

    @Test
    public void opensWithSwitchAndSevenTabsEachShowingItsPage() {
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ActionBar bar = activity.getActionBar();
        assertTrue(bar.getCustomView() instanceof Switch);
        assertTrue(((Switch) bar.getCustomView()).isChecked());
        String[] titles = {"Main", "Settings", "APR info", "DUT info", "Short queue", "Long queue", "APR latest"};
        String[] tags = {"Main", "SETTINGs", "APR_REP", "DUT_INFO", "SHORT_QUEUE", "LONG_QUEUE", "APR_INFO"};
        assertEquals(7, bar.getTabCount());
        for (int i = 0; i < 7; i++) {
            assertEquals(titles[i], bar.getTabAt(i).getText());
            bar.selectTab(bar.getTabAt(i));
            ShadowLooper.idleMainLooper();
            Fragment page = activity.getFragmentManager().findFragmentByTag(tags[i]);
            assertNotNull(tags[i], page);
            assertTrue(tags[i], page.isVisible());
            assertNotNull(tags[i], page.getView());
        }
    }
}
