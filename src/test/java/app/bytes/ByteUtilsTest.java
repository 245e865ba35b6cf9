/*
 * Tests byte helpers: varint length prefixes, hex conversion, stripping of leading zeros,
 * Wake-on-LAN packets and the thread that sends them, the response text of HttpConnection, and
 * loading an SSL context from a password-protected BKS keystore supplied as a raw resource. The
 * network tests use real loopback sockets or a MockWebServer, and no state is shared between
 * tests.
 */
package app.bytes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.codec.VarIntWriter;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HeldCertificate;

@RunWith(RobolectricTestRunner.class)
public class ByteUtilsTest {

    @Test
    public void varintFramesALengthPrefix() {
        // Covers the one-byte limit 127, the first two-byte value 128, and 2_097_157, which is
        // above 2^21 - 1 = 2097151 and so needs four 7-bit groups.
        for (int value : new int[]{0, 127, 128, 300, 2_097_157}) {
            ByteBuffer prefix = ByteBuffer.allocate(ByteUtils.varintSize(value));
            VarIntWriter.writeVarInt(prefix, value);
            // Nothing left in the buffer shows varintSize matches the number of bytes the writer
            // emits.
            assertEquals(0, prefix.remaining());
            // the payload after the prefix does not disturb the reading
            byte[] frame = ByteUtils.concat(prefix.array(), new byte[]{(byte) 0xFF, (byte) 0x80});
            assertEquals(value, ByteUtils.readVarint(frame));
        }
        // 300 = 0b1_0010_1100: the low seven bits 0x2C plus the continuation bit give 0xAC, then
        // 300 >> 7 = 2 gives 0x02.
        assertArrayEquals(new byte[]{(byte) 0xAC, 0x02}, Arrays.copyOf(encode(300), 2));
    }

    /**
     * Five bytes hold any int varint; unused trailing bytes stay zero.
     */
    private static byte[] encode(int value) {
        ByteBuffer buffer = ByteBuffer.allocate(5);
        VarIntWriter.writeVarInt(buffer, value);
        return buffer.array();
    }

    @Test
    public void hexAndZeros() {
        // Parsing accepts lower case and ignores the space; formatting gives upper case, and an
        // empty array gives null rather than "".
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF}, ByteUtils.hexToBytes("0a ff"));
        assertEquals("0AFF", ByteUtils.bytesToHex(new byte[]{0x0A, (byte) 0xFF}));
        assertNull(ByteUtils.bytesToHex(new byte[0]));
        // Only leading zeros go; the trailing zero stays.
        assertArrayEquals(new byte[]{1, 0}, ByteUtils.stripLeadingZeros(new byte[]{0, 0, 1, 0}));
    }

    @Test
    public void wakeOnLanSendsTheMagicPacket() throws Exception {
        InetAddress target = InetAddress.getByName("127.0.0.5");
        try (DatagramSocket socket = new DatagramSocket(0, target)) {
            socket.setSoTimeout(5000);
            // an all-ones netmask makes the "broadcast" address the loopback host itself
            WakeOnLan.wake("a1b2c3d4e5f6", "127.0.0.5", "255.255.255.255", socket.getLocalPort());
            DatagramPacket packet = new DatagramPacket(new byte[200], 200);
            socket.receive(packet);

            byte[] mac = {(byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4, (byte) 0xE5, (byte) 0xF6};
            // A magic packet is six 0xFF bytes followed by sixteen copies of the 6-byte MAC, 6 +
            // 96 = 102 bytes.
            assertEquals(6 + 16 * 6, packet.getLength());
            byte[] data = packet.getData();
            for (int i = 0; i < 6; i++) assertEquals((byte) 0xFF, data[i]);
            for (int i = 0; i < 16; i++) assertArrayEquals(mac, Arrays.copyOfRange(data, 6 + 6 * i, 12 + 6 * i));
        }
    }

    @Test
    public void wakeOnLanSendsFivePacketsThenEndsItsThread() throws Exception {
        // The threads that exist before the call, so that any thread left over by wake can be
        // spotted.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.5"))) {
            socket.setSoTimeout(5000);
            WakeOnLan.wake("a1b2c3d4e5f6", "127.0.0.5", "255.255.255.255", socket.getLocalPort());
            // Five packets arrive, each within the socket's 5 s timeout.
            for (int i = 0; i < 5; i++) socket.receive(new DatagramPacket(new byte[200], 200));
        }
        Set<Thread> added = new HashSet<>();
        // Waits up to 40 × 50 ms = 2 s for the sender thread to finish before comparing thread
        // sets.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            added = new HashSet<>(Thread.getAllStackTraces().keySet());
            added.removeAll(before);
            if (added.isEmpty()) break;
        }
        assertEquals(new HashSet<>(), added);
    }

    @Test
    public void decodingConnectionKeepsTheResponseText() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("hello"));
            HttpConnection connection = HttpConnection.open(server.url("/").uri(), true);
            connection.execute();
            assertEquals("hello", new String(connection.getResponseBytes()));
            // The raw bytes are exactly the body; the text form has "\r\n" after it.
            assertEquals("hello\r\n", connection.getResponseText());
        }
    }

    @Test
    public void sslContextLoadsTheKeystoreWithTheGivenPassword() throws Exception {
        char[] password = "other".toCharArray();
        HeldCertificate held = new HeldCertificate.Builder().build();
        // A BKS store from the BC provider holding one self-signed key under alias "remote",
        // protected by the password "other".
        KeyStore keys = KeyStore.getInstance("BKS", "BC");
        keys.load(null, null);
        keys.setKeyEntry("remote", held.keyPair().getPrivate(), password, new Certificate[]{held.certificate()});
        ByteArrayOutputStream bks = new ByteArrayOutputStream();
        keys.store(bks, password);
        // Every raw resource id opens the keystore bytes, so resource id 0 below reaches them.
        Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Resources getResources() {
                Resources base = super.getResources();
                return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public InputStream openRawResource(int id) {
                        return new ByteArrayInputStream(bks.toByteArray());
                    }
                };
            }
        };
        assertNotNull(SslContexts.createSslEngineWithPassword(context, 0, password));
        // a wrong password ends in the keystore's own error, not in a null context
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> SslContexts.createSslEngineWithPassword(context, 0, "wrong".toCharArray()));
        // The keystore's IOException is kept as the cause of the IllegalStateException.
        assertTrue(e.getCause() instanceof IOException);
    }
}
