// Stand-in for the device SDK's discovery manager (com.connectsdk.discovery.DiscoveryManager), written from its callers.
package com.connectsdk.discovery;

import android.content.Context;
import android.content.SharedPreferences;

import com.connectsdk.core.Util;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.airplay.DeviceService;
import command.ServiceError;
import device.RemoteDevice;

/**
 * Finds TVs: each registered service class names, through its static discoveryFilter(), what a
 * provider searches for; every service found becomes a DeviceService (built with its
 * (ServiceDescription, ServiceConfig) constructor) of the RemoteDevice at its address. Service
 * configs are kept in the app's preferences, keyed by the service UUID.
 */
public class DiscoveryManager implements DiscoveryProviderListener, ServiceConfig.ServiceConfigListener {
    public enum PairingLevel {
        OFF, ON
    }

    private static DiscoveryManager instance;

    private final Context context;
    private final SharedPreferences configStore;
    private final Gson gson = new Gson();
    private final List<DiscoveryManagerListener> listeners = new CopyOnWriteArrayList<>();
    private final List<DiscoveryProvider> providers = new CopyOnWriteArrayList<>();
    private final Map<String, Class<? extends DeviceService>> serviceClasses = new ConcurrentHashMap<>();
    private final Map<String, RemoteDevice> devices = new ConcurrentHashMap<>();
    private PairingLevel pairingLevel = PairingLevel.OFF;
    private boolean started;

    public static synchronized void init(Context context) {
        instance = new DiscoveryManager(context);
    }

    public static synchronized DiscoveryManager getInstance() {
        // Returns null until init() has run, and Util.uniqueID copes with that; the Connect SDK
        // getInstance throws an Error asking for init first.
        return instance;
    }

    private DiscoveryManager(Context context) {
        this.context = context;
        configStore = context.getSharedPreferences("device_configs", Context.MODE_PRIVATE);
    }

    public Context getContext() {
        return context;
    }

    /** The listener is also told of the devices already found. */
    public void addListener(DiscoveryManagerListener listener) {
        listeners.add(listener);
        for (RemoteDevice device : devices.values()) {
            Util.runOnUI(() -> listener.onDeviceAdded(this, device));
        }
    }

    public void removeListener(DiscoveryManagerListener listener) {
        listeners.remove(listener);
    }

    public List<DiscoveryProvider> getDiscoveryProviders() {
        return new ArrayList<>(providers);
    }

    public List<RemoteDevice> getDevices() {
        return new ArrayList<>(devices.values());
    }

    public synchronized void registerDeviceService(Class<? extends DeviceService> serviceClass, Class<? extends DiscoveryProvider> providerClass) {
        try {
            DiscoveryFilter filter = (DiscoveryFilter) serviceClass.getMethod("discoveryFilter").invoke(null);
            DiscoveryProvider provider = null;
            for (DiscoveryProvider existing : providers) {
                if (existing.getClass() == providerClass) {
                    provider = existing;
                }
            }
            if (provider == null) {
                provider = providerClass.getConstructor(Context.class).newInstance(context);
                provider.addListener(this);
                providers.add(provider);
            }
            provider.addDeviceFilter(filter);
            serviceClasses.put(filter.getServiceId(), serviceClass);
            if (started) {
                provider.start();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("not a discoverable service: " + serviceClass, e);
        }
    }

    public void setPairingLevel(PairingLevel pairingLevel) {
        // Only stored: nothing in this stub reads it back, and there is no getPairingLevel as in
        // the Connect SDK manager.
        this.pairingLevel = pairingLevel;
    }

    public synchronized void start() {
        started = true;
        for (DiscoveryProvider provider : providers) {
            provider.start();
        }
    }

    public synchronized void stop() {
        started = false;
        for (DiscoveryProvider provider : providers) {
            provider.stop();
        }
    }

    @Override
    public synchronized void onServiceAdded(DiscoveryProvider provider, ServiceDescription description) {
        Class<? extends DeviceService> serviceClass = serviceClasses.get(description.getServiceID());
        if (serviceClass == null) {
            return;
        }
        RemoteDevice device = devices.get(description.getIpAddress());
        DeviceService service = device == null ? null : device.getService(description.getServiceID());
        if (service != null) {
            service.setServiceDescription(description);
            return;
        }
        try {
            service = serviceClass.getConstructor(ServiceDescription.class, ServiceConfig.class)
                    .newInstance(description, loadConfig(description.getUUID()));
        } catch (ReflectiveOperationException e) {
            return;
        }
        if (device == null) {
            RemoteDevice added = new RemoteDevice(service);
            devices.put(description.getIpAddress(), added);
            for (DiscoveryManagerListener listener : listeners) {
                Util.runOnUI(() -> listener.onDeviceAdded(this, added));
            }
        } else {
            device.addService(service);
            notifyUpdated(device);
        }
    }

    @Override
    public synchronized void onServiceRemoved(DiscoveryProvider provider, ServiceDescription description) {
        RemoteDevice device = devices.get(description.getIpAddress());
        DeviceService service = device == null ? null : device.getService(description.getServiceID());
        if (service == null) {
            return;
        }
        if (device.getServices().size() == 1) {
            devices.remove(description.getIpAddress());
            for (DiscoveryManagerListener listener : listeners) {
                Util.runOnUI(() -> listener.onDeviceRemoved(this, device));
            }
        } else {
            device.getServices().remove(service);
            notifyUpdated(device);
        }
    }

    @Override
    public void onServiceDiscoveryFailed(DiscoveryProvider provider, ServiceError error) {
        for (DiscoveryManagerListener listener : listeners) {
            Util.runOnUI(() -> listener.onDiscoveryFailed(this, error));
        }
    }

    private void notifyUpdated(RemoteDevice device) {
        for (DiscoveryManagerListener listener : listeners) {
            Util.runOnUI(() -> listener.onDeviceUpdated(this, device));
        }
    }

    /** The stored config of this UUID (its own class), or a plain one. */
    private ServiceConfig loadConfig(String uuid) {
        ServiceConfig config = new ServiceConfig(uuid);
        String stored = configStore.getString(uuid, null);
        if (stored != null) {
            try {
                int split = stored.indexOf('\n');
                config = (ServiceConfig) gson.fromJson(stored.substring(split + 1), Class.forName(stored.substring(0, split)));
            } catch (ClassNotFoundException | RuntimeException e) {
                // unreadable: start over with a plain config
            }
        }
        config.setListener(this);
        return config;
    }

    @Override
    public void onServiceConfigUpdate(ServiceConfig config) {
        configStore.edit().putString(config.getServiceUUID(), config.getClass().getName() + "\n" + gson.toJson(config)).apply();
    }
}
