/*
 * Runs one Robolectric scenario that finds a FireTvStandIn through Zeroconf discovery and pairs a
 * FireTvService with its PIN. It then drives keys, text, apps and voice, and finishes with a 403
 * that ends the session. Outcomes are checked on two sides. Service callbacks are appended to the
 * events list and polled with await, while lines the TV object logged are checked with awaitTv.
 * Events is cleared once between phases, so later waits see only fresh lines. tearDown stops
 * discovery, the TV and the responder and clears the interval property, so sockets and settings do
 * not carry into other tests.
 */
package app.airplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.TextInputStatusInfo;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryProvider;
import com.connectsdk.discovery.provider.ZeroconfDiscoveryProvider;
import com.connectsdk.service.config.FireTVServiceConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import capability.KeyCode;
import capability.Launcher;
import capability.TextInputControl;
import command.ServiceError;
import listeners.ResponseListener;
import standin.DiscoveryResponder;
import standin.FireTvStandIn;
import testutil.Callbacks;

@RunWith(RobolectricTestRunner.class)
public class FireTvServiceTest {
    /**
     * Written from listener callbacks and read by the polling await, so it uses a list that
     * tolerates adds while it is being iterated.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private DiscoveryResponder responder;
    private FireTvStandIn tv;

    @After
    public void tearDown() {
        if (DiscoveryManager.getInstance() != null) {
            DiscoveryManager.getInstance().stop();
        }
        if (tv != null) {
            tv.stop();
        }
        if (responder != null) {
            responder.close();
        }
        System.clearProperty(DiscoveryProvider.INTERVAL_PROPERTY);
    }

    private void await(String what, BooleanSupplier done) {
        // Polls for up to 10000 ms; on timeout the message lists every event seen so far, which
        // shows what arrived instead.
        Callbacks.await(10000, done, () -> what + " not seen; events " + events);
    }

    private void await(String event) {
        // Matches an exact string anywhere in events, so an event left from an earlier phase
        // satisfies it at once.
        await(event, () -> events.contains(event));
    }

    private void awaitTv(String command) throws InterruptedException {
        // The TV object logs each command it gets; this waits up to 10 s for one line and fails
        // with its name otherwise.
        assertTrue("stand-in did not get " + command, tv.await(command, 10000));
    }

    private ResponseListener<Object> record(String name) {
        // Turns a result into "name ok" or "name error <message>", so tests can match the exact
        // ServiceError message, e.g. "1 error " followed by notSupported's message.
        return new ResponseListener<Object>() {
            public void onSuccess(Object object) {
                events.add(name + " ok");
            }

            public void onError(ServiceError error) {
                events.add(name + " error " + error.getMessage());
            }
        };
    }

    /** Found through discovery as BaseActivity registers it, then paired and driven against the stand-in. */
    @Test
    public void discoveredPairedAndDriven() throws Exception {
        // Shortens the discovery interval to 200 ms so the responder's answer is picked up
        // quickly; tearDown clears it.
        System.setProperty(DiscoveryProvider.INTERVAL_PROPERTY, "200");
        // The TV object expects the API key of a fresh FireTVServiceConfig, which matches the key
        // the service sends; the port it actually listens on is read back from getPort() below.
        tv = new FireTvStandIn("127.0.0.11", 0, new FireTVServiceConfig("x").getAPIKey());
        tv.start();
        responder = DiscoveryResponder.start("127.0.0.2");
        responder.useForDiscovery();
        // Advertises the TV's address and port under the Zeroconf type the service is registered
        // for.
        responder.addZeroconf("Fire", "_amzn-wplay._tcp.local.", "127.0.0.11", tv.getPort(), "md=AFTMM");
        DiscoveryManager.init(RuntimeEnvironment.getApplication());
        DiscoveryManager manager = DiscoveryManager.getInstance();
        // Only FireTvService is registered, so the first device's first service can be cast to it
        // once discovery sees any device.
        manager.registerDeviceService(FireTvService.class, ZeroconfDiscoveryProvider.class);
        manager.start();
        await("discovery", () -> !manager.getDevices().isEmpty());
        FireTvService fire = (FireTvService) manager.getDevices().get(0).getServices().get(0);
        fire.setListener(new DeviceService.DeviceServiceListener() {
            public void onConnectionSuccess(DeviceService s) {
                events.add("connected");
            }

            public void onDisconnect(DeviceService s, Error e) {
                events.add("disconnected");
            }

            public void onConnectionFailure(DeviceService s, Error e) {
                events.add("connect failed");
            }

            public void onPairingRequired(DeviceService s, DeviceService.PairingType t, Object d) {
                events.add("pairing " + t);
            }

            public void onPairingFailed(DeviceService s, Error e) {
                events.add("pairing failed " + (e == null ? null : e.getMessage()));
            }

            public void onError(DeviceService s, Error e) {
                events.add("error");
            }
        });

        // a second connect() while the first runs is refused: one wake, one PIN
        fire.connect();
        fire.connect();
        // Only one wake is expected, since the second connect() was refused.
        awaitTv("wake");
        await("pairing PIN_CODE");
        String pin = tv.getPin();
        // Adds one to the PIN modulo 10000 and pads it to four digits, so it always differs from
        // the real one, e.g. "9999" becomes "0000" and "0042" becomes "0043".
        fire.sendPairingKey(String.format("%04d", (Integer.parseInt(pin) + 1) % 10000));
        await("pairing failed " + ServiceError.fromStatusCode(400).getMessage());
        // No further wake may be left in what the TV received, confirming that the refused
        // connect() sent none.
        assertTrue(tv.received() + "", tv.received().stream().noneMatch("wake"::equals));

        // Without this, the PIN_CODE event from the failed round would satisfy the next await
        // immediately.
        events.clear();
        fire.connect();
        await("pairing PIN_CODE");
        fire.sendPairingKey(tv.getPin());
        await("connected");
        // The client token the TV issued on success must have been stored in the service config.
        assertEquals(tv.getClientToken(), ((FireTVServiceConfig) fire.getServiceConfig()).getClientToken());
        assertTrue(fire.hasCapability("VolumeControl.UpDown"));
        awaitTv("voice socket open");

        // keys: tap (the caller's listener is called), hold, media scan, power, settings app, one it has not
        fire.up(record("up"));
        awaitTv("key dpad_up");
        // Shows that the caller's listener, not only the TV, hears the tap's result.
        await("up ok");
        fire.sendPressKeyCode(KeyCode.KEY_LEFT, null);
        // A press is sent as keyDown and the matching release as keyUp, each as its own command.
        awaitTv("key dpad_left keyDown");
        fire.sendReleaseKeyCode(KeyCode.KEY_LEFT, null);
        awaitTv("key dpad_left keyUp");
        fire.rewind(null);
        awaitTv("media scan back");
        fire.powerOff(record("off"));
        awaitTv("key sleep");
        await("off ok");
        fire.sendKeyCode(KeyCode.SETTINGS, record("settings"));
        // SETTINGS is not sent as a key; it becomes an app launch of the settings package.
        awaitTv("launch com.amazon.tv.settings");
        await("settings ok");
        fire.sendKeyCode(KeyCode.NUM_1, record("1"));
        // A key with no mapping fails through the listener with notSupported's message.
        await("1 error " + ServiceError.notSupported().getMessage());

        // text, then the keyboard state reaches the caller's listener
        fire.sendText("h");
        awaitTv("text h");
        fire.subscribeTextInputStatus(new TextInputControl.TextInputStatusListener() {
            public void onSuccess(TextInputStatusInfo info) {
                events.add("keyboard " + info.getStatus() + " " + info.getContent());
            }

            public void onError(ServiceError error) {
                events.add("keyboard error");
            }
        });
        // The subscriber registered after "h" was typed still gets the visible state together with
        // that content.
        await("keyboard VISIBLE h");

        // apps: list, launch one from it, and Prime Video by its own id
        List<AppInfo>[] apps = new List[1];
        fire.getAppList(new Launcher.AppListListener() {
            public void onSuccess(List<AppInfo> list) {
                apps[0] = list;
            }

            public void onError(ServiceError error) {
                events.add("apps error");
            }
        });
        await("app list", () -> apps[0] != null);
        assertEquals(5, apps[0].size());
        assertEquals("com.hulu.plus Hulu", apps[0].get(1).getId() + " " + apps[0].get(1).getName());
        // Callbacks.listener records the called method's name and its first argument's class,
        // giving "launch onSuccess LaunchSession".
        fire.launchAppWithInfo(apps[0].get(1), null, Callbacks.listener(Launcher.AppLaunchListener.class,
                (method, args) -> events.add("launch " + method + " " + args[0].getClass().getSimpleName())));
        awaitTv("launch com.hulu.plus");
        await("launch onSuccess LaunchSession");
        fire.launchAmazonPrime(null, null);
        awaitTv("launch com.amazon.avod");

        // voice: start, audio over the WSS, stop
        fire.startVoice(record("start"));
        awaitTv("voice start");
        await("start ok");
        // Sends 640 zero bytes; the TV logs only the byte count.
        fire.sendVoice(new byte[640], null);
        awaitTv("voice 640 bytes");
        fire.stopVoice(record("stop"));
        awaitTv("voice stop");
        await("stop ok");

        // a 403 (token no longer known) resets the session and fails the command
        tv.answerNextWith403();
        fire.home(record("home"));
        // The TV logs that it answered the command's POST with 403.
        awaitTv("403 POST /v1/FireTV");
        await("disconnected");
        await("home error " + ServiceError.fromStatusCode(403).getMessage());
        // The stored token is cleared as well as the connection dropped.
        assertNull(((FireTVServiceConfig) fire.getServiceConfig()).getClientToken());
        assertTrue(!fire.isConnected());
    }
}
