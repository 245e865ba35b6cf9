package airplay.crypto;

import java.math.BigInteger;
import java.security.MessageDigest;

import com.nimbusds.srp6.BigIntegerUtils;
import com.nimbusds.srp6.SRP6CryptoParams;
import com.nimbusds.srp6.SRP6ServerEvidenceContext;
import com.nimbusds.srp6.ServerEvidenceRoutine;

/**
 * Computes the SRP server evidence M2 for the Nimbus SRP library as H(A | M1 | H(S)). It uses the
 * same H(S) key that SrpProofHash mixes into M1.
 */
public class SrpSessionHash implements ServerEvidenceRoutine {

    @Override
    public BigInteger computeServerEvidence(SRP6CryptoParams config, SRP6ServerEvidenceContext session) {

        // H(S) uses its own digest instance, so the running digest below sees only the three
        // inputs, in order.
        byte[] hashedSecret = config.getMessageDigestInstance().digest(BigIntegerUtils.bigIntegerToBytes(session.S));

        final MessageDigest digest = config.getMessageDigestInstance();
        digest.update(BigIntegerUtils.bigIntegerToBytes(session.A));
        digest.update(BigIntegerUtils.bigIntegerToBytes(session.M1));
        digest.update(hashedSecret);
        final byte[] r = digest.digest();

        return BigIntegerUtils.bigIntegerFromBytes(r);
    }
}
