/*
 * Runs the app's startup chain and the remote config init with no fetch server, then checks the
 * defaults. It then checks how shouldShowAd paces ads from the static firstLaunchTime and
 * lastAdShownTime.
 */
package com.zallevex.firetv.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import startup.StartupInitializer;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigHelperTest {

    /** Start chain as FireTVApplication runs it: defaults from the XML, the fetch fails (no server). */
    @Test
    public void adPacingFollowsTheDefaults() {
        // Both times are static and outlive a test, so they are zeroed before init sets the launch
        // time afresh.
        RemoteConfigHelper.firstLaunchTime = 0;
        RemoteConfigHelper.lastAdShownTime = 0;
        StartupInitializer.initialize(RuntimeEnvironment.getApplication());
        RemoteConfigHelper.initRemoteConfig();
        // Runs the queued main-looper work, including the failed fetch's callback, before the
        // values are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(RemoteConfigHelper.isAdEnabled());
        assertEquals(60_000L, RemoteConfigHelper.getFirstAdIntervalMs());
        assertEquals(120_000L, RemoteConfigHelper.getSecondAdIntervalMs());
        assertEquals(5, RemoteConfigHelper.getRateUsesUntilPrompt());
        assertTrue(RemoteConfigHelper.shouldFetchConfig()); // the failed fetch left no fetch time

        // just launched: the first interval has not passed
        assertTrue(RemoteConfigHelper.firstLaunchTime > 0);
        assertFalse(RemoteConfigHelper.shouldShowAd());

        // launched 61 s ago, no ad yet: allowed; right after an ad: not until the second interval
        long now = System.currentTimeMillis();
        RemoteConfigHelper.firstLaunchTime = now - 61_000L;
        assertTrue(RemoteConfigHelper.shouldShowAd());
        RemoteConfigHelper.markAdShown();
        assertFalse(RemoteConfigHelper.shouldShowAd());
        // 121 s since the last ad is past the 120 s second interval, so an ad is due again.
        RemoteConfigHelper.lastAdShownTime = now - 121_000L;
        assertTrue(RemoteConfigHelper.shouldShowAd());
    }
}
