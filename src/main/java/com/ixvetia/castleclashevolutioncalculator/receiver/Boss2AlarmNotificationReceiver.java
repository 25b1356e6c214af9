/*
 * Fires the daily Boss Challenge 2 alarm the same way as the Boss 1 receiver, with its own
 * channel, notification ID, request codes and preference keys. onReceive posts a high-priority
 * notification whose open and dismiss actions broadcast to NotificationReceiver, and when the
 * screen is off, the device is locked, or the API level is KitKat or lower, it also starts
 * LockedFullScreenActivity directly with a repeating sound. Sound and vibration come from the
 * stored Boss 2 tone URI and vibrate setting. It then parses the stored Boss 2 time, reschedules
 * itself for the next occurrence of that time in EST, saves the formatted date and sends a local
 * broadcast naming "boss2".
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

/**
 * Keeps no fields besides the ID, so every broadcast works from fresh preference reads and system
 * services.
 */
public class Boss2AlarmNotificationReceiver extends BroadcastReceiver {

    /**
     * Used as notification ID, as the ID extra on the action and activity intents, and as the
     * request code of the full-screen and reschedule PendingIntents; differs from Boss 1's 1001 so
     * both notifications can be shown at once.
     */
    private static final int NOTIFICATION_ID = 1002; // Boss 2 notifications receive unique id.

    @Override
    public void onReceive(Context context, Intent intent) {

        NotificationCompat.Builder builder;
        Notification notification;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);

        // Both action intents carry NOTIFICATION_ID so the receiving side learns which alarm the
        // pressed button belongs to.
        Intent denyIntent = new Intent(context, NotificationReceiver.class);
        denyIntent.putExtra("action", "dismiss");
        denyIntent.putExtra("notification_id", NOTIFICATION_ID);
        // Request codes 2 and 3 differ from each other and from Boss 1's 0 and 1, because intents
        // to NotificationReceiver that differ only in extras would otherwise match and
        // FLAG_UPDATE_CURRENT would overwrite their extras.
        PendingIntent buttonDenyIntent = PendingIntent.getBroadcast(context, 2, denyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent openIntent = new Intent(context, NotificationReceiver.class);
        openIntent.putExtra("action", "open");
        openIntent.putExtra("notification_id", NOTIFICATION_ID);
        PendingIntent buttonOpenIntent = PendingIntent.getBroadcast(context, 3, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent lockedIntent = new Intent(context, LockedFullScreenActivity.class);
        // NEW_TASK is required to start an activity from a receiver; CLEAR_TASK clears any
        // existing task of the activity first.
        lockedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        lockedIntent.putExtra("notification_msg", "Time for Boss Challenge 2");
        lockedIntent.putExtra("notification_id", NOTIFICATION_ID);

        // A null tone URI selects the system default alarm tone in both branches below.
        Boolean doesVibrate = new SharedPreferencesService(context).getDoesBoss2Vibrate();
        String alarmRingtoneUri = new SharedPreferencesService(context).getBoss2ToneUri();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel sound and vibration are fixed once the channel exists, so this block runs
            // only on first use. The stored tone, or the default alarm tone, is set here.
            if(notificationManager.getNotificationChannel("gu4cc_channel_b2") == null) {
                CharSequence name = "Boss 2 Alarm";
                String description = "Channel for receiving boss challenge 2 notifications.";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel channel = new NotificationChannel("gu4cc_channel_b2", name, importance);
                channel.setDescription(description);
                channel.enableVibration(true);
                // The all-zero pattern has no on-time, so the channel vibrates for nothing; the
                // other pattern waits one second, then alternates one-second buzzes and pauses.
                if (!doesVibrate) {
                    channel.setVibrationPattern(new long[] {00,00,00,00,00});
                } else {
                channel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
                }
                // USAGE_ALARM makes the tone play as alarm audio, at the alarm volume.
                AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_ALARM).build();
                channel.setSound(alarmRingtoneUri == null ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) : Uri.parse(alarmRingtoneUri), audioAttributes);
                notificationManager.createNotificationChannel(channel);
            }
            // Importance comes from the channel on O and later, so no builder priority is set.
            builder = new NotificationCompat.Builder(context, "gu4cc_channel_b2");
            builder.setContentTitle("Alarm for Castle Clash")
                    .setSmallIcon(R.mipmap.ic_light_square)
                    .setContentText("Time for Boss Challenge 2")
                    .setWhen(System.currentTimeMillis())
                    .setDefaults(Notification.DEFAULT_LIGHTS)
                    .setAutoCancel(true)
                    .setTicker("Time for Boss Challenge 2")
                    .setContentInfo("Alert");
        } else {
            // Without channels, priority, sound and vibration ride on each notification, so
            // setting changes take effect on the next alarm.
            builder = new NotificationCompat.Builder(context);
            builder.setContentTitle("Alarm for Castle Clash")
                    .setSmallIcon(R.mipmap.ic_light_square)
                    .setContentText("Time for Boss Challenge 2")
                    .setWhen(System.currentTimeMillis())
                    .setDefaults(Notification.DEFAULT_LIGHTS)
                    .setAutoCancel(true)
                    .setTicker("Time for Boss Challenge 2")
                    .setContentInfo("Alert")
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
            // Set Ringtone.
            if (alarmRingtoneUri == null) builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            else builder.setSound(Uri.parse(alarmRingtoneUri));
            if (!doesVibrate) {
                builder.setVibrate(new long[] {00,00,00,00,00});
            } else {
                builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
            }
        }

        // Only used once the screen is known to be on, to separate locked from unlocked.
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        PowerManager powerManager;
        Boolean isScreenOff;
        powerManager = (PowerManager) context.getSystemService(context.POWER_SERVICE);
        // isInteractive needs API 20 (KITKAT_WATCH); earlier devices use isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // isScreenOff is true when the device is not interactive, so the first branch below
            // handles a screen that is off.
            isScreenOff = !powerManager.isInteractive();
        } else {
            isScreenOff = !powerManager.isScreenOn();
        }
        // Check if screen is off, then if device is locked.
        if(isScreenOff) {
            // Stops the WindowPane service before the alarm activity starts.
            context.stopService(new Intent(context.getApplicationContext(), WindowPane.class));
            builder.addAction(R.drawable.ic_normal_launch, "open castle clash", buttonOpenIntent);
            builder.addAction(R.drawable.ic_normal_clear, "dismiss", buttonDenyIntent);
            // Launches the activity immediately instead of through a full-screen PendingIntent.
            context.startActivity(lockedIntent);
            notification = builder.build();
            // FLAG_INSISTENT repeats the sound until the notification is cancelled or the shade is
            // opened.
            notification.flags |= Notification.FLAG_INSISTENT;
        } else if (myKM.inKeyguardRestrictedInputMode()) {
            // A locked device with the screen on is handled exactly like one with the screen off.
            context.stopService(new Intent(context.getApplicationContext(), WindowPane.class));
            builder.addAction(R.drawable.ic_normal_launch, "open castle clash", buttonOpenIntent);
            builder.addAction(R.drawable.ic_normal_clear, "dismiss", buttonDenyIntent);
            context.startActivity(lockedIntent);
            notification = builder.build();
            notification.flags |= Notification.FLAG_INSISTENT;
        } else {
            // Device is on and unlocked, check API level.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                // KitKat and older take the direct-launch path even when unlocked.
                context.stopService(new Intent(context.getApplicationContext(), WindowPane.class));
                builder.addAction(R.drawable.ic_normal_launch, "open castle clash", buttonOpenIntent);
                builder.addAction(R.drawable.ic_normal_clear, "dismiss", buttonDenyIntent);
                context.startActivity(lockedIntent);
                notification = builder.build();
                notification.flags |= Notification.FLAG_INSISTENT;
            } else {
                // Add full screen intent.
                builder.addAction(R.drawable.ic_normal_launch, "open castle clash", buttonOpenIntent);
                builder.addAction(R.drawable.ic_normal_clear, "dismiss", buttonDenyIntent);
                // The full-screen intent opens the alarm screen, or shows as a heads-up while the
                // device is in use. This branch adds no insistent flag.
                builder.setFullScreenIntent(PendingIntent.getActivity(context, NOTIFICATION_ID, lockedIntent, PendingIntent.FLAG_UPDATE_CURRENT), true);
                // Here WindowPane is left running and the activity opens only through the
                // full-screen PendingIntent; sharing NOTIFICATION_ID as request code with the
                // reschedule intent is harmless because one is an activity PendingIntent and the
                // other a broadcast.
                notification = builder.build();
            }
        }

        // Posted before rescheduling, so later errors do not hide this alarm; the fixed ID
        // replaces a Boss 2 notification still showing.
        notificationManager.notify(NOTIFICATION_ID, notification);

        // Update date and set alarm for next day.
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
        AlarmManager boss2AlarmManager = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
        Intent boss2SendBroadcast = new Intent(context, Boss2AlarmNotificationReceiver.class);
        // Identical component, request code and flag each time, so scheduling below replaces any
        // pending Boss 2 alarm.
        PendingIntent boss2SendPendingIntent = PendingIntent.getBroadcast(context, NOTIFICATION_ID, boss2SendBroadcast, PendingIntent.FLAG_UPDATE_CURRENT);

        String time;
        int hour;
        int minute;
        long timeMillis;
        String boss2SetDate;

        try {
            time = new SharedPreferencesService(context).getBoss2TimeStr();
            String hourString = time.substring(0, 2);
            // Expects a 24-hour time with the hour in characters 0–1 and the minute in 3–4, as in
            // "07:05" giving 7 and 5; a null, too short or non-numeric value throws into the
            // catch.
            String minuteString = time.substring(3, 5);
            hour = Integer.parseInt(hourString);
            minute = Integer.parseInt(minuteString);

            // ReArm Alarm
            // Prep time set to EST time.
            TimeZone TZ = TimeZone.getTimeZone("EST");
            // Begins at the current instant, so c is today's EST date at the stored hour and
            // minute; EST is fixed at five hours behind UTC, so "07:05" is 12:05 UTC.
            Calendar c = Calendar.getInstance(TZ);
            c.set(Calendar.HOUR_OF_DAY, hour);
            c.set(Calendar.MINUTE, minute);
            c.set(Calendar.SECOND, 0);

            // Comparison below is by instant, so now may stay in the device's zone.
            Calendar now = Calendar.getInstance();
            now.set(Calendar.SECOND, 0);
            // Check if old set alarm date has passed, if so set for next day, if not already set for next day.
            if(c.before(now) || (c.getTimeInMillis() == now.getTimeInMillis())) {
                // Example: stored "07:05" and the receiver runs at 07:06 EST; c is before now, so
                // it moves to tomorrow at 07:05 EST.
                c.add(Calendar.DATE, 1);
            }
            // Set users timezone on alarm.
            c.setTimeZone(now.getTimeZone());
            // Fill alarm date into String.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d 'at' h:mm a", Locale.US);
            // Printed in the device's default zone because the formatter has none set: weekday,
            // month name, day, then h:mm and AM or PM.
            boss2SetDate = sdf.format(c.getTime());
            // The zone change kept the instant, so this is the EST time in epoch milliseconds;
            // KitKat and later use setExact because plain set may fire late.
            timeMillis = c.getTimeInMillis();

            // Check SDK for exact alarm.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Set Exact Alarm
                boss2AlarmManager.setExact(AlarmManager.RTC_WAKEUP, timeMillis, boss2SendPendingIntent);
            } else {
                // Set Inexact Alarm
                boss2AlarmManager.set(AlarmManager.RTC_WAKEUP, timeMillis, boss2SendPendingIntent);
            }
            // Stored only once scheduling succeeded, then announced by the "UpdateSetTime" local
            // broadcast carrying "boss2".
            new SharedPreferencesService(context).setBoss2SetDate(boss2SetDate);

            // Fill Intent with broadcast
            Intent updateIntent = new Intent("UpdateSetTime");
            // Place message inside intent.
            updateIntent.putExtra("updateSetTime", "boss2");
            // Broadcast intent
            broadcaster.sendBroadcast(updateIntent);
        } catch(Exception e){
            // An exception before scheduling leaves Boss 2 with no next alarm; one after leaves
            // the saved date or broadcast undone.
            Toast.makeText(context, "Error, Boss Challenge 2 alarm was not reset.", Toast.LENGTH_LONG).show();
        }
    }
}
