package airplay.crypto;

import java.math.BigInteger;
import java.security.MessageDigest;

import ma.BigIntCodec;
import ma.SrpHashInput;
import ma.SrpKeyHashFunction;
import ma.SrpParams;

/**
 * Server proof: H(A | client proof | H(sessionKey)).
 */
public class SrpSessionHash implements SrpKeyHashFunction {

    @Override
    public BigInteger computeServerEvidence(SrpParams config, SrpHashInput h) {

        // Hashed before the digest below is reused for the proof.
        byte[] hashedSecret = config.getMessageDigest().digest(BigIntCodec.toBytes(h.sessionKey));

        final MessageDigest digest = config.getMessageDigest();
        digest.update(BigIntCodec.toBytes(h.clientPublicValue));
        digest.update(BigIntCodec.toBytes(h.clientEvidence));
        digest.update(hashedSecret);
        final byte[] r = digest.digest();

        return ma.BigIntCodec.fromBytes(r);
    }
}
