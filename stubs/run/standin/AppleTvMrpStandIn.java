/*
 * A stand-in Apple TV (Media Remote Protocol) for runs and tests, on loopback only. It listens on
 * TCP <address>:<port> (the port goes into its Zeroconf record, type SERVICE_TYPE) for the frames
 * app.airplay.AirPlayMRPService sends: varint length + ProtocolMessage. It plays the accessory side
 * of HAP pair-setup M1-M6 (SRP-6a 3072/SHA-512 through Nimbus with a PIN it makes up, prints and
 * exposes through getPin()) and pair-verify V1-V4 (X25519, Ed25519, ChaCha20-Poly1305), remembers
 * the paired client, then decrypts/encrypts the MRP session. It prints each message it receives as
 * "AppleTV stand-in <address>: <message>" and records it in received():
 *   device-info <uniqueIdentifier> | pair-setup M1 | pair-setup M3 accepted | pair-setup M3 wrong PIN
 *   | pair-setup M5 <client id> | pair-verify V1 | pair-verify V3 accepted | pair-verify V3 rejected
 *   | connection-state <state> | client-updates-config | playback-queue-request | wake
 *   | key <HidKeyCode> down|up | text insert <text> | text delete | register-hid <w>x<h>
 *   | touch device <id> phase <n> at <x>,<y> | command <name> <position>
 * API: start(), stop(), getPort(), advertise(responder, name), getPin(), received(), await(msg, ms),
 * pushKeyboard(state, text), pushNowPlaying(state, title, artist, duration, elapsed, artwork),
 * corruptNextVerifySignature().
 */
package standin;

import com.connectsdk.service.airplay.protobuf.ClientUpdatesConfigMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.ContentItemOuterClass.ContentItem;
import com.connectsdk.service.airplay.protobuf.CryptoPairingMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.CryptoPairingMessageOuterClass.CryptoPairingMessage;
import com.connectsdk.service.airplay.protobuf.DeviceInfoMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.KeyboardMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.NowPlayingInfoOuterClass.NowPlayingInfo;
import com.connectsdk.service.airplay.protobuf.PlaybackQueueOuterClass.PlaybackQueue;
import com.connectsdk.service.airplay.protobuf.PlaybackQueueRequestMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.ProtocolMessageOuterClass.ProtocolMessage;
import com.connectsdk.service.airplay.protobuf.RegisterHIDDeviceMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.RegisterHIDDeviceResultMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.SendCommandMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.SendHIDEventMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.SendVirtualTouchEventMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.SetConnectionStateMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.SetStateMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.SetStateMessageOuterClass.SetStateMessage;
import com.connectsdk.service.airplay.protobuf.TextInputMessageOuterClass;
import com.connectsdk.service.airplay.protobuf.WakeDeviceMessageOuterClass;
import com.google.protobuf.ByteString;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLite;
import com.nimbusds.srp6.SRP6CryptoParams;
import com.nimbusds.srp6.SRP6Exception;
import com.nimbusds.srp6.SRP6ServerSession;
import com.nimbusds.srp6.SRP6VerifierGenerator;

import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.math.ec.rfc7748.X25519;
import org.bouncycastle.util.BigIntegers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;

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
import hid.HidKeyCode;

/**
 * Reads varint-length frames from one TCP connection at a time on its loopback address, decrypting
 * them with the session cipher once pair-verify has finished, and parses each as a ProtocolMessage
 * whose extensions the constructor registers. handle records every message and answers only device
 * info, HID registration (numbering devices from 1) and pairing. pairing tells setup from verify
 * by the sequence number and whether a method or proof field is present: setup makes a fresh
 * four-digit PIN and SRP session, while verify derives an X25519 shared secret and, after sending
 * V4, installs the ChaCha keys that send and serve then use. send is synchronized so pushed
 * messages and replies never interleave frames, and it throws when no client is connected.
 */
public class AppleTvMrpStandIn {
    public static final String SERVICE_TYPE = "_mediaremotetv._tcp.local.";

    private final String address;
    private final int requestedPort;
    private final SecureRandom random = new SecureRandom();
    private final Log log;
    private final ExtensionRegistryLite registry = ExtensionRegistryLite.newInstance();
    private final OpackDecoder tlv = new OpackDecoder();
    // own long-term identity
    private final byte[] id = "AA:BB:CC:DD:EE:16".getBytes(StandardCharsets.US_ASCII);
    private final Ed25519Identity identity;
    private final byte[] identityKey;
    // the paired client (after M5)
    private volatile byte[] clientId;
    private volatile byte[] clientKey;
    private volatile String pin;
    private volatile boolean corruptSignature;
    private volatile int hidDevices;
    private ServerSocket server;
    // the current connection
    private volatile OutputStream out;
    private volatile ChaChaStream cipher;
    private SRP6ServerSession srp;
    private byte[] setupKey;
    private byte[] verifyShared;
    private byte[] verifyOwnPublic;
    private byte[] verifyClientPublic;

    /**
     * @param address its own loopback address, e.g. "127.0.0.16"
     * @param port    the MRP port (0 = any free one; see getPort())
     */
    public AppleTvMrpStandIn(String address, int port) {
        this.address = address;
        this.log = new Log("AppleTV", address);
        this.requestedPort = port;
        byte[] seed = new byte[32];
        random.nextBytes(seed);
        identity = new Ed25519Identity(seed);
        identityKey = identity.getPublicKey();
        for (GeneratedMessageLite.GeneratedExtension<?, ?> extension : new GeneratedMessageLite.GeneratedExtension<?, ?>[]{
                DeviceInfoMessageOuterClass.deviceInfoMessage, CryptoPairingMessageOuterClass.cryptoPairingMessage,
                SendHIDEventMessageOuterClass.sendHIDEventMessage, TextInputMessageOuterClass.textInputMessage,
                SendVirtualTouchEventMessageOuterClass.sendVirtualTouchEventMessage,
                RegisterHIDDeviceMessageOuterClass.registerHIDDeviceMessage, SendCommandMessageOuterClass.sendCommandMessage,
                SetConnectionStateMessageOuterClass.setConnectionStateMessage,
                ClientUpdatesConfigMessageOuterClass.clientUpdatesConfigMessage,
                PlaybackQueueRequestMessageOuterClass.playbackQueueRequestMessage, WakeDeviceMessageOuterClass.wakeDeviceMessage}) {
            registry.add(extension);
        }
    }

    public void start() throws IOException {
        server = new ServerSocket(requestedPort, 5, InetAddress.getByName(address));
        Thread thread = new Thread(() -> {
            // Connections are served one after another on this thread, and a second client waits
            // in the backlog until the first goes away, unlike a real Apple TV, which serves
            // several remotes at once; out and cipher always belong to the last accepted socket.
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    serve(socket);
                } catch (IOException | RuntimeException e) {
                    // closed, or the client went away
                }
            }
        }, "appletv-mrp-standin");
        thread.setDaemon(true);
        thread.start();
        log.print("listening (MRP tcp :" + getPort() + ")");
    }

    public void stop() {
        try {
            server.close();
            OutputStream current = out;
            if (current != null) {
                current.close();
            }
        } catch (IOException ignored) {
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Adds its Zeroconf record (SERVICE_TYPE, its address and port) to the responder. */
    public void advertise(DiscoveryResponder responder, String name) throws IOException {
        responder.addZeroconf(name, SERVICE_TYPE, address, getPort());
    }

    /** The PIN shown for the last pair-setup (null before one). */
    public String getPin() {
        return pin;
    }

    /** Every message received, as printed without the "AppleTV stand-in <address>: " prefix. */
    public BlockingQueue<String> received() {
        return log.received();
    }

    /** Takes received messages until {@code message} arrives; false if it does not within the time. */
    public boolean await(String message, long millis) throws InterruptedException {
        return log.await(message, millis);
    }

    /** The next V2 carries a signature that does not verify. */
    public void corruptNextVerifySignature() {
        corruptSignature = true;
    }

    /** Sends a keyboard message (state 4: a text field has the focus) on the session. */
    public void pushKeyboard(int state, String text) throws IOException {
        send(KeyboardMessageOuterClass.keyboardMessage, KeyboardMessageOuterClass.KeyboardMessage.newBuilder()
                .setState(state).setEncryptedTextCyphertext(ByteString.copyFromUtf8(text)).build(), ProtocolMessage.Type.KEYBOARD_MESSAGE);
    }

    /** Sends a now-playing state (artwork: image bytes or null) on the session. */
    public void pushNowPlaying(SetStateMessage.PlaybackState state, String title, String artist, double duration, double elapsed, byte[] artwork) throws IOException {
        SetStateMessage.Builder message = SetStateMessage.newBuilder().setPlaybackState(state)
                .setNowPlayingInfo(NowPlayingInfo.newBuilder().setTitle(title).setArtist(artist).setDuration(duration).setElapsedTime(elapsed));
        if (artwork != null) {
            message.setPlaybackQueue(PlaybackQueue.newBuilder().addContentItems(ContentItem.newBuilder()
                    .setArtworkData(ByteString.copyFrom(artwork)).setArtworkDataWidth(500).setArtworkDataHeight(500)));
        }
        send(SetStateMessageOuterClass.setStateMessage, message.build(), ProtocolMessage.Type.SET_STATE_MESSAGE);
    }

    private void serve(Socket socket) throws IOException {
        cipher = null;
        out = socket.getOutputStream();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        while (true) {
            byte[] frame = new byte[readVarint(in)];
            in.readFully(frame);
            ChaChaStream session = cipher;
            byte[] plain = session == null ? frame : session.decrypt(frame);
            if (plain == null) {
                log.record("undecryptable frame");
                return;
            }
            handle(ProtocolMessage.parseFrom(plain, registry));
        }
    }

    private void handle(ProtocolMessage message) throws IOException {
        switch (message.getType()) {
            case DEVICE_INFO_MESSAGE:
                log.record("device-info " + message.getExtension(DeviceInfoMessageOuterClass.deviceInfoMessage).getUniqueIdentifier());
                send(DeviceInfoMessageOuterClass.deviceInfoMessage, DeviceInfoMessageOuterClass.DeviceInfoMessage.newBuilder()
                        .setUniqueIdentifier(new String(id, StandardCharsets.US_ASCII)).setName("Apple TV stand-in").build(),
                        ProtocolMessage.Type.DEVICE_INFO_MESSAGE);
                break;
            case CRYPTO_PAIRING_MESSAGE:
                pairing(tlv.decode(message.getExtension(CryptoPairingMessageOuterClass.cryptoPairingMessage).getPairingData().toByteArray()));
                break;
            case SEND_HID_EVENT_MESSAGE:
                byte[] event = message.getExtension(SendHIDEventMessageOuterClass.sendHIDEventMessage).getHidEventData().toByteArray();
                log.record("key " + hidKey(event) + (ByteBuffer.wrap(event).getShort(12) == 1 ? " down" : " up"));
                break;
            case TEXT_INPUT_MESSAGE:
                TextInputMessageOuterClass.TextInputMessage text = message.getExtension(TextInputMessageOuterClass.textInputMessage);
                log.record("text " + text.getActionType().name().toLowerCase() + (text.hasText() ? " " + text.getText() : ""));
                break;
            case REGISTER_HID_DEVICE_MESSAGE:
                RegisterHIDDeviceMessageOuterClass.RegisterHIDDeviceMessage hid = message.getExtension(RegisterHIDDeviceMessageOuterClass.registerHIDDeviceMessage);
                log.record("register-hid " + (int) hid.getDeviceDescriptor().getScreenSizeWidth() + "x" + (int) hid.getDeviceDescriptor().getScreenSizeHeight());
                send(RegisterHIDDeviceResultMessageOuterClass.registerHIDDeviceResultMessage, RegisterHIDDeviceResultMessageOuterClass.RegisterHIDDeviceResultMessage
                        .newBuilder().setErrorCode(0).setDeviceIdentifier(++hidDevices).build(), ProtocolMessage.Type.REGISTER_HID_DEVICE_RESULT_MESSAGE);
                break;
            case SEND_VIRTUAL_TOUCH_EVENT_MESSAGE:
                SendVirtualTouchEventMessageOuterClass.SendVirtualTouchEventMessage touch = message.getExtension(SendVirtualTouchEventMessageOuterClass.sendVirtualTouchEventMessage);
                log.record("touch device " + touch.getDeviceIdentifier() + " phase " + touch.getEvent().getPhase()
                        + " at " + touch.getEvent().getX() + "," + touch.getEvent().getY());
                break;
            case SEND_COMMAND_MESSAGE:
                SendCommandMessageOuterClass.SendCommandMessage command = message.getExtension(SendCommandMessageOuterClass.sendCommandMessage);
                log.record("command " + command.getCommand() + " " + command.getOptions().getPlaybackPosition());
                break;
            case SET_CONNECTION_STATE_MESSAGE:
                log.record("connection-state " + message.getExtension(SetConnectionStateMessageOuterClass.setConnectionStateMessage).getState());
                break;
            case CLIENT_UPDATES_CONFIG_MESSAGE:
                log.record("client-updates-config");
                break;
            case PLAYBACK_QUEUE_REQUEST_MESSAGE:
                log.record("playback-queue-request");
                break;
            case WAKE_DEVICE_MESSAGE:
                log.record("wake");
                break;
            default:
                log.record("unknown " + message.getType());
        }
    }

    private static String hidKey(byte[] event) {
        for (HidKeyCode key : HidKeyCode.values()) {
            if (Arrays.equals(Arrays.copyOfRange(key.encode(true), 8, 12), Arrays.copyOfRange(event, 8, 12))) {
                return key.name();
            }
        }
        return "usage " + ByteBuffer.wrap(event).getShort(8) + "/" + ByteBuffer.wrap(event).getShort(10);
    }

    // ---- HAP pairing, accessory side ----

    private void pairing(List<OpackValue> request) throws IOException {
        int state = value(request, OpackField.Sequence)[0];
        OpackBuilder reply = new OpackBuilder().addByte(tag(OpackField.Sequence), (byte) (state + 1));
        if (state == 1 && tlv.find(request, tag(OpackField.PairingMethod)) != null) {
            pin = String.format("%04d", random.nextInt(10000));
            log.record("pair-setup M1");
            log.print("PIN " + pin);
            SRP6CryptoParams params = SRP6CryptoParams.getInstance(3072, "SHA-512");
            SRP6VerifierGenerator generator = new SRP6VerifierGenerator(params);
            generator.setXRoutine(new SrpPrivateKeyHash());
            byte[] salt = generator.generateRandomSalt(16);
            srp = new SRP6ServerSession(params);
            srp.setClientEvidenceRoutine(new SrpProofHash());
            srp.setServerEvidenceRoutine(new SrpSessionHash());
            BigInteger b = srp.step1("Pair-Setup", new BigInteger(1, salt),
                    generator.generateVerifier(salt, "Pair-Setup".getBytes(), pin.getBytes()));
            reply.addBytes(tag(OpackField.Salt), salt).addBytes(tag(OpackField.PublicKey), BigIntegers.asUnsignedByteArray(384, b));
        } else if (state == 3 && tlv.find(request, tag(OpackField.Proof)) != null) {
            try {
                BigInteger m2 = srp.step2(new BigInteger(1, value(request, OpackField.PublicKey)), new BigInteger(1, value(request, OpackField.Proof)));
                setupKey = hkdf(srp.getSessionKeyHash(), "Pair-Setup-Encrypt-Salt", "Pair-Setup-Encrypt-Info");
                reply.addBytes(tag(OpackField.Proof), BigIntegers.asUnsignedByteArray(64, m2));
                log.record("pair-setup M3 accepted");
            } catch (SRP6Exception e) {
                reply.addByte(tag(OpackField.ErrorCode), (byte) 2);
                log.record("pair-setup M3 wrong PIN");
            }
        } else if (state == 5) {
            List<OpackValue> sub = tlv.decode(new ChaChaDecryptor("PS-Msg05".getBytes(), setupKey).decrypt(value(request, OpackField.EncryptedData)));
            byte[] controllerId = value(sub, OpackField.Username);
            byte[] controllerKey = value(sub, OpackField.PublicKey);
            byte[] signed = ByteUtils.concat(hkdf(srp.getSessionKeyHash(), "Pair-Setup-Controller-Sign-Salt", "Pair-Setup-Controller-Sign-Info"), controllerId, controllerKey);
            if (!Ed25519Identity.verify(signed, value(sub, OpackField.Signature), controllerKey)) {
                reply.addByte(tag(OpackField.ErrorCode), (byte) 2);
                log.record("pair-setup M5 rejected");
            } else {
                // Only the last client to finish M5 is remembered, so pair-verify from a client
                // paired earlier is rejected at V3, unlike a real Apple TV, which keeps several
                // paired controllers.
                clientId = controllerId;
                clientKey = controllerKey;
                log.record("pair-setup M5 " + new String(controllerId, StandardCharsets.US_ASCII));
                byte[] own = ByteUtils.concat(hkdf(srp.getSessionKeyHash(), "Pair-Setup-Accessory-Sign-Salt", "Pair-Setup-Accessory-Sign-Info"), id, identityKey);
                byte[] inner = new OpackBuilder().addBytes(tag(OpackField.Username), id).addBytes(tag(OpackField.PublicKey), identityKey)
                        .addBytes(tag(OpackField.Signature), identity.sign(own)).build();
                reply.addBytes(tag(OpackField.EncryptedData), new ChaChaEncryptor("PS-Msg06".getBytes(), setupKey).encrypt(inner));
            }
        } else if (state == 1) {
            log.record("pair-verify V1");
            verifyClientPublic = value(request, OpackField.PublicKey);
            byte[] own = new byte[32];
            random.nextBytes(own);
            verifyOwnPublic = new byte[32];
            X25519.generatePublicKey(own, 0, verifyOwnPublic, 0);
            verifyShared = new byte[32];
            X25519.calculateAgreement(own, 0, verifyClientPublic, 0, verifyShared, 0);
            byte[] signature = identity.sign(ByteUtils.concat(verifyOwnPublic, id, verifyClientPublic));
            if (corruptSignature) {
                corruptSignature = false;
                signature[0] ^= 1;
            }
            byte[] inner = new OpackBuilder().addBytes(tag(OpackField.Username), id).addBytes(tag(OpackField.Signature), signature).build();
            reply.addBytes(tag(OpackField.PublicKey), verifyOwnPublic)
                    .addBytes(tag(OpackField.EncryptedData), new ChaChaEncryptor("PV-Msg02".getBytes(), verifyKey()).encrypt(inner));
        } else if (state == 3) {
            List<OpackValue> sub = tlv.decode(new ChaChaDecryptor("PV-Msg03".getBytes(), verifyKey()).decrypt(value(request, OpackField.EncryptedData)));
            byte[] controllerId = value(sub, OpackField.Username);
            boolean known = clientKey != null && Arrays.equals(controllerId, clientId);
            if (!known || !Ed25519Identity.verify(ByteUtils.concat(verifyClientPublic, controllerId, verifyOwnPublic), value(sub, OpackField.Signature), clientKey)) {
                reply.addByte(tag(OpackField.ErrorCode), (byte) 2);
                log.record("pair-verify V3 rejected");
            } else {
                log.record("pair-verify V3 accepted");
                sendPairing(reply.build());
                // V4 goes out in plain; everything after it is encrypted
                cipher = new ChaChaStream(hkdf(verifyShared, "MediaRemote-Salt", "MediaRemote-Read-Encryption-Key"),
                        hkdf(verifyShared, "MediaRemote-Salt", "MediaRemote-Write-Encryption-Key"));
                return;
            }
        }
        sendPairing(reply.build());
    }

    private byte[] verifyKey() {
        return hkdf(verifyShared, "Pair-Verify-Encrypt-Salt", "Pair-Verify-Encrypt-Info");
    }

    private void sendPairing(byte[] data) throws IOException {
        send(CryptoPairingMessageOuterClass.cryptoPairingMessage, CryptoPairingMessage.newBuilder()
                .setStatus(0).setPairingData(ByteString.copyFrom(data)).build(), ProtocolMessage.Type.CRYPTO_PAIRING_MESSAGE);
    }

    private byte[] value(List<OpackValue> values, OpackField field) {
        OpackValue value = tlv.find(values, tag(field));
        return value == null ? new byte[1] : value.getBytes();
    }

    private static OpackTag tag(OpackField field) {
        return new OpackTag(field.code());
    }

    private static byte[] hkdf(byte[] secret, String salt, String info) {
        HKDFBytesGenerator generator = new HKDFBytesGenerator(new SHA512Digest());
        generator.init(new HKDFParameters(secret, salt.getBytes(StandardCharsets.US_ASCII), info.getBytes(StandardCharsets.US_ASCII)));
        byte[] key = new byte[32];
        generator.generateBytes(key, 0, 32);
        return key;
    }

    // ---- framing ----

    private synchronized void send(GeneratedMessageLite.GeneratedExtension extension, MessageLite body, ProtocolMessage.Type type) throws IOException {
        OutputStream stream = out;
        if (stream == null) {
            throw new IOException("no client connected");
        }
        byte[] data = ProtocolMessage.newBuilder().setType(type).setExtension(extension, body).build().toByteArray();
        ChaChaStream session = cipher;
        if (session != null) {
            data = session.encrypt(data);
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        for (int length = data.length; ; length >>>= 7) {
            if (length < 0x80) {
                frame.write(length);
                break;
            }
            frame.write(0x80 | (length & 0x7F));
        }
        frame.write(data, 0, data.length);
        stream.write(frame.toByteArray());
        stream.flush();
    }

    private static int readVarint(InputStream in) throws IOException {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("closed");
            }
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }
}
