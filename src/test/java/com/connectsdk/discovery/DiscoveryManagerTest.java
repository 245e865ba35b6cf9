package com.connectsdk.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.discovery.provider.ZeroconfDiscoveryProvider;
import com.connectsdk.service.config.FireTVServiceConfig;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.airplay.FireTvService;
import app.airplay.SamsungTvService;
import command.ServiceError;
import device.RemoteDevice;
import standin.DiscoveryResponder;
import testutil.Callbacks;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryManagerTest {
    private final List<String> events = new ArrayList<>();
    private DiscoveryResponder responder;
    private DiscoveryManager manager;

    @Before
    public void setUp() throws Exception {
        // Sets the providers' interval property for the whole JVM before init; tearDown clears it
        // so it does not leak into other test classes.
        System.setProperty(DiscoveryProvider.INTERVAL_PROPERTY, "150");
        responder = DiscoveryResponder.start("127.0.0.2");
        responder.useForDiscovery();
        DiscoveryManager.init(RuntimeEnvironment.getApplication());
        manager = DiscoveryManager.getInstance();
        manager.addListener(new DiscoveryManagerListener() {
            public void onDeviceAdded(DiscoveryManager m, RemoteDevice device) {
                events.add("added " + device.getName() + " " + device.getServices().size());
            }

            public void onDeviceUpdated(DiscoveryManager m, RemoteDevice device) {
                events.add("updated " + device.getName() + " " + device.getServices().size());
            }

            public void onDeviceRemoved(DiscoveryManager m, RemoteDevice device) {
                events.add("removed " + device.getName());
            }

            public void onDiscoveryFailed(DiscoveryManager m, ServiceError error) {
                events.add("failed " + error.getMessage());
            }
        });
        // Each registration ties a service class to the provider that finds it, so a Zeroconf
        // answer yields a FireTvService and an SSDP answer a SamsungTvService.
        manager.registerDeviceService(FireTvService.class, ZeroconfDiscoveryProvider.class);
        manager.registerDeviceService(SamsungTvService.class, SSDPDiscoveryProvider.class);
    }

    @After
    public void tearDown() {
        manager.stop();
        responder.close();
        System.clearProperty(DiscoveryProvider.INTERVAL_PROPERTY);
    }

    /**
     * Callbacks arrive through the main looper, so Callbacks.await runs it until the event string
     * is recorded. It fails after 5 seconds with the events seen so far.
     */
    private void await(String event) {
        Callbacks.await(5000, () -> events.contains(event), () -> events + " lacks " + event);
    }

    @Test
    public void findsUpdatesRemovesAndFindsAgainAfterRestart() throws Exception {
        responder.addZeroconf("Living Room", "_amzn-wplay._tcp.local.", "127.0.0.11", 8443, "md=AFTMM");
        manager.start();
        await("added Living Room 1");
        RemoteDevice device = manager.getDevices().get(0);
        FireTvService fireTv = (FireTvService) device.getServices().get(0);
        assertEquals("127.0.0.11", fireTv.getServiceDescription().getIpAddress());
        assertEquals(8443, fireTv.getServiceDescription().getPort());
        // The details join the md value of the text record and the address with " - ".
        assertEquals("AFTMM - 127.0.0.11", device.getDetails());

        // This service has the same address as the Zeroconf one, so it lands on the existing
        // device and the callback is an update with two services.
        responder.addSsdp("urn:samsung.com:device:RemoteControlReceiver:1", "tv-11", "127.0.0.11", "Living Room TV", "Model X");
        await("updated Living Room 2");
        ServiceDescription ssdp = device.getService("Samsung").getServiceDescription();
        assertTrue(device.getService("Samsung") instanceof SamsungTvService);
        assertEquals("127.0.0.11 Living Room TV Model X uuid:tv-11", ssdp.getIpAddress() + " "
                + ssdp.getFriendlyName() + " " + ssdp.getModelName() + " " + ssdp.getUUID());

        // a token stored through the config listener comes back with the next discovery
        FireTVServiceConfig config = new FireTVServiceConfig(fireTv.getServiceConfig().getServiceUUID());
        config.setListener(fireTv.getServiceConfig().getListener());
        config.setClientToken("token-1");

        // The device first drops back to one service, then is removed once it has none.
        responder.remove("tv-11");
        await("updated Living Room 1");
        responder.remove("Living Room");
        await("removed Living Room");

        // events is cleared after stop so the later await cannot match the "added" string recorded
        // in the first round.
        manager.stop();
        events.clear();
        // This answer carries no md record, and the client token is not announced by the
        // responder, so the token must come from what discovery kept.
        responder.addZeroconf("Living Room", "_amzn-wplay._tcp.local.", "127.0.0.11", 8443);
        manager.start();
        await("added Living Room 1");
        ServiceConfig restored = manager.getDevices().get(0).getServices().get(0).getServiceConfig();
        assertEquals("token-1", ((FireTVServiceConfig) restored).getClientToken());
    }
}
