/*
 * Controls a networked TV device over HTTPS and a binary WebSocket, exposing it as key, media,
 * volume, power, text-input, launcher and voice capabilities. connect() first probes a plain-HTTP
 * endpoint. Without a usable token it runs PIN pairing (startPairing, then sendPairingKey stores a
 * client token); with one it goes straight to verifyConnection, which marks the service PAIRED and
 * opens the voice socket. Nearly every capability call becomes an HttpRequest that sendCommand
 * runs on a background thread through executeCommand, using one lazily built OkHttpClient and
 * tracking each live Call in pendingCalls. The ConnectionState field gates connect and disconnect,
 * and both disconnect() and a 403 reply tear down the socket, pending calls and client.
 */
package app.airplay;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.TextInputStatusInfo;
import com.connectsdk.core.Util;
import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.service.config.FireTVServiceConfig;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okio.ByteString;

import listeners.ResponseListener;
import command.HttpRequest;
import command.ServiceError;
import command.ServiceSubscription;
import remote.RemoteKey;
import session.LaunchSession;
import capability.Capability;
import capability.Capability.CapabilityLevel;
import capability.KeyCode;
import capability.KeyControl;
import capability.Launcher;
import capability.MediaControl;
import capability.PowerControl;
import capability.RemoteVoice;
import capability.TextInputControl;
import capability.VolumeControl;

/**
 * Every get...Control accessor returns this same instance, so all capabilities share one state
 * field, one config, one HTTP client and one voice socket.
 */
public class FireTvService extends DeviceService implements KeyControl, PowerControl, VolumeControl, MediaControl, TextInputControl, Launcher, RemoteVoice {
    /**
     * INITIAL means idle or torn down. PAIRING is set as soon as connect() starts and lasts
     * through PIN entry. PAIRED is set only after the status check succeeds. isConnected() counts
     * both PAIRING and PAIRED as connected.
     */
    private ConnectionState state = ConnectionState.INITIAL;
    /**
     * Opened lazily by getVoiceWebSocket. Its listener sets it back to null on close or failure so
     * the next use reopens it, and disconnect and resetSession cancel it.
     */
    private WebSocket voiceSocket = null;
    /**
     * Holds the calls now executing. It is created lazily by getPendingCalls and is always touched
     * under its own monitor, so cancelPendingCalls can abort requests that are blocked on another
     * thread.
     */
    private ArrayList<Call> pendingCalls;

    /**
     * Built on first use by getHttpClient. On disconnect or a 403 its executor is shut down and
     * the field is set to null, so the next request builds a fresh client.
     */
    private OkHttpClient httpClient;
    /**
     * Set from the status response in connectResponseListener. Until then it is false, so the
     * volume capabilities are advertised only after a successful verification.
     */
    private boolean volumeControlsSupported;

    private final HostnameVerifier hostnameVerifier = (s, sslSession) -> isValidHost(s, sslSession);

    // The device uses a self-signed certificate, so any server certificate is accepted
    private final TrustManager[] trustManagers = new TrustManager[1];

    {
        trustManagers[0] = new X509TrustManager() {
            @Override
            public void checkClientTrusted (X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted (X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

        };
    }

    private enum ConnectionState {
        INITIAL, PAIRING, PAIRED
    }

    public FireTvService(ServiceConfig serviceConfig) {
        super(serviceConfig);
    }

    public FireTvService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    /**
     * Tells discovery which zeroconf service type identifies this device, keyed under "zeroconf".
     */
    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter("FireTV", new HashMap<String, String>() {{
            put("zeroconf", "_amzn-wplay._tcp.local.");
        }});
    }

    /**
     * Builds the advertised capability list. connectResponseListener calls it again once
     * volumeControlsSupported has been read from the device.
     */
    @Override
    protected void updateCapabilities() {
        List<String> capabilities = new ArrayList<>();
        capabilities.add("KeyControl.Up");
        capabilities.add("KeyControl.Down");
        capabilities.add("KeyControl.Left");
        capabilities.add("KeyControl.Right");
        capabilities.add("KeyControl.OK");
        capabilities.add("KeyControl.Back");
        capabilities.add("KeyControl.Home");
        capabilities.add("KeyControl.SendKey");
        capabilities.add("KeyControl.KeyCode");

        capabilities.add("Launcher.Netflix");
        capabilities.add("Launcher.YouTube");
        capabilities.add("Launcher.Hulu");
        capabilities.add("Launcher.AppStore");
        capabilities.add("Launcher.Browser");
        capabilities.add("Launcher.App");
        capabilities.add("Launcher.App.List");

        capabilities.add("MediaControl.FastForward");
        capabilities.add("MediaControl.Rewind");
        capabilities.add("MediaControl.Play");
        capabilities.add("MediaControl.Pause");

        capabilities.add("TextInputControl.Send");
        capabilities.add("TextInputControl.Delete");

        capabilities.add("PowerControl.Off");
        capabilities.add("PowerControl.On");

        // Volume entries depend on the device's own report, while the volume methods below exist
        // either way.
        if (volumeControlsSupported) {
            capabilities.add("VolumeControl.UpDown");
            capabilities.add("VolumeControl.Mute.Set");
        }

        addCapabilities(capabilities);
    }

    public KeyControl getKeyControl() {
        return this;
    }

    public Capability.CapabilityLevel getKeyControlCapabilityLevel() {
        return CapabilityLevel.HIGH;
    }

    /**
     * Maps each capability interface to its level getter. All of those getters return HIGH, and
     * any interface not listed here gets NOT_SUPPORTED.
     */
    @Override
    public CapabilityLevel getPriorityLevel(Class<? extends Capability> clazz) {
        if (clazz.equals(TextInputControl.class)) {
            return getTextInputControlCapabilityLevel();
        }
        if (clazz.equals(PowerControl.class)) {
            return getPowerControlCapabilityLevel();
        }
        if (clazz.equals(KeyControl.class)) {
            return getKeyControlCapabilityLevel();
        }
        if (clazz.equals(MediaControl.class)) {
            return getMediaControlCapabilityLevel();
        }
        if (clazz.equals(Launcher.class)) {
            return getLauncherCapabilityLevel();
        }
        if (clazz.equals(VolumeControl.class)) {
            return getVolumeControlCapabilityLevel();
        }
        if (clazz.equals(RemoteVoice.class)) {
            return getVoiceControlCapabilityLevel();
        }
        return CapabilityLevel.NOT_SUPPORTED;
    }

    /**
     * Handles the reply to the PIN-display request from startPairing. Only a JSON body whose
     * description equals OK, ignoring case, moves on to onPairingRequired, which lets the UI ask
     * the user for the PIN. An HTTP error, a body that does not parse, or any other description
     * resets state to INITIAL through handlePairingFailure.
     */
    private ResponseListener<Object> pinDisplayListener = new ResponseListener<Object>() {
        @Override
        public void onError(ServiceError error) {
            handlePairingFailure("Invalid PIN code");
        }

        @Override
        public void onSuccess(Object object) {
            try {
                JSONObject json = new JSONObject((String) object);
                if (json.optString("description").equalsIgnoreCase("OK")) {
                    onPairingRequired();
                } else {
                    handlePairingFailure("Pairing request was not delivered");
                }
            } catch (Exception ex) {
                handlePairingFailure("Invalid PIN code");
            }
        }
    };

    /**
     * Cancels and removes every tracked call while holding the list's monitor. executeCommand
     * blocks inside call.execute(), so a cancel makes that thread throw and report an error to its
     * listener.
     */
    private void cancelPendingCalls() {
        synchronized (getPendingCalls()) {
            Iterator<Call> iterator = getPendingCalls().iterator();
            while (iterator.hasNext()) {
                iterator.next().cancel();
                iterator.remove();
            }
        }
    }

    /**
     * The failure is reported on the UI thread, but state returns to INITIAL at once, before the
     * posted notification runs, so connect() may be called again right away.
     */
    private void handlePairingFailure(String error) {
        Util.runOnUI(() -> notifyPairingFailed(error));
        state = ConnectionState.INITIAL;
    }

    /**
     * Asks the device to display a PIN and names this phone by its model string. Only base headers
     * are sent because no client token exists yet, and the reply goes to pinDisplayListener.
     */
    private void startPairing() throws JSONException {
        state = ConnectionState.PAIRING;
        // Build payload
        JSONObject payload = new JSONObject();
        payload.put("friendlyName", Build.MODEL);
        // Execute request
        HttpRequest request = new HttpRequest(this, getPinDisplayUrl(), payload, pinDisplayListener);
        request.setHeaders(getBaseHeaders());
        request.send();
    }

    /**
     * Runs when the device answers 403, whatever the current state. Unlike disconnect(), it also
     * clears the stored client token, which connect() checks through isValidTokenKey when choosing
     * between pairing and verification.
     */
    private void resetSession() {
        if (voiceSocket != null) {
            voiceSocket.cancel();
            voiceSocket = null;
        }
        cancelPendingCalls();
        // Shutting down the dispatcher's executor releases the client's worker threads. Nulling
        // the field makes getHttpClient build a new client on the next request.
        getHttpClient().dispatcher().executorService().shutdown();
        httpClient = null;
        getFireTvConfig().setClientToken(null);
        onClose();
    }

    /**
     * Synchronized so two threads cannot each create a list. Callers then lock on the returned
     * list itself for add, remove and iteration.
     */
    private synchronized ArrayList<Call> getPendingCalls() {
        if (pendingCalls == null) {
            pendingCalls = new ArrayList<Call>();
        }
        return pendingCalls;
    }

    private String getAppsUrl() {
        return getBaseUrl() + "/apps";
    }

    /**
     * Lazily builds the single client shared by HTTP commands and the voice WebSocket. It uses
     * 20-second connect and read timeouts and a TLS context built from trustManagers and
     * hostnameVerifier.
     */
    private OkHttpClient getHttpClient() {
        if (httpClient == null) {
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, trustManagers, new SecureRandom());
                SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                httpClient = new OkHttpClient.Builder().connectTimeout(20000, TimeUnit.MILLISECONDS)
                        .readTimeout(20000, TimeUnit.MILLISECONDS).hostnameVerifier(hostnameVerifier)
                        .sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0]).build();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return httpClient;
    }

    private String getBaseUrl() {
        return "https://" + serviceDescription.getIpAddress() + ":" + serviceDescription.getPort() + "/v1/FireTV";
    }

    /**
     * Copies the base headers and adds the stored client token. Every call made after pairing uses
     * these headers, and each call gets a new request id from getBaseHeaders.
     */
    private HashMap<String, String> getAuthHeaders() {
        HashMap<String, String> headers = new HashMap<>(getBaseHeaders());
        headers.put("X-Client-Token", getFireTvConfig().getClientToken());
        return headers;
    }

    /**
     * The API key comes from the config. The request id is a fresh random UUID on every call, so
     * repeated requests carry different ids.
     */
    private HashMap<String, String> getBaseHeaders() {
        HashMap<String, String> headers = new HashMap<>(2);
        headers.put("X-Api-Key", getFireTvConfig().getAPIKey());
        headers.put("X-Amzn-Request-Id", UUID.randomUUID().toString());
        return headers;
    }

    /**
     * Finishes the connection after the status GET. On error it drops the stored token and
     * disconnects. On success it reads isVolumeControlsSupported (default false), rebuilds
     * capabilities, marks the service PAIRED, notifies the listener and opens the voice WebSocket
     * ahead of sendVoice.
     */
    private ResponseListener<Object> connectResponseListener = new ResponseListener<Object>() {
        @Override
        public void onError(ServiceError error) {
            getFireTvConfig().setClientToken(null);
            disconnect();
        }

        @Override
        public void onSuccess(Object resp) {
            // A body that fails to parse only skips the capability update; the connection is still
            // treated as established below.
            try {
                JSONObject object = new JSONObject((String) resp);
                volumeControlsSupported = object.optBoolean("isVolumeControlsSupported", false);
                updateCapabilities();
            } catch (Exception ex) {
            }
            connected = true;
            state = ConnectionState.PAIRED;
            notifyConnected();
            getVoiceWebSocket();

        }
    };

    /**
     * Checks the stored client token with an authenticated GET on the base URL. It serves both
     * paths: right after a new pairing, and when connect() finds an existing token.
     */
    private void verifyConnection() {
        HttpRequest request = new HttpRequest(this, getStatusUrl(), null, connectResponseListener);
        request.setHeaders(getAuthHeaders());
        request.setHttpMethod("GET");
        request.send();
    }

    private String getStatusUrl() {
        return getBaseUrl();
    }

    private String getPinDisplayUrl() {
        return getBaseUrl() + "/pin/display";
    }

    /**
     * The cast holds once connect() has replaced any other config type with a FireTVServiceConfig.
     * Token and API-key helpers called before that, with another config type, would throw
     * ClassCastException.
     */
    private FireTVServiceConfig getFireTvConfig() {
        return (FireTVServiceConfig) config;
    }

    private String getActionUrl(String action) {
        return getBaseUrl() + "?action=" + action;
    }

    public MediaControl getMediaControl() {
        return this;
    }

    public CapabilityLevel getMediaControlCapabilityLevel() {
        return CapabilityLevel.HIGH;
    }

    /**
     * These media methods go through sendKey, which sends media keys to the /v1/media endpoint
     * instead of the action URL.
     */
    public void play(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.PLAY, listener);
    }

    public void pause(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.PAUSE, listener);
    }

    public void stop(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.STOP, listener);
    }

    @Override
    public void rewind(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.REWIND, listener);
    }

    @Override
    public void fastForward(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.FAST_FORWARD, listener);
    }

    /**
     * Operations the device does not offer report ServiceError.notSupported to the listener
     * instead of throwing, so callers always get a callback.
     */
    public void previous(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    public void next(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    public void seek(long position, ResponseListener<Object> listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    /**
     * No subscription object is created, so null is returned after the error is posted.
     */
    public ServiceSubscription subscribePlayState(PlayStateListener listener) {
        Util.postError(listener, ServiceError.notSupported());
        return null;
    }

    public void instantReplay(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    public void info(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    public void addPositionListener(PositionListener listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    public void removePositionListener(PositionListener listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    public void addDurationListener(DurationListener listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    public void removeDurationListener(DurationListener listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    public void addPlayStateListener(PlayStateListener listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    public void removePlayStateListener(PlayStateListener listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    private String getKeyboardUrl() {
        return getBaseUrl() + "/keyboard";
    }

    private String getAppUrl(String appId) {
        return getBaseUrl() + "/app/" + appId;
    }

    /**
     * Media keys use a path beside /v1/FireTV, so this URL is built from host and port directly
     * instead of from getBaseUrl.
     */
    private String getMediaUrl(String action) {
        return "https://" + serviceDescription.getIpAddress() + ":" + serviceDescription.getPort() + "/v1/media?action=" + action;
    }

    /**
     * The reachability probe in connect() uses plain HTTP on a fixed port, not the service's
     * advertised port, and sends no headers.
     */
    private String getRemoteUrlHttp() {
        return "http://" + serviceDescription.getIpAddress() + ":8009/apps/FireTVRemote";
    }

    private String getTextUrl() {
        return getBaseUrl() + "/text";
    }

    private String getPinVerifyUrl() {
        return getBaseUrl() + "/pin/verify";
    }

    /**
     * Produces the same string as getBaseUrl() + "/voiceCommand?action=" + action.
     */
    private String getVoiceCommandUrl(String action) {
        return "https://" + serviceDescription.getIpAddress() + ":" + serviceDescription.getPort() + "/v1/FireTV/voiceCommand?action=" + action;
    }

    /**
     * Chooses the endpoint in sendKey: these six keys go to getMediaUrl and all others to
     * getActionUrl. As a result, press/release actions only ever reach the action endpoint.
     */
    private boolean isMediaKey(KeyCode keyCode) {
        return KeyCode.PLAY == keyCode
                || KeyCode.REWIND == keyCode
                || KeyCode.FAST_FORWARD == keyCode
                || KeyCode.STOP == keyCode
                || KeyCode.PAUSE == keyCode
                || KeyCode.PLAY_PAUSE == keyCode;
    }

    /**
     * Moves the blocking OkHttp execute off the caller's thread. Results return through
     * Util.postSuccess and postError on the request's own listener.
     */
    @Override
    public void sendCommand(HttpRequest request) {
        Util.runInBackground(() -> executeCommand(request));
    }

    /**
     * Turns an HttpRequest into an OkHttp call, runs it synchronously and routes the outcome.
     * Success posts the body string, 403 tears the session down, and other status codes either
     * resend or post an error. Any exception, including a cancelled call, is posted as a
     * ServiceError with code 0.
     */
    private void executeCommand(HttpRequest command) {
        Call pendingCall = null;
        try {
            // Every payload built in this class is a JSONObject or null. Anything else throws here
            // and is reported as a code-0 error.
            JSONObject payload = (JSONObject) command.getPayload();
            String path = command.getTarget();
            HashMap<String, String> headers = command.getHeaders();
            Request.Builder requestBuilder = new Request.Builder().url(path);
            Iterator<String> keyIterator = headers.keySet().iterator();

            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                String value = headers.get(key);
                requestBuilder.addHeader(key, value);
            }

            // An empty body is still built so a POST without a payload, such as a plain key press,
            // has a valid request body.
            byte[] payloadByteArray = new byte[0];
            if (payload != null) {
                payloadByteArray = payload.toString().getBytes(StandardCharsets.UTF_8);
            }
            RequestBody requestBody = RequestBody.create(payloadByteArray, MediaType.parse("application/json; charset=utf-8"));
            // Methods other than POST and GET fall through, leaving the builder at OkHttp's
            // default, which is GET.
            switch (command.getHttpMethod().toUpperCase()) {
                case "POST":
                    // Content-Length is the UTF-8 byte count of the JSON. For example,
                    // {"text":"hi"} is 13 bytes.
                    requestBuilder.post(requestBody).addHeader("Content-Length", String.valueOf(payloadByteArray.length)).addHeader("Content-Type", "application/json");
                    break;
                case "GET":
                    requestBuilder.get();
                    break;
            }
            Request request = requestBuilder.build();
            Call call = getHttpClient().newCall(request);
            // Remembered outside the inner steps so the finally block can untrack it. If building
            // fails before this point, remove(null) removes nothing.
            pendingCall = call;
            synchronized (getPendingCalls()) {
                getPendingCalls().add(call);
            }
            // Blocks until the response arrives, the 20-second timeouts expire, or
            // cancelPendingCalls cancels the call.
            Response response = call.execute();
            if (response.isSuccessful()) {
                String body = null;
                if (response.body() != null) {
                    body = response.body().string();
                }
                Util.postSuccess(command.getResponseListener(), body);
            } else if (response.code() == 403) {
                resetSession();
                Util.postError(command.getResponseListener(), ServiceError.fromStatusCode(response.code()));
            } else {
                // Other failures resend the same command while canRetry allows it, which starts a
                // new background execution instead of posting an error.
                if (command.canRetry()) {
                    command.send();
                } else {
                    Util.postError(command.getResponseListener(), ServiceError.fromStatusCode(response.code()));
                }
            }
            // Closes the response even on paths that never read its body.
            response.close();
        } catch (Exception ex) {
            Util.postError(command.getResponseListener(), new ServiceError(0, ex.getMessage(), null));
        } finally {
            // Always untracks the call, whether it succeeded, failed or was cancelled, so
            // pendingCalls holds only live calls.
            synchronized (getPendingCalls()) {
                getPendingCalls().remove(pendingCall);
            }
        }
    }

    @Override
    public void sendKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
        sendKey(keyCode, null, listener);
    }

    @Override
    public void sendPressKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
        sendKey(keyCode, "keyDown", listener);
    }

    @Override
    public void sendReleaseKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
        sendKey(keyCode, "keyUp", listener);
    }

    /**
     * Maps a KeyCode to the device's key name. TOP_MENU/MENU and ENTER/CONFIRM share a key, and
     * OPTIONS, TOOLS and SETTINGS launch an app instead of sending a key, reporting the
     * LaunchSession as success. Any code not listed leaves key null and ends in notSupported.
     * keyActionType is null for a full press, "keyDown" for a press and "keyUp" for a release.
     */
    private void sendKey(KeyCode keyCode, String keyActionType, ResponseListener<Object> listener) {
        String key = null;
        String direction = null;
        switch (keyCode) {
            case POWER:
                key = RemoteKey.POWER.getValue();
                break;
            case POWER_ON:
                key = RemoteKey.POWER_ON.getValue();
                break;
            case KEY_LEFT:
                key = RemoteKey.KEY_LEFT.getValue();
                break;
            case KEY_RIGHT:
                key = RemoteKey.KEY_RIGHT.getValue();
                break;
            case KEY_UP:
                key = RemoteKey.KEY_UP.getValue();
                break;
            case KEY_DOWN:
                key = RemoteKey.KEY_DOWN.getValue();
                break;
            case HOME:
                key = RemoteKey.HOME.getValue();
                break;
            case TOP_MENU:
            case MENU:
                key = RemoteKey.MENU.getValue();
                break;
            case BACK:
                key = RemoteKey.BACK.getValue();
                break;
            case ENTER:
            case CONFIRM:
                key = RemoteKey.ENTER.getValue();
                break;
            case PLAY:
                key = RemoteKey.PLAY.getValue();
                break;
            case PAUSE:
                key = RemoteKey.PAUSE.getValue();
                break;
            case PLAY_PAUSE:
                key = RemoteKey.PLAY_PAUSE.getValue();
                break;
            case STOP:
                key = RemoteKey.STOP.getValue();
                break;
            case FAST_FORWARD:
                key = RemoteKey.FAST_FORWARD.getValue();
                // Only fast-forward and rewind carry a direction, and it is sent only on the media
                // endpoint.
                direction = "forward";
                break;
            case REWIND:
                key = RemoteKey.REWIND.getValue();
                direction = "back";
                break;
            case VOLUME_UP:
                key = RemoteKey.VOLUME_UP.getValue();
                break;
            case VOLUME_DOWN:
                key = RemoteKey.VOLUME_DOWN.getValue();
                break;
            case MUTE:
                key = RemoteKey.MUTE.getValue();
                break;
            case OPTIONS:
            case TOOLS:
            case SETTINGS:
                // The settings key value is passed as the app id, so this branch goes through
                // launchApp and its /app/ URL instead of a key endpoint.
                launchApp(RemoteKey.SETTINGS.getValue(), new AppLaunchListener() {
                    @Override
                    public void onError(ServiceError error) {
                        Util.postError(listener, error);
                    }

                    @Override
                    public void onSuccess(LaunchSession launchSession) {
                        Util.postSuccess(listener, launchSession);
                    }
                });
                return;
            case BACKSPACE:
                key = RemoteKey.BACKSPACE.getValue();
                break;
        }
        if (key == null) {
            Util.postError(listener, ServiceError.notSupported());
            return;
        }
        try {
            JSONObject payload = null;
            String url = null;
            // Examples: REWIND posts {"direction":"back"} to /v1/media?action=<rewind key>. PLAY
            // posts an empty body to the same endpoint. KEY_UP through sendPressKeyCode posts
            // {"keyActionType":"keyDown"} to /v1/FireTV?action=<up key>.
            if (isMediaKey(keyCode)) {
                if (KeyCode.REWIND == keyCode || KeyCode.FAST_FORWARD == keyCode) {
                    payload = new JSONObject();
                    payload.put("direction", direction);
                }
                url = getMediaUrl(key);
            } else {
                if (keyActionType != null) {
                    payload = new JSONObject();
                    payload.put("keyActionType", keyActionType);
                }
                url = getActionUrl(key);
            }
            HttpRequest request = new HttpRequest(this, url, payload, listener);
            request.setHeaders(getAuthHeaders());
            request.send();
        } catch (Exception e) {
        }
    }

    /**
     * Posts the whole string as {"text": input} to /text with no listener, so the caller gets no
     * result. Null becomes an empty string so the text field is always present.
     */
    @Override
    public void sendText(String input) {
        if (input == null || input.isEmpty()) {
            input = "";
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put("text", input);
            HttpRequest request = new HttpRequest(this, getTextUrl(), payload, null);
            request.setHeaders(getAuthHeaders());
            request.send();
        } catch (Exception ex) {
        }
    }

    public void sendEnter() {

    }

    @Override
    public void sendDelete() {
        // Sent as the BACKSPACE key on the action endpoint, with no listener.
        sendKeyCode(KeyCode.BACKSPACE, null);
    }

    public TextInputControl getTextInputControl() {
        return this;
    }

    public CapabilityLevel getTextInputControlCapabilityLevel() {
        return CapabilityLevel.HIGH;
    }

    /**
     * Performs a single GET of the keyboard state rather than a lasting subscription, which is why
     * it returns null. Any state other than "hidden", including a missing one, maps to VISIBLE,
     * and missing text becomes an empty string.
     */
    public ServiceSubscription subscribeTextInputStatus(TextInputStatusListener listener) {
        HttpRequest request = new HttpRequest(this, getKeyboardUrl(), null, new ResponseListener<Object>() {
            @Override
            public void onError(ServiceError error) {
                Util.postError(listener, error);
            }

            @Override
            public void onSuccess(Object resp) {
                try {
                    JSONObject content = new JSONObject((String) resp);
                    TextInputStatusInfo.TextInputKeyboardStatus state = content.optString("state").equalsIgnoreCase("hidden")
                            ? TextInputStatusInfo.TextInputKeyboardStatus.HIDDEN
                            : TextInputStatusInfo.TextInputKeyboardStatus.VISIBLE;
                    String text = content.optString("text");
                    TextInputStatusInfo textStatus = new TextInputStatusInfo();
                    textStatus.setContent(text);
                    textStatus.setStatus(state);
                    Util.postSuccess(listener, textStatus);
                } catch (Exception ex) {
                    ServiceError error = new ServiceError("Error with JSON response. Check input string");
                    Util.postError(listener, error);
                }
            }
        });
        request.setHeaders(getAuthHeaders());
        request.setHttpMethod("GET");
        request.send();
        return null;
    }

    /**
     * Sends the user's PIN to /pin/verify with base headers only. In a successful reply the
     * description field is taken as the client token, stored in the config, and then checked with
     * verifyConnection. Any failure returns state to INITIAL through handlePairingFailure.
     */
    @Override
    public void sendPairingKey(String pinCode) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("pin", pinCode);
            HttpRequest request = new HttpRequest(this, getPinVerifyUrl(), payload, new ResponseListener<Object>() {
                @Override
                public void onError(ServiceError error) {
                    handlePairingFailure(error.getMessage());
                }

                @Override
                public void onSuccess(Object object) {
                    try {
                        JSONObject response = new JSONObject((String) object);
                        // The body is parsed first, so an unparsable reply reports the parse error
                        // even when the PIN was empty.
                        if (pinCode.isEmpty()) {
                            handlePairingFailure("Invalid PIN code");
                            return;
                        }
                        String clientToken = response.optString("description", "");
                        if (clientToken.isEmpty()) {
                            handlePairingFailure("Invalid PIN code");
                        } else {
                            getFireTvConfig().setClientToken(clientToken);
                            verifyConnection();
                        }
                    } catch (Exception ex) {
                        handlePairingFailure(ex.getMessage());
                    }
                }
            });
            request.setHeaders(getBaseHeaders());
            request.send();
        } catch (Exception ex) {
            handlePairingFailure(ex.getMessage());
        }
    }

    /**
     * A null message makes notifyPairingFailed pass a null Error, which tells a cancel apart from
     * a failure that has a message.
     */
    @Override
    public void cancelPairing() {
        handlePairingFailure(null);
    }

    public PowerControl getPowerControl() {
        return this;
    }

    public CapabilityLevel getPowerControlCapabilityLevel() {
        return CapabilityLevel.HIGH;
    }

    @Override
    public void powerOff(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.POWER, listener);
    }

    /**
     * POWER_ON and POWER are separate device keys. Both go to the action endpoint.
     */
    public void powerOn(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.POWER_ON, listener);
    }

    public void powerStatus(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    public Launcher getLauncher() {
        return this;
    }

    public CapabilityLevel getLauncherCapabilityLevel() {
        return CapabilityLevel.HIGH;
    }

    /**
     * Posts to /app/<appId> with no payload. On success it builds an App-type LaunchSession that
     * refers to this service and the id. A null or empty id is rejected with notSupported before
     * any request is made.
     */
    public void launchApp(String appId, AppLaunchListener listener) {
        if (appId == null || appId.isEmpty()) {
            Util.postError(listener, ServiceError.notSupported());
            return;
        }
        HttpRequest request = new HttpRequest(this, getAppUrl(appId), null, new ResponseListener<Object>() {
            @Override
            public void onError(ServiceError error) {
                Util.postError(listener, error);
            }

            @Override
            public void onSuccess(Object resp) {
                LaunchSession launchSession = new LaunchSession();
                launchSession.setService(FireTvService.this);
                launchSession.setAppId(appId);
                launchSession.setSessionType(LaunchSession.SessionType.App);
                Util.postSuccess(listener, launchSession);
            }
        });
        request.setHeaders(getAuthHeaders());
        request.send();
    }

    /**
     * The appId argument is not used; a fixed package id is launched instead. The other launch
     * helpers below work the same way with their own ids.
     */
    public void launchAppStore(String appId, AppLaunchListener listener) {
        launchApp("com.amazon.venezia", listener);
    }

    public void launchAmazonPrime(String appId, AppLaunchListener listener) {
        launchApp("com.amazon.avod", listener);
    }

    public void launchAppWithInfo(AppInfo appInfo, AppLaunchListener listener) {
        launchAppWithInfo(appInfo, null, listener);
    }

    /**
     * Only the id from AppInfo reaches launchApp, so params has no effect. A null AppInfo reports
     * notSupported.
     */
    @Override
    public void launchAppWithInfo(AppInfo appInfo, Object params, AppLaunchListener listener) {
        if (appInfo == null) {
            Util.postError(listener, ServiceError.notSupported());
        } else {
            launchApp(appInfo.getId(), listener);
        }
    }

    public void launchBrowser(String appId, AppLaunchListener listener) {
        launchApp("com.amazon.cloud9", listener);
    }

    public void launchHulu(String appId, AppLaunchListener listener) {
        launchApp("com.hulu.plus", listener);
    }

    public void launchNetflix(String appId, AppLaunchListener listener) {
        launchApp("com.netflix.ninja", listener);
    }

    public void launchYouTube(String appId, AppLaunchListener listener) {
        launchYouTube(appId, 0, listener);
    }

    public void launchYouTube(String appId, float startTime, AppLaunchListener listener) {
        launchApp("com.amazon.firetv.youtube", listener);
    }

    @Override
    public void closeApp(LaunchSession launchSession, ResponseListener<Object> listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    /**
     * Expects a JSON array of objects with appId, name and iconArtSmallUri, where missing fields
     * become empty strings. An entry that is not an object makes optJSONObject return null, and
     * the whole list then fails with the generic JSON error.
     */
    @Override
    public void getAppList(AppListListener listener) {
        ResponseListener<Object> appListRequestListener = new ResponseListener<Object>() {
            @Override
            public void onError(ServiceError error) {
                Util.postError(listener, error);
            }

            @Override
            public void onSuccess(Object resp) {
                try {
                    JSONArray array = new JSONArray((String) resp);
                    ArrayList<AppInfo> applications = new ArrayList<>(array.length());
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.optJSONObject(i);
                        String id = object.optString("appId");
                        String name = object.optString("name");
                        String icon = object.optString("iconArtSmallUri");
                        AppInfo appInfo = new AppInfo(id, name);
                        appInfo.setIconURL(icon);
                        applications.add(appInfo);
                    }
                    Util.postSuccess(listener, applications);
                } catch (Exception ex) {
                    ServiceError error = new ServiceError("Error with JSON response. Check input string");
                    Util.postError(listener, error);
                }
            }
        };
        HttpRequest request = new HttpRequest(this, getAppsUrl(), null, appListRequestListener);
        request.setHeaders(getAuthHeaders());
        request.setHttpMethod("GET");
        request.send();
    }

    @Override
    public void getRunningApp(RunningAppListener listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    public void getAppState(LaunchSession launchSession, AppStateListener listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    public ServiceSubscription subscribeRunningApp(RunningAppListener listener) {
        Util.postError(listener, ServiceError.notSupported());
        return null;
    }

    public ServiceSubscription subscribeAppState(LaunchSession launchSession, AppStateListener listener) {
        Util.postError(listener, ServiceError.notSupported());
        return null;
    }

    private static boolean isValidHost(String hostname, SSLSession sslSession) {
        return !TextUtils.isEmpty(hostname);
    }

    /**
     * Navigation shortcuts that delegate to sendKeyCode. ok() maps to ENTER, which shares its
     * device key with CONFIRM.
     */
    @Override
    public void home(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.HOME, listener);
    }

    @Override
    public void up(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_UP, listener);
    }

    @Override
    public void down(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_DOWN, listener);
    }

    @Override
    public void left(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_LEFT, listener);
    }

    @Override
    public void right(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_RIGHT, listener);
    }

    @Override
    public void ok(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.ENTER, listener);
    }

    @Override
    public void back(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.BACK, listener);
    }

    public VolumeControl getVolumeControl() {
        return this;
    }

    public CapabilityLevel getVolumeControlCapabilityLevel() {
        return CapabilityLevel.HIGH;
    }

    public void getVolume(VolumeListener listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    /**
     * Volume control is relative only: up, down and mute go through key codes, while absolute get
     * and set report notSupported.
     */
    public void setVolume(float volume, ResponseListener<Object> listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    public void volumeUp(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.VOLUME_UP, listener);
    }

    public void volumeDown(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.VOLUME_DOWN, listener);
    }

    public ServiceSubscription subscribeVolume(VolumeListener listener) {
        Util.postError(listener, ServiceError.notSupported());
        return null;
    }

    public void getMute(MuteListener listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    public void setMute(boolean isMute, ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.MUTE, listener);
    }

    public void volumeMute(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.MUTE, listener);
    }

    public ServiceSubscription subscribeMute(MuteListener listener) {
        Util.postError(listener, ServiceError.notSupported());
        return null;
    }

    public void channelUp(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    public void channelDown(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    /**
     * Always true, so callers are expected to call connect() before using capabilities that need
     * the client token.
     */
    @Override
    public boolean isConnectable() {
        return true;
    }

    /**
     * True during pairing as well as after it, so any state other than INITIAL counts as
     * connected.
     */
    @Override
    public boolean isConnected() {
        return state != ConnectionState.INITIAL;
    }

    /**
     * Starts the connect sequence asynchronously. The outcome arrives later through listener
     * callbacks (connected, pairing required or failure) posted to the UI thread.
     */
    @Override
    public void connect() {
        // A second call while pairing or connected is ignored with a warning rather than starting
        // a parallel handshake.
        if (state != ConnectionState.INITIAL) {
            Log.w(Util.T, "already connecting; not trying to connect again: " + state);
            return;
        }
        // Swaps in a FireTVServiceConfig with the same UUID and carries the listener over, so
        // getFireTvConfig's cast and token storage work. Nothing else from the old config is
        // copied.
        if (!(config instanceof FireTVServiceConfig)) {
            ServiceConfig.ServiceConfigListener listener = config.getListener();
            this.config = new FireTVServiceConfig(config.getServiceUUID());
            this.config.setListener(listener);
        }
        // Set before the asynchronous probe, so another connect() in the meantime hits the guard
        // above.
        state = ConnectionState.PAIRING;
        HttpRequest request = new HttpRequest(this, getRemoteUrlHttp(), null, new ResponseListener<Object>() {
            @Override
            public void onError(ServiceError error) {
                onConnectFail(error.getMessage());
            }

            @Override
            public void onSuccess(Object resp) {
                // Without a usable token, PIN pairing starts. If building the pairing payload
                // throws, pairing is cancelled and state returns to INITIAL.
                if (!getFireTvConfig().isValidTokenKey()) {
                    try {
                        startPairing();
                    } catch (Exception ex) {
                        cancelPairing();
                    }
                } else {
                    // stored token: verify it
                    verifyConnection();
                }
            }
        });
        request.send();
    }

    /**
     * Attempts to disconnect from the device (closes the voice socket and cancels pending calls)
     */
    @Override
    public void disconnect() {
        // Acts only when the state is not INITIAL, so repeated calls notify only once. Unlike
        // resetSession it keeps the stored client token, so the next connect() verifies the token
        // instead of pairing again.
        if (state != ConnectionState.INITIAL) {
            if (isConnected()) Log.d(Util.T, "attempting to disconnect to " + serviceDescription.getIpAddress());

            // Reset before the teardown, so calls failing because of the cancellation below see
            // the service as disconnected.
            state = ConnectionState.INITIAL;
            if (voiceSocket != null) {
                voiceSocket.cancel();
                voiceSocket = null;
            }
            cancelPendingCalls();
            getHttpClient().dispatcher().executorService().shutdown();
            httpClient = null;
            onClose();
        }
    }

    /**
     * The disconnect notification runs on the UI thread, but state resets immediately, before that
     * notification runs.
     */
    private void onClose() {
        Util.runOnUI(() -> notifyDisconnected());

        state = ConnectionState.INITIAL;
    }

    /**
     * Same pattern as onClose: the failure is reported on the UI thread and state is reset at
     * once, so connect() can be retried.
     */
    private void onConnectFail(String error) {
        Util.runOnUI(() -> notifyConnectFailed(error));

        state = ConnectionState.INITIAL;
    }

    /**
     * Skipped when no listener is registered. The disconnect carries no error object.
     */
    private void notifyDisconnected() {
        if (listener != null) {
            listener.onDisconnect(this, null);
        }
    }

    private void onPairingRequired() {
        Util.runOnUI(() -> notifyPairingRequired());
    }

    private void notifyPairingRequired() {
        if (listener != null) {
            listener.onPairingRequired(this, pairingType, null);
        }
    }

    /**
     * A null or empty message becomes a null Error. Otherwise the message is wrapped in an Error
     * for the listener.
     */
    private void notifyConnectFailed(String error) {
        if (listener != null) {
            Error fault = error != null && !error.isEmpty() ? new Error(error) : null;
            listener.onConnectionFailure(this, fault);
        }
    }

    private void notifyPairingFailed(String error) {
        if (listener != null) {
            Error fault = error != null && !error.isEmpty() ? new Error(error) : null;
            listener.onPairingFailed(this, fault);
        }
    }

    public RemoteVoice getVoiceControl() {
        return this;
    }

    public CapabilityLevel getVoiceControlCapabilityLevel() {
        return CapabilityLevel.HIGH;
    }

    /**
     * Tells the device to begin a voice session with an authenticated request. Audio itself then
     * goes over the WebSocket through sendVoice, and stopVoice ends the session.
     */
    @Override
    public void startVoice(ResponseListener<Object> listener) {
        HttpRequest request = new HttpRequest(this, getVoiceCommandUrl("start"), null, listener);
        request.setHeaders(getAuthHeaders());
        request.send();
    }

    @Override
    public void stopVoice(ResponseListener<Object> listener) {
        HttpRequest request = new HttpRequest(this, getVoiceCommandUrl("stop"), null, listener);
        request.setHeaders(getAuthHeaders());
        request.send();
    }

    /**
     * Sends the raw audio bytes as one binary WebSocket frame and opens the socket if needed.
     * Success only means OkHttp queued the frame: send() returns false when the socket is closing,
     * has failed or its outgoing queue is full.
     */
    @Override
    public void sendVoice(byte[] data, ResponseListener<Object> listener) {
        if (data == null) {
            Util.postError(listener, ServiceError.notSupported());
        } else {
            if (getVoiceWebSocket().send(ByteString.of(data))) {
                Util.postSuccess(listener, null);
            } else {
                Util.postError(listener, ServiceError.generalError());
            }
        }
    }

    /**
     * Opens a wss connection to the device on fixed port 9090, carrying the API key and client
     * token as headers. OkHttp connects asynchronously and queues frames sent before the handshake
     * finishes. The listener clears voiceSocket on close or failure so the next call reconnects.
     */
    public WebSocket getVoiceWebSocket() {
        if (voiceSocket == null) {
            String url = "wss://" + getServiceDescription().getIpAddress() + ":" + 9090 + "/";
            Request request = new Request.Builder().url(url).addHeader("X-Api-Key", getFireTvConfig().getAPIKey()).addHeader("X-Client-Token", getFireTvConfig().getClientToken()).build();

            voiceSocket = getHttpClient().newWebSocket(request, new WebSocketListener() {
                @Override
                public void onClosed(WebSocket webSocket, int code, String reason) {
                    super.onClosed(webSocket, code, reason);
                    voiceSocket = null;
                }

                @Override
                public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                    super.onFailure(webSocket, t, response);
                    voiceSocket = null;
                }
            });
        }
        return voiceSocket;
    }

    /**
     * A new description resets state to INITIAL so connect() can run again against it. It also
     * sets the pairing type to PIN code, which notifyPairingRequired reports to the listener.
     */
    @Override
    public void setServiceDescription(ServiceDescription serviceDescription) {
        super.setServiceDescription(serviceDescription);
        pairingType = PairingType.PIN_CODE;
        state = ConnectionState.INITIAL;
    }
}
