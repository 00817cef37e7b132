/*
 * Keeps strings in two SharedPreferences files: one for lasting settings, and one whose values
 * count only on the day they were written, marked by a yyyyMMdd stamp stored under TODAY_DATE_KEY.
 * The day-scoped methods are synchronized so the stamp check and the write that follows cannot
 * interleave; the rest are formatting, hashing and package lookups.
 */
package com.quavatra.base.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.quavatra.base.BaseApplication;

import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Stored string settings (SharedPreferences of BaseApplication.applicationContext, safe from any
 * thread) and a few formatting helpers.
 */
public class RhythmUtil {

    private static final String PREFS_NAME = "rhythm";
    private static final String TODAY_PREFS_NAME = "rhythm_today";
    private static final String TODAY_DATE_KEY = "today_date";

    /**
     * Fetched by name from the application context on every call, so
     * BaseApplication.applicationContext must be set before any method here runs.
     */
    private static SharedPreferences getPrefs(String name) {
        return BaseApplication.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * The stored value, or "" when the key was never saved.
     */
    public static String getValue(String key) {
        return getPrefs(PREFS_NAME).getString(key, "");
    }

    public static void saveValue(String key, String value) {
        getPrefs(PREFS_NAME).edit().putString(key, value).apply();
    }

    private static String today() {
        // Locale.US keeps the stamp in ASCII digits whatever the device language, so stamps
        // written and read compare equal.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    /**
     * A value saved by saveTodayValue today, or "" when none was saved today.
     */
    public static synchronized String getTodayValue(String key) {
        SharedPreferences prefs = getPrefs(TODAY_PREFS_NAME);
        // A stamp from another day, or none, makes every stored value stale even though it is
        // still on disk.
        if (!today().equals(prefs.getString(TODAY_DATE_KEY, ""))) {
            return "";
        }
        return prefs.getString(key, "");
    }

    /**
     * Saves a value that holds for today only; the first save of a new day drops the older ones.
     */
    public static synchronized void saveTodayValue(String key, String value) {
        SharedPreferences prefs = getPrefs(TODAY_PREFS_NAME);
        SharedPreferences.Editor editor = prefs.edit();
        String today = today();
        if (!today.equals(prefs.getString(TODAY_DATE_KEY, ""))) {
            // An editor's clear() is applied before its puts on commit, so the new stamp and the
            // value survive the wipe.
            editor.clear().putString(TODAY_DATE_KEY, today);
        }
        editor.putString(key, value).commit();
    }

    public static synchronized void clearToday() {
        // The stamp goes too, so getTodayValue gives "" for every key until the next
        // saveTodayValue.
        getPrefs(TODAY_PREFS_NAME).edit().clear().commit();
    }

    /**
     * Money for display, always two decimals: 400.5 gives "400.50", 0 gives "0.00".
     */
    public static String floatFormat(float value) {
        return new DecimalFormat("#0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    /**
     * A plain number for the amount field, at most two decimals and no trailing zeros: 12.50
     * gives "12.5", 12 gives "12". Float.valueOf reads it back.
     */
    public static String floatFormatEx(float value) {
        // Trailing zeros go but the integer zero stays: 0.5 gives "0.5", and 3.456 rounds to
        // "3.46".
        return new DecimalFormat("#0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    /**
     * The MD5 digest of the UTF-8 text as 32 lowercase hex digits.
     */
    public static String getMD5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // & 0xff gives the byte as 0 to 255 and %02x pads it to two digits: 10 prints
                // "0a", -1 prints "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static boolean isApkInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException when no package of that name is
            // installed, which is the one case that gives false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
