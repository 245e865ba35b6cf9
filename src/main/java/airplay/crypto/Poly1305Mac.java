/*
 * Computes the 16-byte Poly1305 tag for ChaCha20 messages. The MAC input is the AAD zero-padded to
 * a multiple of 16 bytes, then the ciphertext padded the same way, then both lengths as 8-byte
 * little-endian values.
 */
package airplay.crypto;

import org.bouncycastle.crypto.macs.Poly1305;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.Pack;

abstract class Poly1305Mac {

    public static byte[] computeTag(KeyParameter polyKey, byte[] aad, byte[] ciphertext) {
        Poly1305 poly1305 = new Poly1305();
        poly1305.init(polyKey);

        if (aad != null) {
            poly1305.update(aad, 0, aad.length);
            if ((aad.length % 16) != 0) {
                // Example: a 5-byte AAD gets 11 zero bytes of padding. A length that is already a
                // multiple of 16, including 0, gets none.
                int padLen = 16 - (aad.length % 16);
                byte[] zeros = new byte[padLen];
                poly1305.update(zeros, 0, zeros.length);
            }
        }

        poly1305.update(ciphertext, 0, ciphertext.length);
        if ((ciphertext.length % 16) != 0) {
            int padLen = 16 - (ciphertext.length % 16);
            byte[] zeros = new byte[padLen];
            poly1305.update(zeros, 0, zeros.length);
        }

        // A null AAD counts as length 0 and contributes eight zero bytes.
        byte[] longArr = (aad != null) ? Pack.longToLittleEndian(aad.length) : new byte[8];
        poly1305.update(longArr, 0, 8);
        longArr = Pack.longToLittleEndian(ciphertext.length);
        poly1305.update(longArr, 0, 8);

        // Poly1305 always produces a 16-byte MAC.
        byte[] tag = new byte[poly1305.getMacSize()];
        poly1305.doFinal(tag, 0);

        return tag;
    }
}
