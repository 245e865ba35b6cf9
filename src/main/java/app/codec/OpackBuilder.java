/*
 * Appends TLV8 items to one growing buffer; build returns the bytes written so far, and later adds
 * keep extending the same buffer.
 */
package app.codec;

import java.io.ByteArrayOutputStream;

/**
 * Writes TLV8 items: type byte, length byte, value. A value longer than 255 bytes is written as
 * consecutive items of the same type, each holding at most 255 bytes.
 */
public class OpackBuilder {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public OpackBuilder addBytes(OpackTag tag, byte[] value) {
        int offset = 0;
        do {
            // Example: a value of 300 bytes gives an item of 255 bytes and then one of 45; an
            // empty value still writes one item of length 0.
            int length = Math.min(255, value.length - offset);
            out.write(tag.code);
            out.write(length);
            out.write(value, offset, length);
            offset += length;
        } while (offset < value.length);
        return this;
    }

    public OpackBuilder addByte(OpackTag tag, byte value) {
        return addBytes(tag, new byte[]{value});
    }

    public byte[] build() {
        return out.toByteArray();
    }
}
