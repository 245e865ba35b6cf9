/*
 * Tests RokuService against a RokuStandIn. It covers discovery where SSDP and Zeroconf both
 * describe one address, retrying after a failed connect, a rejected authentication, keys and
 * power, external inputs, apps with icons, channels and text-edit events. connect() returns only
 * after onConnectionSuccess, a logged successful authentication and the event subscription, so
 * tests send commands on a ready session. Listener outcomes land in got in arrival order and are
 * read with next().
 */
package app.airplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.ChannelInfo;
import com.connectsdk.core.ExternalInputInfo;
import com.connectsdk.core.TextInputStatusInfo;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.discovery.DiscoveryProvider;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.discovery.provider.ZeroconfDiscoveryProvider;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import capability.ExternalInputControl;
import capability.KeyCode;
import capability.Launcher;
import capability.PowerControl;
import capability.TVControl;
import capability.TextInputControl;
import command.ServiceError;
import device.RemoteDevice;
import listeners.ResponseListener;
import session.LaunchSession;
import standin.DiscoveryResponder;
import standin.RokuStandIn;
import testutil.Callbacks;

@RunWith(RobolectricTestRunner.class)
public class RokuServiceTest {
    private static final String TV = "127.0.0.12";
    /**
     * The exact line the TV logs when the service subscribes to keyboard open, close and change
     * events; connect() waits for it so text-edit pushes reach the service.
     */
    private static final String EVENTS = "request-events +textedit-opened,+textedit-closed,+textedit-changed";

    /**
     * JUnit makes a new instance per test, so each test gets its own TV object, started in setUp.
     */
    private final RokuStandIn roku = new RokuStandIn(TV, "Den Roku", "Roku Ultra");
    /** What the listeners made by listener() got: onSuccess/onError's argument, or the callback's name. */
    private final BlockingQueue<Object> got = new LinkedBlockingQueue<>();
    private DiscoveryResponder responder;
    private RokuService service;

    @Before
    public void setUp() throws Exception {
        roku.start();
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
        roku.stop();
    }

    /** A listener of any callback interface that records into got. */
    private <L> L listener(Class<L> type) {
        return Callbacks.listener(type, (name, args) -> {
            // A single argument that is not the service counts as a response and is queued itself,
            // null as "null". Anything else queues the callback name, e.g.
            // onConnectionSuccess(service) gives its name while onSuccess(list) gives the list.
            boolean response = args.length == 1 && !(args[0] instanceof DeviceService);
            got.add(!response ? name : args[0] == null ? "null" : args[0]);
        });
    }

    /** The next recorded callback, running the main looper while waiting. */
    private Object next() throws InterruptedException {
        return Callbacks.next(got, 10000);
    }

    /**
     * The parameter shadows the field, hence this.roku for the TV object.
     */
    private void connect(RokuService roku) throws Exception {
        service = roku;
        service.setListener(listener(DeviceService.DeviceServiceListener.class));
        service.connect();
        assertEquals("onConnectionSuccess", next());
        assertTrue(this.roku.await("authenticate ok", 5000));
        assertTrue(this.roku.await(EVENTS, 5000));
    }

    private void connect() throws Exception {
        ServiceDescription description = new ServiceDescription();
        description.setIpAddress(TV);
        connect(new RokuService(description, new ServiceConfig("roku-1")));
    }

    @Test
    public void discoveryFindsTheRokuThatThenConnectsWithTheChallenge() throws Exception {
        System.setProperty(DiscoveryProvider.INTERVAL_PROPERTY, "150");
        responder = DiscoveryResponder.start("127.0.0.2");
        responder.useForDiscovery();
        // The same address is advertised over SSDP and Zeroconf; the device must still end up with
        // one service.
        responder.addSsdp(RokuStandIn.SEARCH_TARGET, "roku-1", TV, "Den Roku", "Roku Ultra");
        responder.addZeroconf("Den Roku", "_airplay._tcp.local.", TV, 7000);
        DiscoveryManager.init(RuntimeEnvironment.getApplication());
        DiscoveryManager manager = DiscoveryManager.getInstance();
        manager.registerDeviceService(RokuService.class, SSDPDiscoveryProvider.class);
        manager.registerDeviceService(RokuService.class, ZeroconfDiscoveryProvider.class);
        manager.addListener(listener(DiscoveryManagerListener.class));
        manager.start();
        assertEquals("onDeviceAdded", next());
        RemoteDevice device = manager.getDevices().get(0);
        assertEquals(1, device.getServices().size());
        connect((RokuService) device.getService("Roku"));
        // The port is not the 7000 advertised over Zeroconf.
        assertEquals(8060, service.getServiceDescription().getPort());
        assertTrue(service.hasCapability("KeyControl.VolumeUp"));
    }

    @Test
    public void aFailedEarlyConnectDoesNotBlockTheNextOne() throws Exception {
        // With the TV stopped the first connect() fails, which the listener sees as onDisconnect.
        roku.stop();
        ServiceDescription description = new ServiceDescription();
        description.setIpAddress(TV);
        RokuService early = new RokuService(description, new ServiceConfig("roku-1"));
        early.setListener(listener(DeviceService.DeviceServiceListener.class));
        early.connect();
        assertEquals("onDisconnect", next());
        RokuStandIn again = new RokuStandIn(TV, "Den Roku", "Roku Ultra");
        again.start();
        try {
            // The same service connects once a TV is listening again, so the failed attempt left
            // nothing that blocks a retry.
            early.connect();
            assertEquals("onConnectionSuccess", next());
            assertTrue(again.await("authenticate ok", 5000));
        } finally {
            early.disconnect();
            again.stop();
        }
    }

    @Test
    public void noSessionOrARejectedAuthenticationFails() throws Exception {
        ServiceDescription description = new ServiceDescription();
        description.setIpAddress(TV);
        service = new RokuService(description, new ServiceConfig("roku-1"));
        service.getRunningApp(listener(Launcher.RunningAppListener.class));
        // Before connect() there is no session, so the request fails at once with a ServiceError.
        assertTrue(next() instanceof ServiceError);
        service.setListener(listener(DeviceService.DeviceServiceListener.class));
        // The TV answers the next request with 401, and the connect ends in onDisconnect.
        roku.failNextWith("401");
        service.connect();
        assertEquals("onDisconnect", next());
    }

    @Test
    public void keysVolumePowerInputsAndText() throws Exception {
        connect();
        service.sendKeyCode(KeyCode.KEY_UP, null);
        service.ok(null);
        service.volumeUp(null);
        service.volumeDown(null);
        service.sendText("abc");
        service.getExternalInputList(listener(ExternalInputControl.ExternalInputListListener.class));
        // Index 3 of the input list must be the input whose key is InputHDMI2.
        ExternalInputInfo hdmi2 = ((List<ExternalInputInfo>) next()).get(3);
        service.setExternalInput(hdmi2, null);
        service.powerOff(null);
        // Text is sent as a key line, "abc" as Lit_abc; the lines are awaited in the order the
        // commands went out.
        for (String key : new String[]{"Up", "Select", "VolumeUp", "VolumeDown", "Lit_abc", "InputHDMI2", "PowerOff"}) {
            assertTrue(key, roku.await("key " + key, 5000));
        }
        service.powerStatus(listener(ResponseListener.class));
        // After PowerOff the TV reports off; after PowerOn, active.
        assertEquals(PowerControl.PowerStatus.OffPowerStatus, next());
        service.powerOn(null);
        assertTrue(roku.await("key PowerOn", 5000));
        service.powerStatus(listener(ResponseListener.class));
        assertEquals(PowerControl.PowerStatus.ActivePowerStatus, next());

        // keys with no Roku mapping (the UI's MENU and PLAY_PAUSE) get an error, nothing is sent
        service.sendKeyCode(KeyCode.MENU, listener(ResponseListener.class));
        service.sendKeyCode(KeyCode.PLAY_PAUSE, listener(ResponseListener.class));
        service.home(null);
        // Both unmapped keys fail through their listeners, and only home's line reaches the TV.
        assertTrue(next() instanceof ServiceError);
        assertTrue(next() instanceof ServiceError);
        assertTrue(roku.await("key Home", 5000));

        // a key's listener hears the TV's answer, a non-200 status as an error
        service.play(listener(ResponseListener.class));
        // A successful key hands the listener a JSONObject.
        assertTrue(next() instanceof JSONObject);
        roku.failNextWith("500");
        service.home(listener(ResponseListener.class));
        // The error's message is the status text itself.
        assertEquals("500", ((ServiceError) next()).getMessage());
    }

    @Test
    public void appListWithIconsLaunchAndRunningApp() throws Exception {
        connect();
        service.getAppList(listener(Launcher.AppListListener.class));
        List<AppInfo> apps = (List<AppInfo>) next();
        assertEquals("Netflix", apps.get(1).getName());
        assertEquals(6, apps.size());
        for (AppInfo app : apps) {
            // Every icon must start with the PNG signature. Arrays.copyOf pads a shorter array
            // with zeros, so an icon under four bytes fails too.
            assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(app.getIconBytes(), 4));
        }
        service.launchApp(apps.get(1).getId(), listener(Launcher.AppLaunchListener.class));
        assertTrue(next() instanceof LaunchSession);
        // The app is launched by its id, here "12".
        assertTrue(roku.await("launch 12", 5000));
        service.getRunningApp(listener(Launcher.RunningAppListener.class));
        AppInfo running = (AppInfo) next();
        assertEquals("12 Netflix", running.getId() + " " + running.getName());

        // a non-200 status reaches the caller as an error carrying the status
        roku.failNextWith("500");
        service.launchYouTube(null, listener(Launcher.AppLaunchListener.class));
        // A launch that gets a non-200 status reports it through the listener's onError.
        assertEquals("500", ((ServiceError) next()).getMessage());
    }

    @Test
    public void channelsAndSetChannel() throws Exception {
        connect();
        service.getChannelList(listener(TVControl.ChannelListListener.class));
        List<ChannelInfo> channels = (List<ChannelInfo>) next();
        assertEquals(3, channels.size());
        assertEquals("4.1 WNBC-HD", channels.get(1).getNumber() + " " + channels.get(1).getName());
        service.setChannel(channels.get(1), null);
        // Setting a channel is sent as a launch of the TV input app with the channel number.
        assertTrue(roku.await("launch tvinput.dtv ch 4.1", 5000));
    }

    @Test
    public void textEditEventsReachTheSubscriber() throws Exception {
        connect();
        service.subscribeTextInputStatus(listener(TextInputControl.TextInputStatusListener.class));
        assertEquals(1, roku.openKeyboard());
        // The subscriber first sees the keyboard as visible.
        assertEquals(TextInputStatusInfo.TextInputKeyboardStatus.VISIBLE, ((TextInputStatusInfo) next()).getStatus());
        service.sendText("hi");
        TextInputStatusInfo changed = (TextInputStatusInfo) next();
        // Typed text comes back as a change event with the content and the visible state.
        assertEquals("hi VISIBLE", changed.getContent() + " " + changed.getStatus());
        roku.closeKeyboard();
        assertEquals(TextInputStatusInfo.TextInputKeyboardStatus.HIDDEN, ((TextInputStatusInfo) next()).getStatus());
    }
}
