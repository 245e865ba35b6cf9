/*
 * Controls a media-remote TV receiver over one TCP socket that carries protobuf ProtocolMessages,
 * each framed with a varint length prefix, and offers key, text, media, touch and power controls
 * on top of it. connect opens the socket and sends a device-info message. The reply starts one of
 * two paths: full PIN pair setup (SRP, then an Ed25519 identity exchange whose results are stored
 * in AirPlayMRPServiceConfig), or pair verify using those stored values (X25519 agreement plus
 * signatures from both sides). Both paths end in finishPairing, which derives a ChaChaStream
 * session cipher from the shared secret; after that every incoming frame, and every outgoing one
 * sent with encrypt true, passes through it. The state field routes each incoming message to the
 * step that the current phase expects, and all outgoing bytes are serialized on the AsyncServer
 * thread. Once connected, a timer polls the playback queue, and SET_STATE messages update the
 * cached media info and play state that listeners receive.
 */
package app.airplay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.util.Log;

import com.connectsdk.core.ImageInfo;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.TextInputStatusInfo;
import com.connectsdk.core.Util;
import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.service.airplay.protobuf.ClientUpdatesConfigMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.CommandInfoOuterClass;
import com.connectsdk.service.airplay.protobuf.CommandOptionsOuterClass;
import com.connectsdk.service.airplay.protobuf.ContentItemOuterClass;
import com.connectsdk.service.airplay.protobuf.CryptoPairingMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.CryptoPairingMessageOuterClass.CryptoPairingMessage;
import com.connectsdk.service.airplay.protobuf.DeviceInfoMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.KeyboardMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.NowPlayingInfoOuterClass;
import com.connectsdk.service.airplay.protobuf.PlaybackQueueRequestMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.ProtocolMessageOuterClass.ProtocolMessage;
import com.connectsdk.service.airplay.protobuf.RegisterHIDDeviceMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.RegisterHIDDeviceResultMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.SendCommandMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.SendHIDEventMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.SendPackedVirtualTouchEventMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.SendVirtualTouchEventMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.SetConnectionStateMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.SetNowPlayingClientMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.SetStateMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.TextInputMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.UpdateClientMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.UpdateContentItemMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.VirtualTouchDeviceDescriptorOuterClass;
import com.connectsdk.service.airplay.protobuf.VirtualTouchEventOuterClass;
import com.connectsdk.service.airplay.protobuf.WakeDeviceMessageOuterClass;
import com.connectsdk.service.config.AirPlayMRPServiceConfig;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.google.protobuf.ByteString;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLite;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;

import listeners.ResponseListener;
import command.ServiceError;
import command.ServiceSubscription;
import session.LaunchSession;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import com.nimbusds.srp6.BigIntegerUtils;
import com.nimbusds.srp6.SRP6ClientSession;
import com.nimbusds.srp6.SRP6Exception;
import com.nimbusds.srp6.SRP6CryptoParams;
import com.nimbusds.srp6.SRP6ClientCredentials;

import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.util.BigIntegers;

import app.bytes.ByteUtils;

import airplay.crypto.ChaChaDecryptor;
import airplay.crypto.ChaChaEncryptor;
import airplay.crypto.ChaChaStream;
import airplay.crypto.Ed25519Identity;
import airplay.crypto.SrpPrivateKeyHash;
import airplay.crypto.SrpProofHash;
import airplay.crypto.SrpSessionHash;

import org.bouncycastle.math.ec.rfc7748.X25519;

import hid.HidKeyCode;

import app.codec.OpackBuilder;
import app.codec.OpackDecoder;
import app.codec.OpackField;
import app.codec.OpackTag;
import app.codec.OpackValue;
import app.codec.VarIntWriter;

import capability.Capability;
import capability.KeyCode;
import capability.KeyControl;
import capability.MediaControl;
import capability.MediaPlayer;
import capability.MouseControl;
import capability.PowerControl;
import capability.TextInputControl;

/**
 * One instance holds at most one socket and one pairing run at a time. disconnect(Error) resets
 * all the mutable fields below together, so a new connect starts clean apart from what the config
 * has persisted.
 */
public class AirPlayMRPService extends DeviceService implements KeyControl, TextInputControl, MediaControl, MouseControl, PowerControl, MediaPlayer {
    /**
     * Phases in order: INITIAL (no socket, or after disconnect), PAIRING (SRP pair setup),
     * VERIFICATION_STEP_1 (waiting for the device's verify reply), VERIFICATION_STEP_2 (waiting
     * for the device to accept our signature), and CONNECTED (session cipher active).
     * onMessageReceived picks its handler from this value.
     */
    private enum ConnectionState {INITIAL, PAIRING, VERIFICATION_STEP_1, VERIFICATION_STEP_2, CONNECTED}

    /**
     * connect sets the first pairing phase before the socket opens, and disconnect returns it to
     * INITIAL. isConnected reads it together with the socket.
     */
    private ConnectionState state = ConnectionState.INITIAL;
    /**
     * Non-null from onSocketConnected until disconnect(Error) clears it. While it is null,
     * sendRawData drops data and disconnect(Error) does nothing.
     */
    private AsyncSocket socket;
    /**
     * SRP client session, created only when connect finds no stored device key. Its own state
     * (INIT, STEP_2, STEP_3) tells onMessageReceived which pair-setup reply it is reading.
     */
    private SRP6ClientSession pairingSession;
    /**
     * Our identifier bytes. On first pairing this is a random UUID string; otherwise it is read
     * back from the config. It is the text of the device-info identifier and the Username sent in
     * both setup and verify.
     */
    private byte[] pairingUuid;
    /**
     * Our ephemeral X25519 public key for pair verify. sendPairVerifyStart regenerates it,
     * together with verifySeed, on every verify run.
     */
    private byte[] verifyPublicKey;
    /**
     * Random 32-byte X25519 private scalar that matches verifyPublicKey.
     */
    private byte[] verifySeed;
    /**
     * Result of the X25519 agreement in pair verify. It is the HKDF input for both the verify
     * encryption key and the two session keys in finishPairing.
     */
    private byte[] sharedSecret;
    /**
     * SRP salt taken from the device's first pair-setup reply, which must be exactly 16 bytes.
     */
    private byte[] pairingSalt;
    /**
     * SRP public value B from the device, exactly 384 bytes. It is a different key from the
     * 32-byte local of the same name in handlePairVerifyResponse.
     */
    private byte[] serverPublicKey;
    /**
     * HKDF key for the encrypted part of pair setup. sendPairSetupProof sets it, and
     * handlePairSetupFinal needs it to decrypt the device's last setup message.
     */
    private byte[] pairSetupKey;
    /**
     * Set only by finishPairing. Once set, all received frames are decrypted, and sent frames are
     * encrypted whenever their caller asked for encryption.
     */
    private ChaChaStream sessionCipher;
    /**
     * HID device id granted by the device for virtual touch. -1 means no touch device is
     * registered.
     */
    private int mouseDeviceId = -1;
    /**
     * Created lazily by ensureMediaInfo and filled from SET_STATE messages. It is set back to null
     * when a SET_STATE says nothing is playing, and on disconnect.
     */
    private MediaInfo mediaInfo;
    /**
     * Polling timer. It is non-null only between startPeriodicRequests and stopPeriodicRequests.
     */
    private Timer pollTimer;
    /**
     * Last play state reported to listeners. It starts as Unknown, and setPlayState posts to
     * listeners only when the value changes.
     */
    private MediaControl.PlayState playState = MediaControl.PlayState.Unknown;

    /**
     * Subscriber lists filled by the subscribe methods. disconnect(Error) clears them, so callers
     * must subscribe again after every reconnect.
     */
    private final ArrayList<TextInputStatusListener> textInputListeners;
    private final ArrayList<MediaInfoListener> mediaInfoListeners;
    private final ArrayList<PlayStateListener> playStateListeners;

    /**
     * Received bytes that do not yet form a whole length-prefixed frame, kept between data
     * callbacks. It starts empty and is reset to empty on disconnect.
     */
    private byte[] receiveBuffer = new byte[0];

    /**
     * Registry passed to ProtocolMessage.parseFrom. An extension missing from it is not parsed,
     * and getExtension then returns that extension's default instance.
     */
    private final ExtensionRegistryLite extensionRegistry = ExtensionRegistryLite.newInstance();

    /**
     * Forces PIN pairing and registers every message extension before any socket exists, so the
     * very first incoming frame parses fully.
     */
    public AirPlayMRPService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);

        pairingType = PairingType.PIN_CODE;

        textInputListeners = new ArrayList<>();
        mediaInfoListeners = new ArrayList<>();
        playStateListeners = new ArrayList<>();

        // Stays false until the socket opens in onSocketConnected.
        connected = false;

        registerMessageExtensions();
    }

    /**
     * Not a subscription: it posts the current duration once from the cached media info, creating
     * an empty MediaInfo if none is cached.
     */
    public void addDurationListener(DurationListener listener) {
        if (listener == null) return;

        Util.postSuccess(listener, (long)ensureMediaInfo().getDuration());
    }

    /**
     * Posts the cached play state once. Callers who want later changes must use
     * subscribePlayState.
     */
    public void addPlayStateListener(PlayStateListener listener) {
        if (listener == null) return;

        Util.postSuccess(listener, playState);
    }

    /**
     * Posts the cached elapsed time once, creating an empty MediaInfo first if nothing is cached.
     */
    public void addPositionListener(PositionListener listener) {
        if (listener == null) return;

        Util.postSuccess(listener, (long)ensureMediaInfo().getElapsedTime());
    }

    @Override
    public void back(ResponseListener<Object> listener) {
        // Back is sent as the MENU key, as a press followed by a release.
        sendKeyCode(KeyCode.MENU);
    }

    /**
     * Reports the failure on the UI thread and wipes all four stored pairing values, so the next
     * connect runs full pair setup with a new identifier. It then closes the connection, which
     * also posts onDisconnect with the same error.
     */
    public void cancelPairing(Error error) {
        if (listener != null) Util.runOnUI(() -> reportPairingError(error));

        AirPlayMRPServiceConfig config = (AirPlayMRPServiceConfig) this.config;
        config.setUsername(null);
        config.setPairingUUID(null);
        config.setPublicKey(null);
        config.setSeed(null);

        disconnect(error);
    }

    public void channelDown(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.CHANNEL_DOWN);
    }

    public void channelUp(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.CHANNEL_UP);
    }

    public void click() {
        sendKeyCode(KeyCode.CONFIRM);
    }

    @Override
    public void closeMedia(LaunchSession launchSession, ResponseListener<Object> listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    /**
     * Opens the socket asynchronously. The pairing phase is chosen here, before the socket opens,
     * so that the device-info reply knows whether to start setup or verify.
     */
    @Override
    public void connect() {
        if (isConnected()) return;

        // A config of any other type is replaced by an AirPlayMRPServiceConfig with the same
        // service UUID. The old listener is carried over so that persistence callbacks still reach
        // their owner.
        if (!(config instanceof AirPlayMRPServiceConfig)) {
            ServiceConfig.ServiceConfigListener configListener = config.getListener();

            config = new AirPlayMRPServiceConfig(config.getServiceUUID());
            config.setListener(configListener);
        }

        AirPlayMRPServiceConfig amc = (AirPlayMRPServiceConfig) config;

        // Without the device key (stored only when setup completes) a new UUID is generated and full
        // pair setup runs. Otherwise the stored credentials go straight to pair verify.
        if (amc.getPublicKey() == null) {
            initPairingSession();
            // Stored in the config at once, so the identifier sent in device info is the same one
            // later signed and registered during setup.
            amc.setPairingUUID(pairingUuid = UUID.randomUUID().toString().getBytes());
            state = ConnectionState.PAIRING;
        } else {
            pairingUuid = amc.getPairingUUID();
            // Stored identifier and keys are reused here, and pairingSession stays null on this
            // path.
            state = ConnectionState.VERIFICATION_STEP_1;
        }

        int port = getServiceDescription().getPort();

        String ipAddress = getServiceDescription().getIpAddress();

        // onSocketConnected later receives either the connection error or the open socket.
        AsyncServer.getDefault().connectSocket(ipAddress, port, this::onSocketConnected);
    }

    /**
     * Sends a register request only if no id is held yet. The id arrives later through
     * handleHidRegistration, so touchEnabled stays false until the device answers.
     */
    public void connectMouse() {
        if (mouseDeviceId == -1) {
            registerMouseDevice();
        } else {
            Log.d(Util.T, "Device has already registered mouse control.");
        }
    }

    @Override
    public void disconnect() {
        disconnect(null);
    }

    /**
     * Only forgets the id locally; nothing is sent to the device.
     */
    public void disconnectMouse() {
        mouseDeviceId = -1;
    }

    public void displayImage(MediaInfo mediaInfo, MediaPlayer.PlayMediaListener listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    public void displayImage(String url, String mimeType, String title, String description, String iconSrc, MediaPlayer.PlayMediaListener listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    @Override
    public void down(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_DOWN);
    }

    @Override
    public void fastForward(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.FAST_FORWARD, listener);
    }

    public KeyControl getKeyControl() {
        return this;
    }

    public Capability.CapabilityLevel getKeyControlCapabilityLevel() {
        return Capability.CapabilityLevel.HIGH;
    }

    public MediaControl getMediaControl() {
        return this;
    }

    public Capability.CapabilityLevel getMediaControlCapabilityLevel() {
        return Capability.CapabilityLevel.HIGH;
    }

    /**
     * Posts the cached media info, or a new empty one when nothing has been cached.
     */
    public void getMediaInfo(MediaPlayer.MediaInfoListener listener) {
        if (listener == null) return;

        Util.postSuccess(listener, ensureMediaInfo());
    }

    public MediaPlayer getMediaPlayer() {
        return this;
    }

    public Capability.CapabilityLevel getMediaPlayerCapabilityLevel() {
        return Capability.CapabilityLevel.HIGH;
    }

    public MouseControl getMouseControl() {
        return this;
    }

    public Capability.CapabilityLevel getMouseControlCapabilityLevel() {
        return Capability.CapabilityLevel.HIGH;
    }

    public PowerControl getPowerControl() {
        return this;
    }

    public Capability.CapabilityLevel getPowerControlCapabilityLevel() {
        return Capability.CapabilityLevel.HIGH;
    }

    /**
     * Each of the six capability interfaces implemented here reports HIGH; any other class gets
     * NOT_SUPPORTED.
     */
    @Override
    public Capability.CapabilityLevel getPriorityLevel(Class<? extends Capability> clazz) {
        if (clazz.equals(KeyControl.class)) {
            return getKeyControlCapabilityLevel();
        } else if (clazz.equals(TextInputControl.class)) {
            return getTextInputControlCapabilityLevel();
        } else if (clazz.equals(MediaControl.class)) {
            return getMediaControlCapabilityLevel();
        } else if (clazz.equals(MouseControl.class)) {
            return getMouseControlCapabilityLevel();
        } else if (clazz.equals(PowerControl.class)) {
            return getPowerControlCapabilityLevel();
        } else if (clazz.equals(MediaPlayer.class)) {
            return getMediaPlayerCapabilityLevel();
        }
        return Capability.CapabilityLevel.NOT_SUPPORTED;
    }

    public TextInputControl getTextInputControl() {
        return this;
    }

    public Capability.CapabilityLevel getTextInputControlCapabilityLevel() {
        return CapabilityLevel.HIGH;
    }

    @Override
    public void home(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.HOME);
    }

    public void info(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    public void instantReplay(ResponseListener<Object> listener) {
    }

    @Override
    public boolean isConnectable() {
        return true;
    }

    /**
     * True during pairing as well as after it, since only INITIAL counts as unconnected. connect
     * relies on this to avoid opening a second socket for a run already in progress.
     */
    @Override
    public boolean isConnected() {
        return socket != null && socket.isOpen() && state != ConnectionState.INITIAL;
    }

    @Override
    public void left(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_LEFT);
    }

    /**
     * Capability names handed to addCapabilities. They are plain strings, and the methods of this
     * class are what carry them out.
     */
    @Override
    protected void updateCapabilities() {
        List<String> capabilities = new ArrayList<String>();
        capabilities.add("KeyControl.Up");
        capabilities.add("KeyControl.Down");
        capabilities.add("KeyControl.Left");
        capabilities.add("KeyControl.Right");
        capabilities.add("KeyControl.OK");
        capabilities.add("KeyControl.Back");
        capabilities.add("KeyControl.Home");
        capabilities.add("KeyControl.SendKey");
        capabilities.add("KeyControl.VolumeMute");
        capabilities.add("KeyControl.VolumeDown");
        capabilities.add("KeyControl.VolumeUp");
        capabilities.add("KeyControl.PowerOff");
        capabilities.add("KeyControl.ChannelUp");
        capabilities.add("KeyControl.ChannelDown");

        capabilities.add("PowerControl.Off");
        capabilities.add("PowerControl.On");

        capabilities.add("MediaControl.Play");
        capabilities.add("MediaControl.Pause");
        capabilities.add("MediaControl.Seek");
        capabilities.add("MediaControl.Duration");
        capabilities.add("MediaControl.PlayState");
        capabilities.add("MediaControl.PlayState.Subscribe");
        capabilities.add("MediaControl.PlayState");
        capabilities.add("MediaControl.Position");
        capabilities.add("MediaControl.Stop");
        capabilities.add("MediaControl.FastForward");
        capabilities.add("MediaControl.Rewind");

        capabilities.add("MediaPlayer.MetaData.Title");
        capabilities.add("MediaPlayer.MetaData.Description");
        capabilities.add("MediaPlayer.MetaData.Thumbnail");
        capabilities.add("MediaPlayer.MediaInfo.Subscribe");
        capabilities.add("MediaPlayer.MediaInfo.Get");

        capabilities.add("TextInputControl.Send");
        capabilities.add("TextInputControl.Delete");
        capabilities.add("TextInputControl.Enter");

        capabilities.add("MouseControl.Click");
        capabilities.add("MouseControl.Move");

        addCapabilities(capabilities);
    }

    /**
     * Builds one virtual touch event at the given coordinates for finger 1, addressed to the
     * registered HID id. release sends the same shape with a different phase value.
     */
    public void move(double dx, double dy) {
        VirtualTouchEventOuterClass.VirtualTouchEvent event = VirtualTouchEventOuterClass.VirtualTouchEvent
                .newBuilder()
                .setX(dx)
                .setY(dy)
                .setFinger(1)
                .setPhase(2)
                .build();

        SendVirtualTouchEventMessageOuterClass.SendVirtualTouchEventMessage message = SendVirtualTouchEventMessageOuterClass.SendVirtualTouchEventMessage
                .newBuilder()
                .setDeviceIdentifier(mouseDeviceId)
                .setEvent(event)
                .build();

        // Sent encrypted, with no identifier, at priority 0.
        sendMessage(SendVirtualTouchEventMessageOuterClass.sendVirtualTouchEventMessage, message, ProtocolMessage.Type.SEND_VIRTUAL_TOUCH_EVENT_MESSAGE, null, 0, true);
    }

    public void next(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.SKIP_FORWARD, listener);
    }

    @Override
    public void ok(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.CONFIRM);
    }

    public void pause(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.PAUSE, listener);
    }

    public void play(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.PLAY, listener);
    }

    public void playMedia(MediaInfo mediaInfo, boolean shouldLoop, MediaPlayer.PlayMediaListener listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    public void playMedia(String url, String mimeType, String title, String description, String iconSrc, boolean shouldLoop, MediaPlayer.PlayMediaListener listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    @Override
    public void powerOff(ResponseListener<Object> listener) {
        // Power off is sent as a POWER key press and release, not as a protocol message.
        sendKeyCode(KeyCode.POWER);
    }

    /**
     * Sends an empty wake message. finishPairing also calls this once, with a null listener, right
     * after the connection is ready.
     */
    public void powerOn(ResponseListener<Object> listener) {
        WakeDeviceMessageOuterClass.WakeDeviceMessage message = WakeDeviceMessageOuterClass.WakeDeviceMessage
                .newBuilder()
                .build();

        sendMessage(WakeDeviceMessageOuterClass.wakeDeviceMessage, message, ProtocolMessage.Type.WAKE_DEVICE_MESSAGE, null, 0, true);
    }

    public void powerStatus(ResponseListener<Object> objectResponseListener) {
        Util.postError(objectResponseListener, ServiceError.notSupported());
    }

    /**
     * Press only. The matching release has to be sent separately, through release or
     * sendReleaseKeyCode.
     */
    public void press(KeyCode keyCode) {
        sendPressKeyCode(keyCode, null);
    }

    public void previous(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.SKIP_BACKWARD, listener);
    }

    public void release(double dx, double dy) {
        VirtualTouchEventOuterClass.VirtualTouchEvent event = VirtualTouchEventOuterClass.VirtualTouchEvent
                .newBuilder()
                .setX(dx)
                .setY(dy)
                .setFinger(1)
                .setPhase(4)
                .build();

        SendVirtualTouchEventMessageOuterClass.SendVirtualTouchEventMessage message = SendVirtualTouchEventMessageOuterClass.SendVirtualTouchEventMessage
                .newBuilder()
                .setDeviceIdentifier(mouseDeviceId)
                .setEvent(event)
                .build();

        sendMessage(SendVirtualTouchEventMessageOuterClass.sendVirtualTouchEventMessage, message, ProtocolMessage.Type.SEND_VIRTUAL_TOUCH_EVENT_MESSAGE, null, 0, true);
    }

    public void removeDurationListener(DurationListener durationListener) {
        Util.postError(durationListener, ServiceError.notSupported());
    }

    /**
     * Null listeners and listeners that were never subscribed are ignored.
     */
    public void removePlayStateListener(PlayStateListener listener) {
        if (listener == null) return;
        if (!playStateListeners.contains(listener)) return;

        playStateListeners.remove(listener);
    }

    public void removePositionListener(PositionListener positionListener) {
        Util.postError(positionListener, ServiceError.notSupported());
    }

    @Override
    public void rewind(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.REWIND, listener);
    }

    @Override
    public void right(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_RIGHT);
    }

    public void scroll(double dx, double dy) {
    }

    /**
     * Sends a SeekToPlaybackPosition command, with the time passed unchanged into the command
     * options and a fresh random identifier.
     */
    public void seek(long time, ResponseListener<Object> listener) {
        CommandOptionsOuterClass.CommandOptions options = CommandOptionsOuterClass.CommandOptions
                .newBuilder()
                .setPlaybackPosition(time)
                .build();

        SendCommandMessageOuterClass.SendCommandMessage message = SendCommandMessageOuterClass.SendCommandMessage
                .newBuilder()
                .setOptions(options)
                .setCommand(CommandInfoOuterClass.Command.SeekToPlaybackPosition)
                .build();

        sendMessage(SendCommandMessageOuterClass.sendCommandMessage, message, ProtocolMessage.Type.SEND_COMMAND_MESSAGE, UUID.randomUUID().toString(), 0, true);
    }

    @Override
    public void sendDelete() {
        // Asks the focused text field to delete. sendText uses the same message type with the
        // Insert action instead.
        TextInputMessageOuterClass.TextInputMessage message = TextInputMessageOuterClass.TextInputMessage
                .newBuilder()
                .setActionType(TextInputMessageOuterClass.TextInputMessage.ActionType.Delete)
                .build();

        sendMessage(TextInputMessageOuterClass.textInputMessage, message, ProtocolMessage.Type.TEXT_INPUT_MESSAGE, null, 0, true);
    }

    public void sendEnter() {
    }

    /**
     * A full key stroke is two HID events, press then release. Each is queued as its own encrypted
     * message, and the single send thread keeps them in that order.
     */
    public void sendKeyCode(KeyCode keyCode) {
        sendKeyCode(keyCode, true);
        sendKeyCode(keyCode, false);
    }

    @Override
    public void sendPairingKey(String pairingKey) {
        // A 3072-bit group with SHA-512, matching the 384-byte length of B that onMessageReceived
        // requires.
        SRP6CryptoParams params = SRP6CryptoParams.getInstance(3072, "SHA-512");

        // The SRP identity is the fixed text Pair-Setup and the password is the PIN.
        pairingSession.step1("Pair-Setup", pairingKey);

        try {
            // Both values are read as unsigned big-endian numbers.
            BigInteger bigSalt = BigIntegerUtils.bigIntegerFromBytes(pairingSalt);
            BigInteger bigServerPublicKey = BigIntegerUtils.bigIntegerFromBytes(serverPublicKey);

            // step2 computes the client public value A and the evidence M1. The session is then in
            // STEP_2, which is how onMessageReceived recognises the device's proof reply.
            SRP6ClientCredentials result = pairingSession.step2(params, bigSalt, bigServerPublicKey);

            // A is left-padded to 384 bytes, the byte size of the 3072-bit group.
            byte[] publicKey = BigIntegers.asUnsignedByteArray(384, result.A);
            if (publicKey.length != 384) {
                cancelPairing(new Error("Error occurred during pairing. Any of parameters doesn't fit constraints"));
                return;
            }

            // M1 is a SHA-512 output, padded to its 64-byte digest size.
            byte[] proof = BigIntegers.asUnsignedByteArray(64, result.M1);
            if (proof.length != 64) {
                cancelPairing(new Error("Error occurred during pairing. Any of parameters doesn't fit constraints"));
                return;
            }

            // Pair-setup sequence 3, carrying A and M1.
            byte[] pairingData = new OpackBuilder()
                    .addByte(new OpackTag(OpackField.Sequence.code()), (byte) 3)
                    .addBytes(new OpackTag(OpackField.PublicKey.code()), publicKey)
                    .addBytes(new OpackTag(OpackField.Proof.code()), proof)
                    .build();

            ByteString pairingDataByteString = ByteString.copyFrom(pairingData);
            CryptoPairingMessageOuterClass.CryptoPairingMessage pairingMessage = CryptoPairingMessageOuterClass.CryptoPairingMessage.newBuilder()
                    .setStatus(0)
                    .setPairingData(pairingDataByteString)
                    .build();

            // Pair-setup messages are sent without the session cipher (encrypt false).
            sendMessage(CryptoPairingMessageOuterClass.cryptoPairingMessage, pairingMessage, ProtocolMessage.Type.CRYPTO_PAIRING_MESSAGE, null, 0, false);
        } catch (SRP6Exception e) {
            e.printStackTrace();
            cancelPairing(new Error("Error occurred during pairing. Any of parameters doesn't fit constraints"));
        }
    }

    @Override
    public void sendPressKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
        sendKeyCode(keyCode, true);
    }

    @Override
    public void sendReleaseKeyCode(KeyCode keyCode, ResponseListener<Object> listener) {
        sendKeyCode(keyCode, false);
    }

    @Override
    public void sendText(String text) {
        TextInputMessageOuterClass.TextInputMessage message = TextInputMessageOuterClass.TextInputMessage.newBuilder()
                .setActionType(TextInputMessageOuterClass.TextInputMessage.ActionType.Insert)
                .setText(text)
                .build();

        sendMessage(TextInputMessageOuterClass.textInputMessage, message, ProtocolMessage.Type.TEXT_INPUT_MESSAGE, null, 0, true);
    }

    @Override
    public void setPairingType(PairingType pairingType) {
        this.pairingType = PairingType.PIN_CODE;
    }

    public void stop(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.STOP, listener);
    }

    /**
     * Adds each listener only once. Updates arrive through notifyMediaInfo when a SET_STATE
     * carries now-playing data or artwork.
     */
    public ServiceSubscription subscribeMediaInfo(MediaPlayer.MediaInfoListener listener) {
        if (listener != null && !mediaInfoListeners.contains(listener)) {
            mediaInfoListeners.add(listener);
        }

        return null;
    }

    /**
     * Adds each listener only once. Changes arrive through setPlayState.
     */
    public ServiceSubscription subscribePlayState(PlayStateListener listener) {
        if (listener != null && !playStateListeners.contains(listener)) {
            playStateListeners.add(listener);
        }

        return null;
    }

    public ServiceSubscription subscribeTextInputStatus(TextInputStatusListener listener) {
        if (listener != null && textInputListeners != null && !textInputListeners.contains(listener)) {
            textInputListeners.add(listener);
        }

        return null;
    }

    /**
     * True only after the device has accepted a HID registration, and until disconnect or
     * disconnectMouse.
     */
    public boolean touchEnabled() {
        return mouseDeviceId != -1;
    }

    @Override
    public void up(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_UP);
    }

    public void volumeDown(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.VOLUME_DOWN);
    }

    public void volumeMute(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.MUTE);
    }

    public void volumeUp(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.VOLUME_UP);
    }

    /**
     * Resets every session field, stops polling and posts onDisconnect on the UI thread. The
     * credentials stored in the config are left untouched, so the next connect can use pair
     * verify.
     */
    public void disconnect(Error error) {
        // Does nothing at all, not even notifying, unless a socket is held (also one the device closed).
        if (socket == null) return;

        Log.d(Util.T, "Attempting to disconnect from " + serviceDescription.getIpAddress());

        if (socket != null) {
            AsyncSocket closing = socket;
            socket = null; // before close(), whose callback calls disconnect() again
            closing.close();
        }

        pairingSession = null;
        verifyPublicKey = null;
        verifySeed = null;
        sharedSecret = null;
        pairingSalt = null;
        serverPublicKey = null;
        pairSetupKey = null;
        // Subscribers are dropped as well, so a later connect starts with no listeners.
        textInputListeners.clear();
        mediaInfoListeners.clear();
        playStateListeners.clear();
        sessionCipher = null;
        state = ConnectionState.INITIAL;
        pairingUuid = null;
        connected = false;
        mouseDeviceId = -1;
        mediaInfo = null;
        // Prevents a partial frame from this socket being joined to the first bytes of the next
        // one.
        receiveBuffer = new byte[0];
        playState = MediaControl.PlayState.Unknown;
        stopPeriodicRequests();

        Util.runOnUI(() -> notifyDisconnected(error));
    }

    /**
     * Discovery matches the zeroconf service type given below.
     */
    public static DiscoveryFilter discoveryFilter() {
        return new DiscoveryFilter("AirPlayMRPService", new HashMap<String, String>() {{
            put("zeroconf", "_mediaremotetv._tcp.local.");
        }});
    }

    /**
     * Frames a message as a varint length followed by the message bytes. For a 300-byte body the
     * result is ByteUtils.varintSize(300) prefix bytes plus the 300 body bytes; onDataReceived
     * undoes this framing.
     */
    private static byte[] withLengthPrefix(byte[] array) {
        final byte[][] components = new byte[2][];

        final int length = array.length;
        final ByteBuffer lengthBuffer = ByteBuffer.allocate(ByteUtils.varintSize(length));

        VarIntWriter.writeVarInt(lengthBuffer, length);

        components[0] = lengthBuffer.array();
        components[1] = array;

        return ByteUtils.concat(components);
    }

    /**
     * Wraps a payload as the extension of a ProtocolMessage with the given type, optional
     * identifier and priority, then queues its encoded bytes for sendRawData. The extension has to
     * match the type, because onMessageReceived picks the extension from the type on incoming
     * messages.
     */
    private void sendMessage(GeneratedMessageLite.GeneratedExtension extension, MessageLite message, ProtocolMessage.Type type, String identifier, int priority, boolean encrypt) {
        final ProtocolMessage.Builder builder = ProtocolMessage
                .newBuilder()
                .setType(type)
                .setPriority(priority);

        // A null payload sends the bare envelope with only type and priority.
        if (message != null) {
            builder.setExtension(extension, message);
        }

        if (identifier != null) {
            builder.setIdentifier(identifier);
        }

        ProtocolMessage packedMessage = builder.build();
        AsyncServer.getDefault().post(() -> sendRawData(packedMessage.toByteArray(), encrypt)); // one thread keeps nonces in wire order
    }

    /**
     * Encryption is decided here, at send time. A message queued with encrypt true before
     * finishPairing sets the cipher therefore goes out in plain text.
     */
    private void sendRawData(byte[] data, boolean encrypt) {
        final byte[] ready;

        // The prefix counts the encrypted length, so the receiver can frame the ciphertext before
        // decrypting it.
        if (sessionCipher != null && encrypt) {
            data = sessionCipher.encrypt(data);
            ready = withLengthPrefix(data);
        } else {
            ready = withLengthPrefix(data);
        }

        // Without a socket the frame is dropped without any report.
        if (socket != null) {
            com.koushikdutta.async.Util.writeAll(socket, ready, null);
        }
    }

    /**
     * HKDF with SHA-512 over the key material, salt and info, cut to 32 bytes. It produces the
     * setup, verify and session keys, each with the labels its caller passes.
     */
    private byte[] deriveKey(byte[] keyMaterial, byte[] salt, byte[] info) {
        final HKDFBytesGenerator gen = new HKDFBytesGenerator(new SHA512Digest());
        gen.init(new HKDFParameters(keyMaterial, salt, info));

        final byte[] bytes = new byte[32];
        gen.generateBytes(bytes, 0, 32);
        return bytes;
    }

    /**
     * On failure only the listener is told. state stays as connect set it, but with no socket
     * isConnected remains false, so connect can be called again.
     */
    private void onSocketConnected(Exception error, AsyncSocket stream) {
        if (error != null) {
            if (listener != null) Util.runOnUI(() -> listener.onConnectionFailure(this, new Error(error)));
            return;
        }

        // connected becomes true as soon as the socket opens, before any pairing has happened.
        this.connected = true;
        this.socket = stream;

        // Data, end and close callbacks. The end and close paths both lead to disconnect().
        stream.setDataCallback((source, packet) -> onDataReceived(source, packet));
        stream.setEndCallback(socketError -> onStreamEnded(socketError));
        stream.setClosedCallback(socketError -> onSocketFailed(socketError));

        // Device info is always the first message, and its reply drives pairing from
        // onMessageReceived.
        sendDeviceInfo();
    }

    // Collects incoming bytes and splits them into length-prefixed messages
    private void onDataReceived(DataEmitter source, ByteBufferList packet) {
        // Leftover bytes and the new packet are joined, so a frame split across packets is
        // rebuilt.
        byte[][] components = new byte[2][];
        byte[] received = packet.getAllByteArray();
        components[0] = receiveBuffer;
        components[1] = received;
        receiveBuffer = ByteUtils.concat(components);

        while (true) {
            if (receiveBuffer.length == 0) return;

            // Example: with 8 bytes buffered, if readVarint reads 10 from a 1-byte prefix, end is
            // 11, which exceeds 8, so the method waits for more data. With 12 bytes buffered,
            // bytes 1 to 10 form the message and 1 byte stays for the next loop.
            int length = ByteUtils.readVarint(receiveBuffer);
            int prefixSize = ByteUtils.varintSize(length);
            int end = length + prefixSize;
            if (end > receiveBuffer.length) return;
            if (prefixSize > end) break;

            // The remainder is stored before dispatch, and the loop goes on while whole frames
            // remain.
            byte[] messageData = Arrays.copyOfRange(receiveBuffer, prefixSize, end);
            receiveBuffer = Arrays.copyOfRange(receiveBuffer, end, receiveBuffer.length);
            onMessageReceived(messageData);
        }
    }

    /**
     * Reaches disconnect(), which does nothing if the close path has already cleared the socket.
     */
    private void onStreamEnded(Exception error) {
        disconnect();
    }

    /**
     * Same end as onStreamEnded. disconnect(Error) clears the socket before closing it, so this
     * path runs its cleanup only once.
     */
    private void onSocketFailed(Exception error) {
        disconnect();
    }

    /**
     * Turns the verify shared secret into two directional keys. The write key encrypts what we
     * send and the read key decrypts what we receive, so swapping the two info labels would break
     * both directions.
     */
    private void finishPairing() {
        final byte[] hkdfSalt = "MediaRemote-Salt".getBytes();
        final byte[] readKeyInfo = "MediaRemote-Read-Encryption-Key".getBytes();
        final byte[] writeKeyInfo = "MediaRemote-Write-Encryption-Key".getBytes();

        final byte[] outputKey = deriveKey(sharedSecret, hkdfSalt, writeKeyInfo);
        final byte[] inputKey = deriveKey(sharedSecret, hkdfSalt, readKeyInfo);

        // Set before the state changes, so every message queued below goes out encrypted.
        sessionCipher = new ChaChaStream(outputKey, inputKey);

        // From now on onMessageReceived handles only session messages.
        state = ConnectionState.CONNECTED;

        // Listener first, then connection state, update subscription, polling and a wake message.
        // The sends are queued on the send thread in this order.
        notifyConnected();
        sendConnectionState();
        sendClientUpdatesConfig();
        startPeriodicRequests();
        powerOn(null);
    }

    /**
     * Does nothing if a timer already exists. The first request goes out at once and then one
     * every 5000 ms on the Timer's own thread, and sendMessage hands the bytes to the AsyncServer
     * thread.
     */
    private void startPeriodicRequests() {
        if (pollTimer != null) return;

        pollTimer = new Timer();
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                requestPlaybackQueue();
            }
        }, 0, 5000);
    }

    /**
     * Cancels the timer so no further requests are queued. It is called on every disconnect.
     */
    private void stopPeriodicRequests() {
        if (pollTimer == null) return;

        pollTimer.cancel();
        pollTimer = null;
    }

    /**
     * Subscribes to keyboard, artwork and now-playing updates but not to volume updates. The
     * keyboard updates reach handleKeyboardMessage.
     */
    private void sendClientUpdatesConfig() {
        ClientUpdatesConfigMessageOuterClass.ClientUpdatesConfigMessage message = ClientUpdatesConfigMessageOuterClass.ClientUpdatesConfigMessage.newBuilder()
                .setKeyboardUpdates(true)
                .setArtworkUpdates(true)
                .setNowPlayingUpdates(true)
                .setVolumeUpdates(false)
                .build();
        sendMessage(ClientUpdatesConfigMessageOuterClass.clientUpdatesConfigMessage, message, ProtocolMessage.Type.CLIENT_UPDATES_CONFIG_MESSAGE, null, 0, true);
    }

    /**
     * Announces this client as connected. It is sent encrypted, right after the cipher is set.
     */
    private void sendConnectionState() {
        SetConnectionStateMessageOuterClass.SetConnectionStateMessage message = SetConnectionStateMessageOuterClass.SetConnectionStateMessage
                .newBuilder()
                .setState(SetConnectionStateMessageOuterClass.SetConnectionStateMessage.ConnectionState.Connected)
                .build();

        sendMessage(SetConnectionStateMessageOuterClass.setConnectionStateMessage, message, ProtocolMessage.Type.SET_CONNECTION_STATE_MESSAGE, null, 0, true);
    }

    private void sendDeviceInfo() {
        // Sent unencrypted on every connection, with the pairing UUID as its text (the Identifier
        // sent in pairing).
        DeviceInfoMessageOuterClass.DeviceInfoMessage message = DeviceInfoMessageOuterClass.DeviceInfoMessage
                .newBuilder()
                .setUniqueIdentifier(new String(pairingUuid))
                .setName("Example Remote")
                .setSystemBuildVersion("17C54")
                .setApplicationBundleIdentifier("com.example.remote")
                .setProtocolVersion(1)
                .setAllowsPairing(true)
                .setSupportsSystemPairing(true)
                .build();
        // Sent unencrypted with a random identifier. The device's DEVICE_INFO_MESSAGE reply
        // triggers either sendPairVerifyStart or sendPairingRequest.
        sendMessage(DeviceInfoMessageOuterClass.deviceInfoMessage, message, ProtocolMessage.Type.DEVICE_INFO_MESSAGE, UUID.randomUUID().toString(), 0, false);
    }

    /**
     * Decrypts a frame when the session cipher exists, parses it with the extension registry and
     * dispatches on the phase and the message type. Parse and handler exceptions are printed and
     * the frame is dropped, so a bad message never ends the connection.
     */
    private void onMessageReceived(byte[] bytes) {
        byte[] decryptedData;
        if (sessionCipher != null) {
            decryptedData = sessionCipher.decrypt(bytes);
        } else {
            decryptedData = bytes;
        }
        if (decryptedData == null) return; // skip messages that failed to decrypt

        try {
            ProtocolMessage message = ProtocolMessage.parseFrom(decryptedData, extensionRegistry);
            ProtocolMessage.Type type = message.getType();

            // In the connected phase only these six types are handled; any other type is ignored
            // without logging.
            if (state == ConnectionState.CONNECTED) {
                if (ProtocolMessage.Type.KEYBOARD_MESSAGE == type) {
                    KeyboardMessageOuterClass.KeyboardMessage keyboardMessage = message.getExtension(KeyboardMessageOuterClass.keyboardMessage);
                    handleKeyboardMessage(keyboardMessage);
                } else if (ProtocolMessage.Type.REGISTER_HID_DEVICE_RESULT_MESSAGE == type) {
                    RegisterHIDDeviceResultMessageOuterClass.RegisterHIDDeviceResultMessage hidRegister = message.getExtension(RegisterHIDDeviceResultMessageOuterClass.registerHIDDeviceResultMessage);
                    handleHidRegistration(hidRegister);
                } else if (ProtocolMessage.Type.SET_STATE_MESSAGE == type) {
                    SetStateMessageOuterClass.SetStateMessage stateMessage = message.getExtension(SetStateMessageOuterClass.setStateMessage);
                    handleSetState(stateMessage);
                } else if (ProtocolMessage.Type.UPDATE_CONTENT_ITEM_MESSAGE == type) {
                    UpdateContentItemMessageOuterClass.UpdateContentItemMessage updateContentItemMessage = message.getExtension(UpdateContentItemMessageOuterClass.updateContentItemMessage);
                    handleUpdateContentItem(updateContentItemMessage);
                } else if (ProtocolMessage.Type.SET_NOW_PLAYING_CLIENT_MESSAGE == type) {
                    SetNowPlayingClientMessageOuterClass.SetNowPlayingClientMessage setNowPlayingClientMessage = message.getExtension(SetNowPlayingClientMessageOuterClass.setNowPlayingClientMessage);
                    handleSetNowPlayingClient(setNowPlayingClientMessage);
                } else if (ProtocolMessage.Type.UPDATE_CLIENT_MESSAGE == type) {
                    UpdateClientMessageOuterClass.UpdateClientMessage updateClientMessage = message.getExtension(UpdateClientMessageOuterClass.updateClientMessage);
                    handleUpdateClient(updateClientMessage);
                }
            } else if (ProtocolMessage.Type.DEVICE_INFO_MESSAGE == type) {
                if (state == ConnectionState.VERIFICATION_STEP_1) {
                    sendPairVerifyStart();
                } else {
                    sendPairingRequest();
                }
            } else if (ProtocolMessage.Type.CRYPTO_PAIRING_MESSAGE == type) {
                CryptoPairingMessageOuterClass.CryptoPairingMessage cryptoPairingMessage = message.getExtension(CryptoPairingMessageOuterClass.cryptoPairingMessage);
                ByteString pairingDataByteString = cryptoPairingMessage.getPairingData();

                OpackDecoder opackDecoder = new OpackDecoder();
                byte[] pairingData = pairingDataByteString.toByteArray();

                List<OpackValue> dictionary = opackDecoder.decode(pairingData);

                // Verify step 1 takes the raw bytes and decodes them itself.
                if (state == ConnectionState.VERIFICATION_STEP_1) {
                    handlePairVerifyResponse(pairingData);
                } else if (state == ConnectionState.VERIFICATION_STEP_2) {
                    // Verify step 2: the device's answer to our signed identity.
                    OpackValue errorCode = opackDecoder.find(dictionary, new OpackTag(OpackField.ErrorCode.code()));

                    // A reply with an error code is treated as a rejected verification. Any other
                    // reply completes the connection.
                    if (errorCode != null) {
                        cancelPairing(new Error("Error occurred during pairing. Any of parameters doesn't fit constraints"));
                    } else {
                        finishPairing();
                    }
                } else if (state == ConnectionState.PAIRING) {
                    // INIT means no PIN has been entered yet. The device's first setup reply
                    // should carry the salt and B, or else a back-off or an error code.
                    if (pairingSession.getState() == SRP6ClientSession.State.INIT) {

                        OpackValue backOff = opackDecoder.find(dictionary, new OpackTag(OpackField.BackOff.code()));
                        OpackValue errorCode = opackDecoder.find(dictionary, new OpackTag(OpackField.ErrorCode.code()));
                        OpackValue salt = opackDecoder.find(dictionary, new OpackTag(OpackField.Salt.code()));
                        OpackValue publicKey = opackDecoder.find(dictionary, new OpackTag(OpackField.PublicKey.code()));

                        // Back-off is checked before the error code, so a rate-limited attempt
                        // gets its own message.
                        if (backOff != null) {
                            cancelPairing(new Error("You've attempt to pair too recently. Invalid pin code. Wait some time"));
                            return;
                        }

                        if (errorCode != null) {
                            cancelPairing(new Error("Try rebooting your Apple TV."));
                            return;
                        }

                        // The salt must be 16 bytes and the key 384 bytes, which is 3072 bits as
                        // used in sendPairingKey. Missing values or other lengths cancel pairing.
                        if (salt == null || publicKey == null || salt.getLength() != 0x10 || publicKey.getLength() != 0x180) {
                            cancelPairing(new Error("Error occurred during pairing. Any of parameters doesn't fit constraints"));
                            return;
                        }
                        pairingSalt = salt.getBytes();
                        if (pairingSalt.length != 0x10) {
                            return;
                        }

                        serverPublicKey = publicKey.getBytes();
                        if (serverPublicKey.length != 0x180) {
                            return;
                        }

                        // Asks the listener for the PIN on the UI thread. The answer comes back
                        // through sendPairingKey.
                        Util.runOnUI(() -> requestPairingPin());
                    } else if (pairingSession.getState() == SRP6ClientSession.State.STEP_2) {
                        OpackValue proof = opackDecoder.find(dictionary, new OpackTag(OpackField.Proof.code()));
                        if (proof == null || proof.getLength() != 0x40) {
                            cancelPairing(new Error("Error occurred during pairing. Any of parameters doesn't fit constraints"));
                            return;
                        }

                        sendPairSetupProof(proof.getBytes());
                    } else if (pairingSession.getState() == SRP6ClientSession.State.STEP_3) {
                        OpackValue encryptedData = opackDecoder.find(dictionary, new OpackTag(OpackField.EncryptedData.code()));
                        if (encryptedData == null) {
                            cancelPairing(new Error("Error occurred during pairing. Any of parameters doesn't fit constraints"));
                            return;
                        }

                        handlePairSetupFinal(encryptedData.getBytes());
                    }
                }
            } else {
                // Any other type before the connection is ready is only logged.
                Log.d(Util.T, "Unknown message type: " + message.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decrypts the device's final setup message with pairSetupKey and the fixed nonce label
     * PS-Msg06, stores the device's username and long-term public key in the config, and then
     * moves straight to pair verify on the same socket.
     */
    private void handlePairSetupFinal(byte[] encryptedData) {
        // Without the key from sendPairSetupProof, or with empty data, pairing is cancelled.
        if (pairSetupKey == null || encryptedData == null || encryptedData.length == 0) {
            cancelPairing(new Error("Error occurred during pairing. Any of parameters doesn't fit constraints"));
            return;
        }

        final byte[] setupNonce = "PS-Msg06".getBytes();
        ChaChaDecryptor decryptor = new ChaChaDecryptor(setupNonce, pairSetupKey);

        byte[] decryptedData = decryptor.decrypt(encryptedData);

        OpackDecoder opackDecoder = new OpackDecoder();
        List<OpackValue> dictionary = opackDecoder.decode(decryptedData);

        // A body that does not decode into fields cancels pairing.
        if (dictionary == null) {
            cancelPairing(new Error("Error occurred during pairing. Any of parameters doesn't fit constraints"));
            return;
        }

        OpackValue registerUsername = opackDecoder.find(dictionary, new OpackTag(OpackField.Username.code()));
        OpackValue registerPublicKey = opackDecoder.find(dictionary, new OpackTag(OpackField.PublicKey.code()));

        // Both the username and the device's long-term public key are required.
        if (registerUsername == null || registerPublicKey == null) {
            cancelPairing(new Error("Error occurred during pairing. Any of parameters doesn't fit constraints"));
            return;
        }

        byte[] username = registerUsername.getBytes();
        byte[] publicKey = registerPublicKey.getBytes();

        AirPlayMRPServiceConfig amsc = (AirPlayMRPServiceConfig) config;
        amsc.setUsername(username);
        // Storing the public key is what marks pairing as done: connect checks only this value to
        // choose verify over setup.
        amsc.setPublicKey(publicKey);

        sendPairVerifyStart();
    }

    /**
     * Checks the device's proof with SRP step 3, then builds setup message 5: a new Ed25519
     * identity, its signature, our identifier and public key, encrypted with a key derived from
     * the SRP session key.
     */
    private void sendPairSetupProof(byte[] serverProof) {
        BigInteger proof = BigIntegerUtils.bigIntegerFromBytes(serverProof);

        try {
            // step3 throws if M2 does not match, and the catch turns that into a cancelled
            // pairing. On success the session moves to STEP_3.
            pairingSession.step3(proof);

            byte[][] components = new byte[3][];

            byte[] sessionKey = pairingSession.getSessionKeyHash();
            // The Ed25519 seed is saved because pair verify rebuilds the same identity from it to
            // sign on later connections.
            byte[] signingSeed = SecureRandom.getSeed(32);

            AirPlayMRPServiceConfig amsc = (AirPlayMRPServiceConfig) config;
            amsc.setSeed(signingSeed);

            Ed25519Identity signingIdentity = new Ed25519Identity(signingSeed);

            final byte[] signerSalt = "Pair-Setup-Controller-Sign-Salt".getBytes();
            final byte[] signerInfo = "Pair-Setup-Controller-Sign-Info".getBytes();
            final byte[] encryptSalt = "Pair-Setup-Encrypt-Salt".getBytes();
            final byte[] encryptInfo = "Pair-Setup-Encrypt-Info".getBytes();

            // The signed data is signerKey, then pairingUuid, then our Ed25519 public key,
            // concatenated in that order.
            final byte[] signerKey = deriveKey(sessionKey, signerSalt, signerInfo);
            components[0] = signerKey;
            components[1] = pairingUuid;
            components[2] = signingIdentity.getPublicKey();

            final byte[] data = ByteUtils.concat(components);
            final byte[] signature = signingIdentity.sign(data);

            // Kept in the field because the device's message 6 is decrypted with the same key.
            pairSetupKey = deriveKey(sessionKey, encryptSalt, encryptInfo);

            final byte[] encryptedData = new OpackBuilder()
                    .addBytes(new OpackTag(OpackField.Username.code()), pairingUuid)
                    .addBytes(new OpackTag(OpackField.PublicKey.code()), signingIdentity.getPublicKey())
                    .addBytes(new OpackTag(OpackField.Signature.code()), signature)
                    .build();

            // Fixed nonce label for message 5; the reply uses PS-Msg06.
            final byte[] nonce = "PS-Msg05".getBytes();
            final byte[] cypherText = new ChaChaEncryptor(nonce, pairSetupKey).encrypt(encryptedData);
            // Outer pairing data: sequence 5 plus the ciphertext.
            final ByteString pairingData = ByteString.copyFrom(new OpackBuilder()
                    .addByte(new OpackTag(OpackField.Sequence.code()), (byte)0x5)
                    .addBytes(new OpackTag(OpackField.EncryptedData.code()), cypherText)
                    .build());

            CryptoPairingMessage message = CryptoPairingMessageOuterClass.CryptoPairingMessage
                    .newBuilder()
                    .setStatus(0)
                    .setPairingData(pairingData)
                    .build();
            sendMessage(CryptoPairingMessageOuterClass.cryptoPairingMessage, message, ProtocolMessage.Type.CRYPTO_PAIRING_MESSAGE, null, 0, false);
        } catch (Exception e) {
            cancelPairing(new Error("Error occurred during pairing. Any of parameters doesn't fit constraints"));
        }
    }

    /**
     * Starts pair setup with sequence 1 and pairing method 0. The reply is handled in the INIT
     * branch of onMessageReceived.
     */
    private void sendPairingRequest() {
        state = ConnectionState.PAIRING;

        byte[] pairingData = new OpackBuilder()
                .addByte(new OpackTag(OpackField.PairingMethod.code()), (byte)0x0)
                .addByte(new OpackTag(OpackField.Sequence.code()), (byte)0x1)
                .build();

        ByteString pairingDataByteString = ByteString.copyFrom(pairingData);

        CryptoPairingMessage cryptoPairingMessage = CryptoPairingMessageOuterClass.CryptoPairingMessage.newBuilder()
                .setStatus(0)
                .setIsUsingSystemPairing(false)
                .setIsRetrying(false)
                .setState(2)
                .setPairingData(pairingDataByteString)
                .build();

        sendMessage(CryptoPairingMessageOuterClass.cryptoPairingMessage, cryptoPairingMessage, ProtocolMessage.Type.CRYPTO_PAIRING_MESSAGE, null, 0, false);
    }

    /**
     * Callers run this through Util.runOnUI, and they check listener for null first.
     */
    private void reportPairingError(Error error) {
        listener.onPairingFailed(this, error);
    }

    /**
     * Runs on the UI thread; the PIN comes back through sendPairingKey.
     */
    private void requestPairingPin() {
        listener.onPairingRequired(this, pairingType, null);
    }

    /**
     * Same cleanup as cancelPairing. A failed verify forgets the stored pairing, so the next
     * connect runs full setup.
     */
    private void failVerification(Error error) {
        if (listener != null) Util.runOnUI(() -> reportVerificationError(error));

        AirPlayMRPServiceConfig amsc = (AirPlayMRPServiceConfig) config;
        amsc.setUsername(null);
        amsc.setPairingUUID(null);
        amsc.setPublicKey(null);
        amsc.setSeed(null);

        disconnect(error);
    }

    private void reportVerificationError(Error error) {
        listener.onPairingFailed(this, error);
    }

    /**
     * Turns a keyboard update into a TextInputStatusInfo. State 4 is treated as focused and
     * visible, any other value as hidden, and the content is the field's bytes read as UTF-8.
     */
    private void handleKeyboardMessage(KeyboardMessageOuterClass.KeyboardMessage message) {
        String content = message.getEncryptedTextCyphertext().toStringUtf8();

        TextInputStatusInfo info = new TextInputStatusInfo();
        boolean focused = (4 == message.getState());
        info.setFocused(focused);
        info.setStatus(focused ? TextInputStatusInfo.TextInputKeyboardStatus.VISIBLE : TextInputStatusInfo.TextInputKeyboardStatus.HIDDEN);
        info.setContent(content);

        Util.runOnUI(() -> notifyTextInputStatus(info));
    }

    /**
     * Runs on the UI thread, and every subscriber gets the same info object.
     */
    private void notifyTextInputStatus(TextInputStatusInfo info) {
        for (TextInputStatusListener listener : textInputListeners) {
            Util.postSuccess(listener, info);
        }
    }

    /**
     * Every extension sent or received must be listed here. One left out would parse as an unknown
     * field, and its handler would see an empty default message.
     */
    private void registerMessageExtensions() {
        extensionRegistry.add(DeviceInfoMessageOuterClass.deviceInfoMessage);
        extensionRegistry.add(CryptoPairingMessageOuterClass.cryptoPairingMessage);
        extensionRegistry.add(SetConnectionStateMessageOuterClass.setConnectionStateMessage);
        extensionRegistry.add(ClientUpdatesConfigMessageOuterClass.clientUpdatesConfigMessage);
        extensionRegistry.add(RegisterHIDDeviceMessageOuterClass.registerHIDDeviceMessage);
        extensionRegistry.add(RegisterHIDDeviceResultMessageOuterClass.registerHIDDeviceResultMessage);
        extensionRegistry.add(SendHIDEventMessageOuterClass.sendHIDEventMessage);
        extensionRegistry.add(KeyboardMessageOuterClass.keyboardMessage);
        extensionRegistry.add(WakeDeviceMessageOuterClass.wakeDeviceMessage);
        extensionRegistry.add(TextInputMessageOuterClass.textInputMessage);
        extensionRegistry.add(SendPackedVirtualTouchEventMessageOuterClass.sendPackedVirtualTouchEventMessage);
        extensionRegistry.add(SendVirtualTouchEventMessageOuterClass.sendVirtualTouchEventMessage);
        extensionRegistry.add(SetStateMessageOuterClass.setStateMessage);
        extensionRegistry.add(PlaybackQueueRequestMessageOuterClass.playbackQueueRequestMessage);
        extensionRegistry.add(SendCommandMessageOuterClass.sendCommandMessage);
        extensionRegistry.add(UpdateContentItemMessageOuterClass.updateContentItemMessage);
        extensionRegistry.add(SetNowPlayingClientMessageOuterClass.setNowPlayingClientMessage);
        extensionRegistry.add(UpdateClientMessageOuterClass.updateClientMessage);
    }

    /**
     * Starts pair verify with a new X25519 key pair every time, sending sequence 1 with our public
     * key. The reply goes to handlePairVerifyResponse.
     */
    private void sendPairVerifyStart() {
        state = ConnectionState.VERIFICATION_STEP_1;

        verifyPublicKey = new byte[32];
        verifySeed = SecureRandom.getSeed(32);
        // Derives the public key from the random 32-byte scalar.
        X25519.generatePublicKey(verifySeed, 0, verifyPublicKey, 0);

        final byte[] pairingData = new OpackBuilder()
                .addByte(new OpackTag(OpackField.Sequence.code()), (byte)0x1)
                .addBytes(new OpackTag(OpackField.PublicKey.code()), verifyPublicKey)
                .build();
        final ByteString pairingDataByteString = ByteString.copyFrom(pairingData);

        CryptoPairingMessage cryptoPairingMessage = CryptoPairingMessageOuterClass.CryptoPairingMessage.newBuilder()
                .setStatus(0)
                .setIsUsingSystemPairing(false)
                .setIsRetrying(false)
                .setState(3)
                .setPairingData(pairingDataByteString)
                .build();

        sendMessage(CryptoPairingMessageOuterClass.cryptoPairingMessage, cryptoPairingMessage, ProtocolMessage.Type.CRYPTO_PAIRING_MESSAGE, null, 0, false);
    }

    private void notifyDisconnected(Error error) {
        if (listener != null) listener.onDisconnect(this, error);
    }

    private void handleSetNowPlayingClient(SetNowPlayingClientMessageOuterClass.SetNowPlayingClientMessage message) {
    }

    /**
     * Updates play state and media info from one SET_STATE message. Example: a message with only a
     * playback state changes playState and leaves mediaInfo as it is, with no media notification.
     * A message with no state, no now-playing info and no queue items clears mediaInfo and sets
     * Idle.
     */
    private void handleSetState(SetStateMessageOuterClass.SetStateMessage message) {
        if (message == null) return;

        boolean playStateSet = false;
        boolean shouldDropMediaInfo = true;

        // Has-checks tell an absent field apart from one set to its default value.
        if (message.hasPlaybackState()) {
            playStateSet = true;
            setPlayState(toPlayState(message.getPlaybackState()));
        }

        if (message.hasNowPlayingInfo()) {
            NowPlayingInfoOuterClass.NowPlayingInfo info = message.getNowPlayingInfo();

            // The artist goes into the description field, and the duration is cast to long.
            ensureMediaInfo().setElapsedTime(info.getElapsedTime());
            ensureMediaInfo().setTitle(info.getTitle());
            ensureMediaInfo().setDescription(info.getArtist());
            ensureMediaInfo().setDuration((long) info.getDuration());

            shouldDropMediaInfo = false;
        }

        // Only the first queue item is read, and only for its artwork.
        if (!message.getPlaybackQueue().getContentItemsList().isEmpty()) {
            ContentItemOuterClass.ContentItem item = message.getPlaybackQueue().getContentItems(0);

            if (item.getArtworkData() != null) {
                byte[] data = item.getArtworkData().toByteArray();
                if (data != null && data.length != 0) {
                    int width = item.getArtworkDataWidth();
                    int height = item.getArtworkDataHeight();

                    // Width and height are taken from the message, not from the decoded bitmap.
                    Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                    ImageInfo info = new ImageInfo(bmp, ImageInfo.ImageType.Album_Art, width, height);

                    shouldDropMediaInfo = false;

                    ensureMediaInfo().setImages(Collections.singletonList(info));
                }
            }
        }

        if (shouldDropMediaInfo) {
            if (!playStateSet) {
                // No playback in progress
                mediaInfo = null;
                setPlayState(PlayState.Idle);
            }
        } else {
            // Any now-playing info or artwork leads to one notification carrying the whole cached
            // object.
            notifyMediaInfo();
        }
    }

    /**
     * Equal states are ignored, so repeated SET_STATE messages with the same playback state notify
     * only once.
     */
    private void setPlayState(PlayState newState) {
        if (playState.equals(newState)) return;

        playState = newState;
        notifyPlayStateChanged();
    }

    private void notifyPlayStateChanged() {
        for (final MediaControl.PlayStateListener listener : playStateListeners) {
            Util.postSuccess(listener, playState);
        }
    }

    private void handleUpdateClient(UpdateClientMessageOuterClass.UpdateClientMessage message) {
    }

    private void handleUpdateContentItem(UpdateContentItemMessageOuterClass.UpdateContentItemMessage message) {
    }

    private void notifyMediaInfo() {
        for (final MediaPlayer.MediaInfoListener listener : mediaInfoListeners) {
            Util.postSuccess(listener, mediaInfo);
        }
    }

    /**
     * Requests one queue item starting at position 0, with 500 by 500 artwork. Each request
     * carries a fresh random identifier.
     */
    private void requestPlaybackQueue() {
        PlaybackQueueRequestMessageOuterClass.PlaybackQueueRequestMessage playbackQueueRequestMessage = PlaybackQueueRequestMessageOuterClass.PlaybackQueueRequestMessage
                .newBuilder()
                .setArtworkHeight(500.0)
                .setArtworkWidth(500.0)
                .setLocation(0)
                .setLength(1)
                .build();

        sendMessage(PlaybackQueueRequestMessageOuterClass.playbackQueueRequestMessage, playbackQueueRequestMessage, ProtocolMessage.Type.PLAYBACK_QUEUE_REQUEST_MESSAGE, UUID.randomUUID().toString(), 0, true);
    }

    /**
     * Registers a relative (non-absolute) virtual touch device of 282 by 320 with no integrated
     * display. The granted id arrives in a REGISTER_HID_DEVICE_RESULT message.
     */
    private void registerMouseDevice() {
        VirtualTouchDeviceDescriptorOuterClass.VirtualTouchDeviceDescriptor descriptor = VirtualTouchDeviceDescriptorOuterClass.VirtualTouchDeviceDescriptor
                .newBuilder()
                .setAbsolute(false)
                .setIntegratedDisplay(false)
                .setScreenSizeHeight(320.0f)
                .setScreenSizeWidth(282.0f)
                .build();

        RegisterHIDDeviceMessageOuterClass.RegisterHIDDeviceMessage message = RegisterHIDDeviceMessageOuterClass.RegisterHIDDeviceMessage
                .newBuilder()
                .setDeviceDescriptor(descriptor)
                .build();

        sendMessage(RegisterHIDDeviceMessageOuterClass.registerHIDDeviceMessage, message, ProtocolMessage.Type.REGISTER_HID_DEVICE_MESSAGE, null, 0, true);
    }

    private void handleHidRegistration(RegisterHIDDeviceResultMessageOuterClass.RegisterHIDDeviceResultMessage hidRegister) {
        // Any non-zero error code leaves mouseDeviceId at -1, so touchEnabled stays false.
        if (hidRegister.getErrorCode() == 0) { // No errors
            mouseDeviceId = hidRegister.getDeviceIdentifier();
        }
    }

    /**
     * Handles the device's verify reply. It computes the X25519 shared secret, decrypts the
     * device's signed identity and checks it against the stored username and public key, then
     * sends our own signature as sequence 3.
     */
    private void handlePairVerifyResponse(byte[] data) {
        // Set first, so the device's next pairing reply is routed to the verify-result branch. The
        // failure paths below reset the phase to INITIAL through disconnect.
        state = ConnectionState.VERIFICATION_STEP_2;

        OpackDecoder opackDecoder = new OpackDecoder();
        List<OpackValue> dictionary = opackDecoder.decode(data);

        OpackValue publicKey = opackDecoder.find(dictionary, new OpackTag(OpackField.PublicKey.code()));
        OpackValue encryptedData = opackDecoder.find(dictionary, new OpackTag(OpackField.EncryptedData.code()));

        if (publicKey == null || encryptedData == null) {
            failVerification(new Error("Error occurred during verification previous connection"));
            return;
        }

        // The device's ephemeral X25519 key; this local hides the SRP field of the same name.
        byte[] serverPublicKey = publicKey.getBytes();
        if (serverPublicKey.length != 32) {
            failVerification(new Error("Error occurred during verification previous connection"));
            return;
        }

        byte[] verifyData = encryptedData.getBytes();
        sharedSecret = new byte[32];

        // Our private scalar combined with the device's public key gives the secret that
        // finishPairing later turns into session keys.
        X25519.calculateAgreement(verifySeed, 0, serverPublicKey, 0, sharedSecret, 0);

        final byte[] verifySalt = "Pair-Verify-Encrypt-Salt".getBytes();
        final byte[] verifyInfo = "Pair-Verify-Encrypt-Info".getBytes();

        // Verify encryption key. Message 2 is decrypted with the nonce label PV-Msg02, and our
        // reply is encrypted with PV-Msg03.
        final byte[] encryptionKey = deriveKey(sharedSecret, verifySalt, verifyInfo);
        final byte[] nonce = "PV-Msg02".getBytes();

        ChaChaDecryptor decryptor = new ChaChaDecryptor(nonce, encryptionKey);

        byte[] decryptedData = decryptor.decrypt(verifyData);

        List<OpackValue> decryptedDictionary = opackDecoder.decode(decryptedData);

        OpackValue username = opackDecoder.find(decryptedDictionary, new OpackTag(OpackField.Username.code()));
        OpackValue signature = opackDecoder.find(decryptedDictionary, new OpackTag(OpackField.Signature.code()));

        if (username == null || signature == null) {
            failVerification(new Error("Error occurred during verification previous connection"));
            return;
        }

        byte[] proofUsername = username.getBytes();
        AirPlayMRPServiceConfig config = (AirPlayMRPServiceConfig) this.config;
        byte[] localUsername = config.getUsername();
        // The username must match, byte for byte, the one stored during pair setup.
        if (!Arrays.equals(localUsername, proofUsername)) {
            failVerification(new Error("Error occurred during verification previous connection"));
            return;
        }

        byte[] proofSignature = signature.getBytes();

        byte[] components[] = new byte[3][];
        components[0] = serverPublicKey;
        components[1] = proofUsername;
        components[2] = verifyPublicKey;

        // The device signed its ephemeral key, its username and our ephemeral key, in that order.
        // The signature is checked against the long-term key stored at setup.
        byte[] dataToSign = ByteUtils.concat(components);
        byte[] pubKey = config.getPublicKey();
        if (Ed25519Identity.verify(dataToSign, proofSignature, pubKey)) {
            // We sign the mirror order: our ephemeral key, our identifier, then the device's
            // ephemeral key. The Ed25519 identity is rebuilt from the stored seed.
            byte[] components2[] = new byte[3][];
            components2[0] = verifyPublicKey;
            components2[1] = config.getPairingUUID();
            components2[2] = serverPublicKey;

            dataToSign = ByteUtils.concat(components2);

            byte[] seed = config.getSeed();
            byte[] signedData = new Ed25519Identity(seed).sign(dataToSign);

            byte[] data2 = new OpackBuilder()
                    .addBytes(new OpackTag(OpackField.Username.code()), config.getPairingUUID())
                    .addBytes(new OpackTag(OpackField.Signature.code()), signedData)
                    .build();

            byte[] encryptedData2 = new ChaChaEncryptor("PV-Msg03".getBytes(), encryptionKey).encrypt(data2);

            ByteString pairingDataByteString = ByteString.copyFrom(new OpackBuilder()
                    .addByte(new OpackTag(OpackField.Sequence.code()), (byte)0x3)
                    .addBytes(new OpackTag(OpackField.EncryptedData.code()), encryptedData2)
                    .build());

            // Sequence 3 inside the pairing data, with state 3 on the message itself.
            CryptoPairingMessage cryptoPairingMessage = CryptoPairingMessageOuterClass.CryptoPairingMessage.newBuilder()
                    .setStatus(0)
                    .setState(3)
                    .setIsRetrying(false)
                    .setIsUsingSystemPairing(true)
                    .setPairingData(pairingDataByteString)
                    .build();

            sendMessage(CryptoPairingMessageOuterClass.cryptoPairingMessage, cryptoPairingMessage, ProtocolMessage.Type.CRYPTO_PAIRING_MESSAGE, null, 0, false);
        } else {
            failVerification(new Error("Error occurred during verification previous connection"));
        }
    }

    /**
     * Plugs in the hash routines for x, for the client evidence and for the server evidence, while
     * synchronized on this instance.
     */
    private void initPairingSession() {
        synchronized (this) {
            pairingSession = new SRP6ClientSession();
            pairingSession.setXRoutine(new SrpPrivateKeyHash());
            pairingSession.setClientEvidenceRoutine(new SrpProofHash());
            pairingSession.setServerEvidenceRoutine(new SrpSessionHash());
        }
    }

    /**
     * Paused, Playing and Seeking map across; every other value becomes Unknown.
     */
    private static PlayState toPlayState(SetStateMessageOuterClass.SetStateMessage.PlaybackState state) {
        if (state.equals(SetStateMessageOuterClass.SetStateMessage.PlaybackState.Paused)) return PlayState.Paused;
        if (state.equals(SetStateMessageOuterClass.SetStateMessage.PlaybackState.Playing)) return PlayState.Playing;
        if (state.equals(SetStateMessageOuterClass.SetStateMessage.PlaybackState.Seeking)) return PlayState.Seeking;

        return PlayState.Unknown;
    }

    /**
     * Created lazily so that setters can be called on it directly. It returns the same object
     * until disconnect or an empty SET_STATE clears it.
     */
    private MediaInfo ensureMediaInfo() {
        if (mediaInfo == null) mediaInfo = new MediaInfo.Builder().build();

        return mediaInfo;
    }

    public void move(PointF delta) {
    }

    public void scroll(PointF delta) {
    }

    /**
     * Release only, matching a press sent with press.
     */
    public void release(KeyCode keyCode) {
        sendReleaseKeyCode(keyCode, null);
    }

    /**
     * A key-based move sends a full press-and-release stroke of that key.
     */
    public void move(KeyCode keyCode) {
        sendKeyCode(keyCode);
    }

    @Override
    public void sendKeyCode(KeyCode button, ResponseListener<Object> listener) {
        sendKeyCode(button);
    }

    /**
     * Maps a key to its HID report bytes for press or release and sends them encrypted. POWER_ON
     * and WAKE_UP share one HID code, as do CONFIRM and ENTER. Any key not listed here sends
     * nothing.
     */
    public void sendKeyCode(KeyCode code, boolean press) {
        byte[] data;
        switch (code) {
            case POWER_ON:
            case WAKE_UP:
                data = HidKeyCode.WAKE_UP.encode(press);
                break;
            case POWER:
                data = HidKeyCode.POWER.encode(press);
                break;
            case KEY_LEFT:
                data = HidKeyCode.KEY_LEFT.encode(press);
                break;
            case KEY_RIGHT:
                data = HidKeyCode.KEY_RIGHT.encode(press);
                break;
            case KEY_UP:
                data = HidKeyCode.KEY_UP.encode(press);
                break;
            case KEY_DOWN:
                data = HidKeyCode.KEY_DOWN.encode(press);
                break;
            case MENU:
                data = HidKeyCode.MENU.encode(press);
                break;
            case PLAY:
                data = HidKeyCode.PLAY.encode(press);
                break;
            case PAUSE:
                data = HidKeyCode.PAUSE.encode(press);
                break;
            case FAST_FORWARD:
                data = HidKeyCode.FAST_FORWARD.encode(press);
                break;
            case REWIND:
                data = HidKeyCode.REWIND.encode(press);
                break;
            case CONFIRM:
            case ENTER:
                data = HidKeyCode.SELECT.encode(press);
                break;
            case SKIP_FORWARD:
                data = HidKeyCode.SKIP_FORWARD.encode(press);
                break;
            case SKIP_BACKWARD:
                data = HidKeyCode.SKIP_BACKWARD.encode(press);
                break;
            case VOLUME_DOWN:
                data = HidKeyCode.VOLUME_DOWN.encode(press);
                break;
            case VOLUME_UP:
                data = HidKeyCode.VOLUME_UP.encode(press);
                break;
            case MUTE:
                data = HidKeyCode.MUTE.encode(press);
                break;
            case HOME:
                data = HidKeyCode.HOME.encode(press);
                break;
            case PLAY_PAUSE:
                data = HidKeyCode.PLAY_PAUSE.encode(press);
                break;
            default:
                return;
        }

        ByteString byteString = ByteString.copyFrom(data);
        SendHIDEventMessageOuterClass.SendHIDEventMessage sendHIDEventMessage = SendHIDEventMessageOuterClass.SendHIDEventMessage
                .newBuilder()
                .setHidEventData(byteString)
                .build();
        sendMessage(SendHIDEventMessageOuterClass.sendHIDEventMessage, sendHIDEventMessage, ProtocolMessage.Type.SEND_HID_EVENT_MESSAGE, null, 0, true);
    }
}
