/*
 * Remote-control client that pairs with a companion-link device by PIN, verifies stored keys on
 * later connections and then sends encrypted key presses, app launches and text edits. connect()
 * chooses between PIN pairing (SRP) and pair-verify (X25519 and Ed25519), depending on whether the
 * config holds a pairing UUID and a device public key, and opens the socket. onDataReceived splits
 * the stream into frames, and handleFrame routes each frame by PairingState and by SRP stage.
 * Pairing stores long-term credentials in the config and then falls through to verification on the
 * same socket. generateSessionKeys installs the ChaCha session, after which every frame is
 * encrypted. Requests carry messageCounter as their id, so a listener must be put into
 * pendingResponses under the current counter before sendRequest increments it.
 */
package app.airplay;

import android.graphics.PointF;
import android.os.Build;
import android.util.Log;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.TextInputStatusInfo;
import com.connectsdk.core.Util;
import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.service.config.AirPlayCompanionServiceConfig;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import airplay.crypto.ChaChaDecryptor;
import airplay.crypto.ChaChaEncryptor;
import airplay.crypto.ChaChaStream;
import airplay.crypto.Ed25519Identity;
import airplay.crypto.SrpPrivateKeyHash;
import airplay.crypto.SrpProofHash;
import airplay.crypto.SrpSessionHash;

import app.bytes.ByteUtils;
import app.codec.OpackBuilder;
import app.codec.OpackDecoder;
import app.codec.OpackField;
import app.codec.OpackTag;
import app.codec.OpackValue;
import app.codec.ValueCodec;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;

import com.koushikdutta.async.callback.CompletedCallback;

import listeners.ResponseListener;
import command.ServiceError;
import command.ServiceSubscription;
import session.LaunchSession;

import com.nimbusds.srp6.BigIntegerUtils;
import com.nimbusds.srp6.SRP6ClientCredentials;
import com.nimbusds.srp6.SRP6ClientSession;
import com.nimbusds.srp6.SRP6CryptoParams;
import com.nimbusds.srp6.SRP6Exception;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.dd.plist.UID;

import protocol.FrameType;
import protocol.KeyCodeCommand;
import protocol.MessageType;

import org.bouncycastle.math.ec.rfc7748.X25519;

import capability.Capability;
import capability.KeyCode;
import capability.KeyControl;
import capability.Launcher;
import capability.MediaControl;
import capability.MouseControl;
import capability.PowerControl;
import capability.TextInputControl;
import capability.VolumeControl;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.util.BigIntegers;

public class AirPlayCompanionService extends DeviceService implements KeyControl, VolumeControl, PowerControl, Launcher,
        MouseControl, MediaControl, TextInputControl {

    /**
     * INITIAL means no live session. PAIRING runs the SRP PIN exchange, and the two VERIFICATION
     * states cover the pair-verify round trip. CONNECTED means sessionCipher exists and every
     * frame is encrypted. isConnected counts any state other than INITIAL as connected while the
     * socket is open.
     */
    private enum PairingState {
        INITIAL, PAIRING, VERIFICATION_STEP_1, VERIFICATION_STEP_2, CONNECTED
    }

    /**
     * Set in onConnected and cleared in disconnect. sendFrame builds the frame but writes nothing
     * while this is null.
     */
    private AsyncSocket connection;

    /**
     * Chosen in connect, advanced by startVerification, proceedVerificationStep2 and
     * generateSessionKeys, and reset to INITIAL by disconnect. handleFrame reads it to decide how
     * to parse each incoming frame.
     */
    private PairingState state;

    /**
     * Rebuilt by setupSrp on every connect. During PAIRING, its library state (INIT, STEP_2,
     * STEP_3) tells handleFrame which pair-setup reply to expect next.
     */
    private SRP6ClientSession srpClient;
    /**
     * UTF-8 bytes of a random UUID string when pairing, or the stored pairing UUID when verifying.
     * It is sent to the device as the controller username and included in the controller's
     * pair-setup signature.
     */
    private byte[] pairingId;

    /**
     * Fresh X25519 private scalar and public point for each verification, created in
     * startVerification and consumed in proceedVerificationStep2.
     */
    private byte[] ephemeralSecret;
    private byte[] ephemeralPublicKey;

    /**
     * X25519 result from pair-verify. HKDF turns it into the verify key and, later, the two
     * session keys.
     */
    private byte[] sharedSecret;
    /**
     * Pair-setup key derived from the SRP session key. It encrypts message 5 in completeSrp and
     * decrypts message 6 in setupCredentials.
     */
    private byte[] encryptKey;

    /**
     * The device's salt and SRP public value from the first pair-setup reply. They are kept until
     * the user supplies the PIN through sendPairingKey.
     */
    private byte[] serverPublicKey;
    private byte[] salt;

    /**
     * Id written into each request and event and incremented after encoding. Responses are matched
     * back to listeners through this value.
     */
    private int messageCounter;
    /**
     * Maps a message id to the ResponseListener waiting for it. An entry is removed once its
     * response arrives. disconnect clears the map without calling the listeners.
     */
    private final Map pendingResponses;

    /**
     * Null until generateSessionKeys. While set, sendFrame encrypts outgoing frames and CONNECTED
     * frames are decrypted with it.
     */
    private ChaChaStream sessionCipher;

    /**
     * Bytes received but not yet forming a complete frame. They carry over between socket
     * callbacks.
     */
    private byte[] receiveBuffer = new byte[0];

    /**
     * Seek toggles kept by buildKeyPayload, so that a second fast-forward or rewind ends the seek
     * instead of starting it again. Play, select and skip keys clear both flags.
     */
    private boolean fastForwardActive;
    private boolean rewindActive;

    /**
     * Local copy of the text the device's input field is believed to hold. sendDelete computes the
     * shortened text from it, because deletion is sent as the full remaining text.
     */
    private String typedText;

    /**
     * Keyboard session id taken from the _tiStart reply. Insert and delete archives address that
     * session through it.
     */
    private UID keyboardSessionUuid;

    /**
     * Pairing is always PIN based, and a new instance starts INITIAL with no pending responses.
     */
    public AirPlayCompanionService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);

        pairingType = PairingType.PIN_CODE;
        connected = false;
        state = PairingState.INITIAL;
        pendingResponses = new HashMap();
    }

    public AirPlayCompanionService(ServiceConfig serviceConfig) {
        super(serviceConfig);

        pairingType = PairingType.PIN_CODE;
        connected = false;
        state = PairingState.INITIAL;
        pendingResponses = new HashMap();
    }

    /**
     * Matches zeroconf announcements of the _companion-link TCP service.
     */
    public static DiscoveryFilter discoveryFilter() {
        Map serviceData = new HashMap() {
            {
                put("zeroconf", "_companion-link._tcp.local.");
            }
        };
        return new DiscoveryFilter("AirPlayCompanion", serviceData);
    }

    @Override
    public boolean isConnected() {
        // Needs an open socket and a state past INITIAL. This becomes true once onConnected has
        // run, before pairing or verification finishes.
        return connection != null && connection.isOpen() && state != PairingState.INITIAL;
    }

    @Override
    public boolean isConnectable() {
        return true;
    }

    /**
     * Returns at once if already connected. Otherwise it prepares config, SRP and the pairing id,
     * then connects asynchronously, so the result arrives later through onConnected.
     */
    @Override
    public void connect() {
        if (isConnected()) {
            return;
        }

        Log.d("AirPlayCompanion", "Connecting...");

        ServiceConfig serviceConfig = config;
        // Later code casts config to AirPlayCompanionServiceConfig. A config of another type is
        // replaced by a new one with the same service UUID, and the old listener is carried over
        // so callbacks keep reaching it.
        if (!(serviceConfig instanceof AirPlayCompanionServiceConfig)) {
            ServiceConfig.ServiceConfigListener currentListener = serviceConfig.getListener();
            config = new AirPlayCompanionServiceConfig(config.getServiceUUID());
            config.setListener(currentListener);
        }

        AirPlayCompanionServiceConfig airPlayCompanionServiceConfig = (AirPlayCompanionServiceConfig) config;

        // A new SRP session is set up on every connect, even one that will only verify, because
        // pairing state must not survive from an earlier attempt.
        setupSrp();
        // Pairing is needed if either stored value is missing. The new random id is saved right
        // away so that the later pair-setup signature and verification use the same bytes.
        if (airPlayCompanionServiceConfig.getPairingUUID() == null || airPlayCompanionServiceConfig.getPublicKey() == null) {
            pairingId = UUID.randomUUID().toString().getBytes();
            airPlayCompanionServiceConfig.setPairingUUID(pairingId);
            state = PairingState.PAIRING;
        } else {
            pairingId = airPlayCompanionServiceConfig.getPairingUUID();
            state = PairingState.VERIFICATION_STEP_1;
        }

        int port = getServiceDescription().getPort();
        String ipAddress = getServiceDescription().getIpAddress();
        // Connects through the shared AsyncServer. Success or failure is handed to onConnected on
        // the library's callback.
        AsyncServer
            .getDefault()
            .connectSocket(ipAddress, port,
                     (exception, connection) -> {
                          onConnected(exception, connection);
                     });
    }

    @Override
    public void disconnect() {
        disconnect(null);
    }

    /**
     * Tears down the session and notifies the listener on the UI thread. It does nothing if no
     * socket exists, so repeated calls are harmless and never report a second disconnect.
     */
    public void disconnect(Error error) {
        if (connection == null) {
            return;
        }

        if (error != null) {
            Log.d("AirPlayCompanion", "Disconnect caused by error: " + error);
        }

        Log.d(Util.T, "Attempting to disconnect from " + serviceDescription.getIpAddress());

        // Dropping the cipher makes sendFrame stop encrypting. Pending listeners are discarded
        // without being called.
        sessionCipher = null;
        pendingResponses.clear();

        if (connection != null) {
            // Callbacks are detached before close, so that the closed callback does not route back
            // into disconnect through onConnectionClosed.
            connection.setEndCallback(null);
            connection.setDataCallback(null);
            connection.setWriteableCallback(null);
            connection.setClosedCallback(null);
            connection.close();
            connection = null;
        }

        // Partial frame bytes from this socket must not be prefixed to data from the next
        // connection.
        this.receiveBuffer = new byte[0];

        // connect rebuilds the pairing id and the SRP session, so both are cleared here. Stored
        // config credentials are left as they are.
        pairingId = null;
        srpClient = null;

        state = PairingState.INITIAL;
        connected = false;
        resetKeyState();

        if (listener != null) {
            Util.runOnUI(() -> listener.onDisconnect(this, error));
        }
    }

    /**
     * On a failed verification, reports the error on the UI thread and wipes every stored
     * credential, so the next connect starts PIN pairing from scratch. It then closes the
     * connection.
     */
    private void cancelVerification(Error error) {
        Log.d("AirPlayCompanion", "cancelVerification");
        if (listener != null) {
            Util.runOnUI(() -> notifyVerificationError(error));
        }

        AirPlayCompanionServiceConfig airPlayCompanionServiceConfig = (AirPlayCompanionServiceConfig) config;
        airPlayCompanionServiceConfig.setUsername(null);
        airPlayCompanionServiceConfig.setPairingUUID(null);
        airPlayCompanionServiceConfig.setPublicKey(null);
        airPlayCompanionServiceConfig.setSeed(null);

        disconnect();
    }

    private void resetKeyState() {
        fastForwardActive = false;
        rewindActive = false;
    }

    /**
     * Wraps the body with the identifier, the current messageCounter and the REQUEST type, then
     * sends it as an E_OPACK frame. The counter is incremented after encoding. For example, with
     * counter 500 a caller registers its listener at 500, the request carries 500 and the counter
     * becomes 501.
     */
    private void sendRequest(String identifier, HashMap body) {
        HashMap message = new HashMap();
        message.put("", identifier);
        message.put("", messageCounter);
        message.put("", MessageType.REQUEST.getCode());
        message.put("", body);
        byte[] payload = ValueCodec.encode(message);
        messageCounter++;
        sendFrame(FrameType.E_OPACK, payload);
    }

    /**
     * Same envelope as sendRequest but with the EVENT type. Events also use up a counter value
     * even though no listener is registered for them.
     */
    private void sendEvent(String identifier, HashMap body) {
        HashMap message = new HashMap();
        message.put("", identifier);
        message.put("", messageCounter);
        message.put("", MessageType.EVENT.getCode());
        message.put("", body);
        byte[] encoded = ValueCodec.encode(message);
        messageCounter++;
        sendFrame(FrameType.E_OPACK, encoded);
    }

    /**
     * Sends a press request followed by a release request, which uses two message ids. Seek keys
     * are routed elsewhere by the public overload, because buildKeyPayload changes state for them
     * and a second call would not return a release.
     */
    private void sendKeyCode(KeyCode command) {
        HashMap pressPayload = buildKeyPayload(command, true);
        sendRequest("", pressPayload);

        HashMap releasePayload = buildKeyPayload(command, false);
        sendRequest("", releasePayload);
    }

    /**
     * Maps a KeyCode to a KeyCodeCommand payload, where keyDown selects press or release for keys
     * that have both. Select, play and skip keys reset the seek toggles first. KeyCodes without a
     * case return null.
     */
    private HashMap buildKeyPayload(KeyCode command, boolean keyDown) {
        switch (command) {
            case MUTE:
                return KeyCodeCommand.MUTE.build(keyDown);
            case CONFIRM:
            case ENTER:
                resetKeyState();
                return KeyCodeCommand.SELECT.build(keyDown);
            case KEY_RIGHT:
                return KeyCodeCommand.KEY_RIGHT.build(keyDown);
            case KEY_LEFT:
                return KeyCodeCommand.KEY_LEFT.build(keyDown);
            case MENU:
                return KeyCodeCommand.MENU.build(keyDown);
            case KEY_DOWN:
                return KeyCodeCommand.KEY_DOWN.build(keyDown);
            case KEY_UP:
                return KeyCodeCommand.KEY_UP.build(keyDown);
            // Trace: when idle, the first call sets fastForwardActive and returns
            // FAST_FORWARD_BEGIN, and a second call returns null. While rewinding, the call only
            // ends the rewind with REWIND_END and does not start fast-forward.
            case FAST_FORWARD:
                if (rewindActive) {
                    rewindActive = false;
                    return KeyCodeCommand.REWIND_END.build();
                }
                if (!fastForwardActive) {
                    fastForwardActive = true;
                    return KeyCodeCommand.FAST_FORWARD_BEGIN.build();
                }
                return null;
            // This mirrors FAST_FORWARD. An active fast-forward is ended with FAST_FORWARD_END,
            // and otherwise REWIND_BEGIN is returned once and later calls return null.
            case REWIND:
                if (fastForwardActive) {
                    fastForwardActive = false;
                    return KeyCodeCommand.FAST_FORWARD_END.build();
                }
                if (!rewindActive) {
                    rewindActive = true;
                    return KeyCodeCommand.REWIND_BEGIN.build();
                }
                return null;
            case SKIP_FORWARD:
                resetKeyState();
                return KeyCodeCommand.SKIP_FORWARD.build();
            case SKIP_BACKWARD:
                resetKeyState();
                return KeyCodeCommand.SKIP_BACKWARD.build();
            // POWER_ON reuses the wake key, while POWER (below) maps to the screen-saver command.
            // That is the command powerOff sends.
            case WAKE_UP:
            case POWER_ON:
                return KeyCodeCommand.WAKE_UP.build(keyDown);
            case HOME:
                return KeyCodeCommand.HOME.build(keyDown);
            case PLAY:
            case PAUSE:
            case PLAY_PAUSE:
                resetKeyState();
                return KeyCodeCommand.PLAY_PAUSE.build(keyDown);
            case VOLUME_DOWN:
                return KeyCodeCommand.VOLUME_DOWN.build(keyDown);
            case VOLUME_UP:
                return KeyCodeCommand.VOLUME_UP.build(keyDown);
            case POWER:
                return KeyCodeCommand.SCREEN_SAVER.build(keyDown);
            default:
                return null;
        }
    }

    /**
     * These four keys are sent as a single press request through sendKeyRequest, and never as a
     * press-and-release pair.
     */
    private boolean isSeekKey(KeyCode command) {
        return command == KeyCode.SKIP_FORWARD
               || command == KeyCode.SKIP_BACKWARD
               || command == KeyCode.FAST_FORWARD
               || command == KeyCode.REWIND;
    }

    /**
     * These run on the UI thread, because every caller wraps them in Util.runOnUI.
     * notifyPinRequired asks the app for the PIN that sendPairingKey then consumes.
     */
    private void notifyPinRequired() {
        listener.onPairingRequired(this, pairingType, null);
    }

    private void notifyPairingError(Error error) {
        listener.onError(this, error);
    }

    private void notifyVerificationError(Error error) {
        listener.onError(this, error);
    }

    /**
     * On a socket error it reports the failure and leaves state as connect set it. On success it
     * stores the socket, wires the callbacks and starts pairing or verification according to the
     * state chosen in connect.
     */
    private void onConnected(Exception connectionError, AsyncSocket socket) {
        if (connectionError != null) {
            if (listener != null) {
                Util.runOnUI(() -> listener.onConnectionFailure(this, new Error(connectionError)));
            }
            return;
        }
        connected = true;
        connection = socket;

        socket.setDataCallback((source, packet) -> onDataReceived(source, packet));

        // A clean end and a close take the same path. The presence of an exception decides whether
        // disconnect reports an error.
        CompletedCallback errorListener = error -> onConnectionClosed(error);
        socket.setEndCallback(errorListener);
        socket.setClosedCallback(errorListener);

        if (state == PairingState.PAIRING) {
            startPairing();
        } else if (state == PairingState.VERIFICATION_STEP_1) {
            startVerification();
        } else {
            Log.d(Util.T, "Connection is in not defined state");
        }
    }

    /**
     * A null exception means the peer closed normally, so the disconnect is reported without an
     * error.
     */
    private void onConnectionClosed(Exception error) {
        if (error == null) {
            disconnect();
        } else {
            disconnect(new Error(error));
        }
    }

    /**
     * Appends the packet, then extracts as many complete frames as the buffer holds. An incomplete
     * frame stays buffered until more bytes arrive.
     */
    private void onDataReceived(DataEmitter source, ByteBufferList packet) {
        receiveBuffer = ByteUtils.concat(receiveBuffer, packet.getAllByteArray());
        // Each frame starts with a type byte and a 3-byte big-endian payload length
        while (receiveBuffer.length >= 4) {
            // The full 4-byte header is kept, because in CONNECTED state handleFrame passes it to
            // the cipher as authenticated data.
            byte[] buffer = receiveBuffer;
            byte[] header = {buffer[0], buffer[1], buffer[2], buffer[3]};
            // Prefixing a zero byte turns the 3-byte length into a big-endian int. Length bytes 00
            // 01 02 give 258, so a complete frame needs 262 buffered bytes. The largest length is
            // 16,777,215.
            byte[] lengthBytes = {
                0, buffer[1], buffer[2], buffer[3]
            };
            int packetLength = ByteBuffer.wrap(lengthBytes).getInt();
            // The payload is not fully buffered yet, so the loop stops and waits for the next
            // callback.
            if (packetLength > buffer.length - 4) {
                break;
            }

            // The payload is bytes 4 through length+3. Anything after it is kept as the start of
            // the next frame, and an exactly consumed buffer is reset to empty.
            byte[] payload = Arrays.copyOfRange(buffer, 4, packetLength + 4);
            if (packetLength + 4 < buffer.length) {
                receiveBuffer = Arrays.copyOfRange(buffer, packetLength + 4, buffer.length);
            } else {
                receiveBuffer = new byte[0];
            }

            // Frames are handled in arrival order. This matters because handlers change state,
            // which decides how the following frame is read.
            handleFrame(header, payload);
        }
    }

    /**
     * Empty payloads are ignored. After verification, frames are decrypted and matched to pending
     * requests. Before it, frames are plaintext pairing messages whose inner TLV list is
     * interpreted according to state and SRP stage.
     */
    private void handleFrame(byte[] header, byte[] payload) {
        if (payload.length == 0) {
            return;
        }

        if (state == PairingState.CONNECTED) {
            byte[] decrypted = null;
            if (sessionCipher != null) {
                // The header is the authenticated data. A frame that fails to decrypt yields null
                // and is dropped without ending the session.
                decrypted = sessionCipher.decryptWithAad(header, payload);
            }

            if (decrypted == null) {
                return;
            }

            Map decodedMap = (Map) ValueCodec.decode(decrypted).first;
            if (decodedMap == null) {
                return;
            }

            // Messages without an id, or with an id that has no registered listener (such as
            // unsolicited events), are ignored. A matched listener receives one field of the
            // message and is then removed, so each listener fires at most once.
            Object messageIdObj = decodedMap.get("");
            if (messageIdObj == null) {
                return;
            }

            int messageId = ((Number) messageIdObj).intValue();
            ResponseListener listenerInternal = (ResponseListener) pendingResponses.get(messageId);
            if (listenerInternal != null) {
                listenerInternal.onSuccess(decodedMap.get(""));
                pendingResponses.remove(messageId);
            }
        } else {
            // During pairing and verification, the outer map carries the TLV-encoded step data as
            // raw bytes, which OpackDecoder splits into tagged values.
            Map opackMap = (Map) ValueCodec.decode(payload).first;
            byte[] opackPayload = (byte[]) opackMap.get("");
            OpackDecoder decoder = new OpackDecoder();
            List decodedValues = decoder.decode(opackPayload);
            if (state == PairingState.PAIRING) {
                SRP6ClientSession.State stage = srpClient.getState();
                // INIT means the PIN has not been entered, so this is the reply to startPairing. A
                // backoff or error tag aborts pairing. Otherwise the salt and the device's SRP
                // public value are saved, and the app is asked for the PIN.
                if (stage == SRP6ClientSession.State.INIT) {
                    OpackValue backoffValue = decoder.find(decodedValues, new OpackTag(OpackField.BackOff.code()));
                    if (backoffValue != null) {
                        cancelPairing(new Error("You've attempt to pair too recently. Invalid pin code. Wait some time"));
                        return;
                    }

                    OpackValue errorValue = decoder.find(decodedValues, new OpackTag(OpackField.ErrorCode.code()));
                    if (errorValue != null) {
                        cancelPairing(new Error("Try rebooting your Apple TV."));
                        return;
                    }

                    OpackValue saltValue = decoder.find(decodedValues, new OpackTag(OpackField.Salt.code()));
                    OpackValue publicKeyValue = decoder.find(decodedValues, new OpackTag(OpackField.PublicKey.code()));

                    salt = saltValue.getBytes();
                    serverPublicKey = publicKeyValue.getBytes();

                    Util.runOnUI(() -> notifyPinRequired());
                } else if (stage == SRP6ClientSession.State.STEP_2) {
                    OpackValue proofValue = decoder.find(decodedValues, new OpackTag(OpackField.Proof.code()));
                    if (proofValue == null || proofValue.getLength() != 64) {
                        cancelPairing(new Error("Error occurred during pairing. Any of parameters doesn't fit constraints"));
                        return;
                    }
                    completeSrp(proofValue.getBytes());
                } else if (stage == SRP6ClientSession.State.STEP_3) {
                    OpackValue payloadValue = decoder.find(decodedValues, new OpackTag(OpackField.EncryptedData.code()));
                    if (payloadValue == null) {
                        cancelPairing(new Error("Error occurred during pairing. Any of parameters doesn't fit constraints"));
                        return;
                    }
                    setupCredentials(payloadValue.getBytes());
                }
            } else if (state == PairingState.VERIFICATION_STEP_1) {
                proceedVerificationStep2(opackPayload);
            } else if (state == PairingState.VERIFICATION_STEP_2) {
                OpackValue errorValue = decoder.find(decodedValues, new OpackTag(OpackField.ErrorCode.code()));
                if (errorValue != null) {
                    cancelPairing(new Error("Error occurred during pairing. Any of parameters doesn't fit constraints"));
                } else {
                    generateSessionKeys();
                }
            }
        }
    }

    /**
     * Replaces the SRP session's x, client-evidence and server-evidence computations with the
     * project routines. step1 to step3 in sendPairingKey and completeSrp rely on these.
     */
    private void setupSrp() {
        synchronized (this) {
            Log.d("AirPlayCompanion", "Setup SRP");
            srpClient = new SRP6ClientSession();
            srpClient.setXRoutine(new SrpPrivateKeyHash());
            srpClient.setClientEvidenceRoutine(new SrpProofHash());
            srpClient.setServerEvidenceRoutine(new SrpSessionHash());
        }
    }

    /**
     * Opens pair-setup with sequence 1 and pairing method 0 in a PS_Start frame. The device's
     * reply is handled in the INIT branch of handleFrame.
     */
    private void startPairing() {
        Log.d("AirPlayCompanion", "Start Pairing...");
        OpackBuilder builder = new OpackBuilder();

        byte[] flags = new byte[]{0x00};
        builder.addBytes(new OpackTag(OpackField.PairingMethod.code()), flags);

        byte[] sequence = new byte[]{1};
        builder.addBytes(new OpackTag(OpackField.Sequence.code()), sequence);

        HashMap payloadMap = new HashMap();
        payloadMap.put("", builder.build());
        payloadMap.put("", 1);

        byte[] payload = ValueCodec.encode(payloadMap);
        sendFrame(FrameType.PS_Start, payload);
    }

    /**
     * Checks the device's proof with step3, which throws on a mismatch. It then creates and stores
     * a new Ed25519 identity, signs the derived key followed by the pairing id and the public key,
     * and sends the result encrypted as sequence 5. Any exception cancels pairing and wipes the
     * stored credentials.
     */
    private void completeSrp(byte[] serverProof) {
        Log.d("AirPlayCompanion", "Finish SRP");
        BigInteger proof = BigIntegerUtils.bigIntegerFromBytes(serverProof);
        try {
            srpClient.step3(proof);
            byte[][] info = new byte[3][];
            byte[] sessionKey = srpClient.getSessionKeyHash();
            // The 32-byte seed is kept in the config. proceedVerificationStep2 rebuilds the same
            // Ed25519 identity from it on every later connection.
            byte[] ed25519PrivateKey = SecureRandom.getSeed(32);

            ((AirPlayCompanionServiceConfig) config).setSeed(ed25519PrivateKey);

            Ed25519Identity deviceIdentity = new Ed25519Identity(ed25519PrivateKey);

            // HKDF-SHA512 over the SRP session key with this salt and info yields the 32-byte
            // value that the signature covers ahead of the pairing id and public key.
            byte[] salt = "Pair-Setup-Controller-Sign-Salt".getBytes();
            byte[] info1 = "Pair-Setup-Controller-Sign-Info".getBytes();
            byte[] key1 = hkdfDerive(sessionKey, salt, info1);

            info[0] = key1;
            info[1] = pairingId;
            info[2] = deviceIdentity.getPublicKey();
            byte[] signature = deviceIdentity.sign(ByteUtils.concat(info));

            salt = "Pair-Setup-Encrypt-Salt".getBytes();
            info1 = "Pair-Setup-Encrypt-Info".getBytes();
            // A separate derivation with different labels gives the key for encrypting message 5
            // and decrypting message 6.
            encryptKey = hkdfDerive(sessionKey, salt, info1);

            // Controller description sent inside the signed message. Only the model comes from the
            // platform, and the other fields are empty.
            HashMap metaData = new HashMap();
            metaData.put("accountID", "");
            metaData.put("wifiMAC", new byte[]{});
            metaData.put("mac", new byte[]{});
            metaData.put("", new byte[]{});
            metaData.put("model", Build.MODEL);
            metaData.put("name", "");
            byte[] metaDataBytes = ValueCodec.encode(metaData);

            OpackBuilder step2Data = new OpackBuilder();
            step2Data.addBytes(new OpackTag(OpackField.Username.code()), pairingId);
            step2Data.addBytes(new OpackTag(OpackField.PublicKey.code()), deviceIdentity.getPublicKey());
            step2Data.addBytes(new OpackTag(OpackField.Signature.code()), signature);
            step2Data.addBytes(new OpackTag(OpackField.AdditionalData.code()), metaDataBytes);

            byte[] opackData = step2Data.build();

            // This label is the nonce input for message 5. setupCredentials uses the matching
            // label for message 6, with the same key.
            byte[] nonceData = "PS-Msg05".getBytes();
            ChaChaEncryptor encryptor = new ChaChaEncryptor(nonceData, encryptKey);
            byte[] encryptedData = encryptor.encrypt(opackData);

            OpackBuilder encryptedOpackData = new OpackBuilder();
            encryptedOpackData.addByte(new OpackTag(OpackField.Sequence.code()), (byte) 5);
            encryptedOpackData.addBytes(new OpackTag(OpackField.EncryptedData.code()), encryptedData);

            HashMap finalData = new HashMap();
            finalData.put("", encryptedOpackData.build());
            finalData.put("", 1);
            byte[] finalBytes = ValueCodec.encode(finalData);
            sendFrame(FrameType.PS_Next, finalBytes);
        } catch (Exception e) {
            cancelPairing(new Error("Error occurred during pairing. Any of parameters doesn't fit constraints"));
        }
    }

    /**
     * Called by the app with the PIN after onPairingRequired. It requires the salt and server
     * value from the first reply. It runs SRP with the 3072-bit group and SHA-512, using the fixed
     * username Pair-Setup and the PIN as password, and sends A and M1 as sequence 3.
     */
    @Override
    public void sendPairingKey(String pin) {
        Log.d("AirPlayCompanion", "Send pairing key");

        final SRP6CryptoParams params = SRP6CryptoParams.getInstance(3072, "SHA-512");
        srpClient.step1("Pair-Setup", pin);
        try {
            BigInteger saltBigInteger = BigIntegerUtils.bigIntegerFromBytes(salt);
            BigInteger keyBigInteger = BigIntegerUtils.bigIntegerFromBytes(serverPublicKey);

            SRP6ClientCredentials result = srpClient.step2(params, saltBigInteger, keyBigInteger);

            // A is left-padded to 384 bytes (3072 bits / 8), and M1 to the 64-byte SHA-512 size. A
            // result of any other length aborts pairing.
            byte[] clientKey = BigIntegers.asUnsignedByteArray(384, result.A);
            if (clientKey.length != 384) {
                cancelPairing(new Error("Error occurred during pairing. Any of parameters doesn't fit constraints"));
                return;
            }

            byte[] clientProof = BigIntegers.asUnsignedByteArray(64, result.M1);
            if (clientProof.length != 64) {
                cancelPairing(new Error("Error occurred during pairing. Any of parameters doesn't fit constraints"));
                return;
            }

            OpackBuilder builder = new OpackBuilder();

            builder.addByte(new OpackTag(OpackField.Sequence.code()), (byte) 3);

            builder.addBytes(new OpackTag(OpackField.PublicKey.code()), clientKey);
            builder.addBytes(new OpackTag(OpackField.Proof.code()), clientProof);

            byte[] opackData = builder.build();

            HashMap packetData = new HashMap();
            packetData.put("", opackData);
            packetData.put("", 1);

            byte[] packetBytes = ValueCodec.encode(packetData);

            sendFrame(FrameType.PS_Next, packetBytes);
        } catch (SRP6Exception e) {
            e.printStackTrace();
            cancelPairing(new Error("Error occurred during pairing. Any of parameters doesn't fit constraints"));
        }
    }

    /**
     * Decrypts message 6 with encryptKey and stores the device's username and Ed25519 public key
     * in the config. It then starts verification on the same socket, so a first pairing flows
     * straight into a verified session.
     */
    private void setupCredentials(byte[] encryptedPayload) {
        Log.d("AirPlayCompanion", "Setup credentials");

        // Reaching this without a pair-setup key, or with empty data, means the exchange is out of
        // order, so pairing is abandoned.
        if (encryptKey == null || encryptedPayload == null || encryptedPayload.length == 0) {
            cancelPairing(new Error("Error occurred during pairing. Any of parameters doesn't fit constraints"));
            return;
        }

        byte[] nonceBytes = "PS-Msg06".getBytes();
        ChaChaDecryptor decryptor = new ChaChaDecryptor(nonceBytes, encryptKey);
        byte[] decryptedBytes = decryptor.decrypt(encryptedPayload);

        OpackDecoder opackDecoder = new OpackDecoder();
        List decodedList = opackDecoder.decode(decryptedBytes);
        if (decodedList == null) {
            cancelPairing(new Error("Error occurred during pairing. Any of parameters doesn't fit constraints"));
            return;
        }

        OpackValue usernameValue = opackDecoder.find(decodedList, new OpackTag(OpackField.Username.code()));
        OpackValue publicKeyValue = opackDecoder.find(decodedList, new OpackTag(OpackField.PublicKey.code()));
        if (usernameValue == null || publicKeyValue == null) {
            cancelPairing(new Error("Error occurred during pairing. Any of parameters doesn't fit constraints"));
            return;
        }

        byte[] userNameBytes = usernameValue.getBytes();
        byte[] publicKeyBytes = publicKeyValue.getBytes();

        AirPlayCompanionServiceConfig airPlayCompanionServiceConfig = (AirPlayCompanionServiceConfig) config;
        airPlayCompanionServiceConfig.setUsername(userNameBytes);
        airPlayCompanionServiceConfig.setPublicKey(publicKeyBytes);
        startVerification();
    }

    /**
     * Reports the pairing error on the UI thread and clears every stored credential, so a retry
     * starts with a fresh pairing id. It then disconnects.
     */
    private void cancelPairing(Error error) {
        Log.d("AirPlayCompanion", "cancelPairing");
        if (listener != null) {
            Util.runOnUI(() -> notifyPairingError(error));
        }

        AirPlayCompanionServiceConfig airPlayCompanionServiceConfig = (AirPlayCompanionServiceConfig) config;
        airPlayCompanionServiceConfig.setUsername(null);
        airPlayCompanionServiceConfig.setPairingUUID(null);
        airPlayCompanionServiceConfig.setPublicKey(null);
        airPlayCompanionServiceConfig.setSeed(null);

        disconnect();
    }

    /**
     * Generates a new X25519 key pair and sends its public half as sequence 1 in a PV_Start frame.
     * It also sets VERIFICATION_STEP_1, so the reply goes to proceedVerificationStep2 whether this
     * was reached from connect or from setupCredentials.
     */
    private void startVerification() {
        Log.d("AirPlayCompanion", "proceedVerificationStep1 started");
        state = PairingState.VERIFICATION_STEP_1;

        ephemeralPublicKey = new byte[32];
        ephemeralSecret = SecureRandom.getSeed(32);

        // Derives the 32-byte public point from the random scalar. The scalar is kept for the
        // shared-secret computation in step 2.
        X25519.scalarMultBase(ephemeralSecret, 0, ephemeralPublicKey, 0);

        OpackBuilder builder = new OpackBuilder();
        builder.addByte(new OpackTag(OpackField.Sequence.code()), (byte) 1);
        builder.addBytes(new OpackTag(OpackField.PublicKey.code()), ephemeralPublicKey);

        HashMap sendData = new HashMap();
        sendData.put("", builder.build());
        sendData.put("", 4);
        byte[] payload = ValueCodec.encode(sendData);

        sendFrame(FrameType.PV_Start, payload);
        Log.d("AirPlayCompanion", "proceedVerificationStep1 sending data finished");
    }

    /**
     * Derives the shared secret and verify key, decrypts the device's message, and checks that its
     * username matches the stored one. It then verifies the device's signature over device key,
     * username and controller key against the stored long-term key. Finally it answers with the
     * controller's own signature, encrypted as sequence 3. Any failed check clears the stored
     * credentials through cancelVerification.
     */
    private void proceedVerificationStep2(byte[] data) {
        Log.d("AirPlayCompanion", "proceedVerificationStep2");
        // The state moves forward before any check. A rejected message leads to a disconnect, and
        // disconnect resets the state to INITIAL anyway.
        state = PairingState.VERIFICATION_STEP_2;

        OpackDecoder opackDecoder = new OpackDecoder();
        List decodedList = opackDecoder.decode(data);

        OpackValue publicKeyValue = opackDecoder.find(decodedList, new OpackTag(OpackField.PublicKey.code()));
        OpackValue encryptedDataValue = opackDecoder.find(decodedList, new OpackTag(OpackField.EncryptedData.code()));
        if (publicKeyValue == null || encryptedDataValue == null) {
            cancelVerification(new Error("Error occurred during verification previous connection"));
            return;
        }

        byte[] devicePublicKey = publicKeyValue.getBytes();
        // X25519 public keys are exactly 32 bytes, so any other length is refused before
        // scalarMult uses it.
        if (devicePublicKey.length != 32) {
            cancelVerification(new Error("Error occurred during verification previous connection"));
            return;
        }

        byte[] encryptedPayload = encryptedDataValue.getBytes();

        sharedSecret = new byte[32];
        X25519.scalarMult(ephemeralSecret, 0, devicePublicKey, 0, sharedSecret, 0);

        byte[] verifySalt = "Pair-Verify-Encrypt-Salt".getBytes();
        byte[] verifyInfo = "Pair-Verify-Encrypt-Info".getBytes();
        byte[] verifyKey = hkdfDerive(sharedSecret, verifySalt, verifyInfo);

        byte[] nonce = "PV-Msg02".getBytes();
        ChaChaDecryptor decryptor = new ChaChaDecryptor(nonce, verifyKey);
        byte[] verificationBytes = decryptor.decrypt(encryptedPayload);

        decodedList = opackDecoder.decode(verificationBytes);

        OpackValue usernameValue = opackDecoder.find(decodedList, new OpackTag(OpackField.Username.code()));
        OpackValue signatureValue = opackDecoder.find(decodedList, new OpackTag(OpackField.Signature.code()));
        if (usernameValue == null || signatureValue == null) {
            cancelVerification(new Error("Error occurred during verification previous connection"));
            return;
        }

        byte[] deviceUsername = usernameValue.getBytes();

        AirPlayCompanionServiceConfig airPlayCompanionServiceConfig = (AirPlayCompanionServiceConfig) config;
        if (!Arrays.equals(airPlayCompanionServiceConfig.getUsername(), deviceUsername)) {
            cancelVerification(new Error("Error occurred during verification previous connection"));
            return;
        }

        byte[] signature = signatureValue.getBytes();

        // The device signs its ephemeral key, its username and the controller's ephemeral key, in
        // that order. verify fails if the signature does not match this exact concatenation.
        byte[] deviceInfo = ByteUtils.concat(devicePublicKey, deviceUsername, ephemeralPublicKey);

        byte[] pairedPublicKey = airPlayCompanionServiceConfig.getPublicKey();
        if (!Ed25519Identity.verify(deviceInfo, signature, pairedPublicKey)) {
            cancelVerification(new Error("Error occurred during verification previous connection"));
            return;
        }

        // The controller signs the reverse order: its own ephemeral key, its pairing UUID, then
        // the device key. It uses the identity rebuilt from the seed stored during pairing.
        byte[] ownInfo = ByteUtils.concat(ephemeralPublicKey, airPlayCompanionServiceConfig.getPairingUUID(), devicePublicKey);

        byte[] ed25519PrivateKey = airPlayCompanionServiceConfig.getSeed();
        Ed25519Identity deviceIdentity = new Ed25519Identity(ed25519PrivateKey);

        byte[] ownSignature = deviceIdentity.sign(ownInfo);

        OpackBuilder step3Builder = new OpackBuilder();
        step3Builder.addBytes(new OpackTag(OpackField.Username.code()), airPlayCompanionServiceConfig.getPairingUUID())
                    .addBytes(new OpackTag(OpackField.Signature.code()), ownSignature);

        byte[] opackData = step3Builder.build();

        // The same verify key encrypts the reply, with the label for message 3 as nonce input.
        nonce = "PV-Msg03".getBytes();
        ChaChaEncryptor encryptor = new ChaChaEncryptor(nonce, verifyKey);
        encryptedPayload = encryptor.encrypt(opackData);

        OpackBuilder stepBuilder = new OpackBuilder();

        stepBuilder.addByte(new OpackTag(OpackField.Sequence.code()), (byte) 3);
        stepBuilder.addBytes(new OpackTag(OpackField.EncryptedData.code()), encryptedPayload);

        HashMap payloadData = new HashMap();
        payloadData.put("", stepBuilder.build());

        byte[] payload = ValueCodec.encode(payloadData);

        sendFrame(FrameType.PV_Next, payload);
    }

    /**
     * First request on the encrypted channel. The app is told it is connected only when this
     * request's response arrives, after _sessionStart has been sent. The listener is registered
     * under the current counter before sendRequest advances it.
     */
    private void sendSystemInfo() {
        ResponseListener<Object> internalListener = new ResponseListener<Object>() {
            @Override
            public void onError(ServiceError error) {

            }

            @Override
            public void onSuccess(Object object) {
                Log.d("AirPlayCompanion", "SendSystemInfo response received.");
                startSession();

                Util.runOnUI(() -> {
                    finishSystemInfo();
                });
            }

            private void finishSystemInfo() {
                notifyConnected();
            }
        };

        AirPlayCompanionServiceConfig airPlayCompanionServiceConfig = (AirPlayCompanionServiceConfig) config;
        pendingResponses.put(messageCounter, internalListener);

        HashMap map = new HashMap();
        map.put("", "cafecafecafe");
        map.put("", 0);
        map.put("", 512);
        map.put("", 128);
        map.put("_idsID", airPlayCompanionServiceConfig.getPairingUUID());
        map.put("", "");
        map.put("", 256);
        map.put("", "170.18");
        map.put("model", Build.MODEL);
        map.put("name", "");

        sendRequest("_systemInfo", map);
        Log.d("AirPlayCompanion", "Sending sendSystemInfo");
    }

    /**
     * Opens a session with a random id from 0 to 2,147,483,646. The response is only logged, and
     * nothing waits on it.
     */
    private void startSession() {
        int sessionID = new Random().nextInt(Integer.MAX_VALUE);
        HashMap map = new HashMap();
        map.put("", sessionID);
        map.put("", "com.apple.tvremoteservices");

        ResponseListener<Object> internalListener = new ResponseListener<Object>() {
            @Override
            public void onError(ServiceError error) {
            }

            @Override
            public void onSuccess(Object object) {
                Log.d("AirPlayCompanion", "StartSession response received.");
            }
        };
        pendingResponses.put(messageCounter, internalListener);
        sendRequest("_sessionStart", map);
    }

    /**
     * HKDF-SHA512 extract-and-expand trimmed to 32 bytes, which is the ChaCha20 key size used by
     * every cipher here.
     */
    private byte[] hkdfDerive(byte[] secret, byte[] salt, byte[] info) {
        HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SHA512Digest());
        hkdf.init(new HKDFParameters(secret, salt, info));

        byte[] key = new byte[32];
        hkdf.generateBytes(key, 0, key.length);
        return key;
    }

    /**
     * Derives the session keys from the verify shared secret with an empty salt. The
     * client-labelled key encrypts outgoing frames and the server-labelled key decrypts incoming
     * ones. It then switches to CONNECTED, restarts the counter at a random value and sends system
     * info.
     */
    private void generateSessionKeys() {
        Log.d("AirPlayCompanion", "Generate session keys and start interaction");
        byte[] hkdfSalt = "".getBytes();
        byte[] serverEncryptInfo = "ServerEncrypt-main".getBytes();
        byte[] clientEncryptInfo = "ClientEncrypt-main".getBytes();

        byte[] encKey = hkdfDerive(sharedSecret, hkdfSalt, clientEncryptInfo);
        byte[] decKey = hkdfDerive(sharedSecret, hkdfSalt, serverEncryptInfo);

        // Set before sendSystemInfo, so that request is already encrypted. CONNECTED must also be
        // set before its reply arrives, or handleFrame would parse the reply as a pairing message.
        sessionCipher = new ChaChaStream(encKey, decKey, 12);
        state = PairingState.CONNECTED;
        messageCounter = new Random().nextInt(Integer.MAX_VALUE);
        resetKeyState();
        sendSystemInfo();
    }

    /**
     * Builds a frame of one type byte, a 3-byte big-endian length and the payload. When encrypted,
     * the length counts 16 extra bytes for the authentication tag the cipher adds. For example, a
     * 100-byte payload gets length 116 and header bytes type, 00, 00, 74 (hex).
     */
    private void sendFrame(FrameType type, byte[] payload) {
        int payloadLength = sessionCipher == null ? payload.length : (payload.length + 16);

        byte[] frameHeader = ByteUtils.concat(new byte[]{(byte) type.getCode()},
                                    Arrays.copyOfRange(ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(payloadLength).array(), 1, 4));

        // The header is computed before encryption because it is the authenticated data. The
        // receiver authenticates against the same 4 bytes.
        if (sessionCipher != null) {
            byte[] encryptedPayload = sessionCipher.encryptWithAad(payload, frameHeader);
            payload = ByteUtils.concat(frameHeader, encryptedPayload);
        } else {
            payload = ByteUtils.concat(frameHeader, payload);
        }

        if (connection == null) {
            return;
        }
        com.koushikdutta.async.Util.writeAll(connection, payload, null);
    }

    /**
     * Registers the caller's listener under the current id before the request takes that id.
     */
    private void sendTiStart(ResponseListener<HashMap> listener) {
        pendingResponses.put(messageCounter, listener);
        sendRequest("_tiStart", new HashMap());
    }

    /**
     * Ends the text-input session. The response is only logged.
     */
    private void sendTiStop() {
        ResponseListener<HashMap> stopListener = new ResponseListener<HashMap>() {
            @Override
            public void onError(ServiceError error) {
                Log.d("AirPlayCompanion", "Stop session got error: " + error);
            }

            @Override
            public void onSuccess(HashMap object) {
                Log.d("AirPlayCompanion", "Stop session has been sent successfully");
            }
        };
        pendingResponses.put(messageCounter, stopListener);
        sendRequest("_tiStop", new HashMap());
    }

    /**
     * The UIDs are index references into the archive's $objects array. Only the low byte of i is
     * stored, so 7 becomes 0x07.
     */
    private static UID makeIntegerData(int i) {
        return new UID(String.valueOf(i), new byte[]{(byte) i});
    }

    /**
     * Returns an empty array if binary plist writing throws, so callers always get a byte array.
     */
    private static byte[] serializePlist(NSDictionary plistDict) {
        byte[] bytes = new byte[0];
        try {
            bytes = BinaryPropertyListWriter.writeToArray(plistDict);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Builds a keyed archive for an insert. Entry 1 describes the text operation, which points to
     * the keyboard output at 2, the target session at 5 and its class at 7. Entry 2 holds
     * insertionText, pointing to the string at 3, with its class at 4. Entries 5 and 6 carry the
     * session UUID bytes and the NSUUID class.
     */
    private static byte[] archiveInsertText(UID sessionUUID, String text) {
        NSDictionary plist = new NSDictionary();
        plist.put("$version", 100000);
        plist.put("$archiver", "RTIKeyedArchiver");
        NSDictionary dict = new NSDictionary();
        dict.put("textOperations", makeIntegerData(1));
        plist.put("", dict);
        NSArray array = new NSArray(8);
        array.setValue(0, "");
        NSDictionary dict2 = new NSDictionary();
        dict2.put("keyboardOutput", makeIntegerData(2));
        dict2.put("$class", makeIntegerData(7));
        dict2.put("targetSessionUUID", makeIntegerData(5));
        array.setValue(1, dict2);
        NSDictionary dict3 = new NSDictionary();
        dict3.put("insertionText", makeIntegerData(3));
        dict3.put("$class", makeIntegerData(4));
        array.setValue(2, dict3);
        array.setValue(3, text);
        NSDictionary dict4 = new NSDictionary();
        dict4.put("$classname", "TIKeyboardOutput");
        NSArray array2 = new NSArray(2);
        array2.setValue(0, "TIKeyboardOutput");
        array2.setValue(1, "NSObject");
        dict4.put("$classes", array2);
        array.setValue(4, dict4);
        NSDictionary dict5 = new NSDictionary();
        dict5.put("NS.uuidbytes", sessionUUID);
        dict5.put("$class", makeIntegerData(6));
        array.setValue(5, dict5);
        NSDictionary dict6 = new NSDictionary();
        dict6.put("$classname", "NSUUID");
        NSArray array3 = new NSArray(2);
        array3.setValue(0, "NSUUID");
        array3.setValue(1, "NSObject");
        dict6.put("$classes", array3);
        array.setValue(6, dict6);
        NSDictionary dict7 = new NSDictionary();
        dict7.put("$classname", "RTITextOperations");
        NSArray array4 = new NSArray(2);
        array4.setValue(0, "RTITextOperations");
        array4.setValue(1, "NSObject");
        dict7.put("$classes", array4);
        array.setValue(7, dict7);
        plist.put("$objects", array);

        return serializePlist(plist);
    }

    /**
     * Same archive shape as for insert, but the keyboard output at 2 is empty, with its class at
     * 3. textToAssert points to entry 4, which holds the full remaining text. The device then
     * replaces its field with that text instead of deleting characters.
     */
    private static byte[] archiveDeleteText(UID sessionUUID, String text) {
        NSDictionary plist = new NSDictionary();
        plist.put("$version", 100000);
        plist.put("$archiver", "RTIKeyedArchiver");
        NSDictionary dict = new NSDictionary();
        dict.put("textOperations", makeIntegerData(1));
        plist.put("", dict);
        NSArray array = new NSArray(8);
        array.setValue(0, "");
        NSDictionary dict2 = new NSDictionary();
        dict2.put("$class", makeIntegerData(7));
        dict2.put("targetSessionUUID", makeIntegerData(5));
        dict2.put("keyboardOutput", makeIntegerData(2));
        dict2.put("textToAssert", makeIntegerData(4));
        array.setValue(1, dict2);
        NSDictionary dict3 = new NSDictionary();
        dict3.put("$class", makeIntegerData(3));
        array.setValue(2, dict3);
        NSDictionary dict4 = new NSDictionary();
        dict4.put("$classname", "TIKeyboardOutput");
        NSArray array2 = new NSArray(2);
        array2.setValue(0, "TIKeyboardOutput");
        array2.setValue(1, "NSObject");
        dict4.put("$classes", array2);
        array.setValue(3, dict4);
        array.setValue(4, text);
        NSDictionary dict5 = new NSDictionary();
        dict5.put("NS.uuidbytes", sessionUUID);
        dict5.put("$class", makeIntegerData(6));
        array.setValue(5, dict5);
        NSDictionary dict6 = new NSDictionary();
        dict6.put("$classname", "NSUUID");
        NSArray array3 = new NSArray(2);
        array3.setValue(0, "NSUUID");
        array3.setValue(1, "NSObject");
        dict6.put("$classes", array3);
        array.setValue(6, dict6);
        NSDictionary dict7 = new NSDictionary();
        dict7.put("$classname", "RTITextOperations");
        NSArray array4 = new NSArray(2);
        array4.setValue(0, "RTITextOperations");
        array4.setValue(1, "NSObject");
        dict7.put("$classes", array4);
        array.setValue(7, dict7);
        plist.put("$objects", array);

        return serializePlist(plist);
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

    public Launcher getLauncher() {
        return this;
    }

    public Capability.CapabilityLevel getLauncherCapabilityLevel() {
        return Capability.CapabilityLevel.HIGH;
    }

    public TextInputControl getTextInputControl() {
        return this;
    }

    public void getMute(MuteListener listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    public Capability.CapabilityLevel getTextInputControlCapabilityLevel() {
        return Capability.CapabilityLevel.HIGH;
    }

    public VolumeControl getVolumeControl() {
        return this;
    }

    public Capability.CapabilityLevel getVolumeControlCapabilityLevel() {
        return Capability.CapabilityLevel.HIGH;
    }

    /**
     * Every capability this class implements reports HIGH, and any other interface reports
     * NOT_SUPPORTED.
     */
    @Override
    public Capability.CapabilityLevel getPriorityLevel(Class<? extends Capability> cls) {
        if (cls.equals(KeyControl.class)) {
            return getKeyControlCapabilityLevel();
        } else if (cls.equals(MediaControl.class)) {
            return getMediaControlCapabilityLevel();
        } else if (cls.equals(MouseControl.class)) {
            return getMouseControlCapabilityLevel();
        } else if (cls.equals(PowerControl.class)) {
            return getPowerControlCapabilityLevel();
        } else if (cls.equals(Launcher.class)) {
            return getLauncherCapabilityLevel();
        } else if (cls.equals(VolumeControl.class)) {
            return getVolumeControlCapabilityLevel();
        } else if (cls.equals(TextInputControl.class)) {
            return getTextInputControlCapabilityLevel();
        } else {
            return Capability.CapabilityLevel.NOT_SUPPORTED;
        }
    }

    public boolean touchEnabled() {
        return true;
    }

    /**
     * The argument is ignored, because this service only pairs by PIN.
     */
    @Override
    public void setPairingType(PairingType pairingType) {
        this.pairingType = PairingType.PIN_CODE;
    }

    /**
     * Advertises the capability names callers may check. Some of them map to key codes that
     * buildKeyPayload does not handle.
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
        capabilities.add("MediaControl.Next");
        capabilities.add("MediaControl.Previous");
        capabilities.add("MouseControl.Click");
        capabilities.add("MouseControl.Move");
        capabilities.add("Launcher.App");
        capabilities.add("Launcher.App.List");
        capabilities.add("Launcher.Hulu");
        capabilities.add("Launcher.Netflix");
        capabilities.add("Launcher.YouTube");
        capabilities.add("Launcher.AppStore");
        capabilities.add("TextInputControl.Send");
        capabilities.add("TextInputControl.Delete");
        capabilities.add("TextInputControl.Enter");
        addCapabilities(capabilities);
    }

    /**
     * Play and pause send the same toggle key, so the device's current playback state decides the
     * effect.
     */
    public void play(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.PLAY_PAUSE);
    }

    public void pause(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.PLAY_PAUSE);
    }

    public void stop(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    @Override
    public void rewind(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    @Override
    public void fastForward(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    public void seek(long position, ResponseListener<Object> listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    public ServiceSubscription subscribePlayState(PlayStateListener listener) {
        Util.postError(listener, ServiceError.notSupported());
        return null;
    }

    public void getVolume(VolumeListener listener) {
        sendRequest("", KeyCodeCommand.GET_VOLUME.build());
    }

    public void volumeUp(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.VOLUME_UP);
    }

    public void volumeDown(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.VOLUME_DOWN);
    }

    public void connectMouse() {

    }

    public void disconnectMouse() {

    }

    /**
     * Previous and next go through the public sendKeyCode, so the skip keys are sent as a single
     * press and reset the seek toggles.
     */
    public void previous(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.SKIP_BACKWARD, listener);
    }

    public void next(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.SKIP_FORWARD, listener);
    }

    public ServiceSubscription subscribeRunningApp(RunningAppListener listener) {
        Util.postError(listener, ServiceError.notSupported());
        return null;
    }

    /**
     * Registers a listener before sending the app-list request. On success, each key of the
     * returned map becomes an AppInfo whose id and icon id are that key. A null result or an error
     * is reported as not supported.
     */
    @Override
    public void getAppList(AppListListener listener) {
        if (listener == null) {
            return;
        }

        ResponseListener<Object> internalListener = new ResponseListener<Object>() {
            @Override
            public void onError(ServiceError error) {
                Util.postError(listener, ServiceError.notSupported());
            }

            @Override
            public void onSuccess(Object object) {
                if (object == null) {
                    Util.postError(listener, ServiceError.notSupported());
                    return;
                }
                HashMap map = (HashMap) object;
                List apps = new ArrayList(map.keySet().size());
                for (String appName : (Set<String>) map.keySet()) {
                    AppInfo app = new AppInfo(appName);
                    app.setIconID(appName);
                    apps.add(app);
                }
                Util.postSuccess(listener, apps);
            }
        };
        pendingResponses.put(messageCounter, internalListener);
        sendRequest("FetchLaunchableApplicationsEvent", new HashMap());
    }

    @Override
    public void getRunningApp(RunningAppListener listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    public void getAppState(LaunchSession appSession, AppStateListener listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    public ServiceSubscription subscribeAppState(LaunchSession appSession, AppStateListener listener) {
        Util.postError(listener, ServiceError.notSupported());
        return null;
    }

    @Override
    public void closeApp(LaunchSession launchSession, ResponseListener<Object> listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    /**
     * An empty or null id is rejected as not supported. Any other id is sent as the bundle
     * identifier of a _launchApp request.
     */
    public void launchApp(String appId, AppLaunchListener listener) {
        if (appId == null || appId.isEmpty()) {
            Util.postError(listener, ServiceError.notSupported());
        } else {
            HashMap map = new HashMap();
            map.put("_bundleID", appId);
            sendRequest("_launchApp", map);
        }
    }

    public void launchAppWithInfo(AppInfo appInfo, AppLaunchListener listener) {
        launchAppWithInfo(appInfo, null, listener);
    }

    @Override
    public void launchAppWithInfo(AppInfo appInfo, Object params, AppLaunchListener listener) {
        if (appInfo == null) {
            Util.postError(listener, ServiceError.notSupported());
        } else if (appInfo.getId() == null || appInfo.getId().isEmpty()) {
            Util.postError(listener, ServiceError.notSupported());
        } else {
            HashMap map = new HashMap();
            map.put("_bundleID", appInfo.getId());
            sendRequest("_launchApp", map);
        }
    }

    /**
     * The empty id makes launchApp report not supported. The methods below pass fixed bundle
     * identifiers.
     */
    public void launchAmazonPrime(String s, AppLaunchListener listener) {
        launchApp("", listener);
    }

    public void launchHulu(String deepLink, AppLaunchListener listener) {
        launchApp("com.hulu.plus", listener);
    }

    public void launchNetflix(String deepLink, AppLaunchListener listener) {
        launchApp("com.netflix.Netflix", listener);
    }

    public void launchYouTube(String s, AppLaunchListener appLaunchListener) {
        launchApp("com.google.ios.youtube", appLaunchListener);
    }

    public void launchYouTube(String contentId, float startTime, AppLaunchListener listener) {
        launchYouTube(contentId, listener);
    }

    /**
     * Sends the URL in a _launchApp request instead of a bundle identifier, and only a null URL is
     * rejected.
     */
    public void launchBrowser(String url, AppLaunchListener listener) {
        if (url == null) {
            Util.postError(listener, ServiceError.notSupported());
        } else {
            HashMap map = new HashMap();
            map.put("_urlS", url);
            sendRequest("_launchApp", map);
        }
    }

    public void launchAppStore(String s, AppLaunchListener appLaunchListener) {
        launchApp("com.apple.TVAppStore", appLaunchListener);
    }

    @Override
    public void powerOff(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.POWER);
    }

    public void powerOn(ResponseListener<Object> responseListener) {
        sendKeyCode(KeyCode.POWER_ON);
    }

    public void powerStatus(ResponseListener<Object> listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    /**
     * Starts a text-input session, and the listener receives the current field text once through
     * startTextInputSession. No subscription object is returned.
     */
    public ServiceSubscription subscribeTextInputStatus(TextInputStatusListener listener) {
        if (listener != null) {
            startTextInputSession(listener);
        }
        return null;
    }

    /**
     * Sends only a press request, and release sends only a release request. For seek keys each
     * call also changes the fast-forward and rewind toggles.
     */
    public void press(KeyCode keyCode) {
        sendPressKeyCode(keyCode, null);
    }

    public void scroll(PointF pointF) {

    }

    public void scroll(double dx, double dy) {

    }

    public void click() {
        sendKeyCode(KeyCode.CONFIRM);
    }

    @Override
    public void right(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_RIGHT);
    }

    @Override
    public void left(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_LEFT);
    }

    @Override
    public void ok(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.CONFIRM);
    }

    public void release(KeyCode keyCode) {
        sendReleaseKeyCode(keyCode, null);
    }

    @Override
    public void up(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_UP);
    }

    @Override
    public void down(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.KEY_DOWN);
    }

    @Override
    public void back(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.MENU);
    }

    public void info(ResponseListener<Object> responseListener) {
        Util.postError(responseListener, ServiceError.notSupported());
    }

    @Override
    public void home(ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.HOME);
    }

    public void channelUp(ResponseListener<Object> responseListener) {
        sendKeyCode(KeyCode.CHANNEL_UP);
    }

    public void channelDown(ResponseListener<Object> responseListener) {
        sendKeyCode(KeyCode.CHANNEL_DOWN);
    }

    /**
     * Appends the input to the local copy and sends an insert archive as an event. The archive
     * targets the keyboard session id captured when the text-input session was started.
     */
    @Override
    public void sendText(String input) {
        typedText = (typedText == null ? "" : typedText) + input;
        byte[] payload = archiveInsertText(keyboardSessionUuid, input);

        HashMap map = new HashMap();
        map.put("", 1);
        map.put("", payload);
        sendEvent("", map);
    }

    public void instantReplay(ResponseListener<Object> responseListener) {
        Util.postError(responseListener, ServiceError.notSupported());
    }

    /**
     * Seek keys go out as a single press, so each call changes the seek toggles exactly once. All
     * other keys are sent as press followed by release.
     */
    @Override
    public void sendKeyCode(KeyCode keyCode, ResponseListener<Object> responseListener) {
        if (isSeekKey(keyCode)) {
            sendKeyRequest(keyCode);
        } else {
            sendKeyCode(keyCode);
        }
    }

    /**
     * Enter is sent by ending the text-input session with _tiStop.
     */
    public void sendEnter() {
        sendTiStop();
    }

    /**
     * Removes the last char from the local copy and sends the whole remainder for the device to
     * assert. For example, "abc" is sent as "ab". A null or empty copy sends nothing.
     */
    @Override
    public void sendDelete() {
        if (typedText == null) {
            return;
        }
        if (typedText.isEmpty()) {
            return;
        }

        typedText = typedText.substring(0, typedText.length() - 1);
        byte[] payload = archiveDeleteText(keyboardSessionUuid, typedText);

        HashMap map = new HashMap();
        map.put("", 1);
        map.put("", payload);
        sendEvent("", map);
    }

    public void setVolume(float volume, ResponseListener<Object> responseListener) {
        Util.postError(responseListener, ServiceError.notSupported());
    }

    public void volumeMute(ResponseListener<Object> responseListener) {
        Util.postError(responseListener, ServiceError.notSupported());
    }

    public void setMute(boolean isMute, ResponseListener<Object> listener) {
        sendKeyCode(KeyCode.MUTE);
    }

    @Override
    public void sendPressKeyCode(KeyCode keyCode, ResponseListener<Object> responseListener) {
        HashMap buttonData = buildKeyPayload(keyCode, true);
        sendRequest("", buttonData);
    }

    @Override
    public void sendReleaseKeyCode(KeyCode keyCode, ResponseListener<Object> responseListener) {
        HashMap buttonData = buildKeyPayload(keyCode, false);
        sendRequest("", buttonData);
    }

    public void move(double dx, double dy) {

    }

    public void move(PointF delta) {

    }

    public void move(KeyCode keyCode) {
        sendKeyCode(keyCode);
    }

    public void release(double dx, double dy) {

    }

    /**
     * One request carrying the press payload. Seek commands are built without a press or release
     * flag.
     */
    private void sendKeyRequest(KeyCode command) {
        HashMap pressPayload = buildKeyPayload(command, true);
        sendRequest("", pressPayload);
    }

    public void addDurationListener(MediaControl.DurationListener listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    public void addPlayStateListener(MediaControl.PlayStateListener listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    public void addPositionListener(MediaControl.PositionListener listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    public void removeDurationListener(MediaControl.DurationListener listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    public void removePlayStateListener(MediaControl.PlayStateListener listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    public void removePositionListener(MediaControl.PositionListener listener) {
        Util.postError(listener, ServiceError.notSupported());
    }

    public ServiceSubscription subscribeMute(MuteListener listener) {
        Util.postError(listener, ServiceError.notSupported());
        return null;
    }

    public ServiceSubscription subscribeVolume(VolumeListener listener) {
        Util.postError(listener, ServiceError.notSupported());
        return null;
    }

    /**
     * Sends _tiStart and parses the raw reply field as a property list. An empty reply or a
     * missing field gives onError(null), and a parse failure gives the parser's message. A null
     * listener means nothing is sent.
     */
    private void startKeyboardSession(ResponseListener<NSDictionary> listener) {
        if (listener == null) {
            return;
        }

        ResponseListener<HashMap> internalListener = new ResponseListener<HashMap>() {
            @Override
            public void onError(ServiceError error) {
                listener.onError(error);
            }

            @Override
            public void onSuccess(HashMap object) {
                Log.d("AirPlayCompanion", "Start keyboard session status received.");
                if (object.isEmpty()) {
                    listener.onError(null);
                    return;
                }

                byte[] message = (byte[]) object.get("");
                if (message == null) {
                    listener.onError(null);
                } else {
                    try {
                        NSDictionary responseData = (NSDictionary) PropertyListParser.parse(message);
                        listener.onSuccess(responseData);
                    } catch (Exception e) {
                        listener.onError(new ServiceError(e.getMessage()));
                    }
                }
            }
        };
        sendTiStart(internalListener);
    }

    /**
     * On success it seeds typedText from the archive, using an empty string when none is found. It
     * then takes sessionUUID from a nested dictionary. If that dictionary is absent, it returns
     * without notifying the listener. Otherwise the listener receives the text as
     * TextInputStatusInfo.
     */
    private void startTextInputSession(TextInputStatusListener listener) {
        ResponseListener<NSDictionary> internalListener = new ResponseListener<NSDictionary>() {
            @Override
            public void onError(ServiceError error) {
                Util.postError(listener, error);
            }

            @Override
            public void onSuccess(NSDictionary object) {
                if (object.isEmpty()) {
                    Util.postError(listener, null);
                } else {
                    typedText = extractTextInput(object);
                    if (typedText == null) {
                        typedText = "";
                    }

                    Object plistDictObject = object.get("");
                    if (plistDictObject == null) {
                        return;
                    }
                    NSDictionary dict = (NSDictionary) plistDictObject;
                    keyboardSessionUuid = (UID) dict.get("sessionUUID");

                    TextInputStatusInfo statusInfo = new TextInputStatusInfo();
                    statusInfo.setContent(typedText);
                    Util.postSuccess(listener, statusInfo);
                }
            }
        };
        startKeyboardSession(internalListener);
    }

    /**
     * Returns $objects entry 3 when the array has more than three entries and that entry is an
     * NSString. Otherwise it returns an empty string. For example, objects such as placeholder,
     * dictionary, dictionary and "hello" yield "hello".
     */
    private String extractTextInput(NSDictionary responseData) {
        String result = "";

        NSArray messageArray = (NSArray) responseData.get("$objects");
        if (messageArray != null && messageArray.count() > 3) {
            NSObject val = messageArray.objectAtIndex(3);
            if (val.getClass() == NSString.class) {
                return val.toString();
            }
        }
        return result;
    }
}
