/*
 * Keeps one key and one message counter per direction for a two-way encrypted channel. Each call
 * builds a nonce from the current counter, runs a fresh ChaChaEncryptor or ChaChaDecryptor with
 * it, and advances the counter. Both ends must therefore handle messages in the same order. A null
 * or empty input returns null and leaves the counter unchanged.
 */
package airplay.crypto;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.bouncycastle.util.Pack;

public class ChaChaStream {
    private final byte[] encryptKey;
    private final byte[] decryptKey;
    /**
     * With 8, the nonce is the counter as 8 little-endian bytes. Any other value gives a 12-byte
     * nonce with the counter in its first 4 bytes and zeros after.
     */
    private final int nonceLength;
    private int encryptCounter;
    private int decryptCounter;

    public ChaChaStream(byte[] encryptKey, byte[] decryptKey, int nonceLength) {
        this.nonceLength = nonceLength;
        this.encryptCounter = 0;
        this.decryptCounter = 0;
        this.decryptKey = decryptKey;
        this.encryptKey = encryptKey;
    }

    public ChaChaStream(byte[] encryptKey, byte[] decryptKey) {
        this(encryptKey, decryptKey, 8);
    }

    public byte[] decrypt(byte[] cipherText) {
        return decryptWithAad(null, cipherText);
    }

    public byte[] decryptWithAad(byte[] aad, byte[] cipherText) {
        if (cipherText == null || cipherText.length == 0) {
            return null;
        }
        // The nonce is derived from the message counter.
        byte[] nonce;
        if (8 == this.nonceLength) {
            // The int counter is widened to long. Example: counter 1 gives 01 followed by seven
            // zero bytes.
            nonce = Pack.longToLittleEndian(this.decryptCounter);
        } else {
            nonce = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(this.decryptCounter).array();
        }
        ChaChaDecryptor decryptor = new ChaChaDecryptor(nonce, this.decryptKey);
        // The counter advances before decrypting, so a message that fails its tag check still uses
        // up its counter value.
        this.decryptCounter++;
        return decryptor.decryptWithAad(aad, cipherText);
    }

    public byte[] encrypt(byte[] plainText) {
        return encryptWithAad(plainText, null);
    }

    public byte[] encryptWithAad(byte[] plainText, byte[] aad) {
        if (plainText == null || plainText.length == 0) {
            return null;
        }
        byte[] nonce;
        if (8 == this.nonceLength) {
            nonce = Pack.longToLittleEndian(this.encryptCounter);
        } else {
            nonce = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(this.encryptCounter).array();
        }
        ChaChaEncryptor encryptor = new ChaChaEncryptor(nonce, this.encryptKey);
        this.encryptCounter++;
        return encryptor.encryptWithAad(plainText, aad);
    }
}
