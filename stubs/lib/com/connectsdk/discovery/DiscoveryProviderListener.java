// Stand-in for the device SDK's provider callbacks (com.connectsdk.discovery.DiscoveryProviderListener), written from its callers.
package com.connectsdk.discovery;

import com.connectsdk.service.config.ServiceDescription;

import command.ServiceError;

public interface DiscoveryProviderListener {
    void onServiceAdded(DiscoveryProvider provider, ServiceDescription serviceDescription);

    void onServiceRemoved(DiscoveryProvider provider, ServiceDescription serviceDescription);

    void onServiceDiscoveryFailed(DiscoveryProvider provider, ServiceError error);
}
