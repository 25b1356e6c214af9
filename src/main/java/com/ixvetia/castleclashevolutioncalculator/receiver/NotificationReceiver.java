/*
 * Handles the open and dismiss buttons of the alarm notifications. Both cancel the notification
 * whose id arrives as an extra, and open also starts the launch intent of the named package if one
 * exists. Every call then broadcasts ACTION_CLOSE_SYSTEM_DIALOGS to collapse the notification
 * shade.
 */
package com.ixvetia.castleclashevolutioncalculator.receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Extras must be present, and a missing id reads as 0.
        Integer notificationId = intent.getExtras().getInt("notification_id");
        String action = intent.getStringExtra("action");
        // The action extra must be present, and any other value cancels nothing.
        if (action.equals("dismiss")) {
            notificationManager.cancel(notificationId);
        } else if (action.equals("open")) {
            notificationManager.cancel(notificationId);
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage("com.igg.castleclash");
            if (launchIntent != null) {
                context.startActivity(launchIntent);
            }
        }

        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }
}
