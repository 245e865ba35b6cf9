/*
 * Round-trips values through ValueCodec.encode and decode and checks both types and exact bytes:
 * integer widths, UUIDs, booleans, null, doubles, floats, longs, strings, byte arrays, lists and
 * maps, including lengths of every width and long containers. Types the format has no tag for are
 * rejected with IllegalArgumentException.
 */
package app.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ValueCodecTest {

    private static Object roundTrip(Object value) {
        // decode returns a pair; `first` is the decoded value.
        return ValueCodec.decode(ValueCodec.encode(value)).first;
    }

    @Test
    public void messageRoundTrip() {
        UUID uuid = UUID.randomUUID();
        HashMap<String, Object> content = new HashMap<>();
        content.put("small", 7);
        content.put("byte", 200);     // 0x30 + one byte: read unsigned
        content.put("short", 1000);
        content.put("int", 123456789);
        content.put("uuid", uuid);
        content.put("yes", true);
        content.put("none", null);
        content.put("pi", 3.25);
        content.put("list", Arrays.asList("a", 2));
        content.put("data", new byte[]{1, 2, 3});
        content.put("negative", -5);
        content.put("minus", -100000);
        content.put("long", 1L << 40);
        content.put("float", 1.5f);

        Map<?, ?> decoded = (Map<?, ?>) roundTrip(content);
        assertEquals(7, decoded.get("small"));
        assertEquals(200, decoded.get("byte"));
        // 1000 comes back as a Short, the width it was encoded in, so an Integer 1000 would not be
        // equal.
        assertEquals((short) 1000, decoded.get("short"));
        assertEquals(123456789, decoded.get("int"));
        assertEquals(uuid, decoded.get("uuid"));
        assertEquals(true, decoded.get("yes"));
        assertNull(decoded.get("none"));
        assertEquals(3.25, decoded.get("pi"));
        assertEquals(Arrays.asList("a", 2), decoded.get("list"));
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) decoded.get("data"));
        // 200 is written as 0x30 then the single byte 0xC8.
        assertArrayEquals(new byte[]{0x30, (byte) 0xC8}, ValueCodec.encode(200));
        assertEquals(-5, decoded.get("negative"));
        assertEquals(-100000, decoded.get("minus"));
        assertEquals(1L << 40, decoded.get("long"));
        assertEquals(1.5f, decoded.get("float"));
        // a type the format has no tag for is refused, not dropped from its container
        assertThrows(IllegalArgumentException.class, () -> ValueCodec.encode(Arrays.asList('c', 1)));
    }

    @Test
    public void varIntOfANegativeLong() {
        ByteBuffer buffer = ByteBuffer.allocate(10);
        VarIntWriter.writeVarInt(buffer, -1L);
        // A negative long takes ten varint bytes: nine 7-bit groups of all ones with continuation
        // bits, then the last remaining bit as 0x01.
        assertArrayEquals(new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, 1}, buffer.array());
    }

    @Test
    public void lengthsOfEveryWidth() {
        // The lengths fall on either side of the encoder's length-width limits; a non-zero last
        // byte shows no data is cut off.
        for (int length : new int[]{32, 200, 300, 40000}) {
            char[] chars = new char[length];
            Arrays.fill(chars, 'x');
            byte[] data = new byte[length];
            data[length - 1] = 9;
            assertEquals(new String(chars), roundTrip(new String(chars)));
            assertArrayEquals(data, (byte[]) roundTrip(data));
        }
        // over 32767 bytes: opcode 0x93 with a 3-byte little-endian length
        byte[] encoded = ValueCodec.encode(new byte[40000]);
        // 40000 = 0x9C40, written little-endian in three bytes as 0x40, 0x9C, 0x00.
        assertArrayEquals(new byte[]{(byte) 0x93, 0x40, (byte) 0x9C, 0}, Arrays.copyOf(encoded, 4));
        // a peer's 2-byte length above 32767
        byte[] peer = new byte[3 + 40000];
        peer[0] = (byte) 0x92;
        peer[1] = 0x40;
        peer[2] = (byte) 0x9C;
        // The two-byte length 0x9C40 is read unsigned as 40000, not as a negative short.
        assertEquals(40000, ((byte[]) ValueCodec.decode(peer).first).length);
    }

    @Test
    public void longListAndMapUseTerminator() {
        HashMap<String, Object> map = new HashMap<>();
        // Twenty entries, so the list and the map are long containers.
        Integer[] items = new Integer[20];
        for (int i = 0; i < 20; i++) {
            items[i] = i;
            map.put("k" + i, i);
        }
        // An Integer array decodes as a List with the same elements.
        assertEquals(Arrays.asList(items), roundTrip(items));
        assertEquals(map, roundTrip(map));
        // The string after the long map still decodes, so the decoder stops at the end of the map.
        List<?> both = (List<?>) ValueCodec.decode(ValueCodec.encode(Arrays.asList(map, "after"))).first;
        assertEquals("after", both.get(1));
    }
}
