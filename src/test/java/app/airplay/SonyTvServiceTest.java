/*
 * Drives a SonyTvService against the SonyStandIn server `tv` on a loopback address, under
 * Robolectric, and checks each step by what the server logs and what the service's listeners
 * report. Listener callbacks are written as short strings into `events`, and `await` polls that
 * list. `expect` drains the server's command queue into `received` and removes one matching entry
 * at a time, so assertions can follow command order loosely. Each test builds its own service,
 * either found through SSDP discovery or made directly from a ServiceDescription. tearDown shuts
 * the service down before the discovery responder and the server.
 */
package app.airplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.TextInputStatusInfo;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryProvider;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import capability.KeyCode;
import capability.Launcher;
import capability.PowerControl;
import capability.TextInputControl;
import command.ServiceError;
import device.RemoteDevice;
import listeners.ResponseListener;
import okhttp3.mockwebserver.MockWebServer;
import session.LaunchSession;
import standin.DiscoveryResponder;
import standin.SonyStandIn;
import testutil.Callbacks;

@RunWith(RobolectricTestRunner.class)
public class SonyTvServiceTest {
    private static final String TV = "127.0.0.14";
    /**
     * Outcome strings from every listener, in arrival order; failure messages print this list so a
     * timeout shows how far the flow got.
     */
    private final List<Object> events = new ArrayList<>();
    /**
     * Commands taken from the server but not yet matched by `expect`; one that arrives early waits
     * here until its `expect` call.
     */
    private final List<String> received = new ArrayList<>();
    private SonyStandIn tv;
    private DiscoveryResponder responder;
    private SonyTvService service;

    @Before
    public void setUp() throws Exception {
        tv = new SonyStandIn(TV);
        tv.start();
    }

    @After
    public void tearDown() {
        // Disconnecting and cancelling pairing stops the service's polling and any pending PIN
        // dialog, so no request reaches the server after it has stopped.
        if (service != null) {
            service.disconnect();
            service.cancelPairing();
        }
        // Set only by the discovery test; it also clears the scan interval property so that later
        // tests get the default.
        if (responder != null) {
            DiscoveryManager.getInstance().stop();
            responder.close();
            System.clearProperty(DiscoveryProvider.INTERVAL_PROPERTY);
        }
        tv.stop();
    }

    private void await(String what, BooleanSupplier done) {
        // Gives every wait a 10 s limit; the failure text is built only when needed and shows the
        // recorded events.
        Callbacks.await(10000, done, () -> what + ": " + events);
    }

    /** Waits (idling the main looper) until the stand-in has received the command, and takes it off its log. */
    private void expect(String command) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // `remove` drops one occurrence, so a command sent twice needs two `expect` calls.
        while (!received.remove(command)) {
            assertTrue("no " + command + " in " + received, System.currentTimeMillis() < end);
            // Runs callbacks posted to the Robolectric main looper; without this, replies
            // delivered there would never fire while the test thread waits.
            shadowOf(Looper.getMainLooper()).idle();
            // A short 10 ms poll keeps the loop moving between looper idles and deadline checks.
            String got = tv.received().poll(10, TimeUnit.MILLISECONDS);
            if (got != null) {
                received.add(got);
            }
        }
    }

    private <T> ResponseListener<T> record(String name) {
        return new ResponseListener<T>() {
            public void onSuccess(T object) {
                // String payloads become "ok", so sendKeyCode successes read "key ok"; other
                // payloads keep their value, for example "power StandByPowerStatus".
                events.add(name + " " + (object instanceof String ? "ok" : object));
            }

            public void onError(ServiceError error) {
                // Errors are recorded by code, so "key error <code>" counts as an outcome but not
                // as a success.
                events.add(name + " error " + error.getCode());
            }
        };
    }

    private DeviceService.DeviceServiceListener serviceListener() {
        return new DeviceService.DeviceServiceListener() {
            // Each callback adds a fixed word; pairing also adds the type, for example "pairing
            // PIN_CODE".
            public void onConnectionSuccess(DeviceService s) {
                events.add("connected");
            }

            public void onDisconnect(DeviceService s, Error error) {
                events.add("disconnected");
            }

            public void onConnectionFailure(DeviceService s, Error error) {
                events.add("failed");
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
        };
    }

    @Test
    public void discoveredPairedWithPinThenKeysTextAppsBrowserPowerAndTextFieldPolling() throws Exception {
        // A 150 ms interval makes SSDP searches repeat quickly, so the device is found well within
        // the 10 s wait.
        System.setProperty(DiscoveryProvider.INTERVAL_PROPERTY, "150");
        responder = DiscoveryResponder.start("127.0.0.2");
        responder.useForDiscovery();
        DiscoveryManager.init(RuntimeEnvironment.getApplication());
        DiscoveryManager manager = DiscoveryManager.getInstance();
        manager.registerDeviceService(SonyTvService.class, SSDPDiscoveryProvider.class);
        // The responder answers searches for the server's search target with a location at the
        // TV's loopback address.
        responder.addSsdp(tv.getSearchTarget(), "sony-14", TV, "BRAVIA", "KD-55X80J");
        manager.start();
        await("found", () -> !manager.getDevices().isEmpty());
        RemoteDevice device = manager.getDevices().get(0);
        service = (SonyTvService) device.getService("Sony");
        // The device is keyed by the TV's IP address.
        assertEquals(TV, device.getDeviceId());
        assertTrue(device.hasCapability("VolumeControl.UpDown"));

        // The text field is open before subscribing, so the first poll after connecting reports
        // VISIBLE.
        tv.setTextInput(true);
        service.subscribeTextInputStatus(new TextInputControl.TextInputStatusListener() {
            public void onSuccess(TextInputStatusInfo info) {
                events.add("keyboard " + info.getStatus());
            }

            public void onError(ServiceError error) {
            }
        });
        device.setListener(serviceListener());
        device.connect();
        // The first registration is refused with 401, and that is what starts PIN pairing.
        expect("register 401");
        await("PIN asked", () -> events.contains("pairing PIN_CODE"));
        // Until a PIN is sent the service counts as not connected.
        assertFalse(service.isConnected());
        // After the correct PIN the service registers, then asks for the controller info and the
        // supported functions, then sends power-on, in that order.
        service.sendPairingKey(tv.getPin());
        expect("paired");
        expect("getRemoteControllerInfo");
        expect("getSystemSupportedFunction");
        expect("setPowerStatus true");
        await("keyboard shown", () -> events.contains("keyboard VISIBLE"));
        await("connected", () -> events.contains("connected"));
        assertTrue(service.isConnected());

        // every key the service maps is one the TV lists, sent with its code; the others are refused
        for (KeyCode key : KeyCode.values()) {
            service.sendKeyCode(key, record("key"));
        }
        // Waits until each KeyCode has produced exactly one "key ..." outcome, success or error.
        await("keys", () -> events.stream().filter(e -> ((String) e).startsWith("key ")).count() == KeyCode.values().length);
        // 75 keys are expected to succeed; every other value must end in an error event.
        assertEquals(events.toString(), 75, events.stream().filter("key ok"::equals).count());
        // The repeated capability queries must not report the connection twice.
        assertEquals("connected once", 1, events.stream().filter("connected"::equals).count());
        // Null listeners are accepted; the command still reaches the TV.
        service.back(null);
        expect("key Return");
        service.fastForward(null);
        expect("key Forward");
        service.powerOff(null);
        expect("key PowerOff");

        device.sendText("hello world");
        expect("text hello world");

        List<List<AppInfo>> lists = new ArrayList<>();
        service.getAppList(new Launcher.AppListListener() {
            public void onSuccess(List<AppInfo> apps) {
                lists.add(apps);
            }

            public void onError(ServiceError error) {
            }
        });
        await("app list", () -> !lists.isEmpty());
        // The server's third app entry is Hulu; launching uses that entry's id.
        AppInfo hulu = lists.get(0).get(2);
        assertEquals("Hulu", hulu.getName());
        service.launchAppWithInfo(hulu, null, null);
        expect("launch " + hulu.getId());
        service.launchNetflix(null, null);
        expect("launch com.sony.dtv.com.netflix.ninja.com.netflix.ninja.MainActivity");
        Launcher.AppLaunchListener youTube = Callbacks.listener(Launcher.AppLaunchListener.class,
                (method, args) -> events.add("youtube " + method));
        service.launchYouTube(null, youTube);
        // YouTube is launched by the id of the second entry in the same app list.
        expect("launch " + lists.get(0).get(1).getId());
        await("YouTube launched", () -> events.contains("youtube onSuccess"));

        service.launchBrowser("http://127.0.0.1/a b?c=d", new Launcher.AppLaunchListener() {
            public void onSuccess(LaunchSession session) {
                events.add("browser " + session);
            }

            public void onError(ServiceError error) {
            }
        });
        // The URL is form-encoded into the query: space becomes "+", and ":", "/", "?" and "="
        // become %3A, %2F, %3F and %3D.
        expect("browser localapp://webappruntime?url=http%3A%2F%2F127.0.0.1%2Fa+b%3Fc%3Dd");
        // The browser launch succeeds with a null session, which is recorded as "browser null".
        await("browser opened", () -> events.contains("browser null"));

        service.powerStatus(record("power"));
        await("standby", () -> events.contains("power " + PowerControl.PowerStatus.StandByPowerStatus));

        // the next poll (every 3 s) reports the field closing
        tv.setTextInput(false);
        await("keyboard hidden", () -> events.contains("keyboard HIDDEN"));

        // with the TV gone, neither the app list nor the YouTube key it falls back to answers
        tv.stop();
        service.launchYouTube(null, youTube);
        await("YouTube failed", () -> events.contains("youtube onError"));
    }

    @Test
    public void disconnectWhilePairingStaysDownAndWrongPinFails() throws Exception {
        ServiceDescription description = new ServiceDescription();
        // Built straight from a description with only an IP address, so no discovery is involved.
        description.setIpAddress(TV);
        service = new SonyTvService(description, new ServiceConfig("sony"));
        service.setListener(serviceListener());
        service.connect();
        expect("register 401");
        await("PIN asked", () -> events.contains("pairing PIN_CODE"));
        // The server logs a "PIN" entry carrying its PIN once the pairing request arrives.
        expect("PIN " + tv.getPin());
        service.disconnect();
        // Lets any reply posted to the main looper run before the quiet period is measured.
        shadowOf(Looper.getMainLooper()).idle();
        // After disconnecting in mid-pairing, nothing more reaches the TV for 300 ms.
        assertNull(tv.received().poll(300, TimeUnit.MILLISECONDS));

        // A fresh connect after the disconnect starts pairing again from the 401.
        service.connect();
        expect("register 401");
        // Picks a PIN that cannot equal the real one: if the TV's PIN is "0000" the test sends
        // "1111", otherwise "0000".
        String wrong = tv.getPin().equals("0000") ? "1111" : "0000";
        service.sendPairingKey(wrong);
        expect("wrong PIN " + wrong);
        await("failure", () -> events.contains("failed"));
        assertFalse(service.isConnected());
        assertFalse(events.contains("connected"));
    }

    @Test
    public void pairingCookieGoesOnlyToItsTvAndDisconnectStopsPollingAfterAnEmptyPin() throws Exception {
        ServiceDescription description = new ServiceDescription();
        description.setIpAddress(TV);
        service = new SonyTvService(description, new ServiceConfig("sony"));
        service.setListener(serviceListener());
        service.connect();
        await("PIN asked", () -> events.contains("pairing PIN_CODE"));
        service.sendPairingKey(tv.getPin());
        expect("paired");
        // Once paired, the service polls the application status list.
        expect("getApplicationStatusList");

        MockWebServer other = new MockWebServer();
        // The second server uses the same port on another loopback address, so only the host
        // differs from the paired TV.
        other.start(InetAddress.getByName("127.0.0.24"), SonyStandIn.PORT);
        try {
            ServiceDescription otherDescription = new ServiceDescription();
            otherDescription.setIpAddress("127.0.0.24");
            // A new service for the other host sends text; the request must carry no Cookie
            // header, so the cookie from pairing stays with its own TV.
            new SonyTvService(otherDescription, new ServiceConfig("other")).sendText("hi");
            assertNull(other.takeRequest(10, TimeUnit.SECONDS).getHeader("Cookie"));
        } finally {
            other.shutdown();
        }

        // a second PIN dialog confirmed empty fails the service while it polls; disconnect still stops the polling
        service.sendPairingKey("");
        await("failure", () -> events.contains("failed"));
        service.disconnect();
        // The 500 ms pause lets in-flight requests land before the log is cleared; then 3.5 s of
        // silence spans more than one 3 s poll interval.
        Thread.sleep(500);
        tv.received().clear();
        assertNull(tv.received().poll(3500, TimeUnit.MILLISECONDS));
    }
}
