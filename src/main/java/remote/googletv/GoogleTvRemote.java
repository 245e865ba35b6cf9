/*
 * Drives a TLS remote-control session with a TV. connect() opens a TCP socket, startSecureConnect
 * runs a TLS handshake over it, and setupChannel installs the data, close and end callbacks and
 * stores the socket. onDataReceived splits incoming bytes into length-prefixed protobuf
 * RemoteMessage frames, and handleMessage dispatches them: it answers ping, configure and
 * set-active requests and passes power, app, error and text-input state to the RemoteListener.
 * Each public send method builds one RemoteMessage and hands it to sendMessage, which drops it
 * while no socket is stored. The text-field fields are shared state: incoming messages write them
 * and sendImeText reads them.
 */
package remote.googletv;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import command.ServiceError;

import com.connectsdk.R;
import com.connectsdk.core.TextInputStatusInfo;
import com.connectsdk.core.TextInputStatusInfo.TextInputKeyboardStatus;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemoteAppLinkLaunchRequest;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemoteConfigure;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemoteDeviceInfo;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemoteDirection;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemoteImeBatchEdit;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemoteImeEditInfo;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemoteImeTextFieldStatus;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemoteKeyCode;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemoteKeyInject;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemoteMessage;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemotePingResponse;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemoteSetActive;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemoteTextFieldStatus;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemoteVoiceBegin;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemoteVoiceConfig;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemoteVoiceEnd;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemoteVoicePayload;
import com.google.protobuf.ByteString;

import remote.RemoteListener;

import com.koushikdutta.async.AsyncSSLSocket;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.AsyncSSLSocketWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import app.bytes.ByteUtils;
import app.bytes.SslContexts;

import capability.KeyCode;
import capability.PowerControl;

public class GoogleTvRemote {
    /**
     * The same fixed port is used for the TCP connect in connect() and for the TLS handshake in
     * startSecureConnect.
     */
    private final int port = 6466;
    private final String host;
    /**
     * Copied from the device's configure message and echoed back in both sendConfigure and
     * sendSetActive. It stays 0 until a configure message arrives, so a set-active reply sent
     * earlier carries 0.
     */
    private int configureCode;
    /**
     * Assigned only in setupChannel after a successful handshake and cleared by disconnect. While
     * it is null, sendMessage discards every outgoing message.
     */
    private AsyncSocket socket;
    private final Context context;
    /**
     * Holds received bytes that do not yet form a complete frame. It is reset to empty on a clean
     * stream end and on disconnect, so a partial frame from an old connection is never joined to
     * new data.
     */
    private byte[] pendingBytes;
    private RemoteListener listener;
    /**
     * Edit counter sent with each IME batch edit. Incoming key-inject and batch-edit messages set
     * or reset it, and sendImeText increments it after every send.
     */
    private int fieldCounter = 0;
    private int textStart = 0;
    private int textEnd = 0;
    private String textValue;

    /**
     * pendingBytes starts as an empty array rather than null, because onDataReceived concatenates
     * onto it without a null check.
     */
    public GoogleTvRemote(Context context, String host, RemoteListener listener) {
        this.pendingBytes = new byte[0];
        this.context = context;
        this.listener = listener;
        this.host = host;
    }

    /**
     * Translates an app-level key into the protocol key code. Keys without a case keep
     * KEYCODE_UNKNOWN, and sendKeyInject then drops them without sending anything. Some inputs
     * share a target: POWER and POWER_ON both send KEYCODE_POWER, HDMI1 and KEY_HDMI both send
     * KEYCODE_TV_INPUT_HDMI_1, and EXIT sends KEYCODE_TV.
     */
    private RemoteKeyCode toRemoteKeyCode(KeyCode key) {
        RemoteKeyCode code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_UNKNOWN;
        switch (key) {
            case POWER:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_POWER;
                break;
            case POWER_ON:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_POWER;
                break;
            case NUM_0:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_0;
                break;
            case NUM_1:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_1;
                break;
            case NUM_2:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_2;
                break;
            case NUM_3:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_3;
                break;
            case NUM_4:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_4;
                break;
            case NUM_5:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_5;
                break;
            case NUM_6:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_6;
                break;
            case NUM_7:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_7;
                break;
            case NUM_8:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_8;
                break;
            case NUM_9:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_9;
                break;
            case KEY_LEFT:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_DPAD_LEFT;
                break;
            case KEY_RIGHT:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_DPAD_RIGHT;
                break;
            case KEY_UP:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_DPAD_UP;
                break;
            case KEY_DOWN:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_DPAD_DOWN;
                break;
            case MENU:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_MENU;
                break;
            case BACK:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_BACK;
                break;
            case GUIDE:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_GUIDE;
                break;
            case HDMI1:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_TV_INPUT_HDMI_1;
                break;
            case HDMI2:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_TV_INPUT_HDMI_2;
                break;
            case HDMI3:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_TV_INPUT_HDMI_3;
                break;
            case HDMI4:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_TV_INPUT_HDMI_4;
                break;
            case PLAY:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_MEDIA_PLAY;
                break;
            case PAUSE:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_MEDIA_PAUSE;
                break;
            case KEY_HDMI:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_TV_INPUT_HDMI_1;
                break;
            case HOME:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_HOME;
                break;
            case SETTINGS:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_SETTINGS;
                break;
            case CONFIRM:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_DPAD_CENTER;
                break;
            case STOP:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_MEDIA_STOP;
                break;
            case FAST_FORWARD:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_MEDIA_FAST_FORWARD;
                break;
            case REWIND:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_MEDIA_REWIND;
                break;
            case SKIP_FORWARD:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_MEDIA_SKIP_FORWARD;
                break;
            case SKIP_BACKWARD:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_MEDIA_SKIP_BACKWARD;
                break;
            case VOLUME_UP:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_VOLUME_UP;
                break;
            case VOLUME_DOWN:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_VOLUME_DOWN;
                break;
            case RED:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_PROG_RED;
                break;
            case BLUE:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_PROG_BLUE;
                break;
            case GREEN:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_PROG_GREEN;
                break;
            case YELLOW:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_PROG_YELLOW;
                break;
            case SUBTITLE:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_CAPTIONS;
                break;
            case THREED:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_3D_MODE;
                break;
            case EXIT:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_TV;
                break;
            case CHANNEL_UP:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_CHANNEL_UP;
                break;
            case CHANNEL_DOWN:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_CHANNEL_DOWN;
                break;
            case DELETE:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_DEL;
                break;
            case PREVIOUS_CHANNEL:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_LAST_CHANNEL;
                break;
            case SOURCE:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_TV_INPUT;
                break;
            case MUTE:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_VOLUME_MUTE;
                break;
            case INFO:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_INFO;
                break;
            case PLAY_PAUSE:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_MEDIA_PLAY_PAUSE;
                break;
            case RECORD:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_MEDIA_RECORD;
                break;
            case ENTER:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_ENTER;
                break;
            case SEARCH:
                code = RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_SEARCH;
                break;
        }
        return code;
    }

    /**
     * Callback for the plain TCP connect. A connect error goes to remoteDidFailConnect, and the
     * method stops there. Otherwise it builds an SSLEngine from the raw resource and starts the
     * handshake. The handshake outcome arrives later in setupChannel, not here.
     */
    private void startSecureConnect(Exception error, AsyncSocket socket) {
        if(error != null) {
            ServiceError connectError = new ServiceError(error.getMessage());
            if(this.listener != null) {
                this.listener.remoteDidFailConnect(connectError);
            }
            return;
        }
        try {
            // The single trust manager comes from SslContexts.trustAllManager, and verifyHostname
            // accepts any name. Whether the handshake succeeds depends on the engine built from
            // the resource.
            TrustManager[] trustManagers = new TrustManager[1];
            trustManagers[0] = SslContexts.trustAllManager();
            SSLEngine engine = SslContexts.createSslEngine(this.context, R.raw.a);
            AsyncSSLSocketWrapper.handshake(socket, host, port, engine, trustManagers, (s, session) -> verifyHostname(s, session), true, (e, s) -> setupChannel(e, s));
        } catch (Exception e) {
            ServiceError connectError = new ServiceError(e.getMessage());
            if(this.listener != null) {
                this.listener.remoteDidFailConnect(connectError);
            }
        }
    }

    /**
     * Dispatches on the first matching payload type and returns after handling it, so one message
     * triggers at most one branch. Any exception thrown inside is swallowed, so onDataReceived
     * still removes the frame and goes on to the next one.
     */
    private void handleMessage(RemoteMessage message) {
        try {
            // Pings are answered before the log call, so they never appear in the log. The reply
            // echoes the request's val1 unchanged.
            if(message.hasRemotePingRequest()) {
                this.sendPingResponse(message.getRemotePingRequest().getVal1());
                return;
            }
            Log.d("GoogleTVV2", "Received message:" + message);
            if(message.hasRemoteSetActive()) {
                this.sendSetActive();
                return;
            }
            // A configure request is the first point where the connection counts as usable, so
            // remoteDidConnect fires here rather than in setupChannel. The device's code1 is
            // stored before sendConfigure reads it back.
            if(message.hasRemoteConfigure()) {
                if(this.listener != null) {
                    this.listener.remoteDidConnect();
                }
                this.configureCode = message.getRemoteConfigure().getCode1();
                this.sendConfigure();
                return;
            }
            // A key-inject message reports the foreground app package and, when it has one, the
            // current text field. Without a text-field status, the counter, start and end reset to
            // 0 while textValue keeps its previous content.
            if(message.hasRemoteImeKeyInject()) {
                String currentApp = message.getRemoteImeKeyInject().getAppInfo().getAppPackage();
                if(this.listener != null) {
                    this.listener.remoteDidReceiveCurrentAppID(currentApp);
                }
                if(message.getRemoteImeKeyInject().hasTextFieldStatus()) {
                    this.fieldCounter = message.getRemoteImeKeyInject().getTextFieldStatus().getCounterField();
                    this.textStart = message.getRemoteImeKeyInject().getTextFieldStatus().getStart();
                    this.textEnd = message.getRemoteImeKeyInject().getTextFieldStatus().getEnd();
                    this.textValue = message.getRemoteImeKeyInject().getTextFieldStatus().getValue();
                } else {
                    this.fieldCounter = 0;
                    this.textStart = 0;
                    this.textEnd = 0;
                }
                return;
            }
            if(message.hasRemoteStart()) {
                // The started flag maps only to ActivePowerStatus or OffPowerStatus. No other
                // power state comes from this message.
                PowerControl.PowerStatus status = message.getRemoteStart().getStarted() ? PowerControl.PowerStatus.ActivePowerStatus : PowerControl.PowerStatus.OffPowerStatus;
                if(this.listener != null) {
                    this.listener.remoteDidReceivePowerStatus(status);
                }
                return;
            }
            if(message.hasRemoteError()) {
                if(this.listener != null) {
                    String errorMsg = message.getRemoteError().getMessage().toString();
                    ServiceError errorObj = new ServiceError(errorMsg);
                    this.listener.remoteDidReceiveError(errorObj);
                }
                return;
            }
            // Only the selection range changes here. textValue and fieldCounter keep whatever an
            // earlier message set.
            if(message.hasRemoteTextSelection()) {
                this.textStart = message.getRemoteTextSelection().getStart();
                this.textEnd = message.getRemoteTextSelection().getEnd();
                return;
            }
            if(message.hasRemoteImeShowRequest()) {
                // A show request without a text-field status changes nothing.
                if(!message.getRemoteImeShowRequest().hasRemoteTextFieldStatus()) {
                    return;
                }
                RemoteTextFieldStatus status = message.getRemoteImeShowRequest().getRemoteTextFieldStatus();
                this.textStart = status.getStart();
                this.textEnd = status.getEnd();
                this.textValue = status.getValue();
                return;
            }
            // A counter of 0 means the field lost focus: fieldCounter resets and the listener gets
            // HIDDEN with focused false. Any nonzero counter reports VISIBLE with focused true but
            // does not update fieldCounter. The content reported is the last textValue this class
            // stored, which may be null.
            if(message.hasRemoteImeBatchEdit()) {
                int counter = message.getRemoteImeBatchEdit().getImeCounter();
                if(counter == 0) {
                    this.fieldCounter = 0;
                }
                boolean focused = counter != 0;
                TextInputKeyboardStatus iStatus = focused ? TextInputKeyboardStatus.VISIBLE : TextInputKeyboardStatus.HIDDEN;
                TextInputStatusInfo iObj = new TextInputStatusInfo();
                iObj.setFocused(focused);
                iObj.setStatus(iStatus);
                iObj.setContent(this.textValue);
                if(this.listener != null) {
                    this.listener.remoteDidReceiveTextInputStatusInfo(iObj);
                }
            }
        } catch (Exception e) {
        }
    }

    // Accepts every host name.
    private static boolean verifyHostname(String host, SSLSession session) {
        return true;
    }

    // Incoming data is buffered and parsed as length-delimited messages; an incomplete tail waits for more data.
    private void onDataReceived(DataEmitter c, ByteBufferList d) {
        // The new chunk is appended to the leftover bytes before parsing, because one frame can
        // arrive split across several data callbacks.
        this.pendingBytes = ByteUtils.concat(this.pendingBytes, d.getAllByteArray());
        while(this.pendingBytes.length > 0) {
            RemoteMessage message = null;
            int initial = this.pendingBytes.length;
            // Compares the size of the length header plus the declared body length with the
            // buffered byte count. For example, with 5 bytes buffered and a one-byte header
            // declaring a body of 10, the total 1 + 10 = 11 exceeds 5, so the loop waits for more
            // data.
            if(ByteUtils.varintSize(ByteUtils.readVarint(this.pendingBytes)) + ByteUtils.readVarint(this.pendingBytes) > initial) {
                break;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(this.pendingBytes);
            try {
                message = RemoteMessage.parseDelimitedFrom(bais);
                if(message != null){
                    this.handleMessage(message);
                    // bais.available() is what the parser left unread, so the difference is
                    // exactly one frame. For example, 20 bytes buffered with a 1-byte header and a
                    // 12-byte body leave 7 available, so 13 bytes are consumed and the last 7 are
                    // kept for the next pass.
                    int consumedCount = initial - bais.available();
                    if(consumedCount == this.pendingBytes.length) {
                        this.pendingBytes = new byte[0];
                    } else {
                        this.pendingBytes = Arrays.copyOfRange(this.pendingBytes, consumedCount, this.pendingBytes.length);
                    }

                } else {
                    break;
                }
            } catch(Exception e) {
                // A parse failure leaves pendingBytes untouched. The same bytes are parsed again
                // on the next data callback, together with whatever new bytes arrive.
                break;
            }
        }
    }

    /**
     * After disconnect() the listener is null, so a close triggered by disconnect reports nothing.
     * Otherwise the error is null for a close without an exception.
     */
    private void onChannelClosed(Exception e) {
        ServiceError error = null;
        if(e != null) {
            error = new ServiceError(e.getMessage());
        }
        if(this.listener != null) {
            this.listener.remoteDidDisconnect(error);
        }
    }

    /**
     * A clean end of stream clears the buffer and reconnects automatically. A stream that ends
     * with an error is reported as a disconnect, and no reconnect is attempted.
     */
    private void onStreamEnded(Exception e) {
        if(e != null){
            ServiceError error = new ServiceError(e.getMessage());
            if(listener != null) {
                listener.remoteDidDisconnect(error);
            }
        } else {
            this.pendingBytes = new byte[0];
            this.connect();
        }
    }

    /**
     * Handshake result. The callbacks are installed before the socket is stored, and only after
     * the store can sendMessage actually send. Messages sent before this point are dropped.
     */
    private void setupChannel(Exception error, AsyncSSLSocket c) {
        if(error != null) {
            ServiceError connectError = new ServiceError(error.getMessage());
            if(this.listener != null) {
                this.listener.remoteDidFailConnect(connectError);
            }
            return;
        }
        c.setDataCallback((s, d) -> onDataReceived(s, d));
        c.setClosedCallback((e) -> onChannelClosed(e));
        c.setEndCallback((e) -> onStreamEnded(e));
        this.socket = c;
    }

    /**
     * KEYCODE_UNKNOWN is the value toRemoteKeyCode returns for unmapped keys. Filtering it here
     * keeps those keys from reaching the device.
     */
    private void sendKeyInject(RemoteKeyCode code, RemoteDirection direction) {
        if(code == RemoteMessageOuterClass.RemoteKeyCode.KEYCODE_UNKNOWN) {
            return;
        }
        RemoteKeyInject keyInject = RemoteKeyInject.newBuilder().setKeyCode(code).setDirection(direction).build();
        RemoteMessage message = RemoteMessage.newBuilder().setRemoteKeyInject(keyInject).build();
        this.sendMessage(message);
    }

    private void sendPingResponse(int val) {
        RemotePingResponse pingResponse = RemotePingResponse.newBuilder().setVal1(val).build();
        RemoteMessage message = RemoteMessage.newBuilder().setRemotePingResponse(pingResponse).build();
        this.sendMessage(message);
    }

    private void sendConfigure() {
        // Describes this phone to the device: model, manufacturer, OS release and the app package
        // name. The two unknown fields are sent with fixed values.
        RemoteDeviceInfo deviceInfo = RemoteMessageOuterClass.RemoteDeviceInfo.newBuilder().setModel(Build.MODEL)
                .setVendor(Build.MANUFACTURER).setAppVersion(Build.VERSION.RELEASE)
                .setPackageName(context.getPackageName()).setUnknown1(1).setUnknown2("1").build();
        RemoteConfigure configure = RemoteConfigure.newBuilder().setCode1(this.configureCode).setDeviceInfo(deviceInfo).build();
        RemoteMessage message = RemoteMessage.newBuilder().setRemoteConfigure(configure).build();
        this.sendMessage(message);
    }

    /**
     * Each message is written with a varint length prefix, the same framing onDataReceived expects
     * on input. If serialization throws, the message is silently lost.
     */
    private void sendMessage(RemoteMessage message) {
        if(this.socket == null) {
            return;
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            message.writeDelimitedTo(baos);
            byte[] payload = baos.toByteArray();
            ByteBufferList packet = new ByteBufferList(payload);
            // The socket is captured in a local so the posted write still has a target after
            // disconnect sets the field to null. The write itself runs on the socket's server
            // thread, not the caller's thread.
            AsyncSocket socket = this.socket;
            socket.getServer().post(() -> socket.write(packet));
        } catch (Exception e) {
        }
    }

    private void sendSetActive() {
        RemoteSetActive active = RemoteSetActive.newBuilder().setActive(this.configureCode).build();
        RemoteMessage message = RemoteMessage.newBuilder().setRemoteSetActive(active).build();
        this.sendMessage(message);
    }

    /**
     * Opens a voice session with a fixed session id of -1 and a fixed audio configuration. Audio
     * then goes through sendVoicePayload, and endVoice closes the session with the same id.
     * Nothing here checks that calls come in that order.
     */
    public void startVoice() {
        RemoteVoiceConfig voiceConfig = RemoteVoiceConfig.newBuilder().setSampleRate(8000)
                .setChannelConfig(16).setAudioFormat(2)
                .build();
        RemoteVoiceBegin voiceBegin = RemoteVoiceBegin.newBuilder().setSessionId(-1)
                .setVoiceConfig(voiceConfig)
                .build();
        RemoteMessage message = RemoteMessage.newBuilder().setRemoteVoiceBegin(voiceBegin).build();
        this.sendMessage(message);
    }

    public void endVoice() {
        RemoteVoiceEnd voiceEnd = RemoteVoiceEnd.newBuilder().setSessionId(-1).build();
        RemoteMessage message = RemoteMessage.newBuilder().setRemoteVoiceEnd(voiceEnd).build();
        this.sendMessage(message);
    }

    /**
     * Clears the listener before the close callback can run, so callers receive no
     * remoteDidDisconnect for a disconnect they asked for. All text-field state is reset, so a
     * later connect starts from a clean state.
     */
    public void disconnect() {
        if(this.socket != null) {
            this.socket.close();
            this.socket = null;
        }
        this.pendingBytes = new byte[0];
        this.listener = null;
        this.fieldCounter = 0;
        this.textStart = 0;
        this.textEnd = 0;
        this.textValue = null;
    }

    /**
     * A null or empty link is ignored and nothing is sent.
     */
    public void launchAppLink(String appLink) {
        if(appLink == null || appLink.isEmpty()) {
            return;
        }
        RemoteAppLinkLaunchRequest appLinkInfo = RemoteAppLinkLaunchRequest.newBuilder().setAppLink(appLink).build();
        RemoteMessage message = RemoteMessage.newBuilder().setRemoteAppLinkLaunchRequest(appLinkInfo).build();
        this.sendMessage(message);
    }

    /**
     * A single press is sent as one SHORT key event. A long press instead needs startLongPress
     * followed by endLongPress with the same key.
     */
    public void pressKey(KeyCode key) {
        RemoteKeyCode code = this.toRemoteKeyCode(key);
        this.sendKeyInject(code, RemoteDirection.SHORT);
    }

    public void startLongPress(KeyCode key) {
        RemoteKeyCode code = this.toRemoteKeyCode(key);
        this.sendKeyInject(code, RemoteDirection.START_LONG);
    }

    public void endLongPress(KeyCode key) {
        RemoteKeyCode code = this.toRemoteKeyCode(key);
        this.sendKeyInject(code, RemoteDirection.END_LONG);
    }

    /**
     * Sends the whole text with the last known selection range, so it relies on handleMessage
     * having recorded the device's current start, end and counter. The counter increments after
     * each send; for example, a counter of 3 sends 3 and leaves 4 for the next call, until an
     * incoming message sets or resets it.
     */
    public void sendImeText(String text) {
        RemoteImeTextFieldStatus fStatus = RemoteImeTextFieldStatus.newBuilder().setStart(this.textStart)
                .setEnd(this.textEnd).setStr(text).build();
        RemoteImeEditInfo eInfo = RemoteMessageOuterClass.RemoteImeEditInfo.newBuilder()
                .setInsert(2).setTextFieldStatus(fStatus).build();
        RemoteImeBatchEdit bEdit = RemoteMessageOuterClass.RemoteImeBatchEdit.newBuilder().setFieldCounter(this.fieldCounter)
                .setEditInfo(eInfo)
                .build();
        RemoteMessage message = RemoteMessage.newBuilder().setRemoteImeBatchEdit(bEdit).build();
        this.sendMessage(message);
        this.fieldCounter = this.fieldCounter + 1;
    }

    public void sendVoicePayload(byte[] data) {
        // The bytes are copied into a ByteString when the message is built, so the caller can
        // reuse the array after the call returns.
        RemoteVoicePayload voicePayload = RemoteVoicePayload.newBuilder().setVoicePayload(ByteString.copyFrom(data)).build();
        RemoteMessage message = RemoteMessage.newBuilder().setRemoteVoicePayload(voicePayload).build();
        this.sendMessage(message);
    }


    /**
     * Starts the TCP connect on the default AsyncServer, and the result arrives in
     * startSecureConnect. onStreamEnded also calls this method to reconnect after a clean end of
     * stream.
     */
    public void connect() {
        AsyncServer.getDefault().connectSocket(new InetSocketAddress(this.host, this.port), (error, socket) -> startSecureConnect(error, socket));
    }
}
