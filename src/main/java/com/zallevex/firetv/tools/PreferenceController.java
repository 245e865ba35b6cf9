/*
 * Static helpers over one private SharedPreferences file that holds launch and permission flags,
 * recent-device fields, JSON-serialised AppInfo lists and ad counters. FireTVApplication.onCreate
 * calls init, which stores the file in a static field used by the getters and setters. Writes go
 * through apply, so they reach memory at once and disk later. Ad counting keeps a per-day count
 * tied to the date of the last reset and a per-session count, and each is passed to
 * AnalyticsEvents before it is zeroed.
 */
package com.zallevex.firetv.tools;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.connectsdk.core.AppInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static wrapper over the "app_prefs" file. init must run before any getter, and putString is the
 * only writer that skips a null prefs.
 */
public abstract class PreferenceController {

    private static SharedPreferences prefs;

    public static void init(Application application) {
        openPrefs(application);
    }

    public static void openPrefs(Application application) {
        prefs = application.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPrefs() {
        return prefs;
    }

    public static void putString(String key, String value) {
        if (getPrefs() == null) return;
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String getString(String key, String defValue) {
        return getPrefs().getString(key, defValue);
    }

    public static void putInt(String key, int value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static int getInt(String key, int defValue) {
        return getPrefs().getInt(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getPrefs().getBoolean(key, defValue);
    }

    public static void setAppFirstLaunch(boolean isFirst) {
        putBoolean("app_first_launch", isFirst);
    }

    public static boolean isAppFirstLaunch() {
        // Defaults to true when never written, so every launch counts as the first until
        // setAppFirstLaunch(false) is stored.
        return getBoolean("app_first_launch", true);
    }

    // Voice permission
    public static void setVoicePermissionRequested(boolean isRequested) {
        putBoolean("is_voice_permission_requested", isRequested);
    }

    public static boolean isVoicePermissionRequested() {
        return getBoolean("is_voice_permission_requested", false);
    }

    public static void setPurchasesRestored(boolean isPurchasesRestored) {
        putBoolean("is_purchases_restored", isPurchasesRestored);
    }

    public static boolean arePurchasesRestored() {
        return getBoolean("is_purchases_restored", false);
    }

    public static void clearRecentDevice(){
        // Writes empty strings rather than removing the keys, so later getString calls return ""
        // instead of their default.
        putString("RECENT_DEVICE_ID", "");
        putString("RECENT_DEVICE_FRIENDLY_NAME", "");
    }

    public static void putAppInfoList(String key, List<AppInfo> list) {
        Gson gson = new Gson();
        // Gson writes a null list as the text null, which getAppInfoList then parses back to null
        // rather than to an empty list.
        String json = gson.toJson(list);

        SharedPreferences.Editor editor = getPrefs().edit();
        editor.putString(key, json);
        editor.apply();
    }

    public static List<AppInfo> getAppInfoList(String key) {
        Gson gson = new Gson();
        String json = getPrefs().getString(key, "");

        // A missing key reads as "" and yields a new empty list.
        if (json.isEmpty()) return new ArrayList<>();

        Type type = new TypeToken<List<AppInfo>>() {}.getType();
        return gson.fromJson(json, type);
    }

    public static String getTodayDate() {
        // Formatted with the device clock and default time zone; resetDailyAdsIfNewDay compares it
        // as plain text.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    }

    public static void incrementAdsPerDay() {
        int current = getInt("ads_count_per_day", 0);

        putInt("ads_count_per_day", current + 1);
    }

    public static void incrementAdsPerSession() {
        int current = getInt("ads_count_per_session", 0);
        putInt("ads_count_per_session", current + 1);
    }

    public static void resetDailyAdsIfNewDay() {
        int current = getInt("ads_count_per_day", 0);
        // Null until a reset has stored a date, so the first call always counts as a new day.
        String lastAdDay = getString("last_ad_day", null);
        String today = getTodayDate();

        if (!today.equals(lastAdDay)) {
            AnalyticsEvents.logAdCounterDay(current);
            // The count and the date go in one editor so they change together; prefs is used
            // directly, so init must have run.
            prefs
                    .edit()
                    .putInt("ads_count_per_day", 0)
                    .putString("last_ad_day", today)
                    .apply();
        }
    }

    public static void resetSessionAds() {
        int current = getInt("ads_count_per_session", 0);
        // Logged even when zero; for example, a count of 3 is reported as 3 and then stored as 0.
        AnalyticsEvents.logAdCounterSession(current);
        putInt("ads_count_per_session", 0);
    }
}
