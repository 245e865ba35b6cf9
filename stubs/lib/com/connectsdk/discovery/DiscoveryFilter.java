// Stand-in for the device SDK's discovery filter (com.connectsdk.discovery.DiscoveryFilter), written from its callers.
package com.connectsdk.discovery;

import java.util.Map;

/**
 * What a service is found under: its id and, per provider key ("ssdp", "zeroconf"), the SSDP
 * search target or the DNS-SD service type.
 */
public class DiscoveryFilter {
    private final String serviceId;
    private final Map<String, ?> filters;

    public DiscoveryFilter(String serviceId, Map<String, ?> filters) {
        this.serviceId = serviceId;
        this.filters = filters;
    }

    public String getServiceId() {
        return serviceId;
    }

    /** The search target for the provider key, or null. */
    public String getFilter(String providerKey) {
        Object value = filters.get(providerKey);
        return value == null ? null : value.toString();
    }
}
