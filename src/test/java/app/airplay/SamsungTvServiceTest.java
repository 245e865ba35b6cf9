/*
 * Tests SamsungTvService found over SSDP against SamsungStandIn on two connection styles. On the
 * modern port the TV prompts the user to allow the app, and the issued token skips that prompt
 * later. On the PIN series port a PIN is shown and a session is kept. setUp shortens the discovery
 * interval, starts the responder and registers the service. discoverAndConnect then starts the TV,
 * lists it with the responder, waits for discovery and calls connect(). await removes each event
 * it matches, so the same event can be awaited again later, as "disconnected" is.
 */
package app.airplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.TextInputStatusInfo;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryProvider;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.service.config.SamsungServiceConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import capability.KeyCode;
import capability.Launcher;
import capability.TextInputControl;
import command.ServiceError;
import listeners.ResponseListener;
import session.LaunchSession;
import standin.DiscoveryResponder;
import standin.SamsungStandIn;
import testutil.Callbacks;

@RunWith(RobolectricTestRunner.class)
public class SamsungTvServiceTest {
    private static final String TV = "127.0.0.13";
    /**
     * The app name the TV logs in its prompt and connect lines.
     */
    private static final String APP = "Fire TV Remote";

    /**
     * Written from listener callbacks while await reads it, so it uses a list that tolerates
     * concurrent adds.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private DiscoveryResponder responder;
    private SamsungStandIn tv;
    private SamsungTvService service;

    @Before
    public void setUp() throws Exception {
        System.setProperty(DiscoveryProvider.INTERVAL_PROPERTY, "150");
        responder = DiscoveryResponder.start("127.0.0.2");
        responder.useForDiscovery();
        DiscoveryManager.init(RuntimeEnvironment.getApplication());
        // Registered before every test, so discovery in discoverAndConnect produces
        // SamsungTvService instances.
        DiscoveryManager.getInstance().registerDeviceService(SamsungTvService.class, SSDPDiscoveryProvider.class);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.disconnect();
        }
        DiscoveryManager.getInstance().stop();
        if (tv != null) {
            tv.stop();
        }
        responder.close();
        System.clearProperty(DiscoveryProvider.INTERVAL_PROPERTY);
    }

    /** Starts a stand-in TV, finds it through discovery and starts connecting. */
    private void discoverAndConnect(String model, int socketPort) throws Exception {
        tv = new SamsungStandIn(TV, "Living Room", model, socketPort);
        tv.start();
        tv.register(responder);
        DiscoveryManager.getInstance().start();
        long end = System.currentTimeMillis() + 5000;
        // Polls up to 5 s for a device; if none appears, get(0) below fails the test.
        while (DiscoveryManager.getInstance().getDevices().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        service = (SamsungTvService) DiscoveryManager.getInstance().getDevices().get(0).getService("Samsung");
        // The model and the socket port the TV was created with must both reach the service
        // description.
        assertEquals(model + ":" + socketPort, service.getServiceDescription().getModelName() + ":" + service.getServiceDescription().getPort());
        // Cleared before the listener is attached, so only this connection's callbacks count.
        events.clear();
        service.setListener(new DeviceService.DeviceServiceListener() {
            public void onConnectionSuccess(DeviceService s) {
                events.add("connected");
            }

            public void onDisconnect(DeviceService s, Error error) {
                events.add("disconnected");
            }

            public void onConnectionFailure(DeviceService s, Error error) {
                events.add("failed " + error.getMessage());
            }

            public void onPairingRequired(DeviceService s, DeviceService.PairingType type, Object data) {
                events.add("pairing " + type);
            }

            public void onPairingFailed(DeviceService s, Error error) {
                events.add("pairing failed");
            }

            public void onError(DeviceService s, Error error) {
                events.add("error");
            }
        });
        service.connect();
    }

    private void await(String event) throws InterruptedException {
        Callbacks.await(5000, () -> events.contains(event), () -> events + " lacks " + event);
        // Consumes the match, so a later await of the same string needs a new event.
        events.remove(event);
    }

    private void awaitTv(String request) throws InterruptedException {
        // On failure the message includes everything the TV received, to show what arrived
        // instead.
        assertTrue(request + " not received; then " + tv.received(), tv.await(request, 5000));
    }

    private ResponseListener<Object> result(String name) {
        // Errors are recorded as "name <message>" without an "error" word, giving e.g. "play/pause
        // not supported".
        return new ResponseListener<Object>() {
            public void onSuccess(Object object) {
                events.add(name + " ok");
            }

            public void onError(ServiceError error) {
                events.add(name + " " + error.getMessage());
            }
        };
    }

    private Launcher.AppListListener apps() {
        return new Launcher.AppListListener() {
            public void onSuccess(List<AppInfo> apps) {
                events.add("apps " + apps.size());
            }

            public void onError(ServiceError error) {
                events.add("apps failed");
            }
        };
    }

    @Test
    public void modernSeriesAllowKeysTextAppsLaunchAndPowerOff() throws Exception {
        discoverAndConnect("UE55MU7000", SamsungStandIn.MODERN_PORT);
        // Capabilities are checked before the allow, so they do not depend on the connection
        // completing.
        assertTrue(service.hasCapability("VolumeControl.UpDown") && service.hasCapability("Launcher.App"));
        await("pairing FIRST_SCREEN");
        awaitTv("prompt " + APP);
        // The TV shows the prompt and the test allows it.
        assertEquals(1, tv.allow());
        await("connected");
        assertTrue(service.isConnected());

        // tap, and a hold: press is not served, release goes out for arrows only
        service.sendKeyCode(KeyCode.VOLUME_UP, result("volume"));
        awaitTv("Click KEY_VOLUP");
        await("volume ok");
        service.sendKeyCode(KeyCode.PLAY_PAUSE, result("play/pause"));
        await("play/pause not supported");
        service.sendPressKeyCode(KeyCode.KEY_LEFT, result("press"));
        await("press not supported");
        service.sendReleaseKeyCode(KeyCode.VOLUME_UP, null);
        service.sendReleaseKeyCode(KeyCode.KEY_LEFT, null);
        // The next thing the TV receives is the left release, so the volume release sent nothing.
        assertEquals("Release KEY_LEFT", tv.received().poll(5, TimeUnit.SECONDS));

        List<TextInputStatusInfo> keyboard = new CopyOnWriteArrayList<>();
        service.subscribeTextInputStatus(new TextInputControl.TextInputStatusListener() {
            public void onSuccess(TextInputStatusInfo info) {
                keyboard.add(info);
                events.add("keyboard " + info.getStatus());
            }

            public void onError(ServiceError error) {
            }
        });
        tv.openKeyboard();
        await("keyboard VISIBLE");
        service.sendText("h");
        service.sendText("o");
        service.sendDelete();
        // h, o, delete, i leaves "hi" on the TV, and enter closes the keyboard.
        service.sendText("i");
        service.sendEnter();
        awaitTv("enter");
        assertEquals("hi", tv.getKeyboardText());
        await("keyboard HIDDEN");
        // The second status the subscriber got carries the final text.
        assertEquals("hi", keyboard.get(1).getContent());

        service.getAppList(apps());
        // This model's TV answers with six apps.
        await("apps 6");
        service.launchAppWithInfo(new AppInfo("111299001912", "YouTube"), null, null);
        awaitTv("launch 111299001912");
        service.launchNetflix(null, null);
        awaitTv("launch unknown 11101200001");

        // the token from the allow skips the prompt next time
        service.disconnect();
        await("disconnected");
        service.connect();
        awaitTv("connect " + APP + " with token");
        await("connected");
        // Reconnecting with the token raises no FIRST_SCREEN pairing.
        assertFalse(events.contains("pairing FIRST_SCREEN"));

        service.powerOff(result("power"));
        awaitTv("Click KEY_POWER");
        await("power ok");
        // Powering off also drops the connection.
        await("disconnected");
        assertFalse(tv.isPoweredOn());
    }

    @Test
    public void deniedConnectionFailsAndFixedAppList() throws Exception {
        discoverAndConnect("UE43TU7100", SamsungStandIn.MODERN_PORT);
        awaitTv("prompt " + APP);
        assertEquals(1, tv.deny());
        // A denied prompt ends in onConnectionFailure with this exact message.
        await("failed User has not granted permission to connect");
        assertFalse(service.isConnected());

        // After a denial, connecting prompts again.
        service.connect();
        awaitTv("prompt " + APP);
        tv.allow();
        await("connected");
        service.getAppList(apps());
        // This model gets a fixed list of 24 apps, and the TV is never asked for apps.
        await("apps 24");
        assertFalse(tv.received().contains("apps"));
    }

    @Test
    public void pinSeriesPairsWithThePinAndConnectsWithItsSession() throws Exception {
        discoverAndConnect("UE40J6200", SamsungStandIn.PIN_SERIES_PORT);
        await("pairing PIN_CODE");
        awaitTv("pairing step 0: shows PIN " + tv.getPin());
        // PIN plus one modulo 10000, padded to four digits, always differs, e.g. "9999" becomes
        // "0000".
        String wrong = String.format("%04d", (Integer.parseInt(tv.getPin()) + 1) % 10000);
        service.sendPairingKey(wrong);
        awaitTv("pairing step 1: wrong PIN");
        await("failed Network error occurred during sending PIN code. Pairing service is not running yet");
        // After the wrong PIN, the TV also logs that its PIN page was closed.
        awaitTv("close PIN page");

        service.connect();
        await("pairing PIN_CODE");
        service.sendPairingKey(tv.getPin());
        awaitTv("pairing step 1");
        await("connected");
        SamsungServiceConfig config = (SamsungServiceConfig) service.getServiceConfig();
        // The session id stored during pairing is sent on connect.
        awaitTv("connect " + APP + " with session " + config.getSessionID());
        // The accepted PIN is kept in the config as the pairing key.
        assertEquals(tv.getPin(), config.getPairingKey());
        assertFalse(events.contains("pairing FIRST_SCREEN"));

        service.sendKeyCode(KeyCode.HOME, null);
        // HOME is sent as KEY_CONTENTS on this series.
        awaitTv("Click KEY_CONTENTS");
        service.launchYouTube(null, new Launcher.AppLaunchListener() {
            public void onSuccess(LaunchSession session) {
            }

            public void onError(ServiceError error) {
                events.add("youtube " + error.getMessage());
            }
        });
        // On this series, launching that app fails with the not supported message.
        await("youtube not supported");
        service.powerOff(null);
        awaitTv("Click KEY_POWER");
    }
}
