/*
 * Sends service_action broadcasts carrying action, queId and interval extras, then checks the
 * alarms they leave through Host.assertArmed. assertArmed is given the elapsed time read before
 * the broadcast and the expected period. start_task and stop_task arm and cancel both queue alarms
 * and store start_alarm as "1" or "0". update_interval re-arms one queue, and start_alarm arms the
 * short queue only when it has no alarm.
 */
package com.melrolia.stbmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;

import com.melrolia.stbmonitor.queue.STBMonitorReceiver;
import com.melrolia.stbmonitor.queue.STBUploadIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceActionTest {
    private static final long MINUTE = 60000L;
    private static final long HOUR = 60 * MINUTE;

    /**
     * queId 1 selects the short queue and 2 the regular queue. The interval travels as text and
     * may be fractional.
     */
    private static void action(String action, int queId, String interval) {
        Host.broadcast(new Intent("fih.stbmonitor.service_action").putExtra("action", action)
                .putExtra("queId", queId).putExtra("interval", interval));
    }

    @Test
    public void startAndStopTaskArmAndCancelBothQueueAlarms() {
        long before = SystemClock.elapsedRealtime();
        action("start_task", 0, null);
        // With no interval given, start_task uses 30 minutes for shortQue and 18 hours for
        // regularQue.
        Host.assertArmed("shortQue", before, 30 * MINUTE);
        assertEquals(18 * HOUR, Host.assertArmed("regularQue", before, 18 * HOUR).interval);
        assertEquals("1", Host.prefs().getString("start_alarm", null));

        action("stop_task", 0, null);
        assertTrue(Host.alarms().isEmpty());
        assertEquals("0", Host.prefs().getString("start_alarm", null));
    }

    @Test
    public void updateIntervalTakesMinutesForTheShortQueueAndHoursForTheRegularQueue() throws Exception {
        long before = SystemClock.elapsedRealtime();
        action("update_interval", 1, "45");
        // Short-queue intervals are minutes: 45 gives 45 * 60000 ms and 0.5 gives 30000 ms.
        Host.assertArmed("shortQue", before, 45 * MINUTE);
        action("update_interval", 1, "0.5");
        Host.assertArmed("shortQue", before, MINUTE / 2);

        action("update_interval", 2, "12");
        // Regular-queue intervals are hours: 12 gives 43200000 ms and 1.5 gives 90 minutes. A
        // change also starts STBUploadIntentService with regularQue.
        assertEquals(12 * HOUR, Host.assertArmed("regularQue", before, 12 * HOUR).interval);
        Intent upload = shadowOf(Host.app()).getNextStartedService();
        assertEquals(STBUploadIntentService.class.getName(), upload.getComponent().getClassName());
        assertEquals("regularQue", upload.getAction());
        action("update_interval", 2, "1.5");
        assertEquals(90 * MINUTE, Host.assertArmed("regularQue", before, 90 * MINUTE).interval);
    }

    @Test
    public void startAlarmArmsTheShortQueueOnlyWhenItHasNoAlarm() {
        // delivered before the app's own start_task, while the short queue has no alarm yet
        Intent startAlarm = new Intent("fih.stbmonitor.service_action").putExtra("action", "start_alarm");
        long before = SystemClock.elapsedRealtime();
        // onReceive is called directly, so the receiver runs at once without a broadcast.
        new STBMonitorReceiver().onReceive(Host.app(), startAlarm);
        long due = Host.assertArmed("shortQue", before, STBMonitorReceiver.mShortQueInterval).triggerAtTime;
        assertEquals("1", Host.prefs().getString("start_alarm", null));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        new STBMonitorReceiver().onReceive(Host.app(), startAlarm);
        // A second start_alarm a minute later must keep the first trigger time, showing the
        // existing alarm was left alone.
        assertEquals(due, Host.alarms().get("shortQue").triggerAtTime);
    }
}
