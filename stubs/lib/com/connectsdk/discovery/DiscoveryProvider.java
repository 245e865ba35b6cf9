// Stand-in for the device SDK's discovery provider base (com.connectsdk.discovery.DiscoveryProvider), written from its callers.
package com.connectsdk.discovery;

import android.content.Context;

import com.connectsdk.service.config.ServiceDescription;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import command.ServiceError;

/**
 * A UDP search: every {@code discovery.interval} ms (system property, default 10000) it sends its
 * queries to the target address (a setting of each provider) and reads the answers. A service
 * that answered none of the last three rounds is reported removed. start() works again after
 * stop().
 */
public abstract class DiscoveryProvider {
    public static final String INTERVAL_PROPERTY = "discovery.interval";

    protected final Context context;
    protected final List<DiscoveryFilter> filters = new CopyOnWriteArrayList<>();
    protected final InetSocketAddress target;
    private final List<DiscoveryProviderListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, ServiceDescription> found = new ConcurrentHashMap<>();
    private final Map<String, Long> lastSeen = new ConcurrentHashMap<>();
    private final long interval = Long.getLong(INTERVAL_PROPERTY, 10000);
    private DatagramSocket socket;
    private ScheduledExecutorService timer;

    /** target: "host:port", read from the system property, or the default. */
    protected DiscoveryProvider(Context context, String targetProperty, String defaultTarget) {
        this.context = context;
        String value = System.getProperty(targetProperty, defaultTarget);
        int colon = value.lastIndexOf(':');
        target = new InetSocketAddress(value.substring(0, colon), Integer.parseInt(value.substring(colon + 1)));
    }

    public void addListener(DiscoveryProviderListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DiscoveryProviderListener listener) {
        listeners.remove(listener);
    }

    /**
     * Filters can only be added here; the Connect SDK DiscoveryProvider interface also declares
     * removeDeviceFilter, setFilters, isEmpty, restart, rescan and reset.
     */
    public void addDeviceFilter(DiscoveryFilter filter) {
        filters.add(filter);
    }

    public synchronized void start() {
        if (socket != null) {
            return;
        }
        try {
            DatagramSocket datagramSocket = new DatagramSocket();
            socket = datagramSocket;
            Thread receiver = new Thread(() -> receive(datagramSocket), getClass().getSimpleName());
            receiver.setDaemon(true);
            receiver.start();
            timer = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, getClass().getSimpleName() + "-timer");
                thread.setDaemon(true);
                return thread;
            });
            timer.scheduleWithFixedDelay(() -> rescan(datagramSocket), 0, interval, TimeUnit.MILLISECONDS);
        } catch (IOException e) {
            failed(e);
        }
    }

    public synchronized void stop() {
        if (socket == null) {
            return;
        }
        timer.shutdownNow();
        socket.close();
        socket = null;
        found.clear();
        lastSeen.clear();
    }

    private void rescan(DatagramSocket datagramSocket) {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Long> entry : lastSeen.entrySet()) {
            if (now - entry.getValue() > 3 * interval) {
                removed(entry.getKey());
            }
        }
        try {
            for (byte[] query : queries()) {
                datagramSocket.send(new DatagramPacket(query, query.length, target));
            }
        } catch (IOException e) {
            if (!datagramSocket.isClosed()) {
                failed(e);
            }
        }
    }

    private void receive(DatagramSocket datagramSocket) {
        byte[] buffer = new byte[9000];
        while (!datagramSocket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                datagramSocket.receive(packet);
                handle(packet);
            } catch (IOException e) {
                // closed by stop()
            } catch (RuntimeException e) {
                // a malformed answer is skipped
            }
        }
    }

    private void failed(Exception e) {
        for (DiscoveryProviderListener listener : listeners) {
            listener.onServiceDiscoveryFailed(this, new ServiceError(0, e.getMessage(), null));
        }
    }

    /** The datagrams of one search round. */
    protected abstract List<byte[]> queries();

    /** Reads one answer; calls seen/added/removed. */
    protected abstract void handle(DatagramPacket packet) throws IOException;

    /** Marks the service answered; false if it is not known yet (nor being resolved). */
    protected boolean seen(String key) {
        return lastSeen.replace(key, System.currentTimeMillis()) != null;
    }

    /** Marks the service as being resolved, so later answers only count as seen. */
    protected void resolving(String key) {
        lastSeen.put(key, System.currentTimeMillis());
    }

    protected void added(String key, ServiceDescription description) {
        lastSeen.put(key, System.currentTimeMillis());
        found.put(key, description);
        for (DiscoveryProviderListener listener : listeners) {
            listener.onServiceAdded(this, description);
        }
    }

    protected void removed(String key) {
        lastSeen.remove(key);
        ServiceDescription description = found.remove(key);
        if (description != null) {
            for (DiscoveryProviderListener listener : listeners) {
                listener.onServiceRemoved(this, description);
            }
        }
    }
}
