package app.airplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.TextInputStatusInfo;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryProvider;
import com.connectsdk.discovery.provider.ZeroconfDiscoveryProvider;
import com.connectsdk.service.airplay.protobuf.SetStateMessageOuterClass.SetStateMessage;
import com.connectsdk.service.config.AirPlayMRPServiceConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import capability.KeyCode;
import capability.MediaControl;
import capability.MediaPlayer;
import capability.TextInputControl;
import command.ServiceError;
import standin.AppleTvMrpStandIn;
import standin.DiscoveryResponder;
import testutil.Callbacks;

@RunWith(RobolectricTestRunner.class)
public class AirPlayMRPServiceTest {
    private final List<String> events = new CopyOnWriteArrayList<>();
    private DiscoveryResponder responder;
    private AppleTvMrpStandIn tv;
    private DiscoveryManager manager;

    private final DeviceService.DeviceServiceListener listener = new DeviceService.DeviceServiceListener() {
        public void onConnectionSuccess(DeviceService service) {
            events.add("connected");
        }

        public void onDisconnect(DeviceService service, Error error) {
            events.add("disconnected");
        }

        public void onConnectionFailure(DeviceService service, Error error) {
            events.add("connection failure");
        }

        public void onPairingRequired(DeviceService service, DeviceService.PairingType type, Object data) {
            events.add("pairing required " + type);
        }

        public void onPairingFailed(DeviceService service, Error error) {
            events.add("pairing failed");
        }

        public void onError(DeviceService service, Error error) {
            events.add("error");
        }
    };

    @Before
    public void setUp() throws Exception {
        // The interval is set before any discovery starts and cleared in tearDown so that later
        // tests get the default again.
        System.setProperty(DiscoveryProvider.INTERVAL_PROPERTY, "150");
        responder = DiscoveryResponder.start("127.0.0.2");
        responder.useForDiscovery();
        // Port 0 lets AppleTvMrpStandIn pick a free port, which is read back later with getPort().
        tv = new AppleTvMrpStandIn("127.0.0.16", 0);
        tv.start();
        tv.advertise(responder, "Apple TV");
    }

    @After
    public void tearDown() {
        manager.stop();
        tv.stop();
        responder.close();
        System.clearProperty(DiscoveryProvider.INTERVAL_PROPERTY);
    }

    private void await(BooleanSupplier condition, String what) {
        // Waits up to 10000 ms; on timeout the message lists the events seen so far.
        Callbacks.await(10000, condition, () -> events + " lacks " + what);
    }

    private void await(String event) {
        await(() -> events.contains(event), event);
    }

    /** pairing failed, and the credentials are wiped once the disconnect is reported */
    private void awaitFailure() {
        await("pairing failed");
        await("disconnected");
    }

    /** A fresh DiscoveryManager (configs from the stored preferences) finds the stand-in. */
    private AirPlayMRPService discover() {
        DiscoveryManager.init(RuntimeEnvironment.getApplication());
        manager = DiscoveryManager.getInstance();
        manager.registerDeviceService(AirPlayMRPService.class, ZeroconfDiscoveryProvider.class);
        manager.start();
        await(() -> !manager.getDevices().isEmpty(), "a device");
        AirPlayMRPService service = (AirPlayMRPService) manager.getDevices().get(0).getService("AirPlayMRPService");
        // The scan is stopped before connecting, and the service found stays in use after stop().
        manager.stop();
        // The found service must point at the TV's address and port, not at the responder's.
        assertEquals("127.0.0.16:" + tv.getPort(), service.getServiceDescription().getIpAddress() + ":" + service.getServiceDescription().getPort());
        service.setListener(listener);
        return service;
    }

    private void pair(AirPlayMRPService service, String pin) {
        service.connect();
        await("pairing required PIN_CODE");
        // A null pin sends the correct one from tv.getPin(); any other value is sent as given.
        service.sendPairingKey(pin == null ? tv.getPin() : pin);
    }

    private void expect(String... messages) throws InterruptedException {
        for (String message : messages) {
            // Each message must show up on the TV side within 5 s; they are checked one after
            // another.
            assertTrue(message, tv.await(message, 5000));
        }
    }

    @Test
    public void pairsWithPinThenVerifiesWithoutPinAndRemotes() throws Exception {
        AirPlayMRPService service = discover();
        pair(service, null);
        await("connected");
        // The pairing id stored by pair-setup. It must appear in M5 now and in device-info on the
        // next connection.
        String pairingId = new String(((AirPlayMRPServiceConfig) service.getServiceConfig()).getPairingUUID());
        expect("pair-setup M5 " + pairingId, "pair-verify V3 accepted", "connection-state Connected", "wake");
        service.disconnect();
        await("disconnected");

        // the pairing comes back from the stored config: verify only, no PIN
        events.clear();
        // Both logs are cleared so that the second connection's handshake is checked on its own.
        tv.received().clear();
        service = discover();
        service.connect();
        await("connected");
        // Takes a copy, because received() keeps growing as the commands below go out.
        List<String> handshake = new ArrayList<>(tv.received());
        assertTrue(handshake.toString(), handshake.contains("device-info " + pairingId) && handshake.contains("pair-verify V3 accepted"));
        // No pair-setup M1 and no PIN prompt means the stored keys were enough to connect.
        assertFalse(handshake.contains("pair-setup M1") || events.contains("pairing required PIN_CODE"));

        service.up(null);
        // up() sends a full press: key down, then key up.
        expect("key KEY_UP down", "key KEY_UP up");
        service.sendPressKeyCode(KeyCode.HOME, null);
        expect("key HOME down");
        service.sendReleaseKeyCode(KeyCode.HOME, null);
        expect("key HOME up");
        service.sendText("abc");
        service.sendDelete();
        expect("text insert abc", "text delete");
        service.seek(30, null);
        expect("command SeekToPlaybackPosition 30.0");
        service.connectMouse();
        // Touch commands wait until touchEnabled() reports the touch device as ready.
        await(service::touchEnabled, "touch device");
        service.move(3, 4);
        service.release(3, 4);
        // The move and the release both arrive as touch events of device 1 at the point 3,4.
        expect("touch device 1 phase 2 at 3.0,4.0", "touch device 1 phase 4 at 3.0,4.0");

        service.subscribeTextInputStatus(new TextInputControl.TextInputStatusListener() {
            public void onSuccess(TextInputStatusInfo info) {
                events.add("keyboard " + info.getContent() + " " + info.getStatus());
            }

            public void onError(ServiceError error) {
            }
        });
        service.subscribeMediaInfo(new MediaPlayer.MediaInfoListener() {
            public void onSuccess(MediaInfo info) {
                events.add("media " + info.getTitle() + " / " + info.getDescription() + " " + info.getDuration() + "s");
            }

            public void onError(ServiceError error) {
            }
        });
        service.subscribePlayState(new MediaControl.PlayStateListener() {
            public void onSuccess(MediaControl.PlayState state) {
                events.add("state " + state);
            }

            public void onError(ServiceError error) {
            }
        });
        // The TV side pushes keyboard and now-playing state, and each must reach its listener with
        // the given values.
        tv.pushKeyboard(4, "hello");
        await("keyboard hello VISIBLE");
        tv.pushNowPlaying(SetStateMessage.PlaybackState.Playing, "Song", "Artist", 200, 12, null);
        // The title and artist arrive as the media title and description, and 200 as the duration
        // in seconds.
        await("media Song / Artist 200s");
        await("state Playing");
    }

    @Test
    public void wrongPinAndBadVerifySignatureFailPairing() throws Exception {
        AirPlayMRPService service = discover();
        // "12345" is not tv.getPin(), so M3 fails; the listener gets pairing failed and then
        // disconnected, and the pairing id is wiped.
        pair(service, "12345");
        awaitFailure();
        expect("pair-setup M3 wrong PIN");
        assertNull(((AirPlayMRPServiceConfig) service.getServiceConfig()).getPairingUUID());

        events.clear();
        // After the failed attempt, pairing again starts with a fresh PIN prompt and succeeds.
        pair(service, null);
        await("connected");
        service.disconnect();
        await("disconnected");
        // The next pair-verify carries a bad signature. The service must refuse it, report pairing
        // failed and wipe the stored public key without ever connecting.
        tv.corruptNextVerifySignature();
        events.clear();
        service.connect();
        awaitFailure();
        assertNull(((AirPlayMRPServiceConfig) service.getServiceConfig()).getPublicKey());
        assertFalse(events.contains("connected"));
    }
}
