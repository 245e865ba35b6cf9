/*
 * Reads ad and rating settings from Firebase Remote Config and decides when an ad may be shown.
 * initRemoteConfig installs settings and XML defaults, then fetches at most once per twelve hours
 * and activates fetched values only on success; until then, getters return the defaults or earlier
 * activated values. shouldShowAd combines the ad switch with two waits measured from the static
 * firstLaunchTime and lastAdShownTime, which are set through markFirstLaunch and markAdShown.
 */
package com.zallevex.firetv.tools;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.zallevex.firetv.R;

public abstract class RemoteConfigHelper {

    /**
     * Both timestamps are wall-clock milliseconds held only in memory, so they start at 0 in each
     * new process.
     */
    public static long firstLaunchTime;
    public static long lastAdShownTime;

    public static boolean isAdEnabled() {
        return FirebaseRemoteConfig.getInstance().getBoolean("prod_ad_enable");
    }

    public static boolean isRateEnabled() {
        return FirebaseRemoteConfig.getInstance().getBoolean("prod_rate_enable");
    }

    public static int getRateDaysUntilPrompt() {
        return getConfigInt("prod_rate_days_until_prompt");
    }

    public static int getRateUsesUntilPrompt() {
        return getConfigInt("prod_rate_uses_until_prompt");
    }

    public static void initRemoteConfig() {
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().build();
        FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(configSettings);
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);

        fetchRemoteConfig();
    }

    public static void fetchRemoteConfig() {
        if (shouldFetchConfig()) {

            Task task = FirebaseRemoteConfig.getInstance().fetch();

            task.addOnCompleteListener(firebaseTask -> RemoteConfigHelper.onFetchComplete(firebaseTask));
        }
    }

    private static void onFetchComplete(Task task) {
        if (task.isSuccessful()) {
            // Fetched values take effect only after activate(); a failed fetch leaves the current
            // values in place.
            FirebaseRemoteConfig.getInstance().activate();
        }
    }

    public static long getFirstAdIntervalMs() {
        String firstIntervalKey = "prod_ad_first_interval";
        long firstIntervalSeconds = FirebaseRemoteConfig.getInstance().getLong(firstIntervalKey);
        // The config stores seconds: a value of 90 becomes 90000 ms.
        return firstIntervalSeconds * 1000L;
    }

    public static long getSecondAdIntervalMs() {
        String secondIntervalKey = "prod_ad_second_interval";
        long secondIntervalSeconds = FirebaseRemoteConfig.getInstance().getLong(secondIntervalKey);
        return secondIntervalSeconds * 1000L;
    }

    public static boolean shouldShowAd() {
        if (!isAdEnabled()) {
            return false;
        }

        // The ad switch is checked first, so with ads disabled neither interval is read.
        if (!isFirstIntervalPassed()) {
            return false;
        }

        return isSecondIntervalPassed();
    }

    public static boolean isFirstIntervalPassed() {
        // If markFirstLaunch has not run, firstLaunchTime is 0, the elapsed time is the full epoch
        // offset, and this check passes.
        long timeSinceLaunch = System.currentTimeMillis() - firstLaunchTime;
        long firstIntervalMs = getFirstAdIntervalMs();
        return timeSinceLaunch > firstIntervalMs;
    }

    public static boolean isSecondIntervalPassed() {
        // lastAdShownTime stays 0 until markAdShown runs, so the first ad is limited only by the
        // first interval.
        long timeSinceLastAd = System.currentTimeMillis() - lastAdShownTime;
        long secondIntervalMs = getSecondAdIntervalMs();
        return timeSinceLastAd > secondIntervalMs;
    }

    public static boolean shouldFetchConfig() {
        long lastFetchTime = FirebaseRemoteConfig.getInstance().getInfo().getFetchTimeMillis();

        // A fetch time of -1 is treated as never fetched, which forces a fetch.
        if (lastFetchTime == -1) {
            Logger.logDebug("NavigationActivity: No fetch attempt has been made yet. Start fetching");
            return true;
        }

        long timeSinceFetch = System.currentTimeMillis() - lastFetchTime;
        long twelveHoursInMillis = 43200000L;
        // 43,200,000 ms is twelve hours. The comparison is strict, so data exactly that old still
        // counts as fresh.
        if (timeSinceFetch > twelveHoursInMillis) {
            Logger.logDebug("NavigationActivity: Fetched data is outdated... Start fetching");
            return true;
        }

        Logger.logDebug("NavigationActivity: Fetched data is OK... Skip fetching");
        return false;
    }

    public static int getConfigInt(String key) {
        long intValue = FirebaseRemoteConfig.getInstance().getLong(key);
        long minValue = Integer.MIN_VALUE;
        long maxValue = Integer.MAX_VALUE;

        // Values outside int range return 10 instead of wrapping: 3,000,000,000 gives 10, while 45
        // gives 45.
        if (intValue < minValue || intValue > maxValue) {
            return 10;
        }

        return (int) intValue;
    }

    public static void markFirstLaunch() {
        // 0 means not yet set, so only the first call in a process records the time.
        if (firstLaunchTime == 0) {
            firstLaunchTime = System.currentTimeMillis();
        }
    }

    public static void markAdShown() {
        lastAdShownTime = System.currentTimeMillis();
    }
}
