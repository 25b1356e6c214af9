/*
 * Persists per-event settings and two app-start counters in the application's default
 * SharedPreferences file, with one getter and one setter for each key. Five event groups (boss1,
 * boss2, guildWar, torchBattle, fortressFeud) each store the same five values: a time string, a
 * set date, a tone name, a tone URI and a vibrate flag. All instances built from contexts of the
 * same app read and write that one file, so a value written through one instance is seen by the
 * others. Setters commit right away, and clearAllData wipes every key in the file at once.
 */
package com.ixvetia.castleclashevolutioncalculator.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SharedPreferencesService {

    /**
     * Handle to the app-wide default preference file; every getter reads from it and every setter
     * opens a fresh editor on it.
     */
    private SharedPreferences settings;

    /**
     * Any Context of the app resolves to the same default file, so it does not matter which
     * activity or service builds this object.
     */
    public SharedPreferencesService(Context context) {
        settings = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * String getters return null when the key was never written or was cleared, so callers must
     * treat null as "not set".
     */
    public String getBoss1TimeStr() {
        return settings.getString("boss1TimeStr", null);
    }

    /**
     * Each setter opens its own editor, writes one key and commits, so no two keys are ever
     * written together in one step; passing null removes the key, and the getter then returns null
     * again.
     */
    public void setBoss1TimeStr(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("boss1TimeStr", value);
        // commit writes to storage before returning, so the calling thread waits for the disk
        // write on every setter call.
        editor.commit();
    }

    public String getBoss1SetDate() {
        return settings.getString("boss1SetDate", null);
    }

    public void setBoss1SetDate(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("boss1SetDate", value);
        editor.commit();
    }

    public String getBoss1ToneName() {
        return settings.getString("boss1ToneName", null);
    }

    public void setBoss1ToneName(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("boss1ToneName", value);
        editor.commit();
    }

    public String getBoss1ToneUri() {
        return settings.getString("boss1ToneUri", null);
    }

    public void setBoss1ToneUri(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("boss1ToneUri", value);
        editor.commit();
    }

    /**
     * The vibrate flags default to true, so an event whose flag was never saved reads as
     * vibrating.
     */
    public Boolean getDoesBoss1Vibrate() {
        return settings.getBoolean("boss1Vib", true);
    }

    /**
     * The value is unboxed for putBoolean, so it must not be null.
     */
    public void setDoesBoss1Vibrate(Boolean value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("boss1Vib", value);
        editor.commit();
    }

    /**
     * The boss2 group mirrors boss1 exactly, differing only in the "boss2" key prefix; the keys
     * are independent, so changing one group never touches the other.
     */
    public String getBoss2TimeStr() {
        return settings.getString("boss2TimeStr", null);
    }

    public void setBoss2TimeStr(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("boss2TimeStr", value);
        editor.commit();
    }

    public String getBoss2SetDate() {
        return settings.getString("boss2SetDate", null);
    }

    public void setBoss2SetDate(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("boss2SetDate", value);
        editor.commit();
    }

    public String getBoss2ToneName() {
        return settings.getString("boss2ToneName", null);
    }

    public void setBoss2ToneName(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("boss2ToneName", value);
        editor.commit();
    }

    public String getBoss2ToneUri() {
        return settings.getString("boss2ToneUri", null);
    }

    public void setBoss2ToneUri(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("boss2ToneUri", value);
        editor.commit();
    }

    public Boolean getDoesBoss2Vibrate() {
        return settings.getBoolean("boss2Vib", true);
    }

    public void setDoesBoss2Vibrate(Boolean value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("boss2Vib", value);
        editor.commit();
    }

    /**
     * Keys follow the pattern prefix plus suffix, e.g. "guildWar" + "TimeStr" gives
     * "guildWarTimeStr"; the vibrate key uses the short suffix "Vib", giving "guildWarVib".
     */
    public String getGuildWarTimeStr() {
        return settings.getString("guildWarTimeStr", null);
    }

    public void setGuildWarTimeStr(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("guildWarTimeStr", value);
        editor.commit();
    }

    public String getGuildWarSetDate() {
        return settings.getString("guildWarSetDate", null);
    }

    public void setGuildWarSetDate(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("guildWarSetDate", value);
        editor.commit();
    }

    public String getGuildWarToneName() {
        return settings.getString("guildWarToneName", null);
    }

    public void setGuildWarToneName(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("guildWarToneName", value);
        editor.commit();
    }

    public String getGuildWarToneUri() {
        return settings.getString("guildWarToneUri", null);
    }

    public void setGuildWarToneUri(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("guildWarToneUri", value);
        editor.commit();
    }

    public Boolean getDoesGuildWarVibrate() {
        return settings.getBoolean("guildWarVib", true);
    }

    public void setDoesGuildWarVibrate(Boolean value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("guildWarVib", value);
        editor.commit();
    }

    /**
     * The torchBattle keys carry the "torchBattle" prefix; renaming any key string here would make
     * values already stored under the old key unreadable.
     */
    public String getTorchBattleTimeStr() {
        return settings.getString("torchBattleTimeStr", null);
    }

    public void setTorchBattleTimeStr(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("torchBattleTimeStr", value);
        editor.commit();
    }

    public String getTorchBattleSetDate() {
        return settings.getString("torchBattleSetDate", null);
    }

    public void setTorchBattleSetDate(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("torchBattleSetDate", value);
        editor.commit();
    }

    public String getTorchBattleToneName() {
        return settings.getString("torchBattleToneName", null);
    }

    public void setTorchBattleToneName(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("torchBattleToneName", value);
        editor.commit();
    }

    public String getTorchBattleToneUri() {
        return settings.getString("torchBattleToneUri", null);
    }

    public void setTorchBattleToneUri(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("torchBattleToneUri", value);
        editor.commit();
    }

    public Boolean getDoesTorchBattleVibrate() {
        return settings.getBoolean("torchBattleVib", true);
    }

    public void setDoesTorchBattleVibrate(Boolean value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("torchBattleVib", value);
        editor.commit();
    }

    /**
     * Last event group: its keys run from "fortressFeudTimeStr" to "fortressFeudVib", with the
     * same null and true defaults as the other groups.
     */
    public String getFortressFeudTimeStr() {
        return settings.getString("fortressFeudTimeStr", null);
    }

    public void setFortressFeudTimeStr(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("fortressFeudTimeStr", value);
        editor.commit();
    }

    public String getFortressFeudSetDate() {
        return settings.getString("fortressFeudSetDate", null);
    }

    public void setFortressFeudSetDate(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("fortressFeudSetDate", value);
        editor.commit();
    }

    public String getFortressFeudToneName() {
        return settings.getString("fortressFeudToneName", null);
    }

    public void setFortressFeudToneName(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("fortressFeudToneName", value);
        editor.commit();
    }

    public String getFortressFeudToneUri() {
        return settings.getString("fortressFeudToneUri", null);
    }

    public void setFortressFeudToneUri(String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("fortressFeudToneUri", value);
        editor.commit();
    }

    public Boolean getDoesFortressFeudVibrate() {
        return settings.getBoolean("fortressFeudVib", true);
    }

    public void setDoesFortressFeudVibrate(Boolean value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("fortressFeudVib", value);
        editor.commit();
    }

    /**
     * Defaults to false, so a file that was never written or was just cleared reads as false until
     * setFirstStartup(true) is called.
     */
    public Boolean getFirstStartup() {
        return settings.getBoolean("firstStartup", false);
    }

    public void setFirstStartup(Boolean value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("firstStartup", value);
        editor.commit();
    }

    /**
     * Stored under "numStartups" (lowercase u), which differs in case from the method name; the
     * default is 0 when nothing has been saved.
     */
    public Integer getNumStartUps() {
        return settings.getInt("numStartups", 0);
    }

    /**
     * The Integer is unboxed for putInt and must not be null; a caller counting starts would read,
     * for example, 3, then store 4, and the two calls are separate, so concurrent callers could
     * both store 4.
     */
    public void setNumStartUps(Integer value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("numStartups", value);
        editor.commit();
    }

    /**
     * Clears every key in the default file, not only the ones this class defines, including
     * firstStartup and numStartups.
     */
    public void clearAllData() {
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        // Once committed, every getter falls back to its default: null for strings, true for
        // vibrate flags, false for firstStartup and 0 for numStartups.
        editor.commit();
    }
}
