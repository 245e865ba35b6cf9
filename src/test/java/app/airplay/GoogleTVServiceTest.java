/*
 * Tests GoogleTVService and GoogleTvRemote against a GoogleTvStandIn on a loopback address. It
 * covers PIN pairing after discovery, a wrong PIN, and reconnecting with a stored pairing,
 * followed by the remote's text, voice and pushed state. Every listener built by listener() writes
 * into the one queue got, and next() takes entries in order, so each test asserts an exact
 * callback sequence. The TV object starts before each test and stops after it. Discovery is torn
 * down only when a test created a responder.
 */
package app.airplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.connectsdk.R;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.discovery.DiscoveryProvider;
import com.connectsdk.discovery.provider.ZeroconfDiscoveryProvider;
import com.connectsdk.service.config.GoogleTVServiceConfig;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.bytes.SslContexts;
import capability.KeyCode;
import capability.PowerControl;
import command.ServiceError;
import remote.RemoteListener;
import remote.googletv.GoogleTvRemote;
import standin.DiscoveryResponder;
import standin.GoogleTvStandIn;
import testutil.Callbacks;

@RunWith(RobolectricTestRunner.class)
public class GoogleTVServiceTest {
    /**
     * One loopback address shared by the TV object, the service descriptions, the responder entry
     * and the remote.
     */
    private static final String TV = "127.0.0.15";

    private final GoogleTvStandIn tv = new GoogleTvStandIn(TV);
    /** What the listeners made by listener() got: the callback's name, then its last argument unless that is the service. */
    private final BlockingQueue<Object> got = new LinkedBlockingQueue<>();
    private DiscoveryResponder responder;
    private GoogleTVService service;

    @Before
    public void setUp() throws Exception {
        tv.start();
        // Initialised in setUp because the discovery test and tearDown both use the manager
        // singleton.
        DiscoveryManager.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.disconnect();
        }
        if (responder != null) {
            DiscoveryManager.getInstance().stop();
            responder.close();
            System.clearProperty(DiscoveryProvider.INTERVAL_PROPERTY);
        }
        tv.stop();
    }

    private <L> L listener(Class<L> type) {
        // onPairingRequired(service, type, data) records the name and then data.
        // onConnectionSuccess(service) records only the name, since its last argument is the
        // service. A null last argument is stored as "null" because LinkedBlockingQueue rejects
        // nulls.
        return Callbacks.listener(type, (name, args) -> {
            got.add(name);
            if (args.length > 0 && !(args[args.length - 1] instanceof DeviceService)) {
                got.add(args[args.length - 1] == null ? "null" : args[args.length - 1]);
            }
        });
    }

    /** The next recorded callback name, running the main looper while waiting. */
    private Object next() throws InterruptedException {
        return Callbacks.next(got, 5000);
    }

    private void awaitSession() throws InterruptedException {
        // After connecting, the TV must log a configure carrying the app's package name. The very
        // next received entry must start with set-active, and a ping must then be answered.
        assertTrue(tv.await("configure " + RuntimeEnvironment.getApplication().getPackageName(), 5000));
        assertTrue(String.valueOf(tv.received().poll(5, TimeUnit.SECONDS)).startsWith("set-active"));
        assertTrue(tv.await("ping ok", 5000));
    }

    private GoogleTVService service(GoogleTVServiceConfig config) {
        // Builds the service directly with only the TV's IP and keeps it in the field so tearDown
        // disconnects it.
        ServiceDescription description = new ServiceDescription();
        description.setIpAddress(TV);
        service = new GoogleTVService(description, config);
        service.setListener(listener(DeviceService.DeviceServiceListener.class));
        return service;
    }

    @Test
    public void discoveredTvPairsWithThePinThenTakesKeysAndLaunches() throws Exception {
        // Shortens discovery to 150 ms; tearDown clears it only because responder is set.
        System.setProperty(DiscoveryProvider.INTERVAL_PROPERTY, "150");
        responder = DiscoveryResponder.start("127.0.0.2");
        responder.useForDiscovery();
        responder.addZeroconf("Living room", GoogleTvStandIn.SERVICE_TYPE, TV, tv.getPort());
        DiscoveryManager manager = DiscoveryManager.getInstance();
        manager.registerDeviceService(GoogleTVService.class, ZeroconfDiscoveryProvider.class);
        manager.addListener(listener(DiscoveryManagerListener.class));
        manager.start();
        assertEquals("onDeviceAdded", next());
        // The service is picked from the device by its id, GoogleTVV1.
        service = (GoogleTVService) manager.getDevices().get(0).getService("GoogleTVV1");
        service.setListener(listener(DeviceService.DeviceServiceListener.class));
        // Drops the discovery callbacks so the next entries come from the service listener.
        got.clear();

        service.connect();
        assertEquals("onPairingRequired", next());
        // Discards the pairing data argument that follows onPairingRequired.
        next();
        service.sendPairingKey(tv.getPin());
        assertEquals("onConnectionSuccess", next());
        assertTrue(tv.await("paired", 5000));
        awaitSession();
        // A completed pairing leaves a secret in the config.
        assertTrue(((GoogleTVServiceConfig) service.getServiceConfig()).getSecret() != null);

        service.up(null);
        service.ok(null);
        service.sendPressKeyCode(KeyCode.VOLUME_UP, null);
        service.sendReleaseKeyCode(KeyCode.VOLUME_UP, null);
        service.launchApp("COM.NETFLIX.NINJA", null);
        // Taps are logged as SHORT and press/release as START_LONG/END_LONG; the app id sent in
        // upper case reaches the TV in lower case with an activity suffix.
        for (String line : new String[]{"key KEYCODE_DPAD_UP SHORT", "key KEYCODE_DPAD_CENTER SHORT",
                "key KEYCODE_VOLUME_UP START_LONG", "key KEYCODE_VOLUME_UP END_LONG", "launch com.netflix.ninja/.MainActivity"}) {
            assertTrue(line, tv.await(line, 5000));
        }
    }

    @Test
    public void aWrongPinEndsInTheFailureCallback() throws Exception {
        service(new GoogleTVServiceConfig("gtv-1")).connect();
        assertEquals("onPairingRequired", next());
        next();
        String pin = tv.getPin();
        // Keeps the first five characters and flips the sixth between '0' and '1', so the PIN
        // always differs, e.g. "A1B2C0" becomes "A1B2C1"; this assumes a PIN of at least six
        // characters.
        service.sendPairingKey(pin.substring(0, 5) + (pin.charAt(5) == '0' ? '1' : '0'));
        assertEquals("onError", next());
        // onError's last argument is the ServiceError, queued after the callback name.
        assertEquals(402, ((ServiceError) next()).getCode());
        assertTrue(!service.isConnected());
        assertTrue(tv.await("wrong secret", 5000));
    }

    @Test
    public void storedPairingConnectsAtOnceAndTheRemoteSendsTextAndVoice() throws Exception {
        KeyStore keys = SslContexts.loadKeyStore(RuntimeEnvironment.getApplication(), R.raw.a);
        // Marks the client certificate of the first alias in the bundled keystore as already
        // paired, so the TV accepts the connection without a PIN.
        tv.pairClient(keys.getCertificate(keys.aliases().nextElement()));
        GoogleTVServiceConfig config = new GoogleTVServiceConfig("gtv-1");
        // A non-null secret lets connect() go straight to the session instead of asking for a PIN.
        config.setSecret(new byte[]{1});
        service(config).connect();
        service.home(null); // before the handshake: dropped, the service stays up
        assertEquals("onConnectionSuccess", next());
        awaitSession();
        service.powerOff(null);
        assertTrue(tv.await("key KEYCODE_POWER SHORT", 5000));
        service.disconnect();
        assertEquals("onDisconnect", next());
        // disconnect() reports a null error, queued as "null".
        assertEquals("null", next());
        assertTrue(tv.await("remote disconnected", 5000));
        // Already disconnected, so tearDown must not disconnect it again.
        service = null;

        // The remote reports into the same queue through RemoteListener callbacks.
        GoogleTvRemote remote = new GoogleTvRemote(RuntimeEnvironment.getApplication(), TV, listener(RemoteListener.class));
        remote.connect();
        assertEquals("remoteDidConnect", next());
        awaitSession();
        tv.pushPower(true);
        assertEquals("remoteDidReceivePowerStatus", next());
        assertEquals(PowerControl.PowerStatus.ActivePowerStatus, next());
        tv.pushCurrentApp("com.example.search", "ab");
        assertEquals("remoteDidReceiveCurrentAppID", next());
        assertEquals("com.example.search", next());
        remote.sendImeText("abc");
        remote.startVoice();
        remote.sendVoicePayload(new byte[320]);
        remote.endVoice();
        for (String line : new String[]{"text abc", "voice begin", "voice 320 bytes", "voice end"}) {
            assertTrue(line, tv.await(line, 5000));
        }
        remote.disconnect();
        // poll() does not wait, so this checks that nothing further was queued, not that nothing
        // comes later.
        assertNull(got.poll());
    }
}
