/*
 * Application subclass that sets up process-wide services once at startup, in this order: device
 * discovery, startup initialisers, crash reporting, remote config and preferences, then a static
 * analytics instance for code that has no activity.
 */
package com.zallevex.firetv;

import androidx.multidex.MultiDexApplication;

import com.connectsdk.discovery.DiscoveryManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zallevex.firetv.tools.PreferenceController;
import com.zallevex.firetv.tools.RemoteConfigHelper;

import startup.StartupInitializer;

public class FireTVApplication extends MultiDexApplication {
    private static FirebaseAnalytics analytics;
    public static FirebaseAnalytics getAnalytics() {
        return analytics;
    }
    @Override
    public void onCreate() {
        DiscoveryManager.init(getApplicationContext());
        super.onCreate();
        StartupInitializer.initialize(this);
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        RemoteConfigHelper.initRemoteConfig();

        // PreferenceController getters dereference prefs without a null check, so this has to run
        // before any of them.
        PreferenceController.init(this);
        analytics = FirebaseAnalytics.getInstance(this);
    }
}
