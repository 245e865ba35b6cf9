/*
 * Controls a streaming TV over one WebSocket session on port 8060 by turning the capability
 * interfaces (keys, launcher, media transport, text input, power, channels, inputs) into JSON
 * requests. connect() opens the socket, and the device then sends an authenticate notification.
 * authenticate() answers it; on success queryDeviceInfo() reads the device description, sets the
 * TV-only capabilities, marks the service connected and subscribes to text-edit events. Every
 * request goes through sendCommandWithCallback, which stamps a numeric request-id and parks the
 * callback in pendingCallbacks until handleMessage matches the reply's response-id and removes it.
 * Queries return Base64-encoded XML in content-data, which is decoded and parsed with a SAX
 * handler; unsupported features answer at once with a general error.
 */
package app.airplay;

import android.text.TextUtils;
import android.util.Base64;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.ChannelInfo;
import com.connectsdk.core.ExternalInputInfo;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.TextInputStatusInfo;
import com.connectsdk.core.Util;
import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import app.remote.AppListParser;
import app.remote.ChannelListParser;
import app.remote.PairingChallenge;
import app.remote.RemoteKey;
import app.remote.ScreensaverParser;
import app.remote.SystemInfoParser;

import listeners.ResponseListener;
import command.ServiceError;
import command.ServiceSubscription;
import session.LaunchSession;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;

import capability.Capability;
import capability.ExternalInputControl;
import capability.KeyCode;
import capability.KeyControl;
import capability.Launcher;
import capability.MediaControl;
import capability.MediaPlayer;
import capability.PowerControl;
import capability.TVControl;
import capability.TextInputControl;
import capability.VolumeControl;

/**
 * Every capability getter returns this same instance, so the socket, request counter, callback map
 * and connected flag are shared by all the interfaces implemented here.
 */
public class RokuService extends DeviceService
        implements MediaPlayer, Launcher, MediaControl, KeyControl, TextInputControl, PowerControl, TVControl, VolumeControl, ExternalInputControl{

    /**
     * ECP session socket; all requests are sent over it.
     */
    private WebSocket webSocket = null;

    /**
     * Set only from the device-info reply while connecting. While it is false, updateCapabilities
     * leaves out the volume, channel and external-input capabilities. It keeps its previous value
     * if that query fails.
     */
    private boolean hasTvControls = false;
    /**
     * Single receiver of text-edit notifications. subscribeTextInputStatus replaces it, and the
     * three handleText methods post to whatever it holds when an event arrives.
     */
    private TextInputControl.TextInputStatusListener textStatusListener;

    /**
     * Source of request-id values. It is read and advanced only inside the synchronized
     * sendCommandWithCallback, and disconnect resets it to 0 so each session starts numbering
     * again at "0".
     */
    private int requestCounter = 0;
    /**
     * Maps request-id strings to the callback waiting for that reply. getPendingCallbacks creates
     * it lazily as a concurrent map because caller threads fill it while the socket thread drains
     * it.
     */
    private Map pendingCallbacks;
    /**
     * Built lazily by getHttpClient and dropped by disconnect after its executor is shut down, so
     * each connection gets a fresh client.
     */
    private OkHttpClient httpClient;

    /**
     * Nothing is opened here; the socket is created only when connect() is called.
     */
    public RokuService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    /**
     * Entry point for every text frame from the socket, running on the socket listener's thread.
     * Frames with notify are unsolicited events and frames with response are replies. Any parse
     * error or missing key is swallowed, so a malformed frame is dropped without reaching any
     * listener.
     */
    private void handleMessage(String message) {
        try {
            JSONObject json = new JSONObject(message);
            if (json.has("notify")) {
                String notify = json.getString("notify");
                switch (notify) {
                    // Sent by the device after the socket opens; nothing else completes the
                    // connection until it is answered.
                    case "authenticate":
                        authenticate(json);
                        break;
                    case "textedit-opened":
                        handleTextOpened();
                        break;
                    case "textedit-closed":
                        handleTextClosed();
                        break;
                    case "textedit-changed":
                        handleTextChanged(json);
                        break;
                }
            } else if (json.has("response")) {
                // remove rather than get, so each callback fires at most once; a second reply
                // carrying the same id finds nothing.
                String requestId = json.getString("response-id");
                ResponseListener listener = (ResponseListener) getPendingCallbacks().remove(requestId);
                // Replies to requests sent without a callback (sendCommand, sendText,
                // subscribeTextEvents) were never registered and end here.
                if (listener == null) {
                    return;
                }
                // The status is compared as text. "200" passes the whole reply object to
                // onSuccess; any other value, e.g. "403", becomes ServiceError("403").
                String status = json.getString("status");
                if (status.equalsIgnoreCase("200")) {
                    listener.onSuccess(json);
                } else {
                    listener.onError(new ServiceError(status));
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Fire-and-forget key press: no callback is registered, so the device's reply is ignored.
     */
    private void sendKey(RemoteKey remoteKey) {
        sendKeyWithCallback(remoteKey, null);
    }

    /**
     * A null key, which sendKeyCode produces for unmapped codes, becomes a null command and is
     * rejected in sendKeyPress.
     */
    private void sendKeyWithCallback(RemoteKey remoteKey, final ResponseListener listener) {
        final String command = remoteKey == null ? null : remoteKey.getCommand();
        sendKeyPress(command, listener);
    }

    /**
     * Builds {"request":"key-press","param-key":command}. A null or empty command posts a general
     * error to the listener instead of sending anything.
     */
    private void sendKeyPress(final String command, final ResponseListener listener) {
        if (command == null || command.isEmpty()) {
            Util.postError(listener, ServiceError.generalError());
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("request", "key-press");
            json.put("param-key", command);
            // The listener is wrapped so the reply reaches it on the UI thread rather than on the
            // socket thread.
            sendCommandWithCallback(json, postingTo(listener));
        } catch (Exception ignore) {
        }
    }

    /** Hands the TV's answer to the caller's listener (if any) on the UI thread. */
    private ResponseListener postingTo(final ResponseListener listener) {
        // Returning null for a null listener keeps the request unregistered, so no map entry waits
        // for a reply nobody will read.
        return listener == null ? null : new ResponseListener() {
            @Override
            public void onSuccess(Object response) {
                Util.postSuccess(listener, response);
            }

            @Override
            public void onError(ServiceError error) {
                Util.postError(listener, error);
            }
        };
    }

    /**
     * Passes a null error, so listeners cannot tell a requested disconnect from a socket failure.
     */
    private void notifyDisconnected() {
        if (this.listener != null) {
            this.listener.onDisconnect(this, null);
        }
    }

    /**
     * Same path as sendCommandWithCallback with nothing registered; used where the reply does not
     * matter.
     */
    private void sendCommand(JSONObject json) {
        sendCommandWithCallback(json, null);
    }

    /**
     * Synchronized so that assigning the id, registering the callback and sending happen as one
     * step; two threads can neither take the same id nor interleave frames. The callback is stored
     * before sending because the reply can arrive on the socket thread as soon as send returns.
     * Example: after three successful sends requestCounter is 3, so the next request carries
     * request-id "3".
     */
    private synchronized void sendCommandWithCallback(JSONObject json, final ResponseListener callback) {
        try {
            String requestId = String.valueOf(requestCounter);
            json.put("request-id", requestId);
            if (callback != null) {
                getPendingCallbacks().put(requestId, callback);
            }

            webSocket.send(json.toString());
            // The counter advances only after send returns, so when send throws, the same id is
            // used by the next request.
            requestCounter++;
        } catch (Exception e) {
            // no session (before connect or after disconnect): the request fails at once
            if (callback != null) {
                // onError is called directly on the calling thread, not posted; listeners wrapped
                // by postingTo re-post it to the UI thread.
                callback.onError(ServiceError.generalError());
            }
        }
    }

    /**
     * Asks the device to push text-edit notifications, which handleMessage routes to the
     * handleText methods. It is called only after the service has been marked connected, from
     * every completion path of queryDeviceInfo.
     */
    private void subscribeTextEvents() {
        try {
            JSONObject json = new JSONObject();
            json.put("request", "request-events");
            json.put("param-events", "+textedit-opened,+textedit-closed,+textedit-changed");
            this.sendCommand(json);
        } catch (Exception ignore) {
        }
    }

    /**
     * Reports the field's current text with the keyboard visible and focused. If param-text is
     * missing, the exception is swallowed and no update is posted.
     */
    private void handleTextChanged(JSONObject json) {
        try {
            String message = json.getString("param-text");
            TextInputStatusInfo textStatus = new TextInputStatusInfo();
            textStatus.setContent(message);
            textStatus.setStatus(TextInputStatusInfo.TextInputKeyboardStatus.VISIBLE);
            textStatus.setFocused(true);
            Util.postSuccess(textStatusListener, textStatus);
        } catch (Exception ignore) {
        }
    }

    /**
     * A closed editor is reported as hidden and unfocused, with no content set.
     */
    private void handleTextClosed() {
        TextInputStatusInfo textStatus = new TextInputStatusInfo();
        textStatus.setStatus(TextInputStatusInfo.TextInputKeyboardStatus.HIDDEN);
        textStatus.setFocused(false);
        Util.postSuccess(textStatusListener, textStatus);
    }

    /**
     * An opened editor is reported visible and focused; the text itself arrives later through
     * textedit-changed.
     */
    private void handleTextOpened() {
        TextInputStatusInfo textStatus = new TextInputStatusInfo();
        textStatus.setStatus(TextInputStatusInfo.TextInputKeyboardStatus.VISIBLE);
        textStatus.setFocused(true);
        Util.postSuccess(textStatusListener, textStatus);
    }

    /**
     * Used by discovery to recognise candidate devices, either by the zeroconf service type or by
     * the SSDP search target.
     */
    public static DiscoveryFilter discoveryFilter() {
        // The double-brace idiom creates an anonymous HashMap subclass whose instance initializer
        // fills the two entries.
        return new DiscoveryFilter("Roku", new HashMap() {
            {
                put("zeroconf", "_airplay._tcp.local.");
                put("ssdp", "roku:ecp");
            }
        });
    }

    /**
     * PairingChallenge derives the answer from the notification, and the reply to the authenticate
     * request decides the session. Success moves on to queryDeviceInfo; an error reply tears the
     * socket down through disconnect. If computing the answer or building the request throws,
     * nothing is sent and this path never marks the service connected.
     */
    private void authenticate(JSONObject json) {
        try {
            String response = new PairingChallenge().computeResponse(json);
            JSONObject request = new JSONObject();
            request.put("request", "authenticate");
            request.put("param-response", response);
            sendCommandWithCallback(request, new ResponseListener() {
                @Override
                public void onSuccess(Object response) {
                    handleResponse((JSONObject) response);
                }

                @Override
                public void onError(ServiceError error) {
                    RokuService.this.disconnect();
                }

                public void handleResponse(JSONObject json) {
                    RokuService.this.queryDeviceInfo();
                }
            });
        } catch (Exception ignore) {
        }
    }

    /**
     * Shared answer for every media-playback entry point: all arguments are ignored and the
     * listener receives a general error.
     */
    private void unsupportedMedia(String url, String mimeType, String title, String description, String iconURL, MediaPlayer.PlayMediaListener listener) {
        Util.postError(listener, ServiceError.generalError());
    }

    /**
     * The webSocket == null guard means repeated connect() calls during the handshake cannot open
     * a second socket. The IP comes from the service description. The port in the URL is the same
     * 8060 that setServiceDescription stores, and the protocol header asks for ecp-2.
     */
    private synchronized void connectSocket() {
        if (webSocket == null) {
            final String wsUrl = "ws://" + getServiceDescription().getIpAddress() + ":8060/ecp-session";
            final Request request = new Request.Builder()
                    .url(wsUrl)
                    .addHeader("Sec-WebSocket-Protocol", "ecp-2")
                    .addHeader("Sec-WebSocket-Origin", "Android")
                    .build();
            // newWebSocket returns at once. The handshake runs in the background, and its outcome
            // and frames arrive through webSocketListener.
            webSocket = getHttpClient().newWebSocket(request, webSocketListener);
        }
    }

    /**
     * Walks the app list one app at a time. Each query-icon request is sent from the previous
     * request's callback, so only one icon query is in flight. Apps without an id are skipped, and
     * a failed query or bad data leaves that app without icon bytes. When the iterator runs out,
     * the same list, now carrying icons, is posted. Example: with three apps where the second
     * query fails, the list arrives with icons on the first and third.
     */
    private void fetchAppIcons(final Iterator iterator, final List apps, final Launcher.AppListListener listener) {
        if (!iterator.hasNext()) {
            Util.postSuccess(listener, apps);
            return;
        }
        final AppInfo app = (AppInfo) iterator.next();
        if (app == null || app.getId() == null || app.getId().isEmpty()) {
            fetchAppIcons(iterator, apps, listener);
            return;
        }
        try {
            JSONObject request = new JSONObject();
            request.put("request", "query-icon");
            request.put("param-channel-id", app.getId());

            sendCommandWithCallback(request, new ResponseListener() {
                @Override
                public void onSuccess(Object response) {
                    handleResponse((JSONObject) response);
                }

                @Override
                public void onError(ServiceError error) {
                    fetchAppIcons(iterator, apps, listener);
                }

                public void handleResponse(JSONObject json) {
                    try {
                        // getString throws if content-data is missing, and the catch below treats
                        // that like undecodable data.
                        String encodedData = json.getString("content-data");
                        // Base64.DEFAULT tolerates line breaks inside the encoded payload.
                        byte[] imageBytes = Base64.decode(encodedData, Base64.DEFAULT);
                        app.setIconBytes(imageBytes);
                    } catch (Exception ignore) {
                    } finally {
                        // In finally so the walk moves to the next app whether or not decoding
                        // succeeded.
                        fetchAppIcons(iterator, apps, listener);
                    }
                }
            });
        } catch (Exception ignore) {
            // If building the request throws, the walk still moves on, so the listener still
            // receives the list.
            fetchAppIcons(iterator, apps, listener);
        }
    }

    /**
     * Synchronized lazy creation, so concurrent first calls share a single map.
     */
    private synchronized Map getPendingCallbacks() {
        if (pendingCallbacks == null) {
            pendingCallbacks = new ConcurrentHashMap();
        }
        return pendingCallbacks;
    }

    /**
     * Not synchronized itself; its callers connectSocket and disconnect both hold the instance
     * lock. Both timeouts are 20000 ms, i.e. 20 seconds.
     */
    private OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(20000L, TimeUnit.MILLISECONDS)
                    .readTimeout(20000L, TimeUnit.MILLISECONDS)
                    .build();
        }
        return httpClient;
    }

    /**
     * Final step of connecting. The reply's content-data is Base64 XML parsed by SystemInfoParser.
     * Its is-tv value sets hasTvControls (Boolean.parseBoolean makes anything other than a
     * case-insensitive "true" count as false), and updateCapabilities then publishes the result.
     * Whatever happens (error reply, empty payload, parse failure) the service is still marked
     * connected, listeners are notified and text events are subscribed. A bad device-info answer
     * therefore costs only the TV-only capabilities.
     */
    private void queryDeviceInfo() {
        try {
            JSONObject request = new JSONObject();
            request.put("request", "query-device-info");
            sendCommandWithCallback(request, new ResponseListener() {
                @Override
                public void onSuccess(Object response) {
                    handleResponse((JSONObject) response);
                }

                @Override
                public void onError(ServiceError error) {
                    // On an error reply the service connects anyway; hasTvControls keeps its
                    // previous value and capabilities are not recomputed.
                    RokuService.this.connected = true;
                    RokuService.this.notifyConnected();
                    RokuService.this.subscribeTextEvents();
                }

                public void handleResponse(JSONObject json) {
                    try {
                        String encodedData = json.getString("content-data");
                        String decodedData = new String(Base64.decode(encodedData, Base64.DEFAULT));
                        // This early return still runs the finally block below, so an empty
                        // payload connects without updating capabilities.
                        if (TextUtils.isEmpty(decodedData)) {
                            return;
                        }

                        SAXParserFactory factory = SAXParserFactory.newInstance();
                        InputStream inputStream = new ByteArrayInputStream(decodedData.getBytes(StandardCharsets.UTF_8));
                        SAXParser parser = factory.newSAXParser();
                        SystemInfoParser deviceInfoHandler = new SystemInfoParser();
                        parser.parse(inputStream, deviceInfoHandler);

                        String isTvStr = deviceInfoHandler.getIsTv();
                        if (isTvStr != null) {
                            RokuService.this.hasTvControls = Boolean.parseBoolean(isTvStr);
                        } else {
                            RokuService.this.hasTvControls = false;
                        }
                        updateCapabilities();
                    } catch (Exception ignore) {
                    } finally {
                        // The finally block completes the connection exactly once per device-info
                        // reply, including after the early return and after a parse failure.
                        RokuService.this.connected = true;
                        RokuService.this.notifyConnected();
                        RokuService.this.subscribeTextEvents();
                    }
                }
            });
        } catch (Exception ignore) {
            // Reached only if building the request throws; the service connects without waiting
            // for the device.
            connected = true;
            notifyConnected();
            subscribeTextEvents();
        }
    }

    /**
     * Duration, play-state and position listeners are not supported; every add and remove call
     * just posts a general error to the listener given.
     */
    public void addDurationListener(MediaControl.DurationListener listener) {
        Util.postError(listener, ServiceError.generalError());
    }

    public void addPlayStateListener(MediaControl.PlayStateListener listener) {
        Util.postError(listener, ServiceError.generalError());
    }

    public void addPositionListener(MediaControl.PositionListener listener) {
        Util.postError(listener, ServiceError.generalError());
    }

    /**
     * Navigation and transport methods each map to one RemoteKey and report the device's key-press
     * reply through the listener.
     */
    @Override
    public void back(ResponseListener listener) {
        sendKeyWithCallback(RemoteKey.BACK, listener);
    }

    public void channelDown(ResponseListener listener) {
        sendKeyWithCallback(RemoteKey.CHANNEL_DOWN, listener);
    }

    public void channelUp(ResponseListener listener) {
        sendKeyWithCallback(RemoteKey.CHANNEL_UP, listener);
    }

    /**
     * Closing an app or media is done by pressing Home; the launch session is not consulted.
     */
    @Override
    public void closeApp(LaunchSession launchSession, ResponseListener listener) {
        home(listener);
    }

    @Override
    public void closeInputPicker(LaunchSession launchSession, ResponseListener listener) {
        Util.postError(listener, ServiceError.generalError());
    }

    @Override
    public void closeMedia(LaunchSession launchSession, ResponseListener listener) {
        home(listener);
    }

    /**
     * Returns early once connected; otherwise connectSocket opens the socket unless one already
     * exists. connected becomes true only later, in queryDeviceInfo's completion paths.
     */
    @Override
    public void connect() {
        if (connected) {
            return;
        }
        connectSocket();
    }

    /**
     * Listener passed to the socket in connectSocket()
     */
    private final WebSocketListener webSocketListener = new WebSocketListener() {

        // Any transport failure, including a failed handshake, tears the session down through
        // disconnect, which also notifies the service listener.
        @Override
        public void onFailure(WebSocket socket, Throwable throwable, Response response) {
            super.onFailure(socket, throwable, response);
            RokuService.this.disconnect();
        }

        // Text frames go to handleMessage on this callback's thread; binary frames are not
        // overridden here.
        @Override
        public void onMessage(WebSocket socket, String text) {
            super.onMessage(socket, text);

            handleMessage(text);
        }
    };

    /**
     * Synchronized with the send path, so no request is written while the socket is being torn
     * down. The guard turns a second call into a no-op once the flag is false and the socket is
     * gone. Pending callbacks are dropped rather than failed, so requests still in flight never
     * hear back.
     */
    @Override
    public synchronized void disconnect() {
        if(!connected && webSocket == null){
            return;
        }
        // Ignore repeated calls once already disconnected
        connected = false;
        // Cleared before the socket is cancelled, so a reply that arrives afterwards finds no
        // callback.
        getPendingCallbacks().clear();
        if (webSocket != null) {
            webSocket.cancel();
            webSocket = null;
        }
        // Shutting down the dispatcher's executor stops its threads. Nulling the field makes
        // getHttpClient build a new client on the next connect.
        getHttpClient().dispatcher().executorService().shutdown();
        httpClient = null;
        // Reset so the next session's first request carries request-id "0" again.
        requestCounter = 0;
        // Posted to the UI thread because disconnect may be running on the socket thread, via
        // onFailure or a failed authenticate.
        Util.runOnUI(this::notifyDisconnected);
    }

    /**
     * Flattens MediaInfo into the string overload. Only the first image supplies the icon URL, and
     * a null mediaInfo passes all nulls. Both overloads end in unsupportedMedia, so the listener
     * always gets a general error.
     */
    public void displayImage(MediaInfo mediaInfo, MediaPlayer.PlayMediaListener listener) {
        String url = null;
        String iconURL = null;
        String title = null;
        String desc = null;
        String mimeType = null;

        if (mediaInfo != null) {
            url = mediaInfo.getUrl();
            mimeType = mediaInfo.getMimeType();
            title = mediaInfo.getTitle();
            desc = mediaInfo.getDescription();
            if (mediaInfo.getImages() != null && !mediaInfo.getImages().isEmpty()) {
                iconURL = mediaInfo.getImages().get(0).getUrl();
            }
        }

        displayImage(url, mimeType, title, desc, iconURL, listener);
    }

    public void displayImage(String url, String mimeType, String title, String description, String iconURL, MediaPlayer.PlayMediaListener listener) {
        unsupportedMedia(url, mimeType, title, description, iconURL, listener);
    }

    @Override
    public void down(ResponseListener listener) {
        sendKeyWithCallback(RemoteKey.KEY_DOWN, listener);
    }

    @Override
    public void fastForward(ResponseListener listener) {
        sendKeyWithCallback(RemoteKey.FAST_FORWARD, listener);
    }

    /**
     * TV extras with no device request behind them post a general error immediately.
     */
    public void get3DEnabled(TVControl.ThreeDListener listener) {
        Util.postError(listener, ServiceError.generalError());
    }

    /**
     * Sends query-apps. A reply with Base64 XML is parsed by AppListParser, and the resulting list
     * goes to fetchAppIcons, which posts it once every icon query has finished. An empty payload
     * or a parse failure posts a general error, and an error reply is forwarded unchanged.
     */
    @Override
    public void getAppList(final Launcher.AppListListener listener) {
        try {
            JSONObject request = new JSONObject();
            request.put("request", "query-apps");
            sendCommandWithCallback(request, new ResponseListener() {
                @Override
                public void onSuccess(Object response) {
                    handleResponse((JSONObject) response);
                }

                @Override
                public void onError(ServiceError error) {
                    Util.postError(listener, error);
                }

                public void handleResponse(JSONObject json) {
                    try {
                        String encodedData = json.getString("content-data");
                        String decodedData = new String(Base64.decode(encodedData, Base64.DEFAULT));
                        if (TextUtils.isEmpty(decodedData)) {
                            Util.postError(listener, ServiceError.generalError());
                            return;
                        }

                        SAXParserFactory factory = SAXParserFactory.newInstance();
                        InputStream inputStream = new ByteArrayInputStream(decodedData.getBytes(StandardCharsets.UTF_8));
                        SAXParser parser = factory.newSAXParser();
                        AppListParser appListHandler = new AppListParser();
                        parser.parse(inputStream, appListHandler);

                        List apps = appListHandler.getApps();
                        // The same list is both iterated and finally posted, so icon bytes set
                        // during the walk appear in what the listener receives.
                        fetchAppIcons(apps.iterator(), apps, listener);
                    } catch (Exception ignore) {
                        Util.postError(listener, ServiceError.generalError());
                    }
                }
            });
        } catch (Exception ignore) {
        }
    }

    public void getAppState(LaunchSession launchSession, Launcher.AppStateListener listener) {
        Util.postError(listener, ServiceError.generalError());
    }

    /**
     * A null listener returns before anything is sent. The reply is parsed by ChannelListParser,
     * and bad or empty payloads post a general error.
     */
    public void getChannelList(final TVControl.ChannelListListener listener) {
        if (listener == null) {
            return;
        }
        try {
            JSONObject request = new JSONObject();
            request.put("request", "query-tv-channels-ex");

            sendCommandWithCallback(request, new ResponseListener() {
                @Override
                public void onSuccess(Object response) {
                    handleResponse((JSONObject) response);
                }

                @Override
                public void onError(ServiceError error) {
                    Util.postError(listener, error);
                }

                public void handleResponse(JSONObject json) {
                    try {
                        String encodedData = json.getString("content-data");
                        String decodedData = new String(Base64.decode(encodedData, Base64.DEFAULT));

                        if (TextUtils.isEmpty(decodedData)) {
                            Util.postError(listener, ServiceError.generalError());
                            return;
                        }

                        SAXParserFactory factory = SAXParserFactory.newInstance();
                        InputStream inputStream = new ByteArrayInputStream(decodedData.getBytes(StandardCharsets.UTF_8));
                        SAXParser parser = factory.newSAXParser();
                        ChannelListParser channelListHandler = new ChannelListParser();
                        parser.parse(inputStream, channelListHandler);

                        List channels = channelListHandler.getChannels();
                        // A null list from the parser is treated like an empty one; both post an
                        // error whose ServiceError is null, unlike the general error used for bad
                        // payloads.
                        if (channels == null || channels.isEmpty()) {
                            Util.postError(listener, null);
                        } else {
                            Util.postSuccess(listener, channels);
                        }
                    } catch (Exception ignore) {
                        Util.postError(listener, ServiceError.generalError());
                    }
                }
            });
        } catch (Exception ignore) {
        }
    }

    public void getCurrentChannel(TVControl.CurrentChannelListener listener) {
        Util.postError(listener, ServiceError.generalError());
    }

    /**
     * Each capability getter returns this instance, and each level getter reports HIGH.
     */
    public ExternalInputControl getExternalInput() {
        return this;
    }

    public Capability.CapabilityLevel getExternalInputControlPriorityLevel() {
        return Capability.CapabilityLevel.HIGH;
    }

    /**
     * Returns a fixed list of six inputs without asking the device. Each input carries the KeyCode
     * that setExternalInput later sends. A null listener returns at once.
     */
    public void getExternalInputList(ExternalInputControl.ExternalInputListListener listener) {
        if (listener == null) {
            return;
        }
        List inputs = new ArrayList();

        ExternalInputInfo tv = new ExternalInputInfo(KeyCode.TV_ANTENNA_CABLE);
        tv.setName("TV");
        inputs.add(tv);

        ExternalInputInfo av = new ExternalInputInfo(KeyCode.AV1);
        av.setName("AV");
        inputs.add(av);

        ExternalInputInfo hdmi1 = new ExternalInputInfo(KeyCode.HDMI1);
        hdmi1.setName("HDMI");
        inputs.add(hdmi1);

        ExternalInputInfo hdmi2 = new ExternalInputInfo(KeyCode.HDMI2);
        hdmi2.setName("HDMI2");
        inputs.add(hdmi2);

        ExternalInputInfo hdmi3 = new ExternalInputInfo(KeyCode.HDMI3);
        hdmi3.setName("HDMI3");
        inputs.add(hdmi3);

        ExternalInputInfo hdmi4 = new ExternalInputInfo(KeyCode.HDMI4);
        hdmi4.setName("HDMI4");
        inputs.add(hdmi4);

        // Called directly on the caller's thread, not posted like the other results.
        listener.onSuccess(inputs);
    }

    public KeyControl getKeyControl() {
        return this;
    }

    public Capability.CapabilityLevel getKeyControlCapabilityLevel() {
        return Capability.CapabilityLevel.HIGH;
    }

    public Launcher getLauncher() {
        return this;
    }

    public Capability.CapabilityLevel getLauncherCapabilityLevel() {
        return Capability.CapabilityLevel.HIGH;
    }

    public MediaControl getMediaControl() {
        return this;
    }

    public Capability.CapabilityLevel getMediaControlCapabilityLevel() {
        return Capability.CapabilityLevel.HIGH;
    }

    public void getMediaInfo(MediaPlayer.MediaInfoListener listener) {
        Util.postError(listener, ServiceError.generalError());
    }

    public MediaPlayer getMediaPlayer() {
        return this;
    }

    public Capability.CapabilityLevel getMediaPlayerCapabilityLevel() {
        return Capability.CapabilityLevel.HIGH;
    }

    public void getMute(VolumeControl.MuteListener listener) {
        Util.postError(listener, ServiceError.generalError());
    }

    public PowerControl getPowerControl() {
        return this;
    }

    public Capability.CapabilityLevel getPowerControlCapabilityLevel() {
        return Capability.CapabilityLevel.HIGH;
    }

    /**
     * Dispatches on the capability class. VolumeControl is answered with the TV-control level, and
     * any class not listed is NOT_SUPPORTED. Since every listed level is HIGH, the result is
     * either HIGH or NOT_SUPPORTED.
     */
    @Override
    public Capability.CapabilityLevel getPriorityLevel(Class<? extends Capability> clazz) {
        if (clazz.equals(MediaPlayer.class)) {
            return getMediaPlayerCapabilityLevel();
        } else if (clazz.equals(MediaControl.class)) {
            return getMediaControlCapabilityLevel();
        } else if (clazz.equals(Launcher.class)) {
            return getLauncherCapabilityLevel();
        } else if (clazz.equals(TextInputControl.class)) {
            return getTextInputControlCapabilityLevel();
        } else if (clazz.equals(KeyControl.class)) {
            return getKeyControlCapabilityLevel();
        } else if (clazz.equals(PowerControl.class)) {
            return getPowerControlCapabilityLevel();
        } else if (clazz.equals(TVControl.class)) {
            return getTVControlCapabilityLevel();
        } else if (clazz.equals(VolumeControl.class)) {
            return getTVControlCapabilityLevel();
        } else if (clazz.equals(ExternalInputControl.class)) {
            return getExternalInputControlPriorityLevel();
        }
        return Capability.CapabilityLevel.NOT_SUPPORTED;
    }

    public void getProgramInfo(TVControl.ProgramInfoListener listener) {
        Util.postError(listener, ServiceError.generalError());
    }

    public void getProgramList(TVControl.ProgramListListener listener) {
        Util.postError(listener, ServiceError.generalError());
    }

    /**
     * Sends query-active-app and parses the reply with ScreensaverParser, whose result is posted
     * as the running AppInfo. optString with an empty default turns a missing content-data into a
     * general error rather than an exception. Every failure path, including a throw while building
     * the request, posts a general error.
     */
    @Override
    public void getRunningApp(final Launcher.RunningAppListener listener) {
        if (listener == null) {
            return;
        }
        try {
            JSONObject request = new JSONObject();
            request.put("request", "query-active-app");

            sendCommandWithCallback(request, new ResponseListener() {
                @Override
                public void onSuccess(Object response) {
                    handleResponse((JSONObject) response);
                }

                @Override
                public void onError(ServiceError error) {
                    Util.postError(listener, error);
                }

                public void handleResponse(JSONObject json) {
                    try {
                        String encodedData = json.optString("content-data", "");
                        if (encodedData.isEmpty()) {
                            Util.postError(listener, ServiceError.generalError());
                            return;
                        }

                        // The bytes are decoded explicitly as UTF-8 and re-encoded as UTF-8 for
                        // the parser, so non-ASCII names keep their characters.
                        String decodedData = new String(Base64.decode(encodedData, Base64.DEFAULT), StandardCharsets.UTF_8);
                        InputStream inputStream = new ByteArrayInputStream(decodedData.getBytes(StandardCharsets.UTF_8));
                        SAXParserFactory factory = SAXParserFactory.newInstance();
                        SAXParser parser = factory.newSAXParser();
                        ScreensaverParser screensaverHandler = new ScreensaverParser();
                        parser.parse(inputStream, screensaverHandler);

                        // A null result, meaning nothing usable was parsed, becomes a general
                        // error.
                        AppInfo appInfo = screensaverHandler.getResult();
                        if (appInfo != null) {
                            Util.postSuccess(listener, appInfo);
                        } else {
                            Util.postError(listener, ServiceError.generalError());
                        }
                    } catch (Exception ignore) {
                        Util.postError(listener, ServiceError.generalError());
                    }
                }
            });
        } catch (Exception ignore) {
            Util.postError(listener, ServiceError.generalError());
        }
    }

    public TVControl getTVControl() {
        return this;
    }

    public Capability.CapabilityLevel getTVControlCapabilityLevel() {
        return Capability.CapabilityLevel.HIGH;
    }

    public TextInputControl getTextInputControl() {
        return this;
    }

    public Capability.CapabilityLevel getTextInputControlCapabilityLevel() {
        return Capability.CapabilityLevel.HIGH;
    }

    public void getVolume(VolumeControl.VolumeListener listener) {
        Util.postError(listener, ServiceError.generalError());
    }

    public VolumeControl getVolumeControl() {
        return this;
    }

    public Capability.CapabilityLevel getVolumeControlCapabilityLevel() {
        return Capability.CapabilityLevel.HIGH;
    }

    @Override
    public void home(ResponseListener listener) {
        sendKeyWithCallback(RemoteKey.HOME, listener);
    }

    public void info(ResponseListener listener) {
        sendKeyWithCallback(RemoteKey.INFO, listener);
    }

    public void instantReplay(ResponseListener listener) {
        sendKeyWithCallback(RemoteKey.REPEAT, listener);
    }

    /**
     * Always true: commands work only after connect() has been called.
     */
    @Override
    public boolean isConnectable() {
        return true;
    }

    /**
     * Mirrors the flag set at the end of queryDeviceInfo and cleared by disconnect.
     */
    @Override
    public boolean isConnected() {
        return connected;
    }

    /**
     * The fixed-app launchers ignore contentId and launch a hard-coded channel id through
     * launchAppWithInfo.
     */
    public void launchAmazonPrime(String contentId, Launcher.AppLaunchListener listener) {
        launchAppWithInfo(new AppInfo("13"), listener);
    }

    /**
     * A null id is rejected with error code 0; an empty id is passed through to the device.
     */
    public void launchApp(String appId, Launcher.AppLaunchListener listener) {
        if (appId == null) {
            Util.postError(listener, new ServiceError(0, "Must supply a valid app id", null));
            return;
        }
        AppInfo appInfo = new AppInfo();
        appInfo.setId(appId);
        launchAppWithInfo(appInfo, listener);
    }

    /**
     * Ignores appId and launches a fixed channel id.
     */
    public void launchAppStore(String appId, Launcher.AppLaunchListener listener) {
        launchAppWithInfo(new AppInfo("11"), listener);
    }

    public void launchAppWithInfo(AppInfo appInfo, Launcher.AppLaunchListener listener) {
        launchAppWithInfo(appInfo, null, listener);
    }

    /**
     * Sends {"request":"launch","param-channel-id":id}; params is not used. On a "200" reply a
     * RokuLaunchSession carrying this service, the app id, the app name and type App is posted,
     * and an error reply is forwarded. A missing AppInfo or id is rejected with code -1, with the
     * AppInfo itself as the payload.
     */
    @Override
    public void launchAppWithInfo(final AppInfo appInfo, Object params, final Launcher.AppLaunchListener listener) {
        if (appInfo == null || appInfo.getId() == null) {
            Util.postError(listener, new ServiceError(-1, "Cannot launch app without valid AppInfo object", appInfo));
            return;
        }
        try {
            JSONObject request = new JSONObject();
            request.put("request", "launch");
            request.put("param-channel-id", appInfo.getId());

            sendCommandWithCallback(request, new ResponseListener() {
                @Override
                public void onSuccess(Object response) {
                    handleResponse((JSONObject) response);
                }

                @Override
                public void onError(ServiceError error) {
                    Util.postError(listener, error);
                }

                public void handleResponse(JSONObject json) {
                    RokuLaunchSession launchSession = new RokuLaunchSession();
                    launchSession.setService(RokuService.this);
                    launchSession.setAppId(appInfo.getId());
                    launchSession.setAppName(appInfo.getName());
                    launchSession.setSessionType(LaunchSession.SessionType.App);
                    Util.postSuccess(listener, launchSession);
                }
            });
        } catch (Exception ignore) {
        }
    }

    /**
     * Browser launch is not supported and posts a general error; launchInputPicker below behaves
     * the same.
     */
    public void launchBrowser(String url, Launcher.AppLaunchListener listener) {
        Util.postError(listener, ServiceError.generalError());
    }

    public void launchHulu(String contentId, Launcher.AppLaunchListener listener) {
        launchAppWithInfo(new AppInfo("2285"), listener);
    }

    public void launchInputPicker(Launcher.AppLaunchListener listener) {
        Util.postError(listener, ServiceError.generalError());
    }

    public void launchNetflix(String contentId, Launcher.AppLaunchListener listener) {
        launchAppWithInfo(new AppInfo("12"), listener);
    }

    /**
     * Delegates with start time 0; the second overload ignores both contentId and startTime.
     */
    public void launchYouTube(String contentId, Launcher.AppLaunchListener listener) {
        launchYouTube(contentId, 0, listener);
    }

    public void launchYouTube(String contentId, float startTime, Launcher.AppLaunchListener listener) {
        launchAppWithInfo(new AppInfo("837"), listener);
    }

    @Override
    public void left(ResponseListener listener) {
        sendKeyWithCallback(RemoteKey.KEY_LEFT, listener);
    }

    /**
     * Rebuilds the whole capability list on each call and hands it to setCapabilities. The base
     * set is always present. Volume, channel and external-input entries are added only when
     * hasTvControls is true, so a device reporting is-tv false lacks, for example,
     * "TVControl.Channel.List".
     */
    @Override
    protected void updateCapabilities() {
        List capabilities = new ArrayList();

        capabilities.add("KeyControl.Up");
        capabilities.add("KeyControl.Down");
        capabilities.add("KeyControl.Left");
        capabilities.add("KeyControl.Right");
        capabilities.add("KeyControl.OK");
        capabilities.add("KeyControl.Back");
        capabilities.add("KeyControl.Home");
        capabilities.add("KeyControl.PowerOff");
        capabilities.add("KeyControl.InstantReplay");
        capabilities.add("KeyControl.SendKey");

        capabilities.add("Launcher.App");
        capabilities.add("Launcher.App.Params");
        capabilities.add("Launcher.App.List");
        capabilities.add("Launcher.AppStore");
        capabilities.add("Launcher.AppStore.Params");
        capabilities.add("Launcher.App.Close");
        capabilities.add("Launcher.RunningApp");

        capabilities.add("MediaControl.FastForward");
        capabilities.add("MediaControl.Rewind");
        capabilities.add("MediaControl.Play");
        capabilities.add("MediaControl.Pause");
        capabilities.add("MediaControl.Stop");

        capabilities.add("TextInputControl.Send");
        capabilities.add("TextInputControl.Delete");
        capabilities.add("TextInputControl.Enter");

        // hasTvControls must already be set when this runs; queryDeviceInfo sets it and then calls
        // here.
        if (hasTvControls) {
            capabilities.add("KeyControl.VolumeMute");
            capabilities.add("KeyControl.VolumeUp");
            capabilities.add("KeyControl.VolumeDown");

            capabilities.add("KeyControl.ChannelUp");
            capabilities.add("KeyControl.ChannelDown");

            capabilities.add("TVControl.Channel.Get");
            capabilities.add("TVControl.Channel.Set");
            capabilities.add("TVControl.Channel.Up");
            capabilities.add("TVControl.Channel.Down");
            capabilities.add("TVControl.Channel.List");

            capabilities.add("ExternalInputControl.List");
            capabilities.add("ExternalInputControl.Set");
        }

        capabilities.add("PowerControl.Off");
        capabilities.add("PowerControl.On");

        setCapabilities(capabilities);
    }

    /**
     * Track skipping is not supported; next and previous post a general error.
     */
    public void next(ResponseListener listener) {
        Util.postError(listener, ServiceError.generalError());
    }

    @Override
    public void ok(ResponseListener listener) {
        sendKeyWithCallback(RemoteKey.CONFIRM, listener);
    }

    public void pause(ResponseListener listener) {
        sendKeyWithCallback(RemoteKey.PAUSE, listener);
    }

    public void play(ResponseListener listener) {
        sendKeyWithCallback(RemoteKey.PLAY, listener);
    }

    public void playMedia(String url, String mimeType, String title, String description, String iconURL, boolean shouldLoop, MediaPlayer.PlayMediaListener listener) {
        unsupportedMedia(url, mimeType, title, description, iconURL, listener);
    }

    /**
     * Flattens MediaInfo the same way as displayImage. shouldLoop is passed along, but
     * unsupportedMedia ignores it and posts a general error.
     */
    public void playMedia(MediaInfo mediaInfo, boolean shouldLoop, MediaPlayer.PlayMediaListener listener) {
        String url = null;
        String iconURL = null;
        String title = null;
        String desc = null;
        String mimeType = null;

        if (mediaInfo != null) {
            url = mediaInfo.getUrl();
            mimeType = mediaInfo.getMimeType();
            title = mediaInfo.getTitle();
            desc = mediaInfo.getDescription();
            if (mediaInfo.getImages() != null && !mediaInfo.getImages().isEmpty()) {
                iconURL = mediaInfo.getImages().get(0).getUrl();
            }
        }

        playMedia(url, mimeType, title, desc, iconURL, shouldLoop, listener);
    }

    /**
     * Power off and on are single key presses. The listener gets the key-press reply, not a power
     * state; powerStatus queries that.
     */
    @Override
    public void powerOff(ResponseListener listener) {
        sendKeyWithCallback(RemoteKey.POWER, listener);
    }

    public void powerOn(ResponseListener listener) {
        sendKeyWithCallback(RemoteKey.POWER_ON, listener);
    }

    /**
     * Queries device info like the connect path but reads the power-mode field. "PowerOn" in any
     * letter case maps to ActivePowerStatus, and any other value maps to OffPowerStatus. A missing
     * value posts an error whose ServiceError is null. Unlike queryDeviceInfo, it touches neither
     * capabilities nor connection state.
     */
    public void powerStatus(final ResponseListener listener) {
        try {
            JSONObject request = new JSONObject();
            request.put("request", "query-device-info");
            sendCommandWithCallback(request, new ResponseListener() {
                @Override
                public void onSuccess(Object response) {
                    handleResponse((JSONObject) response);
                }

                @Override
                public void onError(ServiceError error) {
                    Util.postError(listener, error);
                }

                public void handleResponse(JSONObject json) {
                    try {
                        String encodedData = json.getString("content-data");
                        String decodedData = new String(Base64.decode(encodedData, Base64.DEFAULT));
                        if (TextUtils.isEmpty(decodedData)) {
                            Util.postError(listener, ServiceError.generalError());
                            return;
                        }

                        SAXParserFactory factory = SAXParserFactory.newInstance();
                        InputStream inputStream = new ByteArrayInputStream(decodedData.getBytes(StandardCharsets.UTF_8));
                        SAXParser parser = factory.newSAXParser();
                        SystemInfoParser deviceInfoHandler = new SystemInfoParser();
                        parser.parse(inputStream, deviceInfoHandler);

                        String powerMode = deviceInfoHandler.getPowerMode();
                        if (powerMode != null) {
                            if (powerMode.equalsIgnoreCase("poweron")) {
                                Util.postSuccess(listener, PowerControl.PowerStatus.ActivePowerStatus);
                            } else {
                                Util.postSuccess(listener, PowerControl.PowerStatus.OffPowerStatus);
                            }
                        } else {
                            Util.postError(listener, null);
                        }
                    } catch (Exception ignore) {
                        Util.postError(listener, ServiceError.generalError());
                    }
                }
            });
        } catch (Exception ignore) {
            Util.postError(listener, ServiceError.generalError());
        }
    }

    public void previous(ResponseListener listener) {
        Util.postError(listener, ServiceError.generalError());
    }

    public void removeDurationListener(MediaControl.DurationListener listener) {
        Util.postError(listener, ServiceError.generalError());
    }

    public void removePlayStateListener(MediaControl.PlayStateListener listener) {
        Util.postError(listener, ServiceError.generalError());
    }

    public void removePositionListener(MediaControl.PositionListener listener) {
        Util.postError(listener, ServiceError.generalError());
    }

    @Override
    public void rewind(ResponseListener listener) {
        sendKeyWithCallback(RemoteKey.REWIND, listener);
    }

    @Override
    public void right(ResponseListener listener) {
        sendKeyWithCallback(RemoteKey.KEY_RIGHT, listener);
    }

    /**
     * Seeking and absolute volume have no key equivalent and post a general error.
     */
    public void seek(long position, ResponseListener listener) {
        Util.postError(listener, ServiceError.generalError());
    }

    /**
     * Text-editing keys go out without a listener, so their replies are ignored.
     */
    @Override
    public void sendDelete() {
        sendKey(RemoteKey.BACKSPACE);
    }

    public void sendEnter() {
        sendKey(RemoteKey.ENTER);
    }

    /**
     * Translates each KeyCode to the RemoteKey of the same name. Any code not listed falls to the
     * default, and the resulting null key makes sendKeyPress post a general error. A null keyCode
     * throws when the switch reads it.
     */
    @Override
    public void sendKeyCode(KeyCode keyCode, ResponseListener listener) {
        RemoteKey rk;
        switch (keyCode) {
            case POWER: {
                rk = RemoteKey.POWER;
                break;
            }
            case POWER_ON: {
                rk = RemoteKey.POWER_ON;
                break;
            }
            case ENTER: {
                rk = RemoteKey.ENTER;
                break;
            }
            case CONFIRM: {
                rk = RemoteKey.CONFIRM;
                break;
            }
            case KEY_LEFT: {
                rk = RemoteKey.KEY_LEFT;
                break;
            }
            case KEY_RIGHT: {
                rk = RemoteKey.KEY_RIGHT;
                break;
            }
            case KEY_UP: {
                rk = RemoteKey.KEY_UP;
                break;
            }
            case KEY_DOWN: {
                rk = RemoteKey.KEY_DOWN;
                break;
            }
            case HOME: {
                rk = RemoteKey.HOME;
                break;
            }
            case BACK: {
                rk = RemoteKey.BACK;
                break;
            }
            case PLAY: {
                rk = RemoteKey.PLAY;
                break;
            }
            case PAUSE: {
                rk = RemoteKey.PAUSE;
                break;
            }
            case FAST_FORWARD: {
                rk = RemoteKey.FAST_FORWARD;
                break;
            }
            case REWIND: {
                rk = RemoteKey.REWIND;
                break;
            }
            case STOP: {
                rk = RemoteKey.STOP;
                break;
            }
            case VOLUME_UP: {
                rk = RemoteKey.VOLUME_UP;
                break;
            }
            case VOLUME_DOWN: {
                rk = RemoteKey.VOLUME_DOWN;
                break;
            }
            case MUTE: {
                rk = RemoteKey.MUTE;
                break;
            }
            case CHANNEL_UP: {
                rk = RemoteKey.CHANNEL_UP;
                break;
            }
            case CHANNEL_DOWN: {
                rk = RemoteKey.CHANNEL_DOWN;
                break;
            }
            case FIND_REMOTE: {
                rk = RemoteKey.FIND_REMOTE;
                break;
            }
            case INFO: {
                rk = RemoteKey.INFO;
                break;
            }
            case HDMI1: {
                rk = RemoteKey.HDMI1;
                break;
            }
            case HDMI2: {
                rk = RemoteKey.HDMI2;
                break;
            }
            case HDMI3: {
                rk = RemoteKey.HDMI3;
                break;
            }
            case HDMI4: {
                rk = RemoteKey.HDMI4;
                break;
            }
            case TV_ANTENNA_CABLE: {
                rk = RemoteKey.TV_ANTENNA_CABLE;
                break;
            }
            case AV1: {
                rk = RemoteKey.AV1;
                break;
            }
            case SEARCH: {
                rk = RemoteKey.SEARCH;
                break;
            }
            case REPEAT: {
                rk = RemoteKey.REPEAT;
                break;
            }
            case LITERAL: {
                rk = RemoteKey.LITERAL;
                break;
            }
            case BACKSPACE: {
                rk = RemoteKey.BACKSPACE;
                break;
            }
            case GUIDE: {
                rk = RemoteKey.GUIDE;
                break;
            }
            case CLOSED_CAPTION: {
                rk = RemoteKey.CLOSED_CAPTION;
                break;
            }
            case NUM_0: {
                rk = RemoteKey.NUM_0;
                break;
            }
            case NUM_1: {
                rk = RemoteKey.NUM_1;
                break;
            }
            case NUM_2: {
                rk = RemoteKey.NUM_2;
                break;
            }
            case NUM_3: {
                rk = RemoteKey.NUM_3;
                break;
            }
            case NUM_4: {
                rk = RemoteKey.NUM_4;
                break;
            }
            case NUM_5: {
                rk = RemoteKey.NUM_5;
                break;
            }
            case NUM_6: {
                rk = RemoteKey.NUM_6;
                break;
            }
            case NUM_7: {
                rk = RemoteKey.NUM_7;
                break;
            }
            case NUM_8: {
                rk = RemoteKey.NUM_8;
                break;
            }
            case NUM_9: {
                rk = RemoteKey.NUM_9;
                break;
            }
            case DOT: {
                rk = RemoteKey.DOT;
                break;
            }
            case RED: {
                rk = RemoteKey.RED;
                break;
            }
            case YELLOW: {
                rk = RemoteKey.YELLOW;
                break;
            }
            case GREEN: {
                rk = RemoteKey.GREEN;
                break;
            }
            case BLUE: {
                rk = RemoteKey.BLUE;
                break;
            }
            // A new KeyCode value needs a case above, or it is rejected here.
            default: {
                rk = null;
                break;
            }
        }
        sendKeyWithCallback(rk, listener);
    }

    /**
     * Separate press and release are not supported; only complete key presses through sendKeyCode.
     */
    @Override
    public void sendPressKeyCode(KeyCode keyCode, ResponseListener listener) {
        Util.postError(listener, ServiceError.generalError());
    }

    @Override
    public void sendReleaseKeyCode(KeyCode keyCode, ResponseListener listener) {
        Util.postError(listener, ServiceError.generalError());
    }

    /**
     * Sends the whole input as one key-press whose key is the LITERAL command followed directly by
     * the text. Null or empty input sends nothing. There is no listener, so failures are silent.
     */
    @Override
    public void sendText(String input) {
        if (input == null || input.isEmpty()) {
            return;
        }
        try {
            String command = RemoteKey.LITERAL.getCommand() + input;
            JSONObject json = new JSONObject();
            json.put("request", "key-press");
            json.put("param-key", command);
            sendCommand(json);
        } catch (Exception ignore) {
        }
    }

    public void set3DEnabled(boolean enable, ResponseListener listener) {
        Util.postError(listener, ServiceError.generalError());
    }

    /**
     * Launches the tvinput.dtv channel. With a channel number, a params object holding it under ch
     * is serialised to a JSON string in param-params; for example, number "7" gives {"ch":"7"}.
     * Without a number the same input is launched with no channel chosen. The reply reaches the
     * listener through postingTo.
     */
    public void setChannel(ChannelInfo channelInfo, ResponseListener listener) {
        try {
            if (channelInfo != null && channelInfo.getNumber() != null) {
                JSONObject request = new JSONObject();
                request.put("request", "launch");
                // Both branches use the same channel id; only the optional params differ.
                request.put("param-channel-id", "tvinput.dtv");
                JSONObject params = new JSONObject();
                params.put("ch", channelInfo.getNumber());
                request.put("param-params", params.toString());
                sendCommandWithCallback(request, postingTo(listener));
            } else {
                JSONObject request = new JSONObject();
                request.put("request", "launch");
                request.put("param-channel-id", "tvinput.dtv");
                sendCommandWithCallback(request, postingTo(listener));
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * A null input returns without calling the listener. Otherwise the input's KeyCode goes
     * through sendKeyCode, so only codes mapped there work.
     */
    public void setExternalInput(ExternalInputInfo input, ResponseListener listener) {
        if (input == null) {
            return;
        }
        sendKeyCode(input.getKeyCode(), listener);
    }

    /**
     * isMute is ignored. The mute key toggles, so the result depends on the TV's current state.
     */
    public void setMute(boolean isMute, ResponseListener listener) {
        volumeMute(listener);
    }

    /**
     * Forces port 8060 on every description set, the same port used in the socket URL.
     */
    @Override
    public void setServiceDescription(ServiceDescription serviceDescription) {
        super.setServiceDescription(serviceDescription);
        if (this.serviceDescription != null) {
            this.serviceDescription.setPort(8060);
        }
    }

    public void setVolume(float volume, ResponseListener listener) {
        Util.postError(listener, ServiceError.generalError());
    }

    public void stop(ResponseListener listener) {
        sendKeyWithCallback(RemoteKey.STOP, listener);
    }

    /**
     * Unsupported subscriptions post a general error and return null, so callers get no handle to
     * unsubscribe.
     */
    public ServiceSubscription subscribe3DEnabled(TVControl.ThreeDListener listener) {
        Util.postError(listener, ServiceError.generalError());
        return null;
    }

    public ServiceSubscription subscribeAppState(LaunchSession launchSession, Launcher.AppStateListener listener) {
        Util.postError(listener, ServiceError.generalError());
        return null;
    }

    public ServiceSubscription subscribeCurrentChannel(TVControl.CurrentChannelListener listener) {
        Util.postError(listener, ServiceError.generalError());
        return null;
    }

    public ServiceSubscription subscribeMediaInfo(MediaPlayer.MediaInfoListener listener) {
        Util.postError(listener, ServiceError.generalError());
        return null;
    }

    public ServiceSubscription subscribeMute(VolumeControl.MuteListener listener) {
        Util.postError(listener, ServiceError.generalError());
        return null;
    }

    public ServiceSubscription subscribePlayState(MediaControl.PlayStateListener listener) {
        Util.postError(listener, ServiceError.generalError());
        return null;
    }

    public ServiceSubscription subscribeProgramInfo(TVControl.ProgramInfoListener listener) {
        Util.postError(listener, ServiceError.generalError());
        return null;
    }

    public ServiceSubscription subscribeProgramList(TVControl.ProgramListListener listener) {
        Util.postError(listener, ServiceError.generalError());
        return null;
    }

    public ServiceSubscription subscribeRunningApp(Launcher.RunningAppListener listener) {
        Util.postError(listener, ServiceError.generalError());
        return null;
    }

    /**
     * Stores the listener without sending any request; text events flow only because
     * subscribeTextEvents ran during connect. A later call replaces the earlier listener, and the
     * method returns null.
     */
    public ServiceSubscription subscribeTextInputStatus(TextInputControl.TextInputStatusListener listener) {
        textStatusListener = listener;
        return null;
    }

    public ServiceSubscription subscribeVolume(VolumeControl.VolumeListener listener) {
        Util.postError(listener, ServiceError.generalError());
        return null;
    }

    @Override
    public void up(ResponseListener listener) {
        sendKeyWithCallback(RemoteKey.KEY_UP, listener);
    }

    /**
     * Volume keys change the level step by step without reporting it.
     */
    public void volumeDown(ResponseListener listener) {
        sendKeyWithCallback(RemoteKey.VOLUME_DOWN, listener);
    }

    public void volumeMute(ResponseListener listener) {
        sendKeyWithCallback(RemoteKey.MUTE, listener);
    }

    public void volumeUp(ResponseListener listener) {
        sendKeyWithCallback(RemoteKey.VOLUME_UP, listener);
    }

    /**
     * Returned by launchAppWithInfo as the launch session; it adds nothing to LaunchSession.
     */
    class RokuLaunchSession extends LaunchSession {

    }
}
