// Stand-in for the device SDK's discovery callbacks (com.connectsdk.discovery.DiscoveryManagerListener), written from its callers.
package com.connectsdk.discovery;

import command.ServiceError;
import device.RemoteDevice;

/**
 * Called on the UI thread.
 */
public interface DiscoveryManagerListener {
    void onDeviceAdded(DiscoveryManager manager, RemoteDevice device);

    void onDeviceUpdated(DiscoveryManager manager, RemoteDevice device);

    void onDeviceRemoved(DiscoveryManager manager, RemoteDevice device);

    void onDiscoveryFailed(DiscoveryManager manager, ServiceError error);
}
