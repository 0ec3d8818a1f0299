/*
 * Drives MainActivity under Robolectric and checks its action bar. The bar holds an on/off Switch
 * as its custom view and seven tabs, each of which must attach a visible fragment under a fixed
 * tag. Turning the switch writes a preference, shows a confirm dialog, and adds or removes the
 * queue alarms. The secret-code broadcasts must start the activity, and one of them also turns on
 * debug mode.
 */
package com.melrolia.stbmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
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
        MainActivity activity = Host.launch(false);
        ActionBar bar = activity.getActionBar();
        assertTrue(bar.getCustomView() instanceof Switch);
        assertTrue(((Switch) bar.getCustomView()).isChecked());
        // Titles and fragment tags pair up by index, and the tags differ from the titles in case
        // and wording. The lookup must therefore use the tag array.
        String[] titles = {"Main", "Settings", "APR info", "DUT info", "Short queue", "Long queue", "APR latest"};
        String[] tags = {"Main", "SETTINGs", "APR_REP", "DUT_INFO", "SHORT_QUEUE", "LONG_QUEUE", "APR_INFO"};
        assertEquals(7, bar.getTabCount());
        for (int i = 0; i < 7; i++) {
            assertEquals(titles[i], bar.getTabAt(i).getText());
            bar.selectTab(bar.getTabAt(i));
            // Selecting a tab commits its fragment transaction on the main looper, so the looper
            // is idled before findFragmentByTag can see the page.
            ShadowLooper.idleMainLooper();
            Fragment page = activity.getFragmentManager().findFragmentByTag(tags[i]);
            assertNotNull(tags[i], page);
            assertTrue(tags[i], page.isVisible());
            assertNotNull(tags[i], page.getView());
        }
    }

    /**
     * Toggles the switch and checks the stored stability_monitor_on_off_key. Its default is the
     * opposite of on, so the check fails if the key was never written. It then returns the message
     * of the confirm dialog and dismisses it, idling the looper so the next flip finds a fresh
     * dialog.
     */
    private String flip(MainActivity activity, boolean on) {
        ((Switch) activity.getActionBar().getCustomView()).setChecked(on);
        ShadowLooper.idleMainLooper();
        assertEquals(on, Host.prefs().getBoolean("stability_monitor_on_off_key", !on));
        AlertDialog dialog = (AlertDialog) ((ConfirmDialog) activity.getFragmentManager().findFragmentByTag("confirm")).getDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        ShadowLooper.idleMainLooper();
        return message;
    }

    @Test
    public void switchTurnsMonitoringOffAndOnWithTheQueueAlarms() {
        MainActivity activity = Host.launch(false);
        assertEquals("Stability Monitor is Off !!!", flip(activity, false));
        // Turning monitoring off leaves no alarms at all. Turning it back on must arm both
        // shortQue and regularQue, and the last flip shows that both are cancelled again.
        assertTrue(Host.alarms().isEmpty());

        assertEquals("Stability Monitor is On !!!", flip(activity, true));
        assertTrue(Host.alarms().containsKey("shortQue"));
        assertTrue(Host.alarms().containsKey("regularQue"));

        flip(activity, false);
        assertFalse(Host.alarms().containsKey("shortQue"));
        assertFalse(Host.alarms().containsKey("regularQue"));
    }

    @Test
    public void secretCodesOpenTheScreenWithDebugModeFor3277() {
        // Both codes must start MainActivity. Only 3277 is expected to leave the static sDebugMode
        // true once the started intent builds the activity.
        for (String code : new String[] {"277", "3277"}) {
            Intent secret = new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://" + code));
            secret.setComponent(new ComponentName(Host.app(), StabilityMonitorReceiver.class));
            Host.broadcast(secret);
            Intent opened = shadowOf(Host.app()).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
            Robolectric.buildActivity(MainActivity.class, opened).setup();
            assertEquals(code.equals("3277"), MainActivity.sDebugMode);
        }
    }
}
