/*
 * A stand-in Google TV (Android TV remote protocol v2) for runs and tests, on loopback only. It binds
 * its own 127.0.0.x address: :6467 the pairing server and :6466 the remote server that
 * remote.googletv.GoogleTvRemote dials, both TLS with one self-signed RSA server certificate, and both
 * require a client certificate.
 * Pairing plays remote.pairing.PairingMessage (src/main/proto/pairingmessage.proto): request -> ack,
 * option -> option, configuration -> ack, when it "shows" the PIN (prints
 * "GoogleTV stand-in <address>: PIN 1A2B3C"; getPin()), then secret -> secret ack when the secret is
 * SHA-256(client modulus, client exponent, server modulus, server exponent, nonce), else
 * STATUS_BAD_SECRET. The PIN is hex(digest[0]) followed by the hex of the 2-byte nonce.
 * The remote accepts only a client certificate that paired (or was given to pairClient), as a TV does;
 * it sends configure, answers the app's configure with set-active and its set-active with a ping,
 * then prints each message the app sends as "GoogleTV stand-in <address>: <message>" ("key
 * KEYCODE_DPAD_UP SHORT", "launch <link>", "text <t>", "voice begin|<n> bytes|end") and records it in
 * received(). pushPower / pushCurrentApp send what a TV reports to the app.
 */
package standin;

import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemoteAppInfo;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemoteConfigure;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemoteDeviceInfo;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemoteImeKeyInject;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemoteMessage;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemotePingRequest;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemoteSetActive;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemoteStart;
import com.connectsdk.service.googletvv2.protobuf.RemoteMessageOuterClass.RemoteTextFieldStatus;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import app.bytes.ByteUtils;
import okhttp3.tls.HeldCertificate;
import remote.pairing.PairingConfigurationAck;
import remote.pairing.PairingEncoding;
import remote.pairing.PairingMessage;
import remote.pairing.PairingOption;
import remote.pairing.PairingRequestAck;
import remote.pairing.PairingSecretAck;
import remote.pairing.RoleType;

public class GoogleTvStandIn {
    public static final int REMOTE_PORT = 6466;
    public static final int PAIRING_PORT = 6467;
    /** The Zeroconf service type GoogleTVService.discoveryFilter() looks for (advertise REMOTE_PORT). */
    public static final String SERVICE_TYPE = "_androidtvremote._tcp.local.";
    public static final String NAME = "Stand-in Google TV";
    private static final int PROTOCOL_VERSION = 2;
    private static final PairingEncoding HEX_PIN = PairingEncoding.newBuilder()
            .setType(PairingEncoding.EncodingType.ENCODING_TYPE_HEXADECIMAL).setSymbolLength(6).build();

    private final String address;
    private final SecureRandom random = new SecureRandom();
    private final Log log;
    private final Set<Certificate> pairedClients = Collections.synchronizedSet(new HashSet<>());
    private final Set<Socket> open = Collections.synchronizedSet(new HashSet<>());
    private final Object writeLock = new Object();
    private X509Certificate serverCertificate;
    private SSLServerSocket pairingServer;
    private SSLServerSocket remoteServer;
    private OutputStream remoteOut;
    private volatile String pin;

    /** @param address its own loopback address, e.g. "127.0.0.15" */
    public GoogleTvStandIn(String address) {
        this.address = address;
        this.log = new Log("GoogleTV", address);
    }

    public void start() throws Exception {
        HeldCertificate held = new HeldCertificate.Builder().commonName(NAME).rsa2048().build();
        serverCertificate = held.certificate();
        char[] password = "stand-in".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", held.keyPair().getPrivate(), password, new Certificate[]{serverCertificate});
        // the first provider's TLS: under Robolectric that is Conscrypt (the JDK's TLS fails to start
        // while Conscrypt is first: its EC parameters lack the binary curves)
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        pairingServer = listen(keyManagers, PAIRING_PORT, false);
        remoteServer = listen(keyManagers, REMOTE_PORT, true);
        accept(pairingServer, this::pair);
        accept(remoteServer, this::serveRemote);
        log.print("listening (pairing :" + PAIRING_PORT + ", remote :" + REMOTE_PORT + ")");
    }

    public void stop() {
        for (ServerSocket server : new ServerSocket[]{pairingServer, remoteServer}) {
            try {
                if (server != null) {
                    server.close();
                }
            } catch (IOException ignored) {
            }
        }
        for (Socket socket : open.toArray(new Socket[0])) {
            close(socket);
        }
    }

    /** The port to advertise for Zeroconf (the remote channel). */
    public int getPort() {
        return REMOTE_PORT;
    }

    /** The Zeroconf instance name. */
    public String getName() {
        return NAME;
    }

    /** The PIN shown by the last pairing configuration (null before one). */
    public String getPin() {
        return pin;
    }

    /** Lets a client certificate use the remote without pairing, as if it paired in an earlier session. */
    public void pairClient(Certificate clientCertificate) {
        pairedClients.add(clientCertificate);
    }

    /** Every message received, as printed without the "GoogleTV stand-in <address>: " prefix. */
    public BlockingQueue<String> received() {
        return log.received();
    }

    /** Takes received messages until {@code message} arrives; false if it does not within the time. */
    public boolean await(String message, long millis) throws InterruptedException {
        return log.await(message, millis);
    }

    /** Reports the power state, as a TV does when it turns on or off; false without a remote connection. */
    public boolean pushPower(boolean on) {
        return push(RemoteMessage.newBuilder().setRemoteStart(RemoteStart.newBuilder().setStarted(on)).build());
    }

    /**
     * Reports the app in front and, unless {@code fieldText} is null, a focused text field holding it
     * (counter 1, cursor at the end); false without a remote connection.
     */
    public boolean pushCurrentApp(String appPackage, String fieldText) {
        RemoteImeKeyInject.Builder inject = RemoteImeKeyInject.newBuilder()
                .setAppInfo(RemoteAppInfo.newBuilder().setAppPackage(appPackage));
        if (fieldText != null) {
            inject.setTextFieldStatus(RemoteTextFieldStatus.newBuilder().setCounterField(1).setValue(fieldText)
                    .setStart(fieldText.length()).setEnd(fieldText.length()));
        }
        return push(RemoteMessage.newBuilder().setRemoteImeKeyInject(inject).build());
    }

    private SSLServerSocket listen(KeyManagerFactory keyManagers, int port, boolean pairedOnly) throws Exception {
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), new TrustManager[]{clientCheck(pairedOnly)}, random);
        SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(address), port));
        server.setNeedClientAuth(true);
        return server;
    }

    /** Any client certificate may pair; the remote takes only paired ones. */
    private X509TrustManager clientCheck(boolean pairedOnly) {
        return new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (pairedOnly && !pairedClients.contains(chain[0])) {
                    throw new CertificateException("client certificate did not pair");
                }
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
    }

    private interface Session {
        void serve(SSLSocket socket) throws IOException;
    }

    private void accept(SSLServerSocket server, Session session) {
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    SSLSocket socket = (SSLSocket) server.accept();
                    open.add(socket);
                    Thread worker = new Thread(() -> {
                        try {
                            session.serve(socket);
                        } catch (IOException e) {
                            if (!server.isClosed()) {
                                log.record((server == pairingServer ? "pairing" : "remote") + " closed: " + e.getMessage());
                            }
                        } finally {
                            close(socket);
                        }
                    }, "GoogleTvStandIn " + server.getLocalPort());
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "GoogleTvStandIn accept " + server.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void close(Socket socket) {
        open.remove(socket);
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    // ---- pairing (6467)

    private void pair(SSLSocket socket) throws IOException {
        X509Certificate client = (X509Certificate) socket.getSession().getPeerCertificates()[0];
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        byte[] secret = null;
        int step = 0;
        for (PairingMessage message; (message = PairingMessage.parseDelimitedFrom(in)) != null; step++) {
            if (message.getProtocolVersion() != PROTOCOL_VERSION || message.getStatus() != PairingMessage.Status.STATUS_OK) {
                refuse(out, PairingMessage.Status.STATUS_ERROR, "pairing refused: version "
                        + message.getProtocolVersion() + ", status " + message.getStatus());
                return;
            }
            if (step == 0 && message.hasPairingRequest()) {
                log.record("pairing request " + message.getPairingRequest().getServiceName()
                        + " from " + message.getPairingRequest().getClientName());
                reply(out, ok().setPairingRequestAck(PairingRequestAck.newBuilder().setServerName(NAME)));
            } else if (step == 1 && message.hasPairingOption()) {
                if (!message.getPairingOption().getInputEncodingsList().contains(HEX_PIN)) {
                    refuse(out, PairingMessage.Status.STATUS_BAD_CONFIGURATION, "pairing refused: no 6-digit hex input in " + message);
                    return;
                }
                log.record("pairing options");
                reply(out, ok().setPairingOption(PairingOption.newBuilder().addInputEncodings(HEX_PIN)
                        .setPreferredRole(RoleType.ROLE_TYPE_INPUT)));
            } else if (step == 2 && message.hasPairingConfiguration()) {
                if (!HEX_PIN.equals(message.getPairingConfiguration().getEncoding())
                        || message.getPairingConfiguration().getClientRole() != RoleType.ROLE_TYPE_INPUT) {
                    refuse(out, PairingMessage.Status.STATUS_BAD_CONFIGURATION, "pairing refused: configuration " + message);
                    return;
                }
                byte[] nonce = new byte[2];
                random.nextBytes(nonce);
                secret = pinDigest(client, serverCertificate, nonce);
                pin = ByteUtils.encodeHex(secret, 0, 1) + ByteUtils.bytesToHex(nonce);
                log.record("PIN " + pin);
                reply(out, ok().setPairingConfigurationAck(PairingConfigurationAck.getDefaultInstance()));
            } else if (step == 3 && message.hasPairingSecret()) {
                if (!Arrays.equals(secret, message.getPairingSecret().getSecret().toByteArray())) {
                    refuse(out, PairingMessage.Status.STATUS_BAD_SECRET, "wrong secret");
                    return;
                }
                pairedClients.add(client);
                log.record("paired");
                reply(out, ok().setPairingSecretAck(PairingSecretAck.newBuilder().setSecret(ByteString.copyFrom(secret))));
                return;
            } else {
                refuse(out, PairingMessage.Status.STATUS_ERROR, "pairing refused: unexpected " + message);
                return;
            }
        }
    }

    private static PairingMessage.Builder ok() {
        return PairingMessage.newBuilder().setProtocolVersion(PROTOCOL_VERSION).setStatus(PairingMessage.Status.STATUS_OK);
    }

    private static void reply(OutputStream out, PairingMessage.Builder message) throws IOException {
        message.build().writeDelimitedTo(out);
        out.flush();
    }

    private void refuse(OutputStream out, PairingMessage.Status status, String why) throws IOException {
        log.record(why);
        reply(out, PairingMessage.newBuilder().setProtocolVersion(PROTOCOL_VERSION).setStatus(status));
    }

    /** SHA-256 over the client's RSA modulus and exponent, the server's, then the nonce (unsigned big-endian). */
    static byte[] pinDigest(X509Certificate client, X509Certificate server, byte[] nonce) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            for (X509Certificate certificate : new X509Certificate[]{client, server}) {
                RSAPublicKey key = (RSAPublicKey) certificate.getPublicKey();
                sha.update(ByteUtils.stripLeadingZeros(key.getModulus().toByteArray()));
                sha.update(ByteUtils.stripLeadingZeros(key.getPublicExponent().toByteArray()));
            }
            sha.update(nonce);
            return sha.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- remote (6466)

    private void serveRemote(SSLSocket socket) throws IOException {
        try {
            socket.startHandshake();
        } catch (IOException e) {
            log.record("remote refused: " + e.getMessage());
            return;
        }
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        synchronized (writeLock) {
            remoteOut = out;
        }
        log.record("remote connected");
        int code = 1 + random.nextInt(1000);
        int ping = 0;
        push(RemoteMessage.newBuilder().setRemoteConfigure(RemoteConfigure.newBuilder().setCode1(code)
                .setDeviceInfo(RemoteDeviceInfo.newBuilder().setModel(NAME).setVendor("standin").setUnknown1(1)
                        .setUnknown2("1").setPackageName("standin").setAppVersion("1"))).build());
        for (RemoteMessage message; (message = RemoteMessage.parseDelimitedFrom(in)) != null; ) {
            if (message.hasRemoteConfigure()) {
                RemoteConfigure configure = message.getRemoteConfigure();
                log.record("configure " + configure.getDeviceInfo().getPackageName() + (configure.getCode1() == code ? "" : " (code "
                        + configure.getCode1() + ", sent " + code + ")"));
                push(RemoteMessage.newBuilder().setRemoteSetActive(RemoteSetActive.getDefaultInstance()).build());
            } else if (message.hasRemoteSetActive()) {
                log.record("set-active " + message.getRemoteSetActive().getActive());
                // This stub sends one ping for each set-active from the app and no more. An
                // Android TV keeps sending ping requests for as long as the remote is connected,
                // so here a client that stops answering pings is never dropped.
                ping = 1 + random.nextInt(1000);
                push(RemoteMessage.newBuilder().setRemotePingRequest(RemotePingRequest.newBuilder().setVal1(ping)).build());
            } else if (message.hasRemotePingResponse()) {
                int val = message.getRemotePingResponse().getVal1();
                log.record("ping " + (val == ping ? "ok" : val + " (sent " + ping + ")"));
            } else if (message.hasRemoteKeyInject()) {
                log.record("key " + message.getRemoteKeyInject().getKeyCode() + " " + message.getRemoteKeyInject().getDirection());
            } else if (message.hasRemoteAppLinkLaunchRequest()) {
                log.record("launch " + message.getRemoteAppLinkLaunchRequest().getAppLink());
            } else if (message.hasRemoteImeBatchEdit()) {
                log.record("text " + message.getRemoteImeBatchEdit().getEditInfo().getTextFieldStatus().getStr());
            } else if (message.hasRemoteVoiceBegin()) {
                log.record("voice begin");
            } else if (message.hasRemoteVoicePayload()) {
                log.record("voice " + message.getRemoteVoicePayload().getVoicePayload().size() + " bytes");
            } else if (message.hasRemoteVoiceEnd()) {
                log.record("voice end");
            } else {
                log.record("unknown " + message.toString().replace('\n', ' '));
            }
        }
        synchronized (writeLock) {
            if (remoteOut == out) {
                remoteOut = null;
            }
        }
        log.record("remote disconnected");
    }

    private boolean push(RemoteMessage message) {
        synchronized (writeLock) {
            if (remoteOut == null) {
                return false;
            }
            try {
                message.writeDelimitedTo(remoteOut);
                remoteOut.flush();
                return true;
            } catch (IOException e) {
                remoteOut = null;
                return false;
            }
        }
    }
}
