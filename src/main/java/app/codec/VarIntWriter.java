/*
 * Writes a long seven bits per byte, low bits first, with the high bit marking continuation.
 */
package app.codec;

import java.nio.ByteBuffer;

public abstract class VarIntWriter {
    public static void writeVarInt(ByteBuffer stream, long value) {
        while ((value & ~0x7FL) != 0) {
            stream.put((byte) ((0x80) | (value & 0x7F)));
            value >>>= 7;
        }

        stream.put((byte) (value & 0x7F));
    }
}
