/*
 * Encrypts a message and returns the ciphertext with a 16-byte Poly1305 tag after it. This is the
 * counterpart of ChaChaDecryptor. An 8-byte nonce uses a Bouncy Castle ChaCha20 engine: keystream
 * block 0 becomes the Poly1305 key, the following blocks encrypt the data, and Poly1305Mac tags
 * the AAD and ciphertext. Other nonce lengths use the JCE "ChaCha20-Poly1305" cipher, which
 * appends its own tag.
 */
package airplay.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.ChaChaEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

public class ChaChaEncryptor {
    private final byte[] nonce;

    private ChaChaEngine engine;
    private Cipher cipher;

    public ChaChaEncryptor(byte[] nonce, byte[] key) {
        this.nonce = nonce;

        if (this.nonce.length == 8) {
            this.engine = new ChaChaEngine(20);
            this.engine.init(true, new ParametersWithIV(new KeyParameter(key), nonce));
        } else {
            try {
                // If setup fails, the trace is printed and cipher stays null. encryptWithAad then
                // wraps the resulting exception in an IllegalStateException.
                this.cipher = Cipher.getInstance("ChaCha20-Poly1305");
                IvParameterSpec ivParameterSpec = new IvParameterSpec(this.nonce);
                SecretKeySpec keySpec = new SecretKeySpec(key, "ChaCha20");
                this.cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameterSpec);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same derivation as in ChaChaDecryptor: the key is the first 32 bytes of keystream block 0.
     * The engine then moves on to block 1.
     */
    private KeyParameter createPolyKey(ChaChaEngine engine) {
        byte[] polyKey = new byte[64];
        engine.processBytes(polyKey, 0, polyKey.length, polyKey, 0);
        System.arraycopy(polyKey, 0, polyKey, 32, 16);
        return new KeyParameter(polyKey, 0, 32);
    }

    public byte[] encrypt(byte[] plaintext) {
        return encryptWithAad(plaintext, null);
    }

    /**
     * The result is always 16 bytes longer than the plaintext.
     */
    public byte[] encryptWithAad(byte[] plaintext, byte[] aad) {
        if (this.nonce.length != 8) {
            // The extra 16 bytes hold the tag that doFinal writes after the ciphertext.
            byte[] output = new byte[plaintext.length + 16];
            try {
                // AAD must reach the cipher before the data.
                if (aad != null) {
                    this.cipher.updateAAD(aad);
                }
                this.cipher.doFinal(plaintext, 0, plaintext.length, output, 0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return output;
        } else {

            byte[] modTag;
            // The Poly1305 key must be taken before processBytes, so that it uses block 0 and the
            // data starts at block 1. Example: a 5-byte plaintext gives 5 ciphertext bytes plus a
            // 16-byte tag, 21 bytes in all.
            KeyParameter polyKey = createPolyKey(this.engine);
            byte[] ciphertextBytes = new byte[plaintext.length];
            this.engine.processBytes(plaintext, 0, plaintext.length, ciphertextBytes, 0);
            modTag = Poly1305Mac.computeTag(polyKey, aad, ciphertextBytes);
            // Despite its name, totalTag holds the ciphertext followed by the tag.
            byte[] totalTag = new byte[ciphertextBytes.length + modTag.length];
            System.arraycopy(ciphertextBytes, 0, totalTag, 0, ciphertextBytes.length);
            System.arraycopy(modTag, 0, totalTag, ciphertextBytes.length, modTag.length);
            return totalTag;
        }
    }
}
