/*
 * One decoded item's type and bytes; only code in this package can create one, and getBytes hands
 * out the stored array itself.
 */
package app.codec;

/**
 * One TLV8 item after decoding; fragments of a long value are already joined.
 */
public class OpackValue {
    final int code;
    private final byte[] bytes;

    OpackValue(int code, byte[] bytes) {
        this.code = code;
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getLength() {
        return bytes.length;
    }
}
