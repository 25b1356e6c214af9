/*
 * Runs when the Torch Battle alarm fires: it posts a high-priority alarm notification with "open"
 * and "dismiss" actions, then schedules the next Torch Battle alarm. Sound and vibration come from
 * stored preferences, applied through a notification channel on API 26 and above and on the
 * builder below that. When the screen is off, the lock screen is shown, or the API level is 19 or
 * lower, it stops the WindowPane service, starts LockedFullScreenActivity directly and makes the
 * sound insistent; otherwise it attaches that activity as a full-screen intent. Rescheduling uses
 * the same date rules and request code as ResetAlarmsReceiver, so there is one Torch Battle alarm,
 * and it then saves the new display time and sends the "tb" local broadcast.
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

public class TorchBattleAlarmNotificationReceiver extends BroadcastReceiver {

    /**
     * Serves as the notification ID, the full-screen PendingIntent's request code and the alarm's
     * request code; it equals REQ_CODE_TB in ResetAlarmsReceiver.
     */
    private static final int NOTIFICATION_ID = 1004;

    @Override
    public void onReceive(Context context, Intent intent) {

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Both action intents target NotificationReceiver and differ only in extras. PendingIntent
        // matching ignores extras, so the separate request codes 6 and 7 keep the two actions from
        // sharing one PendingIntent whose extras FLAG_UPDATE_CURRENT would overwrite.
        Intent denyIntent = new Intent(context, NotificationReceiver.class);
        denyIntent.putExtra("action", "dismiss");
        denyIntent.putExtra("notification_id", NOTIFICATION_ID);
        PendingIntent dismissIntent = PendingIntent.getBroadcast(context, 6, denyIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        Intent openIntent = new Intent(context, NotificationReceiver.class);
        openIntent.putExtra("action", "open");
        openIntent.putExtra("notification_id", NOTIFICATION_ID);
        PendingIntent openCCIntent = PendingIntent.getBroadcast(context, 7, openIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        // Started from a receiver context, so FLAG_ACTIVITY_NEW_TASK is required; together with
        // CLEAR_TASK, any existing task for the activity is cleared first.
        Intent fullScreenIntent = new Intent(context, LockedFullScreenActivity.class);
        fullScreenIntent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The activity receives the message text and this notification's ID through these extras.
        fullScreenIntent.putExtra("notification_msg", "Time for Torch Battle");
        fullScreenIntent.putExtra("notification_id", NOTIFICATION_ID);

        Notification notification;
        NotificationCompat.Builder builder;

        // Read once and used by both the channel and pre-channel paths; a null tone URI selects
        // the default alarm ringtone.
        Boolean doesTorchBattleVibrate = new SharedPreferencesService(context).getDoesTorchBattleVibrate();
        String torchBattleToneUri = new SharedPreferencesService(context).getTorchBattleToneUri();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = nm.getNotificationChannel("gu4cc_channel_tb");
            // The system fixes a channel's sound and vibration once it is created. These settings
            // apply only on first creation, and later changes to the vibrate or tone preference do
            // not reach an existing channel.
            if (mChannel == null) {
                mChannel = new NotificationChannel("gu4cc_channel_tb", "Torch Battle Alarm", NotificationManager.IMPORTANCE_HIGH);
                mChannel.setDescription("Channel for receiving torch battle notifications.");

                // Vibration is switched on in both cases, and the all-zero pattern is what
                // silences it. In the other pattern the first 1000 ms is the delay before
                // starting, then 1000 ms on, 1000 off, 1000 on, 1000 off.
                mChannel.enableVibration(true);
                if(doesTorchBattleVibrate == false) {
                    mChannel.setVibrationPattern(new long[]{0, 0, 0, 0, 0});
                }
                else{
                    mChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
                }
                // USAGE_ALARM makes the system treat the channel's sound as alarm audio rather
                // than ordinary notification audio.
                AudioAttributes att = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();
                mChannel.setSound(torchBattleToneUri == null ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) : Uri.parse(torchBattleToneUri), att);

                nm.createNotificationChannel(mChannel);
            }
            // On API 26 and above, priority, sound and vibration come from the channel, so the
            // builder sets only the content and behaviour.
            builder = new NotificationCompat.Builder(context, "gu4cc_channel_tb");
            builder.setContentTitle("Alarm for Castle Clash")
                    .setSmallIcon(R.mipmap.ic_light_square)
                    .setContentText("Time for Torch Battle")
                    .setWhen(System.currentTimeMillis())
                    .setDefaults(Notification.DEFAULT_LIGHTS)
                    .setAutoCancel(true)
                    .setTicker("Time for Torch Battle")
                    .setContentInfo("Alert");
        }
        else {
            // Below API 26 there are no channels, so priority, sound and vibration go on the
            // builder and reflect the preferences read on this run.
            builder = new NotificationCompat.Builder(context);
            builder.setContentTitle("Alarm for Castle Clash")
                    .setSmallIcon(R.mipmap.ic_light_square)
                    .setContentText("Time for Torch Battle")
                    .setWhen(System.currentTimeMillis())
                    .setDefaults(Notification.DEFAULT_LIGHTS)
                    .setAutoCancel(true)
                    .setTicker("Time for Torch Battle")
                    .setContentInfo("Alert")
                    .setPriority(Notification.PRIORITY_HIGH);

            if(torchBattleToneUri == null) {
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
            }
            else{
                builder.setSound(Uri.parse(torchBattleToneUri));
            }

            if(doesTorchBattleVibrate == false) {
                builder.setVibrate(new long[]{0, 0, 0, 0, 0});
            }
            else {
                builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
            }
        }

        // isInteractive replaces the deprecated isScreenOn from API 20.
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isScreenOff;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                isScreenOff = !powerManager.isInteractive();
            } else {
                isScreenOff = !powerManager.isScreenOn();
            }

            // A screen that is off always gets the activity started directly, whatever the lock
            // state.
            if (isScreenOff) {
                context.stopService(new Intent(context.getApplicationContext(), WindowPane.class));
                builder.addAction(R.drawable.ic_normal_launch, "open castle clash", openCCIntent);
                builder.addAction(R.drawable.ic_normal_clear, "dismiss", dismissIntent);
                context.startActivity(fullScreenIntent);
                notification = builder.build();
                // FLAG_INSISTENT repeats the sound until the notification is cancelled or the
                // notification shade is opened.
                notification.flags |= Notification.FLAG_INSISTENT;
            } else {
                // inKeyguardRestrictedInputMode is true while the lock screen is shown; that case
                // falls to the else branch, which behaves like the screen-off path.
                if(!myKM.inKeyguardRestrictedInputMode()) {
                    // On API 19 and lower the activity is started directly even when the device is
                    // unlocked and in use.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT){
                        context.stopService(new Intent(context.getApplicationContext(), WindowPane.class));
                        builder.addAction(R.drawable.ic_normal_launch, "open castle clash", openCCIntent);
                        builder.addAction(R.drawable.ic_normal_clear, "dismiss", dismissIntent);
                        context.startActivity(fullScreenIntent);
                        notification = builder.build();
                        notification.flags |= Notification.FLAG_INSISTENT;
                    }
                    else {
                        // This path runs when the device is unlocked, the screen is on and the API
                        // level is 20 or higher. No activity is started and the sound is not
                        // insistent. The full-screen intent opens the alarm screen, or shows as a
                        // heads-up while the device is in use.
                        builder.addAction(R.drawable.ic_normal_launch, "open castle clash", openCCIntent);
                        builder.addAction(R.drawable.ic_normal_clear, "dismiss", dismissIntent);
                        // The request code is NOTIFICATION_ID, which does not clash with the
                        // broadcast codes 6 and 7.
                        builder.setFullScreenIntent(PendingIntent.getActivity(context, NOTIFICATION_ID, fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT), true);
                        notification = builder.build();
                    }
                }
                else {
                    context.stopService(new Intent(context.getApplicationContext(), WindowPane.class));
                    builder.addAction(R.drawable.ic_normal_launch, "open castle clash", openCCIntent);
                    builder.addAction(R.drawable.ic_normal_clear, "dismiss", dismissIntent);
                    context.startActivity(fullScreenIntent);
                    notification = builder.build();
                    notification.flags |= Notification.FLAG_INSISTENT;
                }
            }

        // Posting under the same ID replaces any earlier Torch Battle notification instead of
        // adding another.
        nm.notify(NOTIFICATION_ID, notification);

        //Set alarm for the next Torch Battle.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context,TorchBattleAlarmNotificationReceiver.class);
        // The same target and request code as the alarm that just fired, so FLAG_UPDATE_CURRENT
        // reuses it and the new time replaces the old alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, NOTIFICATION_ID, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String time = new SharedPreferencesService(context).getTorchBattleTimeStr();
        try{
            // Same "HH:MM" parsing as ResetAlarmsReceiver; a bad value ends in the catch below.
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

            // When this runs within the alarm's own minute, today's slot is not after now and
            // moves to the next day. Example: firing Saturday at 20:00 EST with stored "20:00"
            // gives Sunday 20:00, then the weekday shift adds 3 for Wednesday 20:00.
            if (calendar.before(now) || (calendar.getTimeInMillis() == now.getTimeInMillis())) {
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }

            // Moves the date to the next Wednesday or Saturday in EST, using the same offsets as
            // ResetAlarmsReceiver so both produce the same next alarm.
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

            // The weekday is checked before this zone change, for the same reason as in
            // ResetAlarmsReceiver; the instant itself is unchanged.
            calendar.setTimeZone(now.getTimeZone());

            String fmtDate = new SimpleDateFormat("EEE MMM d 'at' h:mm a", Locale.US).format(calendar.getTime());

            long time2 = calendar.getTimeInMillis();
            // Exact on API 19 and above so the next alarm is not delayed by the system.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, time2, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, time2, pendingIntent);
            }

            // The saved display string changes only after the new alarm is set.
            new SharedPreferencesService(context).setTorchBattleSetDate(fmtDate);
            Intent updateIntent = new Intent("UpdateSetTime");
            updateIntent.putExtra("updateSetTime","tb");
            // Lets in-process listeners refresh the Torch Battle time they show.
            broadcastManager.sendBroadcast(updateIntent);

        } catch (Exception e) {
            // The notification has already been posted by this point, but no next alarm is
            // scheduled by this run.
            Toast.makeText(context,"Error, Torch Battle alarm was not reset.",Toast.LENGTH_LONG).show();
        }
    }
}
