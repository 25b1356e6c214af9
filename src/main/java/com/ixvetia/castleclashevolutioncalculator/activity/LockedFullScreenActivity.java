/*
 * Shows the alarm message over the keyguard and wakes the display. The message comes from the
 * starting intent. Each button rebroadcasts its choice to NotificationReceiver with the same
 * notification id, then closes the screen.
 */
package com.ixvetia.castleclashevolutioncalculator.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixvetia.castleclashevolutioncalculator.R;
import com.ixvetia.castleclashevolutioncalculator.receiver.NotificationReceiver;

/**
 * The alarm screen that the alarm receivers start when the screen is off or the phone is locked.
 * It shows the alarm's message over the lock screen and offers the notification's two choices,
 * which it hands to NotificationReceiver like the notification's own buttons.
 */
public class LockedFullScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without these window flags the activity would open behind the keyguard, and a dark
        // screen would stay dark.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_locked_full_screen);
        ((TextView) findViewById(R.id.notification_msg)).setText(getIntent().getStringExtra("notification_msg"));
        findViewById(R.id.open_button).setOnClickListener(v -> sendAction("open"));
        findViewById(R.id.dismiss_button).setOnClickListener(v -> sendAction("dismiss"));
    }

    private void sendAction(String action) {
        Intent intent = new Intent(this, NotificationReceiver.class);
        intent.putExtra("action", action);
        // The id falls back to 0 when the starting intent lacks it; finish() then closes the
        // screen whichever choice was made.
        intent.putExtra("notification_id", getIntent().getIntExtra("notification_id", 0));
        sendBroadcast(intent);
        finish();
    }
}
