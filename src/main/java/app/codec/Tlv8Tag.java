package app.codec;

/**
 * The type byte of one TLV8 item.
 */
public class Tlv8Tag {
    final int code;

    public Tlv8Tag(int code) {
        this.code = code;
    }
}
