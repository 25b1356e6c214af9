package com.ixvetia.castleclashevolutioncalculator.receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.ixvetia.castleclashevolutioncalculator.AlarmTestBase;
import com.ixvetia.castleclashevolutioncalculator.WindowPane;
import com.ixvetia.castleclashevolutioncalculator.activity.LockedFullScreenActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.time.LocalDate;

public class AlarmReceiversTest extends AlarmTestBase {

    private static final Class<?>[] RECEIVERS = {Boss1AlarmNotificationReceiver.class, Boss2AlarmNotificationReceiver.class,
            GuildWarAlarmNotificationReceiver.class, TorchBattleAlarmNotificationReceiver.class, FortressFeudAlarmNotificationReceiver.class};
    private static final int[] IDS = {1001, 1002, 1003, 1004, 1005};
    private static final String[] MESSAGES = {"Time for Boss Challenge 1", "Time for Boss Challenge 2", "Time for Guild Wars",
            "Time for Torch Battle", "Time for Fortress Feud"};
    private static final String[] CHANNELS = {"gu4cc_channel_b1", "gu4cc_channel_b2", "gu4cc_channel_gw", "gu4cc_channel_tb", "gu4cc_channel_ff"};

    /** Fires the alarm as Android does, checks its notification and its next alarm, then fires that alarm. */
    private void assertAlarmJob(int event, String time, Predicate<LocalDate> rule, String update, Supplier<String> setDate) throws Exception {
        long now = System.currentTimeMillis();
        broadcast(new Intent(context, RECEIVERS[event]));

        Notification notification = notification(IDS[event]);
        assertEquals(MESSAGES[event], notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("open castle clash", notification.actions[0].title.toString());
        assertEquals("dismiss", notification.actions[1].title.toString());
        assertEquals("ic_light_square", context.getResources().getResourceEntryName(notification.getSmallIcon().getResId()));
        assertRearmed(RECEIVERS[event], IDS[event], now, time, rule, setDate.get());
        assertEquals(Collections.singletonList(update), setTimeUpdates);

        // The scheduled PendingIntent fires the same receiver, which replaces its own alarm.
        notificationManager.cancelAll();
        alarmFor(RECEIVERS[event], IDS[event]).operation.send();
        idle();
        assertNotNull(notification(IDS[event]));
        alarmFor(RECEIVERS[event], IDS[event]);
    }

    @Test
    public void bossChallenge1AlarmNotifiesAndRearmsForTheNextDay() throws Exception {
        String time = estTime(120);
        settings.setBoss1TimeStr(time);
        assertAlarmJob(0, time, DAILY, "boss1", settings::getBoss1SetDate);
    }
}
