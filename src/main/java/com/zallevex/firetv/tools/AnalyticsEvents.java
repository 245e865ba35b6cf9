/*
 * Wraps Firebase Analytics with one static method per app event, grouped into ads, screens,
 * navigation, pairing and rating. Each wrapper builds an optional Bundle of parameters and passes
 * the event name to logEvent. logEvent is the single path to the analytics client, which it
 * fetches from the application on every call.
 */
package com.zallevex.firetv.tools;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zallevex.firetv.FireTVApplication;

public abstract class AnalyticsEvents {

    // ad
    public static void logAdTryPresent() {
        logEvent("ADS_TRY_PRESENT", null);
    }

    public static void logAdClick() {
        logEvent("ADS_USER_CLICK", null);
    }

    public static void logAdDismiss() {
        logEvent("ADS_USER_DISMISS", null);
    }

    public static void logAdLoadFailed() {
        logEvent("ADS_FAIL_LOAD", null);
    }

    public static void logAdShowFailed() {
        logEvent("ADS_SHOW_FAILED", null);
    }

    /**
     * Shares the ADS_COUNTER_TRIGGER event name with logAdCounterSession, so the two are told
     * apart only by the parameter key: daily here, per session there.
     */
    public static void logAdCounterDay(int count) {
        Bundle params = new Bundle();
        params.putInt("ADS_NUMBER_USES_IN_DAY", count);
        logEvent("ADS_COUNTER_TRIGGER", params);
    }

    public static void logAdCounterSession(int count) {
        Bundle params = new Bundle();
        params.putInt("ADS_NUMBER_USES_IN_SESSION", count);
        logEvent("ADS_COUNTER_TRIGGER", params);
    }

    // screen
    public static void logStoreScreen() {
        logEvent("SCREEN_STORE", null);
    }

    public static void logSettingsScreen() {
        logEvent("SCREEN_SETTINGS", null);
    }

    public static void logInteractionScreen() {
        logEvent("SCREEN_INTERACTION", null);
    }

    public static void logSearchDeviceScreen() {
        logEvent("SCREEN_SEARCH_DEVICE", null);
    }

    public static void logAppsScreen() {
        logEvent("SCREEN_APPS", null);
    }

    public static void logRemoteScreen() {
        logEvent("SCREEN_REMOTE_CONTROL", null);
    }

    // navigation
    public static void logKeyboardTap() {
        logEvent("EVENT_TAP_KEYBOARD", null);
    }

    public static void logAlexaTap() {
        logEvent("EVENT_TAP_ALEXA", null);
    }

    /**
     * The string goes under PARAMETER_APP_NAME exactly as given, so the logged value is whatever
     * the argument holds, here a package name.
     */
    public static void logChannelApp(String appPackageName) {
        Bundle params = new Bundle();
        params.putString("PARAMETER_APP_NAME", appPackageName);
        logEvent("EVENT_CHANNEL_APP", params);
    }

    /**
     * keyCode is logged as a plain string parameter; powerOffDevice in AppUtils sends the literal
     * "Power" through here.
     */
    public static void logRemoteSignalSend(String keyCode) {
        Bundle params = new Bundle();
        params.putString("PARAMETER_REMOTE_SIGNAL_NAME", keyCode);
        logEvent("EVENT_REMOTE_SIGNAL_SEND", params);
    }

    // pairing
    public static void logPairingFailed() {
        logEvent("EVENT_PAIRING_FAILED", null);
    }

    public static void logPairingSucceeded() {
        logEvent("EVENT_PAIRING_SUCCEDED", null);
    }

    public static void logPairingPinDisplayed() {
        logEvent("EVENT_PAIRING_PIN_DISPLAYED", null);
    }

    // rate
    public static void logRateAccept() {
        logEvent("RATE_ACCEPT_TO_RATE", null);
    }

    public static void logRateDecline() {
        logEvent("RATE_DECLINE_TO_RATE", null);
    }

    public static void logRateRemindLater() {
        logEvent("RATE_DID_REMIND_LATER", null);
    }

    public static void logRateAlertDisplayed() {
        logEvent("RATE_DISPLAY_ALERT", null);
    }

    /**
     * Public, so callers can also log ad-hoc events; bundle may be null for events that carry no
     * parameters.
     */
    public static void logEvent(String eventName, Bundle bundle) {
        FirebaseAnalytics firebaseAnalytics = FireTVApplication.getAnalytics();

        // When the application has no analytics instance, the event is dropped silently rather
        // than queued, so nothing is recorded for that call.
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(eventName, bundle);
        }
    }
}
