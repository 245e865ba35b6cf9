/*
 * Adapts an Android TV remote protocol to the device-service capability interfaces, turning key,
 * media, power and launch requests into key presses or app-link launches on a GoogleTvRemote.
 * Connecting takes one of two paths. With no stored secret, connect starts a PairingSession, which
 * asks the listener for a PIN through pairingNotifyUser; pairingDidFinish then stores the secret
 * in the GoogleTVServiceConfig and opens the remote. With a stored secret, connect opens the
 * remote directly. The state, pairingSession and remote fields are shared by every method, and
 * most commands silently do nothing while remote is null. Remote and pairing failures all lead to
 * disconnect(Error), which tears both down, clears the secret when an error is given, and reports
 * on the UI thread.
 */
package app.airplay;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.TextInputStatusInfo;
import com.connectsdk.core.Util;
import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.config.GoogleTVServiceConfig;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import capability.Capability;
import capability.Capability.CapabilityLevel;
import capability.KeyCode;
import capability.KeyControl;
import capability.Launcher;
import capability.MediaControl;
import capability.MouseControl;
import capability.PowerControl;
import control.PairingListener;
import remote.RemoteListener;
import session.LaunchSession;
import remote.PairingSession;
import remote.googletv.GoogleTvRemote;
import listeners.ResponseListener;
import command.ServiceError;
import command.ServiceSubscription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

public class GoogleTVService extends DeviceService implements MediaControl, KeyControl,
        Launcher, PowerControl, MouseControl, PairingListener, RemoteListener {

    /**
     * INITIAL means no session exists, PAIRING covers the PIN exchange, and CONNECTED is set once
     * a remote connection has been requested; isConnected treats both PAIRING and CONNECTED as
     * connected.
     */
    private enum ConnectionState {
        INITIAL, PAIRING, CONNECTED
    }

    /**
     * Only disconnect(Error) returns this to INITIAL, so it is the one path back to a state where
     * connect does work again.
     */
    private ConnectionState state = ConnectionState.INITIAL;
    /**
     * Non-null only from the start of pairing in connect until pairingDidFinish or disconnect
     * stops it; sendPairingKey depends on it being set.
     */
    private PairingSession pairingSession;
    /**
     * Created either in connect when a secret is already stored or in pairingDidFinish; command
     * methods check it for null and return quietly otherwise.
     */
    private GoogleTvRemote remote;

    public GoogleTVService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    /**
     * Matches services advertised under the zeroconf type _androidtvremote._tcp.local. and tags
     * them with the id GoogleTVV1; the double-brace initializer builds an anonymous HashMap
     * subclass holding that single entry.
     */
    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter("GoogleTVV1", new HashMap<String, String>() {{
            put("zeroconf", "_androidtvremote._tcp.local.");
        }});
    }

    /**
     * Built once when the class loads and shared by every instance; launchApp searches it and
     * getAppList posts it.
     */
    private static final ArrayList<AppInfo> appList = buildAppList();

    /**
     * Each entry's id is what launchApp compares against, while its metadata is the
     * package/activity component string that launchAppWithInfo sends unchanged to launchAppLink,
     * so only the metadata ever reaches the device.
     */
    private static ArrayList<AppInfo> buildAppList() {
        ArrayList<AppInfo> appList = new ArrayList<>();

        AppInfo appInfo = new AppInfo("com.netflix.ninja");
        appInfo.setMetaData("com.netflix.ninja/.MainActivity");
        appList.add(appInfo);

        appInfo = new AppInfo("com.google.android.youtube.tv");
        appInfo.setMetaData("com.google.android.youtube.tv/com.google.android.apps.youtube.tv.activity.ShellActivity");
        appList.add(appInfo);

        appInfo = new AppInfo("com.amazon.amazonvideo.livingroom");
        appInfo.setMetaData("com.amazon.amazonvideo.livingroom/com.amazon.ignition.IgnitionActivity");
        appList.add(appInfo);

        appInfo = new AppInfo("com.apple.atve.androidtv.appletv");
        appInfo.setMetaData("com.apple.atve.androidtv.appletv/.MainActivity");
        appList.add(appInfo);

        appInfo = new AppInfo("tv.twitch.android.app");
        appInfo.setMetaData("tv.twitch.android.app/tv.twitch.starshot64.app.StarshotActivity");
        appList.add(appInfo);

        appInfo = new AppInfo("tunein.player");
        appInfo.setMetaData("tunein.player/tunein.ui.activities.TuneInHomeActivity");
        appList.add(appInfo);

        appInfo = new AppInfo("deezer.android.app");
        appInfo.setMetaData("deezer.android.tv/com.deezer.android.tv.ui.feature.launch.LauncherActivityTv");
        appList.add(appInfo);

        appInfo = new AppInfo("com.spotify.music");
        appInfo.setMetaData("com.spotify.tv.android/.SpotifyTVActivity");
        appList.add(appInfo);

        appInfo = new AppInfo("com.nbaimd.gametime.nba2011");
        appInfo.setMetaData("com.nbaimd.gametime.nba2011/com.nba.tv.ui.splash.SplashActivity");
        appList.add(appInfo);

        appInfo = new AppInfo("com.nousguide.android.rbtv");
        appInfo.setMetaData("com.nousguide.android.rbtv/com.redbull.launch.SplashActivity");
        appList.add(appInfo);

        appInfo = new AppInfo("com.bamnetworks.mobile.android.gameday.atbat");
        appInfo.setMetaData("com.bamnetworks.mobile.android.gameday.atbat/mlb.atbat.activity.MainActivity");
        appList.add(appInfo);

        appInfo = new AppInfo("com.neulion.smartphone.ufc.android");
        appInfo.setMetaData("com.neulion.smartphone.ufc.android/com.dicetv.MainActivity");
        appList.add(appInfo);

        appInfo = new AppInfo("com.dorna.officialmotogp");
        appInfo.setMetaData("com.dorna.officialmotogp/com.dorna.motogpapp.ui.view.tv.splash.SplashTVActivity");
        appList.add(appInfo);

        appInfo = new AppInfo("com.dazn");
        appInfo.setMetaData("com.dazn/com.dazn.MainActivity");
        appList.add(appInfo);

        appInfo = new AppInfo("com.abc.abcnews");
        appInfo.setMetaData("com.abc.abcnews/com.disney.datg.android.androidtv.splash.AbcNewsSplashScreenActivity");
        appList.add(appInfo);

        return appList;
    }

    /**
     * Does nothing when no listener is registered; disconnect calls it on the UI thread.
     */
    private void reportError(Error error) {
        if (listener != null) {
            listener.onError(this, error);
        }
    }

    /**
     * Returns early unless state is PAIRING or CONNECTED, so a second call after teardown is
     * ignored and reports nothing to the listener.
     */
    public void disconnect(Error error) {
        if (!isConnected()) {
            return;
        }

        Log.d(Util.T, "Attempting to disconnect from " + serviceDescription.getIpAddress());

        // Both objects are stopped and nulled so that later commands see a null remote and return,
        // and so that a later connect builds fresh ones.
        if (pairingSession != null) {
            pairingSession.stop();
            pairingSession = null;
        }

        if (remote != null) {
            remote.disconnect();
            remote = null;
        }

        // Clearing the secret on an error makes the next connect start PIN pairing again instead
        // of reusing a secret that may no longer be accepted.
        if (error != null) {
            ((GoogleTVServiceConfig) config).setSecret(null);
        }

        state = ConnectionState.INITIAL;

        // Resets the connecting flag inherited from DeviceService alongside the local state.
        connecting = false;

        // A plain disconnect (null error) reaches onDisconnect, one caused by an error onError.
        Util.runOnUI(() -> {
            if (error == null && listener != null) {
                listener.onDisconnect(this, null);
            } else {
                // Also reached when the error is null but no listener is set; reportError then
                // finds no listener and does nothing.
                this.reportError(error);
            }
        });
    }

    @Override
    public void disconnect() {
        disconnect(null);
    }

    /**
     * The capability list is fixed and does not depend on connection or pairing state.
     */
    @Override
    protected void updateCapabilities() {
        List<String> capabilities = new ArrayList<>();
        capabilities.add("KeyControl.Any");
        capabilities.add("PowerControl.Any");
        capabilities.add("MediaControl.Play");
        capabilities.add("MediaControl.Pause");
        capabilities.add("MediaControl.Seek");
        capabilities.add("MediaControl.Stop");
        capabilities.add("MediaControl.FastForward");
        capabilities.add("MediaControl.Rewind");
        capabilities.add("TextInputControl.Any");

        setCapabilities(capabilities);
    }

    /**
     * Returns at once while pairing or connected, so a repeated call during the PIN exchange does
     * not start a second session.
     */
    @Override
    public void connect() {
        if (isConnected()) {
            return;
        }

        // Swaps in a GoogleTVServiceConfig so that the casts here, in disconnect and in
        // pairingDidFinish succeed; only the service UUID and the listener are carried over from
        // the old config.
        if (!(config instanceof GoogleTVServiceConfig)) {
            ServiceConfig.ServiceConfigListener l = config.getListener();
            this.config = new GoogleTVServiceConfig(config.getServiceUUID());
            this.config.setListener(l);
        }

        String ipAddress = serviceDescription.getIpAddress();
        Context context = DiscoveryManager.getInstance().getContext();

        // A null secret means the device has not been paired yet, so the PIN exchange runs first
        // and the remote is opened later from pairingDidFinish.
        if (((GoogleTVServiceConfig) config).getSecret() == null) {
            this.state = ConnectionState.PAIRING;
            pairingSession = new PairingSession(context, ipAddress, this);
            pairingSession.start();
        } else {
            remote = new GoogleTvRemote(context, ipAddress, this);
            remote.connect();
            // CONNECTED is set as soon as connect() is called, not when the handshake finishes.
            // notifyConnected runs only from remoteDidConnect.
            this.state = ConnectionState.CONNECTED;
        }
    }

    @Override
    public boolean isConnectable() {
        return true;
    }

    /**
     * Also true during PAIRING, when remote is still null, so key and launch commands sent before
     * pairing finishes are dropped without any callback.
     */
    @Override
    public boolean isConnected() {
        return state != ConnectionState.INITIAL;
    }

    public KeyControl getKeyControl() {
        return this;
    }

    public CapabilityLevel getKeyControlCapabilityLevel() {
        return CapabilityLevel.HIGH;
    }

    /**
     * As in every key-based method here, the listener is ignored: no success or error is posted,
     * and nothing is sent while remote is null.
     */
    @Override
    public void back(ResponseListener listener) {
        sendKeyCode(KeyCode.BACK);
    }

    @Override
    public void home(ResponseListener listener) {
        sendKeyCode(KeyCode.HOME);
    }

    @Override
    public void sendKeyCode(KeyCode keyCode, ResponseListener listener) {
        sendKeyCode(keyCode);
    }

    @Override
    public void left(ResponseListener listener) {
        sendKeyCode(KeyCode.KEY_LEFT);
    }

    @Override
    public void right(ResponseListener listener) {
        sendKeyCode(KeyCode.KEY_RIGHT);
    }

    @Override
    public void up(ResponseListener listener) {
        sendKeyCode(KeyCode.KEY_UP);
    }

    @Override
    public void down(ResponseListener listener) {
        sendKeyCode(KeyCode.KEY_DOWN);
    }

    @Override
    public void ok(ResponseListener listener) {
        sendKeyCode(KeyCode.CONFIRM);
    }

    /**
     * Reports that no touch input is offered; the pointer-movement methods below are all no-ops.
     */
    public boolean touchEnabled() {
        return false;
    }

    /**
     * Uses startLongPress, so only the press half of ENTER is sent.
     */
    public void click() {
        if (remote == null) {
            return;
        }

        remote.startLongPress(KeyCode.ENTER);
    }

    /**
     * press and release map to startLongPress and endLongPress, so a caller that presses a key
     * should release the same key code afterwards.
     */
    public void press(KeyCode keyCode) {
        if (remote == null) {
            return;
        }

        remote.startLongPress(keyCode);
    }

    public void release(KeyCode keyCode) {
        if (remote == null) {
            return;
        }

        remote.endLongPress(keyCode);
    }

    /**
     * Unlike press, this sends one complete key press through pressKey, the same call sendKeyCode
     * uses.
     */
    public void move(KeyCode keyCode) {
        if (remote == null) {
            return;
        }

        remote.pressKey(keyCode);
    }

    public void move(double dx, double dy) {
        // no-op
    }

    public void release(double dx, double dy) {
        // no-op
    }

    public void scroll(double dx, double dy) {
        // no-op
    }

    public void connectMouse() {
        // no-op
    }

    public void disconnectMouse() {
        // no-op
    }

    public MouseControl getMouseControl() {
        return this;
    }

    public CapabilityLevel getMouseControlCapabilityLevel() {
        return CapabilityLevel.HIGH;
    }

    public void move(PointF delta) {
        // no-op
    }

    public void scroll(PointF delta) {
        // no-op
    }

    public MediaControl getMediaControl() {
        return this;
    }

    public CapabilityLevel getMediaControlCapabilityLevel() {
        return CapabilityLevel.HIGH;
    }

    public void play(ResponseListener listener) {
        sendKeyCode(KeyCode.PLAY);
    }

    public void pause(ResponseListener listener) {
        sendKeyCode(KeyCode.PAUSE);
    }

    public void stop(ResponseListener listener) {
        sendKeyCode(KeyCode.STOP);
    }

    @Override
    public void rewind(ResponseListener listener) {
        sendKeyCode(KeyCode.REWIND);
    }

    @Override
    public void fastForward(ResponseListener listener) {
        sendKeyCode(KeyCode.FAST_FORWARD);
    }

    public void previous(ResponseListener listener) {
        sendKeyCode(KeyCode.SKIP_BACKWARD);
    }

    public void next(ResponseListener listener) {
        sendKeyCode(KeyCode.SKIP_FORWARD);
    }

    /**
     * Seeking has no key equivalent, so an error is posted rather than a press being sent.
     */
    public void seek(long position, ResponseListener listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    /**
     * None of the listener registration methods stores the listener; each one only posts
     * notSupported to it.
     */
    public void addDurationListener(DurationListener listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    public void removeDurationListener(DurationListener listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    public void addPositionListener(PositionListener listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    public void removePositionListener(PositionListener listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    public void addPlayStateListener(PlayStateListener listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    public void removePlayStateListener(PlayStateListener listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    /**
     * Returns null after posting the error, so callers must not expect a subscription object.
     */
    public ServiceSubscription subscribePlayState(PlayStateListener listener) {
        Util.postError(listener, ServiceError.notSupported());
        return null;
    }

    /**
     * Compares exact Class objects with equals, so only these five interfaces match and each
     * reports HIGH; any other capability class, including a subinterface, gets NOT_SUPPORTED.
     */
    @Override
    public CapabilityLevel getPriorityLevel(Class<? extends Capability> clazz) {
        if (clazz.equals(KeyControl.class)) {
            return getKeyControlCapabilityLevel();
        }

        if (clazz.equals(MediaControl.class)) {
            return getMediaControlCapabilityLevel();
        }

        if (clazz.equals(PowerControl.class)) {
            return getPowerControlCapabilityLevel();
        }

        if (clazz.equals(Launcher.class)) {
            return getLauncherCapabilityLevel();
        }

        if (clazz.equals(MouseControl.class)) {
            return getMouseControlCapabilityLevel();
        }

        return CapabilityLevel.NOT_SUPPORTED;
    }

    public Launcher getLauncher() {
        return this;
    }

    public CapabilityLevel getLauncherCapabilityLevel() {
        return CapabilityLevel.HIGH;
    }

    /**
     * Takes the first entry whose id equals appId ignoring case; for example "COM.DAZN" matches
     * "com.dazn" and launches "com.dazn/com.dazn.MainActivity". An unknown or null appId finds no
     * entry and posts notSupported.
     */
    public void launchApp(String appId, AppLaunchListener listener) {
        Optional<AppInfo> appInfo = appList.stream().filter(info -> matchesAppId(appId, info)).findFirst();

        if (appInfo.isPresent()) {
            launchAppWithInfo(appInfo.get(), listener);
        } else {
            Util.postError(listener, ServiceError.notSupported());
        }
    }

    private static boolean matchesAppId(String appId, AppInfo appInfo) {
        return appInfo.getId().equalsIgnoreCase(appId);
    }

    public void launchYouTube(String contentId, AppLaunchListener listener) {
        launchYouTube(contentId, 0f, listener);
    }

    /**
     * contentId and startTime are not sent; only the YouTube app component is opened, and nothing
     * is posted to the listener.
     */
    public void launchYouTube(String contentId, float startTime, AppLaunchListener listener) {
        if (remote == null) {
            return;
        }

        remote.launchAppLink("com.google.android.youtube.tv/com.google.android.apps.youtube.tv.activity.ShellActivity");
    }

    public void launchBrowser(String target, AppLaunchListener listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    /**
     * As with YouTube and Prime below, only the app component is launched; contentId is not used
     * and no callback is posted.
     */
    public void launchNetflix(String contentId, AppLaunchListener listener) {
        if (remote == null) {
            return;
        }

        remote.launchAppLink("com.netflix.ninja/.MainActivity");
    }

    public void launchAmazonPrime(String contentId, AppLaunchListener listener) {
        if (remote == null) {
            return;
        }

        remote.launchAppLink("com.amazon.amazonvideo.livingroom/com.amazon.ignition.IgnitionActivity");
    }

    public void launchHulu(String contentId, AppLaunchListener listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    public void launchAppStore(String appId, AppLaunchListener listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    /**
     * params is not used; an error is posted only when app or remote is null, and a launch that is
     * sent reports neither success nor failure.
     */
    @Override
    public void launchAppWithInfo(AppInfo app, Object params, AppLaunchListener listener) {
        if (app == null || remote == null) {
            Util.postError(listener, ServiceError.notSupported());
            return;
        }

        remote.launchAppLink(app.getMetaData());
    }

    public void launchAppWithInfo(AppInfo app, AppLaunchListener listener) {
        launchAppWithInfo(app, null, listener);
    }

    @Override
    public void closeApp(LaunchSession launchSession, ResponseListener listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    @Override
    public void getRunningApp(RunningAppListener listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    public ServiceSubscription subscribeRunningApp(RunningAppListener listener) {
        Util.postError(listener, ServiceError.notSupported());
        return null;
    }

    public void getAppState(LaunchSession launchSession, AppStateListener listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    public ServiceSubscription subscribeAppState(LaunchSession launchSession, AppStateListener listener) {
        Util.postError(listener, ServiceError.notSupported());
        return null;
    }

    /**
     * Posts the static list whether or not the device is connected.
     */
    @Override
    public void getAppList(AppListListener listener) {
        Util.postSuccess(listener, appList);
    }

    public PowerControl getPowerControl() {
        return this;
    }

    public CapabilityLevel getPowerControlCapabilityLevel() {
        return CapabilityLevel.HIGH;
    }

    /**
     * Sends the POWER key; powerOn sends POWER_ON, and both need an open remote like every other
     * key command.
     */
    @Override
    public void powerOff(ResponseListener listener) {
        sendKeyCode(KeyCode.POWER);
    }

    public void powerOn(ResponseListener listener) {
        sendKeyCode(KeyCode.POWER_ON);
    }

    public void powerStatus(ResponseListener listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    public void volumeUp(ResponseListener listener) {
        sendKeyCode(KeyCode.VOLUME_UP);
    }

    public void volumeDown(ResponseListener listener) {
        sendKeyCode(KeyCode.VOLUME_DOWN);
    }

    public void volumeMute(ResponseListener listener) {
        sendKeyCode(KeyCode.MUTE);
    }

    public void channelUp(ResponseListener listener) {
        sendKeyCode(KeyCode.CHANNEL_UP);
    }

    public void channelDown(ResponseListener listener) {
        sendKeyCode(KeyCode.CHANNEL_DOWN);
    }

    /**
     * Single exit point for one-shot key presses used by the key, media, power, volume and channel
     * methods; it never reports a result.
     */
    private void sendKeyCode(KeyCode keyCode) {
        if (remote == null) {
            return;
        }

        remote.pressKey(keyCode);
    }

    public void instantReplay(ResponseListener listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    public void info(ResponseListener listener) {
        sendKeyCode(KeyCode.INFO);
    }

    /**
     * notifyConnected runs on the UI thread.
     */
    @Override
    public void remoteDidConnect() {
        Util.runOnUI(this::notifyConnected);
    }

    /**
     * Whether the link drops or fails to open, both callbacks run the full teardown, and a
     * non-null error clears the stored secret so that the next connect re-pairs.
     */
    @Override
    public void remoteDidDisconnect(ServiceError error) {
        disconnect(error);
    }

    @Override
    public void remoteDidFailConnect(ServiceError error) {
        disconnect(error);
    }

    /**
     * Errors reported here are only logged; the connection and state stay as they are.
     */
    @Override
    public void remoteDidReceiveError(ServiceError error) {
        if (error != null) {
            Log.d("GoogleTVV1", "Did receive error: " + error);
        }
    }

    @Override
    public void remoteDidReceiveCurrentAppID(String id) {
        // no-op
    }

    @Override
    public void remoteDidReceivePowerStatus(PowerControl.PowerStatus powerStatus) {
        // no-op
    }

    @Override
    public void remoteDidReceiveTextInputStatusInfo(TextInputStatusInfo statusInfo) {
        // no-op
    }

    @Override
    public void pairingDidStart() {
        // no-op
    }

    @Override
    public void pairingNotifyUser() {
        // The PIN request goes to the listener on the UI thread, and the user's code comes back
        // through sendPairingKey.
        Util.runOnUI(this::showPinDialog);
    }

    /**
     * Assumes a listener is set; the pairing type is always PIN_CODE and no extra data is passed.
     */
    private void showPinDialog() {
        listener.onPairingRequired(this, PairingType.PIN_CODE, null);
    }

    /**
     * state stays PAIRING here because only connect assigns CONNECTED; isConnected is still true,
     * so a later connect call returns at once.
     */
    @Override
    public void pairingDidFinish(byte[] secret) {
        if (pairingSession != null) {
            pairingSession.stop();
            pairingSession = null;
        }

        ((GoogleTVServiceConfig) config).setSecret(secret);

        String ipAddress = serviceDescription.getIpAddress();
        Context context = DiscoveryManager.getInstance().getContext();

        remote = new GoogleTvRemote(context, ipAddress, this);
        remote.connect();
    }

    @Override
    public void pairingDidFail(ServiceError error) {
        // A failed pairing goes through disconnect with the error, which clears any secret and
        // resets state to INITIAL.
        disconnect(error);
    }

    @Override
    public void sendPairingKey(String pairingKey) {
        // Expects pairingSession to be set, that is a call after pairingNotifyUser and before
        // pairingDidFinish or disconnect.
        pairingSession.sendCode(pairingKey);
    }

    /**
     * Starts a held press that sendReleaseKeyCode ends; the listener is ignored in both.
     */
    @Override
    public void sendPressKeyCode(KeyCode keyCode, ResponseListener listener) {
        if (remote == null) {
            return;
        }

        remote.startLongPress(keyCode);
    }

    @Override
    public void sendReleaseKeyCode(KeyCode keyCode, ResponseListener listener) {
        if (remote == null) {
            return;
        }

        remote.endLongPress(keyCode);
    }

    @Override
    public void setPairingType(PairingType pairingType) {
        // The argument is ignored and the pairing type is always set to PIN_CODE, the only type
        // this service handles.
        this.pairingType = PairingType.PIN_CODE;
    }
}
