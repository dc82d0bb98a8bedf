/*
 * Thin wrapper over one private SharedPreferences file per app, named "lcm_" plus the package
 * name, e.g. "lcm_com.example.app". Every getter reopens the file through the stored context.
 * Every setter commits at once, so the value is written before the setter returns. Besides generic
 * string and boolean access it has dedicated keys for an unfinished-task flag, a task URL and a
 * task path.
 */
package com.sydelix.lcm.common;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesUtils {
    /**
     * Derived only from the package name, so every instance in the same app reads and writes the
     * same file.
     */
    private String PREFS_NAME;
    private Context context;

    public PreferencesUtils(Context context) {
        this.context = context;
        PREFS_NAME = "lcm_" + context.getPackageName();
    }

    public String getCommonString(String stringName) {
        // A missing key reads as null.
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString(stringName, null);
    }

    public String getCommonString(String stringName, String defaultValue) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getString(stringName, defaultValue);
    }

    public void setCommonString(String stringName, String value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(stringName, value);
        // commit writes synchronously on the calling thread, unlike apply.
        editor.commit();
    }

    public boolean getCommonBoolean(String stringName) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A key that was never set reads as false.
        return settings.getBoolean(stringName, false);
    }

    public void setCommonBoolean(String stringName, boolean value) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(stringName, value);
        editor.commit();
    }

    public boolean getUnfinishedTaskFlag() {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Stored under "unfinished_flag"; reads false until set.
        return settings.getBoolean("unfinished_flag", false);
    }

    public void setUnfinishedTaskFlag(boolean isUnfinished) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("unfinished_flag", isUnfinished);
        editor.commit();
    }

    public String getUTaskUrl() {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Stored under "utask_url"; null until set.
        return settings.getString("utask_url", null);
    }

    public void setUTaskUrl(String url) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("utask_url", url);
        editor.commit();
    }

    public String getUTaskSPath() {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Stored under "utask_spath"; null until set.
        return settings.getString("utask_spath", null);
    }

    public void setUTaskSPath(String sPath) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("utask_spath", sPath);
        editor.commit();
    }
}
