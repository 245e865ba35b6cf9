/*
 * Supplies the SRP private value x to the Nimbus SRP library as H(s | H(P ":" p)). Both hashes use
 * the algorithm of the digest that is passed in.
 */
package airplay.crypto;

import java.math.BigInteger;
import java.security.MessageDigest;

import com.nimbusds.srp6.BigIntegerUtils;
import com.nimbusds.srp6.XRoutine;

public class SrpPrivateKeyHash implements XRoutine {

    @Override
    public BigInteger computeX(MessageDigest digest, byte[] s, byte[] P, byte[] p) {
        // H(s | H(P ":" p))
        digest.update(P);
        digest.update((byte) 0x3a);
        digest.update(p);
        // digest() also resets the caller's digest.
        final byte[] r = digest.digest();

        try {
            // A new instance of the same algorithm hashes the salt with the inner hash. If it
            // cannot be created, null is returned.
            MessageDigest m = MessageDigest.getInstance(digest.getAlgorithm());
            m.update(s);
            m.update(r);
            return BigIntegerUtils.bigIntegerFromBytes(m.digest());

        } catch (Exception e) {
            return null;
        }
    }
}
