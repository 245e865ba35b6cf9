/*
 * Holds the state that all device services share: the discovered description, the config, the
 * listener, the pairing type, the connection flags and a duplicate-free list of capability names.
 * Subclasses fill the names through updateCapabilities, which both constructors call. They
 * override connect, disconnect, pairing, getPriorityLevel and sendCommand, whose base versions do
 * nothing, answer NOT_SUPPORTED or false, or fail the command with a not-supported error.
 * notifyConnected hands success to the listener on the UI thread.
 */
package app.airplay;

import com.connectsdk.core.Util;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import java.util.ArrayList;
import java.util.List;

import capability.Capability;
import capability.Capability.CapabilityLevel;
import command.HttpRequest;
import command.ServiceError;

/**
 * Base of every TV service: holds the discovered description, the (persisted) config, the
 * listener and the capability names. Each subclass also has a
 * {@code public static DiscoveryFilter discoveryFilter()} that DiscoveryManager reads.
 */
public class DeviceService {
    public enum PairingType {
        NONE, FIRST_SCREEN, PIN_CODE
    }

    /**
     * Callbacks of a service, posted on the UI thread by the services.
     */
    public interface DeviceServiceListener {
        void onConnectionSuccess(DeviceService service);

        void onDisconnect(DeviceService service, Error error);

        void onConnectionFailure(DeviceService service, Error error);

        void onPairingRequired(DeviceService service, PairingType pairingType, Object pairingData);

        void onPairingFailed(DeviceService service, Error error);

        void onError(DeviceService service, Error error);
    }

    protected ServiceDescription serviceDescription;
    protected ServiceConfig config;
    protected DeviceServiceListener listener;
    /**
     * Stays NONE until setPairingType or a subclass changes it.
     */
    protected PairingType pairingType = PairingType.NONE;
    protected boolean connected;
    protected boolean connecting;
    /**
     * Capability names in insertion order, each at most once; hasCapability matches a name
     * exactly.
     */
    private final List<String> capabilities = new ArrayList<>();

    public DeviceService(ServiceDescription serviceDescription, ServiceConfig config) {
        this.config = config;
        setServiceDescription(serviceDescription);
        // updateCapabilities runs inside the constructor, before a subclass's own field
        // initializers, so an override must not rely on those fields.
        updateCapabilities();
    }

    /**
     * serviceDescription stays null until setServiceDescription is called.
     */
    public DeviceService(ServiceConfig config) {
        this.config = config;
        updateCapabilities();
    }

    /** Hook: a service lists its capability names here (called at construction). */
    protected void updateCapabilities() {
    }

    protected void setCapabilities(List<String> capabilities) {
        // Replaces the whole list; addCapabilities alone keeps the present names and skips any
        // already there.
        this.capabilities.clear();
        addCapabilities(capabilities);
    }

    protected void addCapabilities(List<String> capabilities) {
        for (String capability : capabilities) {
            if (!this.capabilities.contains(capability)) {
                this.capabilities.add(capability);
            }
        }
    }

    public boolean hasCapability(String capability) {
        return capabilities.contains(capability);
    }

    public CapabilityLevel getPriorityLevel(Class<? extends Capability> clazz) {
        return CapabilityLevel.NOT_SUPPORTED;
    }

    protected void notifyConnected() {
        // The listener is read when the posted task runs, so a listener cleared before then gets
        // no call.
        Util.runOnUI(() -> {
            if (listener != null) {
                listener.onConnectionSuccess(this);
            }
        });
    }

    public ServiceDescription getServiceDescription() {
        return serviceDescription;
    }

    public void setServiceDescription(ServiceDescription serviceDescription) {
        this.serviceDescription = serviceDescription;
    }

    public ServiceConfig getServiceConfig() {
        return config;
    }

    public DeviceServiceListener getListener() {
        return listener;
    }

    public void setListener(DeviceServiceListener listener) {
        this.listener = listener;
    }

    public void setPairingType(PairingType pairingType) {
        this.pairingType = pairingType;
    }

    public boolean isConnectable() {
        return false;
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect() {
    }

    public void disconnect() {
    }

    public void sendPairingKey(String pairingKey) {
    }

    public void cancelPairing() {
    }

    /** Runs an HttpRequest; services that speak HTTP override it. */
    public void sendCommand(HttpRequest request) {
        // The error goes to the request's own response listener through Util.postError, so callers
        // still get an answer.
        Util.postError(request.getResponseListener(), ServiceError.notSupported());
    }
}
