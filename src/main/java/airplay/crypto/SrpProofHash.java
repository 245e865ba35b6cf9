/*
 * Computes the SRP client evidence M1 for the Nimbus SRP library as H(H(N) xor H(g) | H(I) | s | A
 * | B | H(S)). Here H(S) serves as the session key. Each big integer is converted with
 * BigIntegerUtils.bigIntegerToBytes before it is hashed.
 */
package airplay.crypto;

import java.math.BigInteger;
import java.security.MessageDigest;

import com.nimbusds.srp6.BigIntegerUtils;
import com.nimbusds.srp6.ClientEvidenceRoutine;
import com.nimbusds.srp6.SRP6ClientEvidenceContext;
import com.nimbusds.srp6.SRP6CryptoParams;

public class SrpProofHash implements ClientEvidenceRoutine {

    @Override
    public BigInteger computeClientEvidence(SRP6CryptoParams config, SRP6ClientEvidenceContext session) {
        // m is kept for the final hash. The sub-hashes below each use their own digest instance,
        // so m stays empty until the updates begin.
        final MessageDigest m = config.getMessageDigestInstance();
        final int hashLen = m.getDigestLength();

        byte[] N_hash = config.getMessageDigestInstance().digest(BigIntegerUtils.bigIntegerToBytes(config.N));
        byte[] g_hash = config.getMessageDigestInstance().digest(BigIntegerUtils.bigIntegerToBytes(config.g));

        // H(N) xor H(g)
        for (int i = 0; i < hashLen; ++i) {
            // XORs in place into N_hash. Both arrays are hashLen bytes, since they come from the
            // same algorithm.
            N_hash[i] ^= g_hash[i];
        }

        // getBytes uses the platform default charset.
        final byte[] username_hash = config.getMessageDigestInstance().digest(session.userID.getBytes());
        final byte[] hashedSecret = config.getMessageDigestInstance().digest(BigIntegerUtils.bigIntegerToBytes(session.S));

        m.update(N_hash);
        m.update(username_hash);
        m.update(BigIntegerUtils.bigIntegerToBytes(session.s));
        m.update(BigIntegerUtils.bigIntegerToBytes(session.A));
        m.update(BigIntegerUtils.bigIntegerToBytes(session.B));
        // The same H(S) is fed into SrpSessionHash, so the two evidence values agree on the key.
        m.update(hashedSecret);

        final byte[] r = m.digest();

        return BigIntegerUtils.bigIntegerFromBytes(r);
    }
}
