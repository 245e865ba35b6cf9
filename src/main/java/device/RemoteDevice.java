/*
 * Groups the services discovered at one address into one list entry. The name, id and details come
 * from the first service's description, capabilities are looked up across all services, and
 * connect, disconnect and setListener go to each service. The listener is stored so that
 * addService hands it to services found later.
 */
package device;

import com.connectsdk.service.config.ServiceDescription;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.airplay.DeviceService;
import capability.Capability;
import capability.KeyControl;
import capability.TextInputControl;
import model.ListEntry;

/**
 * A TV in the device list: one network address and the services found on it.
 */
public class RemoteDevice implements ListEntry {
    /**
     * The list is copy-on-write, so the loops below iterate over a snapshot, and an addService
     * from another thread during connect() throws no ConcurrentModificationException.
     */
    private final List<DeviceService> services = new CopyOnWriteArrayList<>();
    private DeviceService.DeviceServiceListener listener;

    public RemoteDevice(DeviceService service) {
        services.add(service);
    }

    public List<DeviceService> getServices() {
        return services;
    }

    /** The service found under this discovery id, or null. */
    public DeviceService getService(String serviceId) {
        for (DeviceService service : services) {
            // serviceId must not be null, because it is the receiver of equals.
            if (serviceId.equals(service.getServiceDescription().getServiceID())) {
                return service;
            }
        }
        return null;
    }

    public void addService(DeviceService service) {
        // Before any setListener call this passes null.
        service.setListener(listener);
        services.add(service);
    }

    private ServiceDescription getDescription() {
        // The constructor adds a service and addService only appends, so the list starts non-empty
        // and index 0 is the service the device was created with.
        return services.get(0).getServiceDescription();
    }

    public String getDeviceId() {
        return getDescription().getIpAddress();
    }

    public String getName() {
        String name = getDescription().getFriendlyName();
        return name != null ? name : getDescription().getIpAddress();
    }

    /** Model (or the kinds of service found) and address. */
    public String getDetails() {
        String model = getDescription().getModelName();
        if (model == null) {
            StringBuilder ids = new StringBuilder();
            for (DeviceService service : services) {
                // Joins the ids with commas: ids A and B give "A, B", so the result reads "A, B -
                // " followed by the address.
                ids.append(ids.length() == 0 ? "" : ", ").append(service.getServiceDescription().getServiceID());
            }
            model = ids.toString();
        }
        return model + " - " + getDescription().getIpAddress();
    }

    /** The first service that has the capability, or null. */
    public <T extends Capability> T getCapability(Class<T> capability) {
        for (DeviceService service : services) {
            // This tests the service object's Java type, whereas hasCapability below asks each
            // service by capability name, so the two checks can disagree.
            if (capability.isInstance(service)) {
                return capability.cast(service);
            }
        }
        return null;
    }

    public boolean hasCapability(String capability) {
        for (DeviceService service : services) {
            if (service.hasCapability(capability)) {
                return true;
            }
        }
        return false;
    }

    /** Sets the listener of every service (later ones too). */
    public void setListener(DeviceService.DeviceServiceListener listener) {
        this.listener = listener;
        for (DeviceService service : services) {
            service.setListener(listener);
        }
    }

    public void connect() {
        for (DeviceService service : services) {
            service.connect();
        }
    }

    public void disconnect() {
        for (DeviceService service : services) {
            service.disconnect();
        }
    }

    public void sendText(String text) {
        TextInputControl textInput = getCapability(TextInputControl.class);
        // With no text-input service, the text is dropped without notice.
        if (textInput != null) {
            textInput.sendText(text);
        }
    }

    /** Leaves the TV's keyboard (a Back key). */
    public void closeTextInput() {
        KeyControl keyControl = getCapability(KeyControl.class);
        if (keyControl != null) {
            // No listener is passed, so the outcome is not reported.
            keyControl.back(null);
        }
    }
}
