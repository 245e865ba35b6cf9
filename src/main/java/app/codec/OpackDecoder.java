/*
 * Parses a TLV8 byte array into a list of OpackValue, and find takes the first value of a type
 * from such a list.
 */
package app.codec;

import java.util.ArrayList;
import java.util.List;

import app.bytes.ByteUtils;

/**
 * Reads TLV8 items; consecutive items of the same type are one value split into fragments and are
 * joined. Null or truncated input gives null.
 */
public class OpackDecoder {

    public List<OpackValue> decode(byte[] data) {
        if (data == null) {
            return null;
        }
        // An empty array yields an empty list, not null.
        List<OpackValue> values = new ArrayList<>();
        int index = 0;
        while (index < data.length) {
            // A header or value that runs past the end rejects the whole input; no partial list is
            // returned.
            if (index + 2 > data.length) {
                return null;
            }
            // Masked to 0..255, because Java bytes are signed.
            int code = data[index] & 0xFF;
            int length = data[index + 1] & 0xFF;
            if (index + 2 + length > data.length) {
                return null;
            }
            byte[] bytes = new byte[length];
            System.arraycopy(data, index + 2, bytes, 0, length);
            index += 2 + length;

            OpackValue last = values.isEmpty() ? null : values.get(values.size() - 1);
            // Example: an item of type 5 with 255 bytes followed by one of type 5 with 45 bytes
            // becomes a single value of 300 bytes; items of one type separated by another type
            // stay separate.
            if (last != null && last.code == code) {
                values.set(values.size() - 1, new OpackValue(code, ByteUtils.concat(last.getBytes(), bytes)));
            } else {
                values.add(new OpackValue(code, bytes));
            }
        }
        return values;
    }

    /**
     * The first item of the tag's type, or null when there is none (or no list).
     */
    public OpackValue find(List<OpackValue> values, OpackTag tag) {
        if (values == null) {
            return null;
        }
        for (OpackValue value : values) {
            if (value.code == tag.code) {
                return value;
            }
        }
        return null;
    }
}
