package app.airplay;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.connectsdk.service.config.AirPlayCompanionServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.nimbusds.srp6.SRP6CryptoParams;

import org.bouncycastle.util.BigIntegers;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.bytes.ByteUtils;
import app.codec.OpackBuilder;
import app.codec.OpackField;
import app.codec.OpackTag;
import app.codec.ValueCodec;
import protocol.FrameType;
import testutil.Callbacks;

/**
 * The Companion service on a loopback socket, as far as it runs with the first commit's blank
 * protocol keys: framing both ways, the pairing up to the PIN, and the connect error.
 */
@RunWith(RobolectricTestRunner.class)
public class AirPlayCompanionServiceTest {
    /**
     * Callbacks arrive on other threads while the test thread reads the list, hence a
     * copy-on-write list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private ServerSocket server;
    private AirPlayCompanionService service;

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            service.disconnect();
        }
        if (server != null) {
            server.close();
        }
    }

    private AirPlayCompanionService service(int port, AirPlayCompanionServiceConfig config) {
        ServiceDescription description = new ServiceDescription();
        description.setIpAddress("127.0.0.17");
        description.setPort(port);
        AirPlayCompanionService companion = new AirPlayCompanionService(description, config);
        companion.setListener(new DeviceService.DeviceServiceListener() {
            public void onConnectionSuccess(DeviceService s) { events.add("connected"); }
            // The string records whether onDisconnect ran on the main looper, so awaiting
            // "disconnect" also checks the thread.
            public void onDisconnect(DeviceService s, Error e) { events.add(Looper.myLooper() == Looper.getMainLooper() ? "disconnect" : "disconnect off the main thread"); }
            public void onConnectionFailure(DeviceService s, Error e) { events.add("failure"); }
            public void onPairingRequired(DeviceService s, DeviceService.PairingType t, Object d) { events.add("pin " + t); }
            public void onPairingFailed(DeviceService s, Error e) { events.add("pairing failed"); }
            public void onError(DeviceService s, Error e) { events.add("error " + e.getMessage()); }
        });
        return companion;
    }

    private void await(String event) {
        // Waits up to 5000 ms; on timeout the message lists the events seen so far.
        Callbacks.await(5000, () -> events.contains(event), () -> events + " lacks " + event);
    }

    /** A frame as the service writes and reads it: type byte, 3-byte big-endian length, payload. */
    private static byte[] frame(FrameType type, byte[] payload) {
        int n = payload.length;
        // For example, a 300-byte payload gets the header: type code, 0x00, 0x01, 0x2C.
        return ByteUtils.concat(new byte[]{(byte) type.getCode(), (byte) (n >> 16), (byte) (n >> 8), (byte) n}, payload);
    }

    private static Object readFrame(DataInputStream in, FrameType type) throws Exception {
        assertEquals(type.getCode(), in.readUnsignedByte());
        // The 24-bit length is rebuilt from one byte shifted left 16 combined with an unsigned
        // short. The payload is read in full before it is decoded.
        byte[] payload = new byte[(in.readUnsignedByte() << 16) | in.readUnsignedShort()];
        in.readFully(payload);
        return ValueCodec.decode(payload).first;
    }

    @Test
    public void pairsUpToThePinAfterAnAbortedSetup() throws Exception {
        // Port 0 picks a free port and backlog 1 serves the single connection. The socket timeout
        // keeps accept() from blocking the test forever.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.17"));
        server.setSoTimeout(5000);
        AirPlayCompanionServiceConfig config = new AirPlayCompanionServiceConfig("atv");
        // A pairing id with no keys stored beside it.
        config.setPairingUUID("left by an aborted setup, no keys".getBytes());
        service = service(server.getLocalPort(), config);
        service.connect();

        try (Socket tv = server.accept()) {
            tv.setSoTimeout(5000);
            DataInputStream in = new DataInputStream(tv.getInputStream());
            // no keys stored: setup starts again (PS_Start, not PV_Start) with a fresh pairing id;
            // the blank keys leave one entry, the method value, in place of the TLV
            assertEquals(Collections.singletonMap("", 1), readFrame(in, FrameType.PS_Start));
            // By the time PS_Start went out, the old id had been replaced by a fresh 36-byte one.
            assertEquals(36, config.getPairingUUID().length);

            SRP6CryptoParams srp = SRP6CryptoParams.getInstance(3072, "SHA-512");
            // Builds M2 with sequence 2, a 16-byte salt, and a public key g^10 mod N written as
            // 384 unsigned bytes, the width of the 3072-bit group.
            byte[] m2 = new OpackBuilder()
                    .addByte(new OpackTag(OpackField.Sequence.code()), (byte) 2)
                    .addBytes(new OpackTag(OpackField.Salt.code()), new byte[16])
                    .addBytes(new OpackTag(OpackField.PublicKey.code()),
                            BigIntegers.asUnsignedByteArray(384, srp.g.modPow(BigInteger.TEN, srp.N)))
                    .build();
            // an empty frame and M2 in one stream, M2 split across two writes
            byte[] stream = ByteUtils.concat(frame(FrameType.PS_Next, new byte[0]),
                    frame(FrameType.PS_Next, ValueCodec.encode(Collections.singletonMap("", m2))));
            OutputStream out = tv.getOutputStream();
            // The first write stops at byte 200, in the middle of M2, and the 50 ms pause lets the
            // service read that part on its own. The service must skip the leading empty frame and
            // wait for the rest of M2 before decoding it.
            out.write(stream, 0, 200);
            out.flush();
            Thread.sleep(50);
            out.write(stream, 200, stream.length - 200);
            out.flush();
            // The PIN prompt comes only after the complete M2 has been parsed.
            await("pin PIN_CODE");

            service.sendPairingKey("1234");
            // Sending the PIN produces the next step as a PS_Next frame with the same one-entry
            // shape.
            assertEquals(Collections.singletonMap("", 1), readFrame(in, FrameType.PS_Next));
        }
        // Leaving the try closes the TV's socket, and the service must report the disconnect on
        // the main thread.
        await("disconnect");
    }

    @Test
    public void theTvClosingTheConnectionIsReportedOnTheMainThread() throws Exception {
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.17"));
        server.setSoTimeout(5000);
        service = service(server.getLocalPort(), new AirPlayCompanionServiceConfig("atv"));
        service.connect();
        // The connection is accepted and closed at once, so the service sees end of stream right
        // after connecting.
        server.accept().close();
        await("disconnect");
    }

    @Test
    public void connectErrorReachesTheListener() throws Exception {
        // Binding a socket and then closing it yields a port with nothing listening, so connect()
        // fails and onConnectionFailure must fire.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.17"));
        int port = closed.getLocalPort();
        closed.close();
        service = service(port, new AirPlayCompanionServiceConfig("atv"));
        service.connect();
        await("failure");
    }
}
