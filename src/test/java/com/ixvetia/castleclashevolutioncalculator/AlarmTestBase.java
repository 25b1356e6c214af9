/*
 * Shared Robolectric fixture for the alarm tests. Before each test it pins the default zone,
 * fetches the notification and alarm services, and records every local UpdateSetTime broadcast.
 * Subclasses fire receivers through broadcast, which drains the main looper so handlers have run
 * before any assertion. They then use alarmFor, expectedNext and assertRearmed to compare the
 * scheduled alarm with the next EST occurrence computed here, filtered by one of the day rules.
 */
package com.ixvetia.castleclashevolutioncalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ixvetia.castleclashevolutioncalculator.service.SharedPreferencesService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Predicate;

/** Runs the app under Robolectric with the default zone at EST, and computes what the alarms must do. */
@RunWith(RobolectricTestRunner.class)
public abstract class AlarmTestBase {

    /**
     * A fixed -05:00 offset with no daylight-saving shifts, so expected times never move by an
     * hour over the year.
     */
    protected static final ZoneId EST = ZoneId.of("-05:00");
    protected static final String GAME = "com.igg.castleclash";
    /**
     * Day rules receive the EST calendar date of a candidate alarm; DAILY accepts every day.
     */
    protected static final Predicate<LocalDate> DAILY = day -> true;
    protected static final Predicate<LocalDate> GUILD_WAR_DAYS =
            day -> day.getDayOfWeek() == DayOfWeek.THURSDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY;
    protected static final Predicate<LocalDate> TORCH_BATTLE_DAYS =
            day -> day.getDayOfWeek() == DayOfWeek.WEDNESDAY || day.getDayOfWeek() == DayOfWeek.SATURDAY;
    /** The Sunday after a month's first or third Saturday. */
    protected static final Predicate<LocalDate> FORTRESS_FEUD_DAYS = day -> {
        // Zero-based index of the preceding Saturday within its month. For a Sunday the 22nd,
        // Saturday is the 21st and (21 - 1) / 7 = 2, the third Saturday, so it is accepted; a
        // Sunday the 15th gives 1 and is rejected. A Sunday the 1st looks back into the previous
        // month, e.g. the 31st gives 4, also rejected.
        int saturdayIndex = (day.minusDays(1).getDayOfMonth() - 1) / 7;
        return day.getDayOfWeek() == DayOfWeek.SUNDAY && (saturdayIndex == 0 || saturdayIndex == 2);
    };

    protected Application context;
    protected SharedPreferencesService settings;
    protected NotificationManager notificationManager;
    protected AlarmManager alarmManager;
    protected final List<String> setTimeUpdates = new ArrayList<>();

    @Before
    public void setUpApp() {
        // Java's EST id is also a fixed UTC-5, so the device zone and EST agree until a test sets
        // another default.
        TimeZone.setDefault(TimeZone.getTimeZone("EST"));
        context = RuntimeEnvironment.getApplication();
        settings = new SharedPreferencesService(context);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Each UpdateSetTime broadcast appends its updateSetTime extra, which may be null, so
        // tests can check which events announced a new set date and in what order.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                setTimeUpdates.add(intent.getStringExtra("updateSetTime"));
            }
        }, new IntentFilter("UpdateSetTime"));
    }

    /** Sends a broadcast as Android does and runs the main looper until it is handled. */
    protected void broadcast(Intent intent) {
        context.sendBroadcast(intent);
        idle();
    }

    protected void idle() {
        // Runs every queued main-thread message, including onReceive calls and PendingIntent
        // deliveries, so their effects are visible to the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Notification notification(int id) {
        return shadowOf(notificationManager).getNotification(id);
    }

    /**
     * Registers the game package with a MAIN/LAUNCHER activity so that a launch lookup for GAME
     * resolves and the open action can start it.
     */
    protected void installGame() {
        PackageInfo game = new PackageInfo();
        game.packageName = GAME;
        shadowOf(context.getPackageManager()).installPackage(game);
        ComponentName main = new ComponentName(GAME, GAME + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    /** The one alarm that targets the receiver: an RTC_WAKEUP broadcast with the given request code. */
    protected ScheduledAlarm alarmFor(Class<?> receiver, int requestCode) {
        ScheduledAlarm found = null;
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Matched by the target class of the PendingIntent's saved intent; a second match
            // fails the test rather than being silently ignored.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                assertNull("a second alarm for " + receiver.getSimpleName(), found);
                found = alarm;
            }
        }
        assertNotNull("no alarm for " + receiver.getSimpleName(), found);
        assertEquals(AlarmManager.RTC_WAKEUP, found.getType());
        assertEquals(true, shadowOf(found.operation).isBroadcast());
        assertEquals(requestCode, shadowOf(found.operation).getRequestCode());
        return found;
    }

    /** "HH:mm" in EST, the given number of minutes from now. */
    protected static String estTime(long minutesFromNow) {
        // Minutes may be negative, giving an earlier time today that the alarm must push to a
        // later day; values that cross midnight wrap the clock string.
        return DateTimeFormatter.ofPattern("HH:mm").format(ZonedDateTime.now(EST).plusMinutes(minutesFromNow));
    }

    /** The first day the rule accepts at the stored EST time, in a minute after now's. */
    protected static long expectedNext(long now, String time, Predicate<LocalDate> rule) {
        // Seconds are dropped, so a time equal to the current minute counts as past: now 14:30:40
        // with time 14:30 moves to tomorrow under DAILY. The loop ends only because every rule
        // used accepts some day.
        ZonedDateTime nowMinute = Instant.ofEpochMilli(now).atZone(EST).truncatedTo(ChronoUnit.MINUTES);
        for (LocalDate day = nowMinute.toLocalDate(); ; day = day.plusDays(1)) {
            ZonedDateTime candidate = day.atTime(LocalTime.parse(time)).atZone(EST);
            if (candidate.isAfter(nowMinute) && rule.test(day)) {
                return candidate.toInstant().toEpochMilli();
            }
        }
    }

    /** Checks that the receiver's alarm is at the rule's next time, and the set date stored for it. */
    protected void assertRearmed(Class<?> receiver, int id, long now, String time, Predicate<LocalDate> rule, String setDate) {
        long trigger = alarmFor(receiver, id).getTriggerAtMs();
        // The trigger's seconds and milliseconds are cut off, so the receiver may place the alarm
        // anywhere within the expected minute.
        assertEquals(expectedNext(now, time, rule), trigger - trigger % 60000);
        // The stored set date must be the trigger formatted in US English in the current default
        // zone, not EST, which matters once a test changes that zone.
        assertEquals(DateTimeFormatter.ofPattern("EEE MMM d 'at' h:mm a", Locale.US)
                .format(Instant.ofEpochMilli(trigger).atZone(ZoneId.systemDefault())), setDate);
    }
}
