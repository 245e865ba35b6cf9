/*
 * Converts between bytes and text forms such as hex strings, base-128 varints and big-endian ints,
 * and offers small array helpers. The hex decoder uses the HEX_VALUES lookup table and the hex
 * encoder uses HEX_DIGITS; the two are independent of each other. stripLeadingZeros is also used
 * by SslContexts to turn signed BigInteger bytes into plain magnitudes.
 */
package app.bytes;

import java.util.Random;

public abstract class ByteUtils {

    /**
     * Decodes a little-endian base-128 varint: each byte adds its low 7 bits at the next 7-bit
     * position, and a set 128 bit asks for another byte. For example, {0xAC, 0x02} gives 44 + (2
     * << 7) = 300. Reading stops at the array's end even if the continuation bit is still set. An
     * empty array throws on bytes[0]. The int cast keeps only the low 32 bits of the result.
     */
    public static int readVarint(byte[] bytes) {
        int value = 0;
        int index = 0;
        long current;
        do {
            current = bytes[index] & 255;
            value |= (int) ((current & 127L) << index * 7);
            index++;
        } while ((current & 128L) != 0 && index < bytes.length);

        return value;
    }

    /**
     * Lookup table indexed by ASCII code. Every character that the static block does not fill maps
     * to 0.
     */
    final static byte[] HEX_VALUES = new byte['\u0080'];

    static {
        for (int i = 0; i < 10; i++) {
            HEX_VALUES['0' + i] = (byte) i;
            HEX_VALUES['A' + i] = (byte) (10 + i);
            HEX_VALUES['a' + i] = (byte) (10 + i);
        }
    }

    /**
     * Returns null for null or empty input. Newlines and spaces are removed first, and an odd
     * trailing character is ignored because of hex.length / 2. For example, "0a ff" becomes
     * "0AFF", which gives {0x0A, (byte) 0xFF}. Masking with 127 keeps non-ASCII characters inside
     * the table.
     */
    public static byte[] hexToBytes(String in) {
        byte[] out = null;

        if (!(in == null || in.length() == 0)) {
            in = in.replace("\n", "").replace(" ", "").toUpperCase();

            char[] hex = in.toCharArray();
            out = new byte[hex.length / 2];
            int index = 0;
            for (int loop = 0; loop < out.length; loop++) {
                byte high = HEX_VALUES[hex[index++] & 127];
                byte low = HEX_VALUES[hex[index++] & 127];

                out[loop] = (byte) ((high << 4) + low);
            }
        }

        return out;
    }


    /**
     * Big-endian order: 0x01020304 gives {1, 2, 3, 4}.
     */
    public static byte[] intToBytes(int value) {
        return new byte[]{
                (byte) ((value >> 24) & 0xFF),
                (byte) ((value >> 16) & 0xFF),
                (byte) ((value >> 8) & 0xFF),
                (byte) (value & 0xFF)};
    }

    public static byte[] concat(byte[]... messages) {
        int overall = 0;
        for (int i = 0; i < messages.length; i++) overall += messages[i].length;
        byte[] ret = new byte[overall];
        int place = 0;
        for (int i = 0; i < messages.length; i++) {
            System.arraycopy(messages[i], 0, ret, place, messages[i].length);
            place += messages[i].length;
        }
        return ret;
    }

    /**
     * Each round appends the four big-endian bytes of a random value from 1 to 8. Their signed
     * decimal forms are then joined, so a value of 5 adds "0005". The result therefore has 4 *
     * count digits, and a count of 0 gives "".
     */
    public static String randomString(int count) {
        Random random = new Random();
        StringBuilder out = new StringBuilder();
        byte[] buff = new byte[]{};
        for (int loop = 0; loop < count; loop++) {
            byte[] ibuff = intToBytes(random.nextInt(8) + 1);
            buff = ByteUtils.concat(buff, ibuff);
        }

        for (int loop = 0; loop < buff.length; loop++)
            out.append(buff[loop]);

        return out.toString();
    }

    /**
     * Returns a new array starting at the first non-zero byte. For example, {0, 0, 5, 0} gives {5,
     * 0}, and all zeros gives an empty array.
     */
    public static byte[] stripLeadingZeros(byte[] x) {
        int loop = 0;
        while (loop < x.length && x[loop] == 0) loop++;
        byte[] out = new byte[x.length - loop];
        int subloop = 0;
        for (int i = loop; i < x.length; ) {
            out[subloop++] = x[i++];
        }
        return out;
    }

    /**
     * Counts 7-bit groups, which is the number of bytes readVarint would consume. For example, 300
     * needs 2 and 127 needs 1.
     */
    public static int varintSize(long position) {
        int size = 1;
        while (position > 127) {
            position = position >>> 7;
            size++;
        }
        return size;
    }

    private final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String bytesToHex(byte[] in) {
        if (in == null || in.length == 0) {
            return null;
        }
        return encodeHex(in, 0, in.length);
    }

    /**
     * Emits two uppercase hex digits per byte, high nibble first, so {0x0A, (byte) 0xFF} gives
     * "0AFF". The null check looks at the whole array, not the requested range. A range running
     * past the end throws.
     */
    public static String encodeHex(byte[] bytes, int start, int length) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        int loop = 0;
        char[] out = new char[length * 2];
        for (int i = start; i < start + length; i++) {
            final byte b = bytes[i];
            out[loop++] = HEX_DIGITS[(b & 0xF0) >>> 4];
            out[loop++] = HEX_DIGITS[b & 0x0F];
        }

        return new String(out);
    }
}
