/*
 * Runs the pairing handshake as queued steps on a single worker thread. start() opens the TLS
 * socket and runs three request-and-answer exchanges, and sendCode() then uses that socket to send
 * the secret. The executor runs steps in the order they are submitted, so sendCode waits for start
 * to finish; if it runs before start it fails on the null socket and reports pairingDidFail. Every
 * exchange blocks until the TV answers, and any failure closes the socket.
 */
package remote;

import android.content.Context;
import android.os.Build;

import com.connectsdk.R;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocket;

import app.bytes.ByteUtils;
import app.bytes.SslContexts;
import command.ServiceError;
import control.PairingListener;
import remote.pairing.PairingConfiguration;
import remote.pairing.PairingEncoding;
import remote.pairing.PairingMessage;
import remote.pairing.PairingOption;
import remote.pairing.PairingRequest;
import remote.pairing.PairingSecret;
import remote.pairing.RoleType;

/**
 * Google TV PIN pairing on port 6467: TLS with the client certificate from the keystore (the one the
 * remote channel presents later), then varint-delimited PairingMessages: request, options and
 * configuration, after which the TV shows a 6-digit hex PIN (pairingNotifyUser); sendCode sends the
 * secret made from the PIN and both certificates. The network work runs on one background thread.
 */
public class PairingSession {
    private static final int PORT = 6467;
    private static final int PROTOCOL_VERSION = 2;
    /**
     * Six hexadecimal symbols, the PIN format that sendCode parses.
     */
    private static final PairingEncoding HEX_PIN = PairingEncoding.newBuilder()
            .setType(PairingEncoding.EncodingType.ENCODING_TYPE_HEXADECIMAL).setSymbolLength(6).build();

    private final Context context;
    private final String host;
    private final PairingListener listener;
    /**
     * A single thread, so steps never overlap on the socket.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private SSLSocket socket;

    public PairingSession(Context context, String host, PairingListener listener) {
        this.context = context;
        this.host = host;
        this.listener = listener;
    }

    public void start() {
        run(() -> {
            // The socket is set here and read by every later step and by stop().
            socket = (SSLSocket) SslContexts.createSslContext(context, R.raw.a).getSocketFactory().createSocket(host, PORT);
            socket.startHandshake();
            listener.pairingDidStart();
            exchange(message().setPairingRequest(PairingRequest.newBuilder()
                    .setServiceName(context.getPackageName()).setClientName(Build.MODEL)));
            exchange(message().setPairingOption(PairingOption.newBuilder().addInputEncodings(HEX_PIN)
                    .setPreferredRole(RoleType.ROLE_TYPE_INPUT)));
            exchange(message().setPairingConfiguration(PairingConfiguration.newBuilder().setEncoding(HEX_PIN)
                    .setClientRole(RoleType.ROLE_TYPE_INPUT)));
            // This is reached only after all three exchanges have returned STATUS_OK.
            listener.pairingNotifyUser();
        });
    }

    /** The PIN the TV shows: its first byte checks the secret, the other two are the nonce. */
    public void sendCode(String pin) {
        run(() -> {
            // Skips the first two hex digits: the PIN "A1B2C3" gives a two-byte nonce from "B2C3".
            byte[] nonce = ByteUtils.hexToBytes(pin.substring(2));
            // Index 0 of each chain is the TV's certificate and this client's own certificate, the
            // two used in the TLS handshake.
            byte[] secret = SslContexts.computePinDigest(nonce, socket.getSession().getPeerCertificates()[0],
                    socket.getSession().getLocalCertificates()[0]);
            exchange(message().setPairingSecret(PairingSecret.newBuilder().setSecret(ByteString.copyFrom(secret))));
            listener.pairingDidFinish(secret);
        });
    }

    public void stop() {
        // shutdown() still lets queued steps run, but they fail on the closed socket, and the
        // isShutdown check in run keeps those failures unreported.
        executor.shutdown();
        // Closing the socket unblocks a step waiting in a read, which then throws.
        close(socket);
    }

    private static PairingMessage.Builder message() {
        return PairingMessage.newBuilder().setProtocolVersion(PROTOCOL_VERSION).setStatus(PairingMessage.Status.STATUS_OK);
    }

    /** Sends one message and reads the TV's answer; a refusal (error status) or a closed connection throws. */
    private void exchange(PairingMessage.Builder request) throws IOException {
        // Both directions use a varint length prefix, so each message is read back whole.
        request.build().writeDelimitedTo(socket.getOutputStream());
        PairingMessage answer = PairingMessage.parseDelimitedFrom(socket.getInputStream());
        // parseDelimitedFrom returns null when the stream ends before a new message.
        if (answer == null) {
            throw new IOException("pairing connection closed");
        }
        if (answer.getStatus() != PairingMessage.Status.STATUS_OK) {
            // The numeric status becomes the error code and the status name becomes the message.
            throw new ServiceError(answer.getStatusValue(), answer.getStatus().name(), null);
        }
    }

    private interface Step {
        void run() throws Exception;
    }

    /** Runs a step on the session's thread; a failure closes the session and, unless stopped, reaches pairingDidFail. */
    private void run(Step step) {
        executor.execute(() -> {
            try {
                step.run();
            } catch (Exception | ServiceError e) {
                close(socket);
                if (!executor.isShutdown()) {
                    // Any other exception is wrapped with its toString() as the message and code
                    // 0.
                    listener.pairingDidFail(e instanceof ServiceError ? (ServiceError) e : new ServiceError(e.toString()));
                }
            }
        });
    }

    private static void close(Socket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }
}
