/*
 * Fires each of the five event receivers, both directly and through their own scheduled
 * PendingIntents. It checks the posted notification, the next alarm, the stored set date and the
 * update broadcast. Other tests cover the two delivery paths (screen off or locked versus screen
 * on), the channel's vibration and tone, locale and device-zone independence of the next date, and
 * the error toast when no time is stored.
 */
package com.ixvetia.castleclashevolutioncalculator.receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

import com.ixvetia.castleclashevolutioncalculator.AlarmTestBase;
import com.ixvetia.castleclashevolutioncalculator.WindowPane;
import com.ixvetia.castleclashevolutioncalculator.activity.LockedFullScreenActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class AlarmReceiversTest extends AlarmTestBase {

    /**
     * Parallel arrays indexed by event number 0 to 4; receiver, id (which is also the request
     * code), message and channel must stay in the same order.
     */
    private static final Class<?>[] RECEIVERS = {Boss1AlarmNotificationReceiver.class, Boss2AlarmNotificationReceiver.class,
            GuildWarAlarmNotificationReceiver.class, TorchBattleAlarmNotificationReceiver.class, FortressFeudAlarmNotificationReceiver.class};
    private static final int[] IDS = {1001, 1002, 1003, 1004, 1005};
    private static final String[] MESSAGES = {"Time for Boss Challenge 1", "Time for Boss Challenge 2", "Time for Guild Wars",
            "Time for Torch Battle", "Time for Fortress Feud"};
    private static final String[] CHANNELS = {"gu4cc_channel_b1", "gu4cc_channel_b2", "gu4cc_channel_gw", "gu4cc_channel_tb", "gu4cc_channel_ff"};

    /** Fires the alarm as Android does, checks its notification and its next alarm, then fires that alarm. */
    private void assertAlarmJob(int event, String time, Predicate<LocalDate> rule, String update, Supplier<String> setDate) throws Exception {
        // Read before the broadcast, so the expected next time is computed from a moment no later
        // than the receiver's own clock read.
        long now = System.currentTimeMillis();
        broadcast(new Intent(context, RECEIVERS[event]));

        Notification notification = notification(IDS[event]);
        assertEquals(MESSAGES[event], notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("open castle clash", notification.actions[0].title.toString());
        assertEquals("dismiss", notification.actions[1].title.toString());
        assertEquals("ic_light_square", context.getResources().getResourceEntryName(notification.getSmallIcon().getResId()));
        assertRearmed(RECEIVERS[event], IDS[event], now, time, rule, setDate.get());
        // Exactly one update broadcast, carrying this event's key, e.g. boss1 or gw.
        assertEquals(Collections.singletonList(update), setTimeUpdates);

        // The scheduled PendingIntent fires the same receiver, which replaces its own alarm.
        notificationManager.cancelAll();
        // The notifications were cleared just above, so the check below proves that this scheduled
        // delivery posted the notification again.
        alarmFor(RECEIVERS[event], IDS[event]).operation.send();
        idle();
        assertNotNull(notification(IDS[event]));
        // Still exactly one alarm for the receiver: the new schedule replaced the old one under
        // the same request code.
        alarmFor(RECEIVERS[event], IDS[event]);
    }

    @Test
    public void bossChallenge1AlarmNotifiesAndRearmsForTheNextDay() throws Exception {
        // 120 minutes ahead lands later today under DAILY, unless it crosses midnight, in which
        // case expectedNext moves it to tomorrow.
        String time = estTime(120);
        settings.setBoss1TimeStr(time);
        assertAlarmJob(0, time, DAILY, "boss1", settings::getBoss1SetDate);
    }

    @Test
    public void bossChallenge2AlarmNotifiesAndRearmsForTheNextDay() throws Exception {
        // An earlier time today forces the next-day branch.
        String time = estTime(-120);
        settings.setBoss2TimeStr(time);
        assertAlarmJob(1, time, DAILY, "boss2", settings::getBoss2SetDate);
    }

    @Test
    public void guildWarAlarmRearmsForTheNextThursdayOrSunday() throws Exception {
        // Ninety minutes ahead; whether that is today depends on today being a Thursday or a
        // Sunday, and GUILD_WAR_DAYS decides it the same way.
        String time = estTime(90);
        settings.setGuildWarTimeStr(time);
        assertAlarmJob(2, time, GUILD_WAR_DAYS, "gw", settings::getGuildWarSetDate);
    }

    @Test
    public void torchBattleAlarmRearmsForTheNextWednesdayOrSaturday() throws Exception {
        String time = estTime(-90);
        settings.setTorchBattleTimeStr(time);
        assertAlarmJob(3, time, TORCH_BATTLE_DAYS, "tb", settings::getTorchBattleSetDate);
    }

    @Test
    public void fortressFeudAlarmRearmsForTheSundayAfterTheFirstOrThirdSaturday() throws Exception {
        // Exactly two Sundays a month pass FORTRESS_FEUD_DAYS, so the expected date may be weeks
        // away.
        String time = estTime(150);
        settings.setFortressFeudTimeStr(time);
        assertAlarmJob(4, time, FORTRESS_FEUD_DAYS, "ff", settings::getFortressFeudSetDate);
    }

    @Test
    public void screenOffOrLockedStartsTheAlarmScreenAndMakesTheNotificationInsistent() {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // Both passes must reach the alarm screen. In the first, the screen is off and the
        // keyguard open; in the second, the screen is on but the keyguard restricts input.
        for (boolean locked : new boolean[] {false, true}) {
            shadowOf(power).setIsInteractive(locked);
            shadowOf(keyguard).setinRestrictedInputMode(locked);
            for (int event = 0; event < RECEIVERS.length; event++) {
                broadcast(new Intent(context, RECEIVERS[event]));
                Intent started = shadowOf(context).getNextStartedActivity();
                assertEquals(LockedFullScreenActivity.class.getName(), started.getComponent().getClassName());
                assertEquals(MESSAGES[event], started.getStringExtra("notification_msg"));
                assertEquals(IDS[event], started.getIntExtra("notification_id", 0));
                assertEquals(WindowPane.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
                // In this path the notification's sound repeats until it is handled.
                assertTrue((notification(IDS[event]).flags & Notification.FLAG_INSISTENT) != 0);
            }
        }
    }

    @Test
    public void screenOnAndUnlockedPostsAFullScreenIntentAndEachDismissButtonCancelsItsOwnNotification() throws Exception {
        // The game is installed so the actions have something to open; only dismiss is used, and
        // the end of the test checks that nothing launched.
        installGame();
        // All five notifications are posted first, so each dismiss below must remove only its own
        // id.
        for (Class<?> receiver : RECEIVERS) {
            broadcast(new Intent(context, receiver));
        }
        for (int event = 0; event < RECEIVERS.length; event++) {
            Notification notification = notification(IDS[event]);
            // The full-screen intent opens the alarm screen.
            assertTrue(shadowOf(notification.fullScreenIntent).isActivityIntent());
            Intent screen = shadowOf(notification.fullScreenIntent).getSavedIntent();
            assertEquals(LockedFullScreenActivity.class.getName(), screen.getComponent().getClassName());
            assertEquals(MESSAGES[event], screen.getStringExtra("notification_msg"));
            // With default settings the notification is not insistent, and the channel vibrates in
            // five 1000 ms steps.
            assertEquals(0, notification.flags & Notification.FLAG_INSISTENT);
            assertArrayEquals(new long[] {1000, 1000, 1000, 1000, 1000},
                    notificationManager.getNotificationChannel(CHANNELS[event]).getVibrationPattern());
            notification.actions[1].actionIntent.send();
            idle();
            assertNull(notification(IDS[event]));
            // One fewer active notification after each dismissal, e.g. 4 left after the first.
            assertEquals(RECEIVERS.length - event - 1, notificationManager.getActiveNotifications().length);
        }
        // Neither the alarms nor their dismiss buttons started anything.
        assertNull(shadowOf(context).getNextStartedActivity());
    }

    @Test
    public void vibrateOffAndAChosenToneShapeTheNewChannel() {
        // Vibration off gives an all-zero pattern of the same length, not an absent pattern.
        settings.setDoesBoss1Vibrate(false);
        settings.setDoesBoss2Vibrate(false);
        settings.setDoesGuildWarVibrate(false);
        settings.setDoesTorchBattleVibrate(false);
        settings.setDoesFortressFeudVibrate(false);
        // A distinct URI per event, media 1 to 5, so a receiver that read another event's tone
        // would fail the match.
        String tone = "content://media/internal/audio/media/";
        settings.setBoss1ToneUri(tone + 1);
        settings.setBoss2ToneUri(tone + 2);
        settings.setGuildWarToneUri(tone + 3);
        settings.setTorchBattleToneUri(tone + 4);
        settings.setFortressFeudToneUri(tone + 5);
        for (int event = 0; event < RECEIVERS.length; event++) {
            broadcast(new Intent(context, RECEIVERS[event]));
            NotificationChannel channel = notificationManager.getNotificationChannel(CHANNELS[event]);
            assertArrayEquals(CHANNELS[event], new long[] {0, 0, 0, 0, 0}, channel.getVibrationPattern());
            assertEquals(Uri.parse(tone + (event + 1)), channel.getSound());
        }
    }

    @Test
    public void fortressFeudFindsTheFirstAndThirdSaturdayWhereverTheWeekStarts() {
        String time = estTime(150);
        settings.setFortressFeudTimeStr(time);
        // The default locale is restored in finally, so the change cannot leak into later tests.
        Locale locale = Locale.getDefault();
        try {
            // Egypt's week starts on Saturday; Germany's on Monday, with four days in the first week.
            for (String tag : new String[] {"ar-EG", "de-DE"}) {
                Locale.setDefault(Locale.forLanguageTag(tag));
                // Each locale gets its own broadcast and expected time. The rule counts by day of
                // month, so the expected date never depends on the locale's week start.
                long now = System.currentTimeMillis();
                broadcast(new Intent(context, FortressFeudAlarmNotificationReceiver.class));
                assertRearmed(FortressFeudAlarmNotificationReceiver.class, 1005, now, time, FORTRESS_FEUD_DAYS,
                        settings.getFortressFeudSetDate());
            }
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void rearmingUsesTodaysEstDateWhenTheDeviceDateDiffers() {
        // From 05:00 EST a zone 19 hours east is a day ahead; before it, one 7 hours west is a day behind.
        boolean east = ZonedDateTime.now(EST).getHour() >= 5;
        // For example, at 10:00 EST UTC+14 reads 05:00 the next day, and at 03:00 EST UTC-12 reads
        // 20:00 the day before. Etc/GMT-14 is UTC+14 and Etc/GMT+12 is UTC-12, because Etc ids
        // invert the sign.
        TimeZone.setDefault(TimeZone.getTimeZone(east ? "Etc/GMT-14" : "Etc/GMT+12"));
        // Times at either end of the EST day put a date taken from the device a whole day away
        // from the expected trigger.
        String time = east ? "23:59" : "00:00";
        settings.setBoss1TimeStr(time);
        long now = System.currentTimeMillis();
        broadcast(new Intent(context, Boss1AlarmNotificationReceiver.class));
        assertRearmed(Boss1AlarmNotificationReceiver.class, 1001, now, time, DAILY, settings.getBoss1SetDate());

        // Boss 1 now has a set date, so the boot broadcast re-arms it, and it must reach the same
        // trigger under the shifted zone.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertRearmed(Boss1AlarmNotificationReceiver.class, 1001, now, time, DAILY, settings.getBoss1SetDate());
    }

    @Test
    public void noStoredTimeShowsTheErrorToastAndSetsNoAlarm() {
        // This test stores no Guild War or Fortress Feud time, so both receivers take their error
        // path.
        broadcast(new Intent(context, GuildWarAlarmNotificationReceiver.class));
        assertEquals("Error, Guild War alarm was not reset.", ShadowToast.getTextOfLatestToast());
        broadcast(new Intent(context, FortressFeudAlarmNotificationReceiver.class));
        assertEquals("Error, Fortress Feud alarm was not reset.", ShadowToast.getTextOfLatestToast());

        // The notifications are still posted; only the re-arm is skipped, leaving no alarm, no set
        // date and no update broadcast.
        assertNotNull(notification(1003));
        assertNotNull(notification(1005));
        assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());
        assertNull(settings.getFortressFeudSetDate());
        assertTrue(setTimeUpdates.isEmpty());
    }
}
