/*
 * Posts the guild war alert when its alarm broadcast arrives, then reschedules itself. Open and
 * dismiss actions go to NotificationReceiver. Screen state, lock state and API level decide
 * whether LockedFullScreenActivity starts at once with a repeating sound or rides on a full-screen
 * intent. Tone and vibration read from SharedPreferencesService go onto a channel from API 26, or
 * onto the builder before that. The next alarm falls on the next Thursday or Sunday at the stored
 * hour and minute, is stored as text and is announced with a local "UpdateSetTime" broadcast.
 */
package com.ixvetia.castleclashevolutioncalculator.receiver;

import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.ixvetia.castleclashevolutioncalculator.R;
import com.ixvetia.castleclashevolutioncalculator.WindowPane;
import com.ixvetia.castleclashevolutioncalculator.activity.LockedFullScreenActivity;
import com.ixvetia.castleclashevolutioncalculator.service.SharedPreferencesService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class GuildWarAlarmNotificationReceiver extends BroadcastReceiver {

    /**
     * Serves as the notification id, as the id extra for the actions and the activity, and as the
     * request code for the full-screen and rescheduling PendingIntents.
     */
    private static final int NOTIFICATION_ID = 1003;

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent dismissIntent = new Intent(context, NotificationReceiver.class);
        dismissIntent.putExtra("action", "dismiss");
        dismissIntent.putExtra("notification_id", NOTIFICATION_ID);
        // Request codes 4 and 5 keep the dismiss and open PendingIntents apart, because their
        // intents differ only in extras, which matching ignores. They also differ from the 8 and 9
        // used by the fortress feud receiver.
        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, 4, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent openIntent = new Intent(context, NotificationReceiver.class);
        openIntent.putExtra("action", "open");
        openIntent.putExtra("notification_id", NOTIFICATION_ID);
        PendingIntent openPendingIntent = PendingIntent.getBroadcast(context, 5, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent fullScreenIntent = new Intent(context, LockedFullScreenActivity.class);
        // These flags allow an activity to be started from the receiver context and clear its task
        // first.
        fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        fullScreenIntent.putExtra("notification_msg", "Time for Guild Wars");
        fullScreenIntent.putExtra("notification_id", NOTIFICATION_ID);

        // This is a boxed value that the negations below unbox, so null is not allowed.
        Boolean vibrates = (new SharedPreferencesService(context)).getDoesGuildWarVibrate();
        String stringUri = (new SharedPreferencesService(context)).getGuildWarToneUri();

        NotificationCompat.Builder builder;
        // From API 26, channels own importance, sound and vibration. The else branch sets
        // priority, sound and vibration directly on the builder.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            String CHANNEL_ID = "gu4cc_channel_gw";// The id of the channel.
            CharSequence name = "Guild War Alarm";// The user-visible name of the channel.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // The channel is created only once, so the vibration and tone choices only apply at
            // first creation. A null tone gives the default alarm tone.
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel("gu4cc_channel_gw");
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                String description = "Channel for receiving guild war notifications.";
                notificationChannel.setDescription(description);
                notificationChannel.enableVibration(true);
                if (!vibrates) {
                    notificationChannel.setVibrationPattern(new long[]{0, 0, 0, 0, 0});
                } else {
                    // The pattern alternates off and on durations in milliseconds, so this gives
                    // three one-second pauses around two one-second buzzes. The zero pattern
                    // buzzes for no time at all.
                    notificationChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
                }
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();
                Uri sound = stringUri == null ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) : Uri.parse(stringUri);
                notificationChannel.setSound(sound, audioAttributes);
                // Register the channel with the system. You can't change the importance
                // or other notification behaviors after this.
                notificationManager.createNotificationChannel(notificationChannel);
            }

            builder = new NotificationCompat.Builder(context, CHANNEL_ID);
            builder.setContentTitle("Alarm for Castle Clash")
                    .setSmallIcon(R.mipmap.ic_light_square)
                    .setContentText("Time for Guild Wars")
                    .setWhen(System.currentTimeMillis())
                    .setDefaults(Notification.DEFAULT_LIGHTS)
                    .setAutoCancel(true)
                    .setTicker("Time for Guild Wars")
                    .setContentInfo("Alert");
        } else {
            builder = new NotificationCompat.Builder(context);
            builder.setContentTitle("Alarm for Castle Clash")
                    .setSmallIcon(R.mipmap.ic_light_square)
                    .setContentText("Time for Guild Wars")
                    .setWhen(System.currentTimeMillis())
                    .setDefaults(Notification.DEFAULT_LIGHTS)
                    .setAutoCancel(true)
                    .setTicker("Time for Guild Wars")
                    .setContentInfo("Alert")
                    .setPriority(Notification.PRIORITY_HIGH);

            // Set sound
            if (stringUri == null) {
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            } else {
                builder.setSound(Uri.parse(stringUri));
            }

            // Set vibrations
            if (!vibrates) {
                builder.setVibrate(new long[]{0, 0, 0, 0, 0});
            } else {
                builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
            }
        }

        // Only an unlocked, lit screen on a version newer than KitKat avoids the direct activity
        // start. Screen off, a locked screen and older unlocked devices all stop WindowPane, start
        // the activity and make the sound insistent.
        Notification notification = null;
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE); // Screen on or not.
        boolean isScreenOff;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // The result is negated, so isScreenOff is true when the device is not interactive.
            // isInteractive exists from API 20.
            isScreenOff = !powerManager.isInteractive();
        } else {
            isScreenOff = !powerManager.isScreenOn();
        }

        if (isScreenOff) {
            context.stopService(new Intent(context.getApplicationContext(), WindowPane.class));
            builder.addAction(R.drawable.ic_normal_launch, "open castle clash", openPendingIntent);
            builder.addAction(R.drawable.ic_normal_clear, "dismiss", dismissPendingIntent);
            context.startActivity(fullScreenIntent);
            notification = builder.build();
            // The sound repeats until the notification is canceled or the notification shade is
            // opened.
            notification.flags |= Notification.FLAG_INSISTENT;
        } else {
            if (!myKM.inKeyguardRestrictedInputMode()) {// Phone is not in locked mode.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    context.stopService(new Intent(context.getApplicationContext(), WindowPane.class));
                    builder.addAction(R.drawable.ic_normal_launch, "open castle clash", openPendingIntent);
                    builder.addAction(R.drawable.ic_normal_clear, "dismiss", dismissPendingIntent);
                    context.startActivity(fullScreenIntent);
                    notification = builder.build();
                    notification.flags |= Notification.FLAG_INSISTENT;
                } else {
                    builder.addAction(R.drawable.ic_normal_launch, "open castle clash", openPendingIntent);
                    builder.addAction(R.drawable.ic_normal_clear, "dismiss", dismissPendingIntent);
                    builder.setFullScreenIntent(PendingIntent.getActivity(context, NOTIFICATION_ID, fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT), true);
                    // This is the only path without FLAG_INSISTENT, so the sound plays once and
                    // the activity is offered through the full-screen PendingIntent.
                    notification = builder.build();
                }
            } else {
                context.stopService(new Intent(context.getApplicationContext(), WindowPane.class));
                builder.addAction(R.drawable.ic_normal_launch, "open castle clash", openPendingIntent);
                builder.addAction(R.drawable.ic_normal_clear, "dismiss", dismissPendingIntent);
                context.startActivity(fullScreenIntent);
                notification = builder.build();
                notification.flags |= Notification.FLAG_INSISTENT;
            }
        }

        // All branches assign the notification before this point, so reusing the id replaces any
        // previous guild war alert.
        notificationManager.notify(NOTIFICATION_ID, notification);

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);

        // Set next day
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, GuildWarAlarmNotificationReceiver.class);
        // Reusing the same component and request code means setting this alarm replaces any
        // pending one for this receiver.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, NOTIFICATION_ID, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        try {
            String set_time = (new SharedPreferencesService(context)).getGuildWarTimeStr();

            String hourStr = set_time.substring(0, 2);
            String minStr = set_time.substring(3, 5);
            int hours = Integer.parseInt(hourStr);
            int mins = Integer.parseInt(minStr);

            // The stored hour and minute are read as EST wall-clock time, and the weekday checks
            // below use that zone too.
            TimeZone tz = TimeZone.getTimeZone("EST");
            Calendar cal = Calendar.getInstance(tz);
            cal.set(Calendar.HOUR_OF_DAY, hours);
            cal.set(Calendar.MINUTE, mins);
            cal.set(Calendar.SECOND, 0);
            Calendar nowCal = Calendar.getInstance();
            nowCal.set(Calendar.SECOND, 0);

            // Today's time counts as passed when it is earlier than or equal to now, so a run at
            // exactly the set minute moves to tomorrow before the weekday step.
            if (cal.before(nowCal) || (cal.getTimeInMillis() == nowCal.getTimeInMillis())) {
                cal.add(Calendar.DATE, 1);
            }

            // Move forward to the next Thursday or Sunday.
            if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                cal.add(Calendar.DATE, 3);
            } else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
                cal.add(Calendar.DATE, 2);
            } else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
                cal.add(Calendar.DATE, 1);
            } else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                cal.add(Calendar.DATE, 2);
            } else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                cal.add(Calendar.DATE, 1);
            }

            // The zone change keeps the instant and only makes the formatted text show
            // device-local time.
            cal.setTimeZone(nowCal.getTimeZone());
            // Formats the weekday, month, day and 12-hour time with AM or PM in US English for the
            // stored display text.
            String fmtDate = (new SimpleDateFormat("EEE MMM d 'at' h:mm a", Locale.US)).format(cal.getTime());

            long when = cal.getTimeInMillis();
            // setExact is used from API 19, where set() became inexact. Earlier versions already
            // fire set() on time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, when, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, when, pendingIntent);
            }
            (new SharedPreferencesService(context)).setGuildWarSetDate(fmtDate);
            Intent updateIntent = new Intent("UpdateSetTime");
            // The "gw" tag tells local listeners which stored date changed.
            updateIntent.putExtra("updateSetTime", "gw");
            localBroadcastManager.sendBroadcast(updateIntent);
        } catch (Exception e) {
            // Reached on any failure, such as a missing or short time string. The notification is
            // already out, but this run sets no next alarm.
            Toast.makeText(context, "Error, Guild War alarm was not reset.", Toast.LENGTH_LONG).show();
        }
    }

}
