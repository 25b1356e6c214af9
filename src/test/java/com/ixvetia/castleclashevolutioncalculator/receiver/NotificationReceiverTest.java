/*
 * Exercises NotificationReceiver through the notification's own action PendingIntents. Action 1
 * (dismiss) cancels without launching anything; action 0 (open) cancels and also starts the game
 * when it is installed.
 */
package com.ixvetia.castleclashevolutioncalculator.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixvetia.castleclashevolutioncalculator.AlarmTestBase;

import org.junit.Test;

public class NotificationReceiverTest extends AlarmTestBase {

    @Test
    public void dismissCancelsAndOpenCancelsAndLaunchesTheGame() throws Exception {
        installGame();
        broadcast(new Intent(context, Boss1AlarmNotificationReceiver.class));
        notification(1001).actions[1].actionIntent.send();
        idle();
        assertNull(notification(1001));
        // Nothing starts even though the game is installed, so only the open action may launch it.
        assertNull(shadowOf(context).getNextStartedActivity());

        broadcast(new Intent(context, Boss1AlarmNotificationReceiver.class));
        notification(1001).actions[0].actionIntent.send();
        idle();
        assertNull(notification(1001));
        assertEquals(GAME, shadowOf(context).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void openStillCancelsWhenTheGameIsNotInstalled() throws Exception {
        // Without installGame the launch lookup finds nothing, yet the notification must still be
        // cancelled and no activity started.
        broadcast(new Intent(context, TorchBattleAlarmNotificationReceiver.class));
        notification(1004).actions[0].actionIntent.send();
        idle();
        assertNull(notification(1004));
        assertNull(shadowOf(context).getNextStartedActivity());
    }
}
