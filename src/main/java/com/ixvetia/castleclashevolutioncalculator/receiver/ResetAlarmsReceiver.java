/*
 * Re-registers the five event alarms after the device boots or this app is replaced, because
 * AlarmManager alarms do not survive a reboot. For each event whose stored set-date is non-null,
 * it reads that event's stored "HH:MM" time and builds the next matching moment in the EST zone.
 * It then schedules a wake-up alarm aimed at that event's notification receiver, saves the new
 * time as a display string and sends a local "UpdateSetTime" broadcast naming the event. Boss 1
 * and Boss 2 repeat daily, Guild War lands only on Thursdays and Sundays, Torch Battle only on
 * Wednesdays and Saturdays, and Fortress Feud on the Sunday after the first or third Saturday of
 * the month. Each event runs in its own try block, so a failure in one shows a toast and the rest
 * still run.
 */
package com.ixvetia.castleclashevolutioncalculator.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.ixvetia.castleclashevolutioncalculator.service.SharedPreferencesService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds no state between broadcasts; every event block fetches its own AlarmManager, PendingIntent
 * and preference values.
 */
public class ResetAlarmsReceiver extends BroadcastReceiver {

    /**
     * A PendingIntent is matched by its request code and target, and AlarmManager replaces an
     * alarm set with a matching PendingIntent, so rescheduling with the same code replaces the old
     * alarm instead of adding a second one. The Torch Battle code 1004 equals the code
     * TorchBattleAlarmNotificationReceiver uses when it reschedules itself, so both refer to one
     * alarm.
     */
    private static final Integer REQ_CODE_BOSS_1 = 1001;
    private static final Integer REQ_CODE_BOSS_2 = 1002;
    private static final Integer REQ_CODE_GW = 1003;
    private static final Integer REQ_CODE_TB = 1004;
    private static final Integer REQ_CODE_FF = 1005;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Only these two actions cause rescheduling; any other action leaves every alarm
        // untouched.
        if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED") || intent.getAction().equals("android.intent.action.MY_PACKAGE_REPLACED")) {
            // A non-null stored set-date is taken as the sign that this event's alarm is on;
            // events without one are skipped entirely.
            if(new SharedPreferencesService(context).getBoss1SetDate() != null) {
                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
                AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                Intent alarmIntent = new Intent(context,Boss1AlarmNotificationReceiver.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQ_CODE_BOSS_1, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                try{
                    // The string is read as two-digit hours, one separator character, then
                    // two-digit minutes, e.g. "07:45" gives hrs 7 and min 45. A null, shorter or
                    // non-numeric value throws here and ends in the catch below.
                    String time = new SharedPreferencesService(context).getBoss1TimeStr();
                    String hrsStr = time.substring(0,2);
                    String minStr = time.substring(3,5);
                    Integer hrs = Integer.parseInt(hrsStr);
                    Integer min = Integer.parseInt(minStr);

                    // The calendar starts at the current instant with its fields in EST, and only
                    // hour, minute and second are overwritten, so the date stays today's EST date
                    // and the stored time is read as an EST clock time.
                    TimeZone estTimeZone = TimeZone.getTimeZone("EST");
                    Calendar calendar = Calendar.getInstance(estTimeZone);
                    calendar.set(Calendar.HOUR_OF_DAY, hrs);
                    calendar.set(Calendar.MINUTE, min);
                    calendar.set(Calendar.SECOND, 0);
                    // The two calendars are compared by instant, so the differing zones of the two
                    // calendars do not affect the check.
                    Calendar now = Calendar.getInstance();
                    now.set(Calendar.SECOND, 0);

                    // A slot that is not after now moves to the next day. Example: stored "20:30"
                    // with the EST clock at 21:10 gives today 20:30, which is before now, so the
                    // alarm becomes tomorrow 20:30 EST.
                    if (calendar.before(now) || (calendar.getTimeInMillis() == now.getTimeInMillis())) {
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                    }
                    // Changing the zone keeps the same instant, so the millisecond value later
                    // handed to AlarmManager is unchanged.
                    calendar.setTimeZone(now.getTimeZone());

                    // SimpleDateFormat formats in the device's default zone, so the saved text
                    // shows the alarm's local time as weekday, short month, day, "at", then
                    // 12-hour time with AM/PM.
                    String fmtDate = new SimpleDateFormat("EEE MMM d 'at' h:mm a", Locale.US).format(calendar.getTime());

                    long time2 = calendar.getTimeInMillis();
                    // From API 19 a plain set() may be delayed by the system, so setExact is used
                    // there to fire at the chosen minute; RTC_WAKEUP wakes the device at that
                    // wall-clock time.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, time2, pendingIntent);
                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, time2, pendingIntent);
                    }

                    // The display string is saved only after the alarm is set, so an exception
                    // earlier in the block leaves the previous stored value in place.
                    new SharedPreferencesService(context).setBoss1SetDate(fmtDate);
                    // The local broadcast reaches only receivers in this app's process; the
                    // "updateSetTime" extra tells a listener which event's time changed.
                    Intent updateIntent = new Intent("UpdateSetTime");
                    updateIntent.putExtra("updateSetTime","boss1");
                    broadcastManager.sendBroadcast(updateIntent);

                } catch (Exception e) {
                    // Any exception in this event's steps ends here: no alarm or saved date is
                    // changed past the failing step, and the remaining events still run.
                    Toast.makeText(context,"Error, Boss Challenge 1 alarm was not reset.",Toast.LENGTH_LONG).show();
                }
            }

            // Same steps as Boss 1, using request code 1002, the Boss 2 receiver, the Boss 2
            // preferences and the "boss2" extra.
            if(new SharedPreferencesService(context).getBoss2SetDate() != null) {
                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
                AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                Intent alarmIntent = new Intent(context,Boss2AlarmNotificationReceiver.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQ_CODE_BOSS_2, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                try{
                    String time = new SharedPreferencesService(context).getBoss2TimeStr();
                    String hrsStr = time.substring(0,2);
                    String minStr = time.substring(3,5);
                    Integer hrs = Integer.parseInt(hrsStr);
                    Integer min = Integer.parseInt(minStr);

                    TimeZone estTimeZone = TimeZone.getTimeZone("EST");
                    Calendar calendar = Calendar.getInstance(estTimeZone);
                    calendar.set(Calendar.HOUR_OF_DAY, hrs);
                    calendar.set(Calendar.MINUTE, min);
                    calendar.set(Calendar.SECOND, 0);
                    Calendar now = Calendar.getInstance();
                    now.set(Calendar.SECOND, 0);

                    if (calendar.before(now) || (calendar.getTimeInMillis() == now.getTimeInMillis())) {
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                    }
                    calendar.setTimeZone(now.getTimeZone());

                    String fmtDate = new SimpleDateFormat("EEE MMM d 'at' h:mm a", Locale.US).format(calendar.getTime());

                    long time2 = calendar.getTimeInMillis();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, time2, pendingIntent);
                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, time2, pendingIntent);
                    }

                    new SharedPreferencesService(context).setBoss2SetDate(fmtDate);
                    Intent updateIntent = new Intent("UpdateSetTime");
                    updateIntent.putExtra("updateSetTime","boss2");
                    broadcastManager.sendBroadcast(updateIntent);

                } catch (Exception e) {
                    Toast.makeText(context,"Error, Boss Challenge 2 alarm was not reset.",Toast.LENGTH_LONG).show();
                }
            }

            // Same daily step as the boss alarms, followed by a weekday shift specific to Guild
            // War.
            if(new SharedPreferencesService(context).getGuildWarSetDate() != null) {
                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
                AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                Intent alarmIntent = new Intent(context,GuildWarAlarmNotificationReceiver.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQ_CODE_GW, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                try{
                    String time = new SharedPreferencesService(context).getGuildWarTimeStr();
                    String hrsStr = time.substring(0,2);
                    String minStr = time.substring(3,5);
                    Integer hrs = Integer.parseInt(hrsStr);
                    Integer min = Integer.parseInt(minStr);

                    TimeZone estTimeZone = TimeZone.getTimeZone("EST");
                    Calendar calendar = Calendar.getInstance(estTimeZone);
                    calendar.set(Calendar.HOUR_OF_DAY, hrs);
                    calendar.set(Calendar.MINUTE, min);
                    calendar.set(Calendar.SECOND, 0);
                    Calendar now = Calendar.getInstance();
                    now.set(Calendar.SECOND, 0);

                    if (calendar.before(now) || (calendar.getTimeInMillis() == now.getTimeInMillis())) {
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                    }
                    // The shift moves the date to the next Thursday or Sunday in EST: Monday +3,
                    // Tuesday +2 and Wednesday +1 reach Thursday, Friday +2 and Saturday +1 reach
                    // Sunday, and Thursday or Sunday stay. Example: Tuesday 22:00 EST with stored
                    // "21:00" gives Wednesday 21:00 after the daily step, then +1 gives Thursday
                    // 21:00.
                    if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                        calendar.add(Calendar.DAY_OF_MONTH, 3);
                    } else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
                        calendar.add(Calendar.DAY_OF_MONTH, 2);
                    } else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                    } else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                        calendar.add(Calendar.DAY_OF_MONTH, 2);
                    } else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                    }

                    // The weekday check has to come before this zone change, because DAY_OF_WEEK
                    // is read in the calendar's zone and near midnight the local day can differ
                    // from the EST day.
                    calendar.setTimeZone(now.getTimeZone());

                    String fmtDate = new SimpleDateFormat("EEE MMM d 'at' h:mm a", Locale.US).format(calendar.getTime());

                    long time2 = calendar.getTimeInMillis();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, time2, pendingIntent);
                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, time2, pendingIntent);
                    }

                    new SharedPreferencesService(context).setGuildWarSetDate(fmtDate);
                    Intent updateIntent = new Intent("UpdateSetTime");
                    updateIntent.putExtra("updateSetTime","gw");
                    broadcastManager.sendBroadcast(updateIntent);

                } catch (Exception e) {
                    Toast.makeText(context,"Error, Guild War alarm was not reset.",Toast.LENGTH_LONG).show();
                }
            }

            // Same daily step, followed by a weekday shift specific to Torch Battle.
            if(new SharedPreferencesService(context).getTorchBattleSetDate() != null) {
                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
                AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                Intent alarmIntent = new Intent(context,TorchBattleAlarmNotificationReceiver.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQ_CODE_TB, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                String time = new SharedPreferencesService(context).getTorchBattleTimeStr();
                try{
                    String hrsStr = time.substring(0,2);
                    String minStr = time.substring(3,5);
                    Integer hrs = Integer.parseInt(hrsStr);
                    Integer min = Integer.parseInt(minStr);

                    TimeZone estTimeZone = TimeZone.getTimeZone("EST");
                    Calendar calendar = Calendar.getInstance(estTimeZone);
                    calendar.set(Calendar.HOUR_OF_DAY, hrs);
                    calendar.set(Calendar.MINUTE, min);
                    calendar.set(Calendar.SECOND, 0);
                    Calendar now = Calendar.getInstance();
                    now.set(Calendar.SECOND, 0);

                    if (calendar.before(now) || (calendar.getTimeInMillis() == now.getTimeInMillis())) {
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                    }

                    // The shift moves the date to the next Wednesday or Saturday in EST: Sunday
                    // +3, Monday +2 and Tuesday +1 reach Wednesday, Thursday +2 and Friday +1
                    // reach Saturday. Example: stored "20:00" checked on Saturday at 20:30 EST
                    // gives Sunday 20:00, then +3 gives Wednesday 20:00.
                    if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                        calendar.add(Calendar.DAY_OF_MONTH, 3);
                    } else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                        calendar.add(Calendar.DAY_OF_MONTH, 2);
                    } else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                    } else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
                        calendar.add(Calendar.DAY_OF_MONTH, 2);
                    } else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                    }

                    calendar.setTimeZone(now.getTimeZone());

                    String fmtDate = new SimpleDateFormat("EEE MMM d 'at' h:mm a", Locale.US).format(calendar.getTime());

                    long time2 = calendar.getTimeInMillis();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, time2, pendingIntent);
                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, time2, pendingIntent);
                    }

                    new SharedPreferencesService(context).setTorchBattleSetDate(fmtDate);
                    Intent updateIntent = new Intent("UpdateSetTime");
                    updateIntent.putExtra("updateSetTime","tb");
                    broadcastManager.sendBroadcast(updateIntent);

                } catch (Exception e) {
                    Toast.makeText(context,"Error, Torch Battle alarm was not reset.",Toast.LENGTH_LONG).show();
                }
            }

            // Unlike the other events, Fortress Feud is placed by week of the month rather than by
            // the daily step.
            if(new SharedPreferencesService(context).getFortressFeudSetDate() != null) {
                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
                AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
                Intent alarmIntent = new Intent(context,FortressFeudAlarmNotificationReceiver.class);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQ_CODE_FF, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                try{
                    String time = new SharedPreferencesService(context).getFortressFeudTimeStr();
                    String hrsStr = time.substring(0,2);
                    String minStr = time.substring(3,5);
                    Integer hrs = Integer.parseInt(hrsStr);
                    Integer min = Integer.parseInt(minStr);

                    // Setting the weekday together with its ordinal in the month makes the lenient
                    // calendar resolve to the first Saturday of the current EST month, and adding
                    // one day gives the Sunday after it. Example: with the first Saturday on the
                    // 6th, the first target is the 7th at the stored time.
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("EST"));
                    calendar.set(Calendar.DAY_OF_WEEK,Calendar.SATURDAY);
                    calendar.set(Calendar.DAY_OF_WEEK_IN_MONTH,1);
                    calendar.add(Calendar.DAY_OF_MONTH,1);
                    calendar.set(Calendar.HOUR_OF_DAY, hrs);
                    calendar.set(Calendar.MINUTE, min);
                    calendar.set(Calendar.SECOND, 0);
                    // Forces the pending field changes to be resolved into an instant before the
                    // comparison that follows.
                    calendar.getTime();
                    Calendar now = Calendar.getInstance();
                    now.set(Calendar.SECOND, 0);

                    if (calendar.getTimeInMillis() <= now.getTimeInMillis()) { // if first ff was scheduled to appear before now, jump forward
                        // Uses the third Saturday of the same month plus one day; with the first
                        // Saturday on the 6th, the third is the 20th and the target becomes the
                        // 21st.
                        calendar.set(Calendar.DAY_OF_WEEK,Calendar.SATURDAY);
                        calendar.set(Calendar.DAY_OF_WEEK_IN_MONTH,3);
                        calendar.add(Calendar.DAY_OF_MONTH,1);
                        calendar.set(Calendar.HOUR_OF_DAY, hrs);
                        calendar.set(Calendar.MINUTE, min);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.getTime();
                    }

                    // If the second Sunday has also passed, the date moves to the Sunday after the
                    // first Saturday of the next month. Months are numbered from 0, so December
                    // (11) plus one is 12, which the lenient calendar rolls into January of the
                    // next year.
                    if (calendar.getTimeInMillis() <= now.getTimeInMillis()) {
                        calendar.set(Calendar.MONTH,calendar.get(Calendar.MONTH)+1);
                        calendar.set(Calendar.DAY_OF_WEEK,Calendar.SATURDAY);
                        calendar.set(Calendar.DAY_OF_WEEK_IN_MONTH,1);
                        calendar.add(Calendar.DAY_OF_MONTH,1);
                        calendar.set(Calendar.HOUR_OF_DAY, hrs);
                        calendar.set(Calendar.MINUTE, min);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.getTime();
                    }

                    // Keeps the same instant; the formatter below still uses the device's default
                    // zone.
                    calendar.setTimeZone(now.getTimeZone());

                    String fmtDate = new SimpleDateFormat("EEE MMM d 'at' h:mm a", Locale.US).format(calendar.getTime());

                    long time2 = calendar.getTimeInMillis();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                        // Exact on API 19 and above for the same reason as the daily alarms.
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, time2, pendingIntent);
                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, time2, pendingIntent);
                    }

                    // Saved only after the alarm is set, as with the other events.
                    new SharedPreferencesService(context).setFortressFeudSetDate(fmtDate);
                    Intent updateIntent = new Intent("UpdateSetTime");
                    updateIntent.putExtra("updateSetTime","ff");
                    broadcastManager.sendBroadcast(updateIntent);

                } catch (Exception e) {
                    // Failure for this event leaves the other four results as they were.
                    Toast.makeText(context,"Error, Fortress Feud alarm was not reset.",Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
