/*
 * Decrypts a message whose last 16 bytes are a ChaCha20-Poly1305 authentication tag. An 8-byte
 * nonce selects a Bouncy Castle ChaCha20 engine, with the tag checked by hand through Poly1305Mac.
 * Any other nonce length uses the JCE "ChaCha20-Poly1305" cipher. On the engine path the keystream
 * is used in order: its first 64-byte block yields the Poly1305 key and the blocks after it
 * decrypt the data. Failed checks and cipher errors return null rather than throwing.
 */
package airplay.crypto;

import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.ChaChaEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.Arrays;

public class ChaChaDecryptor {
    private final byte[] nonce;

    private ChaChaEngine engine;
    private Cipher cipher;

    public ChaChaDecryptor(byte[] nonce, byte[] key) {
        this.nonce = nonce;

        // An 8-byte nonce is the 64-bit-nonce ChaCha20 layout. Passing true is harmless for
        // decryption, because a stream cipher applies the same XOR either way.
        if (8 == this.nonce.length) {
            this.engine = new ChaChaEngine(20);
            this.engine.init(true, new ParametersWithIV(new KeyParameter(key), this.nonce));
        } else {
            try {
                // If setup fails, the trace is printed and cipher stays null. decryptWithAad then
                // hits its catch and returns null.
                this.cipher = Cipher.getInstance("ChaCha20-Poly1305");
                IvParameterSpec ivParameterSpec = new IvParameterSpec(nonce);
                SecretKeySpec chacha20Key = new SecretKeySpec(key, "ChaCha20");
                this.cipher.init(Cipher.DECRYPT_MODE, chacha20Key, ivParameterSpec);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private KeyParameter createPolyKey(ChaChaEngine engine) {
        // Encrypting 64 zero bytes yields keystream block 0, and the returned key is its first 32
        // bytes. Consuming the whole block leaves the engine at block 1 for the data.
        byte[] polyKey = new byte[64];
        engine.processBytes(polyKey, 0, polyKey.length, polyKey, 0);
        System.arraycopy(polyKey, 0, polyKey, 32, 16);
        return new KeyParameter(polyKey, 0, 32);
    }

    public byte[] decrypt(byte[] cipherText) {
        return decryptWithAad(null, cipherText);
    }

    public byte[] decryptWithAad(byte[] aad, byte[] cipherText) {
        if (8 == this.nonce.length) {
            // Example: a 20-byte input splits into 4 ciphertext bytes and a 16-byte tag. An input
            // shorter than 16 bytes returns null.
            final int plainLength = cipherText.length - 16;

            if (plainLength < 0) {
                return null;
            }
            byte[] ciphertextBytes = new byte[plainLength];
            byte[] tag = new byte[16];
            System.arraycopy(cipherText, 0, ciphertextBytes, 0, plainLength);
            System.arraycopy(cipherText, plainLength, tag, 0, 16);

            return verifyAndDecrypt(tag, aad, ciphertextBytes);

        } else {
            try {
                // AAD must reach the cipher before any ciphertext.
                if (aad != null) {
                    this.cipher.updateAAD(aad);
                }
                this.cipher.update(cipherText);
                // doFinal checks the tag, and a mismatch throws, which the catch turns into null.
                return this.cipher.doFinal();
            } catch (Exception e) {
                Log.d("AirPlayCompanion", "Decrypt error.");
                return null;
            }
        }
    }

    public byte[] verifyAndDecrypt(byte[] tag, byte[] aad, byte[] ciphertext) {
        // The Poly1305 key must come from the keystream before the data is decrypted. The tag is
        // compared in constant time, and the data is decrypted only after it matches.
        byte[] modTag = Poly1305Mac.computeTag(createPolyKey(this.engine), aad, ciphertext);
        if (!Arrays.constantTimeAreEqual(modTag, tag)) {
            return null;
        }

        byte[] plainText = new byte[ciphertext.length];
        this.engine.processBytes(ciphertext, 0, ciphertext.length, plainText, 0);
        return plainText;
    }
}
