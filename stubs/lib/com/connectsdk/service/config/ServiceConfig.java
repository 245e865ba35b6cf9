// Stand-in for the device SDK's service config (com.connectsdk.service.config.ServiceConfig), written from its callers.
package com.connectsdk.service.config;

/**
 * What a service keeps between runs (tokens, keys), by service UUID. Every change is reported to
 * the listener, which persists it (DiscoveryManager stores configs in the app's preferences).
 */
public class ServiceConfig {
    public interface ServiceConfigListener {
        void onServiceConfigUpdate(ServiceConfig serviceConfig);
    }

    /**
     * The Connect SDK's config also records the last detection time and the connection state.
     */
    private final String serviceUUID;
    private transient ServiceConfigListener listener;

    public ServiceConfig(String serviceUUID) {
        this.serviceUUID = serviceUUID;
    }

    public String getServiceUUID() {
        return serviceUUID;
    }

    public ServiceConfigListener getListener() {
        return listener;
    }

    public void setListener(ServiceConfigListener listener) {
        this.listener = listener;
    }

    protected void notifyUpdate() {
        if (listener != null) {
            listener.onServiceConfigUpdate(this);
        }
    }
}
