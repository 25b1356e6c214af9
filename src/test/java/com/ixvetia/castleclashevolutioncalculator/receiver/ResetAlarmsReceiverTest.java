/*
 * Checks that boot and package-replaced broadcasts re-arm stored alarms. Only events that already
 * have a set date are rescheduled, each from its stored time. An event with a set date but no time
 * shows the error toast and keeps its old set date.
 */
package com.ixvetia.castleclashevolutioncalculator.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixvetia.castleclashevolutioncalculator.AlarmTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class ResetAlarmsReceiverTest extends AlarmTestBase {

    @Test
    public void rebootRearmsExactlyTheEventsWithASetDate() throws Exception {
        // Times on both sides of now, so the re-armed alarms fall both later today and on a later
        // matching day.
        String boss1 = estTime(45), guildWar = estTime(-45), fortressFeud = estTime(200);
        settings.setBoss1TimeStr(boss1);
        settings.setBoss2TimeStr(estTime(30));
        settings.setGuildWarTimeStr(guildWar);
        settings.setTorchBattleTimeStr(estTime(30));
        settings.setFortressFeudTimeStr(fortressFeud);
        // Only these three get a set date; Boss 2 and Torch Battle have times but must stay
        // unarmed.
        settings.setBoss1SetDate("old");
        settings.setGuildWarSetDate("old");
        settings.setFortressFeudSetDate("old");
        long now = System.currentTimeMillis();

        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        assertEquals(3, shadowOf(alarmManager).getScheduledAlarms().size());
        assertRearmed(Boss1AlarmNotificationReceiver.class, 1001, now, boss1, DAILY, settings.getBoss1SetDate());
        assertRearmed(GuildWarAlarmNotificationReceiver.class, 1003, now, guildWar, GUILD_WAR_DAYS, settings.getGuildWarSetDate());
        assertRearmed(FortressFeudAlarmNotificationReceiver.class, 1005, now, fortressFeud, FORTRESS_FEUD_DAYS,
                settings.getFortressFeudSetDate());
        assertNull(settings.getBoss2SetDate());
        assertNull(settings.getTorchBattleSetDate());
        // Update broadcasts arrive in event order: Boss 1, Guild War, Fortress Feud.
        assertEquals(Arrays.asList("boss1", "gw", "ff"), setTimeUpdates);

        // The re-armed alarm reaches its receiver.
        alarmFor(Boss1AlarmNotificationReceiver.class, 1001).operation.send();
        idle();
        assertNotNull(notification(1001));
    }

    @Test
    public void appUpdateRearmsTooAndAnEventWithoutATimeLeavesTheOthers() {
        String boss2 = estTime(-10), torchBattle = estTime(10);
        settings.setBoss2TimeStr(boss2);
        settings.setTorchBattleTimeStr(torchBattle);
        settings.setBoss2SetDate("old");
        settings.setTorchBattleSetDate("old");
        // Fortress Feud has a set date but no stored time, which triggers its error toast without
        // stopping the other two.
        settings.setFortressFeudSetDate("old");
        long now = System.currentTimeMillis();

        // ACTION_MY_PACKAGE_REPLACED takes the same re-arm path as boot.
        broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));

        assertEquals(2, shadowOf(alarmManager).getScheduledAlarms().size());
        assertRearmed(Boss2AlarmNotificationReceiver.class, 1002, now, boss2, DAILY, settings.getBoss2SetDate());
        assertRearmed(TorchBattleAlarmNotificationReceiver.class, 1004, now, torchBattle, TORCH_BATTLE_DAYS,
                settings.getTorchBattleSetDate());
        assertEquals("Error, Fortress Feud alarm was not reset.", ShadowToast.getTextOfLatestToast());
        // The failed event's old set date is left untouched.
        assertEquals("old", settings.getFortressFeudSetDate());
    }
}
