/*
 * Drives the alarm screen end to end. With the game installed and the screen off, Boss 2's
 * receiver starts the screen, whose text and window flags are checked. Each button is then pressed
 * on a fresh screen to see the notification cancelled and, for open only, the game launched.
 */
package com.ixvetia.castleclashevolutioncalculator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.ixvetia.castleclashevolutioncalculator.AlarmTestBase;
import com.ixvetia.castleclashevolutioncalculator.R;
import com.ixvetia.castleclashevolutioncalculator.receiver.Boss2AlarmNotificationReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LockedFullScreenActivityTest extends AlarmTestBase {

    /** Fires Boss 2 with the screen off and opens the alarm screen with the intent it started. */
    private Activity alarmScreen() {
        broadcast(new Intent(context, Boss2AlarmNotificationReceiver.class));
        // Built from the exact intent the receiver started, so the message and notification id
        // extras are the receiver's own.
        return Robolectric.buildActivity(LockedFullScreenActivity.class, shadowOf(context).getNextStartedActivity()).setup().get();
    }

    @Test
    public void showsTheMessageOverTheLockScreenAndItsButtonsReachTheNotificationReceiver() {
        installGame();
        // A non-interactive power state makes the receiver take the screen-off path and start the
        // activity itself.
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);

        Activity screen = alarmScreen();
        assertEquals("Time for Boss Challenge 2", ((TextView) screen.findViewById(R.id.notification_msg)).getText().toString());
        int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        // Masked so other window flags don't matter; both bits must be set.
        assertEquals(flags, screen.getWindow().getAttributes().flags & flags);
        Button dismiss = screen.findViewById(R.id.dismiss_button);
        assertEquals("dismiss", dismiss.getText().toString());
        dismiss.performClick();
        idle();
        assertNull(notification(1002));
        assertTrue(screen.isFinishing());
        // Dismiss must launch nothing: the started-activity queue is empty because alarmScreen
        // already consumed the screen's own start.
        assertNull(shadowOf(context).getNextStartedActivity());

        screen = alarmScreen();
        Button open = screen.findViewById(R.id.open_button);
        assertEquals("open castle clash", open.getText().toString());
        open.performClick();
        idle();
        assertNull(notification(1002));
        assertTrue(screen.isFinishing());
        assertEquals(GAME, shadowOf(context).getNextStartedActivity().getComponent().getPackageName());
    }
}
