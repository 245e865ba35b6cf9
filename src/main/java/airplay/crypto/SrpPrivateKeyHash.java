package airplay.crypto;

import java.math.BigInteger;
import java.security.MessageDigest;

import ma.BigIntCodec;
import ma.SrpPrivateKeyFunction;

/**
 * Derives x from the salt, user name and password.
 */
public class SrpPrivateKeyHash implements SrpPrivateKeyFunction {

    @Override
    public BigInteger computePrivateKey(MessageDigest digest, byte[] s, byte[] P, byte[] p) {
        // H(s | H(P ":" p))
        digest.update(P);
        digest.update((byte) 0x3a);
        digest.update(p);
        final byte[] r = digest.digest();

        try {
            // A fresh digest of the same algorithm; returns null if that algorithm cannot be
            // obtained.
            MessageDigest m = MessageDigest.getInstance(digest.getAlgorithm());
            m.update(s);
            m.update(r);
            return BigIntCodec.fromBytes(m.digest());

        } catch (Exception e) {
            return null;
        }
    }
}
