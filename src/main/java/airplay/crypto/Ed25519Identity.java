/*
 * Holds an Ed25519 key pair derived from a private key, signs data with it, and exposes the
 * encoded public key. A static method verifies a signature against any raw public key. All of this
 * uses the Bouncy Castle lightweight signer directly.
 */
package airplay.crypto;

import java.security.Security;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class Ed25519Identity {
    private AsymmetricCipherKeyPair keyPair;

    public Ed25519Identity(byte[] privateKey) {
        // Registers the Bouncy Castle provider for the whole JVM. The call has no effect if that
        // provider is already installed.
        Security.addProvider(new BouncyCastleProvider());

        // Reads 32 bytes starting at offset 0 of the given array.
        final Ed25519PrivateKeyParameters privateKeyParam = new Ed25519PrivateKeyParameters(privateKey, 0);
        final Ed25519PublicKeyParameters pubKey = privateKeyParam.generatePublicKey();
        this.keyPair = new AsymmetricCipherKeyPair(pubKey, privateKeyParam);
    }

    /**
     * Returns false for a signature that does not match. The public key is read as 32 raw bytes
     * from offset 0.
     */
    public static boolean verify(byte[] msg, byte[] sig, byte[] publicKey) {
        final Ed25519Signer verifier = new Ed25519Signer();
        Ed25519PublicKeyParameters pk = new Ed25519PublicKeyParameters(publicKey, 0);
        verifier.init(false, pk);
        verifier.update(msg, 0, msg.length);
        return verifier.verifySignature(sig);
    }

    public byte[] getPublicKey() {
        Ed25519PublicKeyParameters pk = (Ed25519PublicKeyParameters) this.keyPair.getPublic();
        // Returns the 32-byte encoded public key.
        return pk.getEncoded();
    }

    public byte[] sign(byte[] data) {
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(true, this.keyPair.getPrivate());
        signer.update(data, 0, data.length);
        // Ed25519 signatures are 64 bytes and deterministic: the same data always gives the same
        // signature.
        return signer.generateSignature();
    }
}
