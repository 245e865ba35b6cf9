/*
 * Base activity that fetches a FirebaseAnalytics instance in onCreate and gives subclasses a
 * wrapper around the shared connectsdk DiscoveryManager. startDiscovery adds a listener, then
 * registers the TV and AirPlay service classes against SSDP or Zeroconf providers if the manager
 * has no providers yet, then starts scanning. stopDiscovery removes the listener and stops the
 * manager. Both calls depend on DiscoveryManager.init, which FireTVApplication.onCreate runs
 * before any activity exists.
 */
package com.zallevex.firetv;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.discovery.provider.ZeroconfDiscoveryProvider;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.airplay.GoogleTVService;
import app.airplay.RokuService;
import app.airplay.FireTvService;
import app.airplay.SonyTvService;
import app.airplay.SamsungTvService;
import app.airplay.AirPlayCompanionService;
import app.airplay.AirPlayMRPService;

//Base activity that holds the analytics instance and manages device discovery
public class BaseActivity extends AppCompatActivity {
    /**
     * Null until onCreate has called super.onCreate and fetched the instance, so subclasses should
     * read it only after that.
     */
    public FirebaseAnalytics analytics;

    public FirebaseAnalytics getAnalytics() {
        return analytics;
    }

    /**
     * The listener is always added and discovery (re)started, but services are registered only
     * while the manager has no providers.
     */
    public void startDiscovery(DiscoveryManagerListener listener) {
        DiscoveryManager.getInstance().addListener(listener);
        // DiscoveryManager is a process-wide singleton, so this check keeps later calls from other
        // activities from registering the services a second time.
        if(DiscoveryManager.getInstance().getDiscoveryProviders().size() == 0){
            DiscoveryManager.getInstance().registerDeviceService(FireTvService.class, ZeroconfDiscoveryProvider.class);
            DiscoveryManager.getInstance().registerDeviceService(RokuService.class, SSDPDiscoveryProvider.class);
            // Roku and Sony services are registered with both SSDP and Zeroconf, so either kind of
            // advertisement finds them.
            DiscoveryManager.getInstance().registerDeviceService(RokuService.class, ZeroconfDiscoveryProvider.class);
            DiscoveryManager.getInstance().registerDeviceService(SamsungTvService.class, SSDPDiscoveryProvider.class);
            DiscoveryManager.getInstance().registerDeviceService(GoogleTVService.class, ZeroconfDiscoveryProvider.class);
            DiscoveryManager.getInstance().registerDeviceService(SonyTvService.class, SSDPDiscoveryProvider.class);
            DiscoveryManager.getInstance().registerDeviceService(SonyTvService.class, ZeroconfDiscoveryProvider.class);
            DiscoveryManager.getInstance().registerDeviceService(AirPlayCompanionService.class, ZeroconfDiscoveryProvider.class);
            DiscoveryManager.getInstance().registerDeviceService(AirPlayMRPService.class, ZeroconfDiscoveryProvider.class);
            DiscoveryManager.getInstance().setPairingLevel(DiscoveryManager.PairingLevel.ON);
        }
        DiscoveryManager.getInstance().start();
    }

    public void stopDiscovery(DiscoveryManagerListener listener) {
        DiscoveryManager.getInstance().removeListener(listener);
        // The manager is shared, so this stops discovery for any other listener still attached,
        // until startDiscovery runs again.
        DiscoveryManager.getInstance().stop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);
    }
}
