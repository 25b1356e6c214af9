/*
 * Reacts to the alarm broadcast by posting a high-priority alert notification and then scheduling
 * its own next run. The notification carries open and dismiss actions that go to
 * NotificationReceiver. Screen state, lock state and API level decide whether
 * LockedFullScreenActivity is started at once or attached as a full-screen intent. Tone and
 * vibration come from SharedPreferencesService and go onto a notification channel on API 26 and
 * up, or onto the builder below that. The next time is derived from the stored hour and minute,
 * set with AlarmManager, saved as display text and announced by a local broadcast.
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

public class FortressFeudAlarmNotificationReceiver extends BroadcastReceiver {

    /**
     * Serves as the notification id, as the id extra that the actions and the full-screen activity
     * receive, and as the request code of both the full-screen and the rescheduling PendingIntent.
     * It differs from the guild war receiver's 1003, so the two alerts do not replace each other.
     */
    private static final int NOTIFICATION_ID = 1005;

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent dismissIntent = new Intent(context, NotificationReceiver.class);
        dismissIntent.putExtra("action", "dismiss");
        dismissIntent.putExtra("notification_id", NOTIFICATION_ID);
        // Both action intents target the same receiver and differ only in extras, which
        // PendingIntent matching ignores, so the request codes 8 and 9 must differ. With one
        // shared code, FLAG_UPDATE_CURRENT would give both buttons the extras written last.
        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, 8, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent openIntent = new Intent(context, NotificationReceiver.class);
        openIntent.putExtra("action", "open");
        openIntent.putExtra("notification_id", NOTIFICATION_ID);
        PendingIntent openPendingIntent = PendingIntent.getBroadcast(context, 9, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent fullScreenIntent = new Intent(context, LockedFullScreenActivity.class);
        // NEW_TASK is required to start an activity from a receiver context, and CLEAR_TASK used
        // with it clears any existing task for the activity before launch.
        fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        fullScreenIntent.putExtra("notification_msg", "Time for Fortress Feud");
        fullScreenIntent.putExtra("notification_id", NOTIFICATION_ID);

        // The getter returns a boxed Boolean that the negations below unbox, so it has to be
        // non-null.
        Boolean vibrates = (new SharedPreferencesService(context)).getDoesFortressFeudVibrate();
        String stringUri = (new SharedPreferencesService(context)).getFortressFeudToneUri();

        NotificationCompat.Builder builder;
        // Above API 25, sound, vibration and importance belong to a notification channel. Older
        // versions take them from the builder's priority, sound and vibrate settings instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            String CHANNEL_ID = "gu4cc_channel_ff";// The id of the channel.
            CharSequence name = "Fortress Feud Alarm";// The user-visible name of the channel.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // The channel is created only once, so the vibration and tone choices read above only
            // take effect on first creation. A null tone gives the default alarm tone.
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel("gu4cc_channel_ff");
            if (notificationChannel == null) {
                notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                String description = "Channel for receiving fortress feud notifications.";
                notificationChannel.setDescription(description);
                notificationChannel.enableVibration(true);
                if (!vibrates) {
                    // Vibration stays enabled but with an all-zero pattern, so nothing is felt.
                    // Patterns alternate off and on times in milliseconds, starting with an off
                    // delay, so the 1000 pattern waits 1 s, vibrates 1 s, waits 1 s, vibrates 1 s,
                    // then waits 1 s.
                    notificationChannel.setVibrationPattern(new long[]{0, 0, 0, 0, 0});
                } else {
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
                    .setContentText("Time for Fortress Feud")
                    .setWhen(System.currentTimeMillis())
                    .setDefaults(Notification.DEFAULT_LIGHTS)
                    .setAutoCancel(true)
                    .setTicker("Time for Fortress Feud")
                    .setContentInfo("Alert");
        } else {
            builder = new NotificationCompat.Builder(context);
            builder.setContentTitle("Alarm for Castle Clash")
                    .setSmallIcon(R.mipmap.ic_light_square)
                    .setContentText("Time for Fortress Feud")
                    .setWhen(System.currentTimeMillis())
                    .setDefaults(Notification.DEFAULT_LIGHTS)
                    .setAutoCancel(true)
                    .setTicker("Time for Fortress Feud")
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

        // Three cases start the activity directly and use the repeating sound: screen off, screen
        // on but locked, and screen on and unlocked on KitKat or older. Only an unlocked, lit
        // screen on newer versions uses a full-screen PendingIntent instead.
        Notification notification = null;
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE); // Screen on or not.
        boolean isScreenOff;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // isInteractive exists from API 20; isScreenOn covers older builds. Both results are
            // negated, so isScreenOff is true when the device is not interactive.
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
            // FLAG_INSISTENT repeats the sound until the notification is canceled or the
            // notification window is opened, and the open and dismiss actions cancel it through
            // NotificationReceiver.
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
                    // This branch adds no FLAG_INSISTENT, so the sound is not repeated, and the
                    // activity is shown only through the system's handling of the full-screen
                    // intent. Its request code matches the rescheduling one, but activity and
                    // broadcast PendingIntents are matched separately.
                    builder.setFullScreenIntent(PendingIntent.getActivity(context, NOTIFICATION_ID, fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT), true);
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

        // Every branch above builds the notification, so it is never null here. Reusing the id
        // replaces any earlier alert from this receiver.
        notificationManager.notify(NOTIFICATION_ID, notification);

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);

        // Set next day
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, FortressFeudAlarmNotificationReceiver.class);
        // The same component and request code make this the same PendingIntent on every run, so
        // scheduling it replaces any pending alarm from this receiver instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, NOTIFICATION_ID, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        try {
            String set_time = new SharedPreferencesService(context).getFortressFeudTimeStr();
            // Expects a two-digit hour, one separator and a two-digit minute, e.g. "20:30" gives 20
            // and 30. Malformed text throws inside the try and ends in the toast.
            String hourStr = set_time.substring(0, 2);
            String minStr = set_time.substring(3, 5);
            int hours = Integer.parseInt(hourStr);
            int mins = Integer.parseInt(minStr);

            // Day of week, hour and minute below are resolved in the EST zone, so the stored time
            // is read as a time in that zone, not in the device's zone.
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("EST"));
            // This picks the month's first Saturday, whatever the locale's week, and adding a day
            // gives the Sunday after it. Example: if the 1st is a Wednesday, Saturday is the 4th
            // and the alarm lands on Sunday the 5th at hours:mins.
            cal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
            cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, 1);
            cal.add(Calendar.DATE, 1);
            cal.set(Calendar.HOUR_OF_DAY, hours);
            cal.set(Calendar.MINUTE, mins);
            cal.set(Calendar.SECOND, 0);
            // Forces the calendar to recompute its fields.
            cal.getTime();
            // Now is taken in the device zone, but the comparisons use epoch milliseconds, so the
            // zone difference does not affect them.
            Calendar nowCal = Calendar.getInstance();
            nowCal.set(Calendar.SECOND, 0);

            // Equal counts as already passed, so the minute that just fired is not chosen again.
            if (cal.getTimeInMillis() <= nowCal.getTimeInMillis()) {
                // The second candidate is the Sunday after the third Saturday. In the example
                // month, Saturday is the 18th, so the alarm lands on Sunday the 19th.
                cal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, 3);
                cal.add(Calendar.DATE, 1);
                cal.set(Calendar.HOUR_OF_DAY, hours);
                cal.set(Calendar.MINUTE, mins);
                cal.set(Calendar.SECOND, 0);
                cal.getTime();
            }

            if (cal.getTimeInMillis() <= nowCal.getTimeInMillis()) {
                // The third candidate is the Sunday after next month's first Saturday. The lenient
                // calendar carries month 12 into January of the following year, so December (11)
                // plus one rolls over.
                cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1);
                cal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, 1);
                cal.add(Calendar.DATE, 1);
                cal.set(Calendar.HOUR_OF_DAY, hours);
                cal.set(Calendar.MINUTE, mins);
                cal.set(Calendar.SECOND, 0);
                cal.getTime();
            }

            // Switching to the device zone keeps the instant and only changes how the formatted
            // text shows it.
            cal.setTimeZone(nowCal.getTimeZone());
            // Produces a short weekday, month, day of month and 12-hour time with AM or PM in US
            // English, which is saved below for display.
            String fmtDate = (new SimpleDateFormat("EEE MMM d 'at' h:mm a", Locale.US)).format(cal.getTime());
            long when = cal.getTimeInMillis();
            // From API 19, plain set() may be delayed and batched, so setExact keeps the alarm on
            // time. Older versions treat set() as exact.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, when, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, when, pendingIntent);
            }
            (new SharedPreferencesService(context)).setFortressFeudSetDate(fmtDate);
            // The "ff" tag tells local listeners in this process which stored date to refresh.
            Intent updateIntent = new Intent("UpdateSetTime");
            updateIntent.putExtra("updateSetTime", "ff");
            localBroadcastManager.sendBroadcast(updateIntent);
        } catch (Exception e) {
            // Any failure, such as a missing or short time string, lands here after the
            // notification has already been posted, and this run then sets no next alarm.
            Toast.makeText(context, "Error, Fortress Feud alarm was not reset.", Toast.LENGTH_LONG).show();
        }
    }
}
