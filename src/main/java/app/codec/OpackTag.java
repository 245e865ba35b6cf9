/*
 * Wraps one item type; the builder and decoder read its package-visible code.
 */
package app.codec;

/**
 * The type byte of one TLV8 item.
 */
public class OpackTag {
    final int code;

    public OpackTag(int code) {
        this.code = code;
    }
}
