package airplay.crypto;

import java.math.BigInteger;
import java.security.MessageDigest;

import ma.BigIntCodec;
import ma.SrpHashFunction;
import ma.SrpParams;
import ma.SrpSessionInfo;

/**
 * Client proof: H(H(N) xor H(g) | H(userId) | salt | A | B | H(sessionKey)).
 */
public class SrpProofHash implements SrpHashFunction {

    @Override
    public BigInteger computeClientEvidence(SrpParams config, SrpSessionInfo session) {
        final MessageDigest m = config.getMessageDigest();
        final int hashLen = m.getDigestLength();

        byte[] N_hash = config.getMessageDigest().digest(ma.BigIntCodec.toBytes(config.N));
        byte[] g_hash = config.getMessageDigest().digest(ma.BigIntCodec.toBytes(config.g));

        // H(N) xor H(g)
        for (int i = 0; i < hashLen; ++i) {
            N_hash[i] ^= g_hash[i];
        }

        final byte[] username_hash = config.getMessageDigest().digest(session.userId.getBytes());
        // The session key is hashed before going into the proof.
        final byte[] s = config.getMessageDigest().digest(BigIntCodec.toBytes(session.sessionKey));

        m.update(N_hash);
        m.update(username_hash);
        m.update(BigIntCodec.toBytes(session.salt));
        m.update(BigIntCodec.toBytes(session.clientPublicValue));
        m.update(BigIntCodec.toBytes(session.serverPublicValue));
        m.update(s);

        final byte[] r = m.digest();

        return ma.BigIntCodec.fromBytes(r);
    }
}
