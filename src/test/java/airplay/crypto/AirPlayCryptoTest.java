/*
 * Checks the project's ChaCha20-Poly1305 wrappers, Ed25519Identity and SRP hash routines against
 * independent implementations. BouncyCastle's AEAD checks ciphertext byte for byte, fixed vectors
 * check the signatures, and Nimbus SRP-6a sessions check pair-setup. Each ChaCha case encrypts on
 * one side and decrypts on the other, so agreement in both directions also confirms the nonce
 * layout and counter handling.
 */
package airplay.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.nimbusds.srp6.SRP6ClientCredentials;
import com.nimbusds.srp6.SRP6ClientSession;
import com.nimbusds.srp6.SRP6CryptoParams;
import com.nimbusds.srp6.SRP6Exception;
import com.nimbusds.srp6.SRP6ServerSession;
import com.nimbusds.srp6.SRP6VerifierGenerator;

import org.bouncycastle.crypto.modes.ChaCha20Poly1305;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AirPlayCryptoTest {
    /**
     * The stream sends with KEY_A and receives with KEY_B, so swapping the two keys fails the
     * test. KEY_A holds 0..31 and KEY_B holds 100..131.
     */
    private static final byte[] KEY_A = new byte[32];
    private static final byte[] KEY_B = new byte[32];

    static {
        for (int i = 0; i < 32; i++) {
            KEY_A[i] = (byte) i;
            KEY_B[i] = (byte) (100 + i);
        }
    }

    /** RFC 8439 ChaCha20-Poly1305 from BouncyCastle's AEAD, independent of the project's code. */
    private static byte[] aead(boolean encrypt, byte[] key, byte[] nonce12, byte[] aad, byte[] input) throws Exception {
        ChaCha20Poly1305 cipher = new ChaCha20Poly1305();
        cipher.init(encrypt, new AEADParameters(new KeyParameter(key), 128, nonce12, aad));
        // getOutputSize counts the 16-byte tag: input plus 16 when encrypting, input minus 16 when
        // decrypting. doFinal checks the tag and throws on a mismatch.
        byte[] out = new byte[cipher.getOutputSize(input.length)];
        int n = cipher.processBytes(input, 0, input.length, out, 0);
        cipher.doFinal(out, n);
        return out;
    }

    private static byte[] nonce(int nonceLength, int counter) {
        ByteBuffer nonce = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        // 8-byte mode: 00000000 || le64(counter); 12-byte mode: le32(counter) || 0^8
        return (nonceLength == 8 ? nonce.putInt(0).putLong(counter) : nonce.putInt(counter)).array();
    }

    private static void checkStream(int nonceLength, byte[] aad) throws Exception {
        // One object holds both directions, each with its own counter starting at 0, so the send
        // and the receive of round n both use nonce n.
        ChaChaStream ours = new ChaChaStream(KEY_A, KEY_B, nonceLength);
        for (int counter = 0; counter < 3; counter++) {
            // The text is longer than 64 bytes, so the cipher has to run past its first block.
            byte[] plain = ("message " + counter + " of the stream, longer than one block of sixty-four bytes")
                    .getBytes(StandardCharsets.UTF_8);

            byte[] sent = ours.encryptWithAad(plain, aad);
            // The output is the ciphertext plus the 16-byte Poly1305 tag.
            assertEquals(plain.length + 16, sent.length);
            assertArrayEquals(plain, aead(false, KEY_A, nonce(nonceLength, counter), aad, sent));

            byte[] received = aead(true, KEY_B, nonce(nonceLength, counter), aad, plain);
            assertArrayEquals(plain, ours.decryptWithAad(aad, received));
        }
        // a forged tag is refused, and the counter still moves on
        byte[] forged = aead(true, KEY_B, nonce(nonceLength, 3), aad, new byte[]{1, 2, 3});
        // Flipping the last bit of the tag makes the tag check fail.
        forged[forged.length - 1] ^= 1;
        assertNull(ours.decryptWithAad(aad, forged));
        byte[] next = aead(true, KEY_B, nonce(nonceLength, 4), aad, new byte[]{4});
        // Round 4 decodes only if the refused round 3 still used up a counter value.
        assertArrayEquals(new byte[]{4}, ours.decryptWithAad(aad, next));
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF) // the JVM's provider hands out ciphertext from update()
    public void chaChaStreamMatchesRfcAeadInBothNonceModes() throws Exception {
        // Both nonce modes run with and without additional data, and with additional data of two
        // lengths.
        checkStream(8, null);
        checkStream(8, new byte[]{8, 0, 0, 42, 7});
        checkStream(12, new byte[]{8, 0, 0, 42});
        checkStream(12, null);
    }

    @Test
    public void pairingMessageNonce() throws Exception {
        // The 8-byte ASCII label is the nonce. The reference gets it at bytes 4..11 of a 12-byte
        // nonce whose first four bytes are zero.
        byte[] nonce8 = "PS-Msg05".getBytes(StandardCharsets.US_ASCII);
        byte[] plain = new byte[300];
        // 300 zero bytes spans several cipher blocks.
        byte[] sealed = new ChaChaEncryptor(nonce8, KEY_A).encrypt(plain);
        byte[] nonce12 = new byte[12];
        System.arraycopy(nonce8, 0, nonce12, 4, 8);
        assertArrayEquals(plain, aead(false, KEY_A, nonce12, null, sealed));
        assertArrayEquals(plain, new ChaChaDecryptor(nonce8, KEY_A).decrypt(sealed));
        // 15 bytes is shorter than the 16-byte tag, so decrypt must return null rather than throw.
        assertNull(new ChaChaDecryptor(nonce8, KEY_A).decrypt(new byte[15]));
    }

    @Test
    public void failedEncryptionReturnsNoCiphertext() {
        // a 16-byte key fails the 12-byte-nonce cipher's setup; no all-zero "ciphertext" comes back
        assertThrows(IllegalStateException.class, () -> new ChaChaEncryptor(new byte[12], new byte[16]).encrypt(new byte[4]));
    }

    @Test
    public void ed25519SignAndVerify() {
        // RFC 8032 section 7.1, test 1
        Ed25519Identity identity = new Ed25519Identity(
                Hex.decode("9d61b19deffd5a60ba844af492ec2cc44449c5697b326919703bac031cae7f60"));
        assertArrayEquals(Hex.decode("d75a980182b10ab7d54bfed3c964073a0ee172f3daa62325af021a68f707511a"),
                identity.getPublicKey());
        // Ed25519 signing is deterministic, so signing the empty message must reproduce the
        // expected signature exactly.
        byte[] signature = identity.sign(new byte[0]);
        assertArrayEquals(Hex.decode("e5564300c360ac729086e2cc806e828a84877f1eb8e5d974d873e065"
                + "224901555fb8821590a33bacc61e39701cf9b46bd25bf5f0595bbe24655141438e7a100b"), signature);

        byte[] message = "pairing-id".getBytes(StandardCharsets.US_ASCII);
        byte[] signed = identity.sign(message);
        assertTrue(Ed25519Identity.verify(message, signed, identity.getPublicKey()));
        // One flipped bit in the message must make the same signature fail to verify.
        message[0] ^= 1;
        assertFalse(Ed25519Identity.verify(message, signed, identity.getPublicKey()));
    }

    @Test
    public void srpPairSetupAgreesThroughNimbus() throws Exception {
        // The 3072-bit group with SHA-512. The project's routines replace Nimbus's defaults for x,
        // M1 and M2 on both sides.
        SRP6CryptoParams params = SRP6CryptoParams.getInstance(3072, "SHA-512");
        SRP6VerifierGenerator generator = new SRP6VerifierGenerator(params);
        generator.setXRoutine(new SrpPrivateKeyHash());
        byte[] salt = generator.generateRandomSalt(16);
        // The verifier is made once, for username "Pair-Setup" and PIN "1234", and each loop round
        // starts fresh sessions against it.
        BigInteger verifier = generator.generateVerifier(salt, "Pair-Setup".getBytes(), "1234".getBytes());

        // "1234" must reach STEP_3 and "4321" must be refused. The asserts inside try and catch
        // fail if either PIN takes the wrong branch.
        for (String pin : new String[]{"1234", "4321"}) {
            SRP6ServerSession server = new SRP6ServerSession(params);
            server.setClientEvidenceRoutine(new SrpProofHash());
            server.setServerEvidenceRoutine(new SrpSessionHash());
            BigInteger b = server.step1("Pair-Setup", new BigInteger(1, salt), verifier);

            SRP6ClientSession client = new SRP6ClientSession();
            client.setXRoutine(new SrpPrivateKeyHash());
            client.setClientEvidenceRoutine(new SrpProofHash());
            client.setServerEvidenceRoutine(new SrpSessionHash());
            client.step1("Pair-Setup", pin);
            SRP6ClientCredentials credentials = client.step2(params, new BigInteger(1, salt), b);
            try {
                // With the wrong PIN the server finds that M1 does not match and throws here,
                // before client.step3 runs.
                BigInteger m2 = server.step2(credentials.A, credentials.M1);
                client.step3(m2);
                assertEquals("1234", pin);
                // 64 bytes is the SHA-512 output length, and both sides must derive the same
                // session key hash.
                assertEquals(64, client.getSessionKeyHash().length);
                assertTrue(Arrays.equals(server.getSessionKeyHash(), client.getSessionKeyHash()));
                assertEquals(SRP6ClientSession.State.STEP_3, client.getState());
            } catch (SRP6Exception e) {
                assertEquals("4321", pin);
                assertEquals(SRP6Exception.CauseType.BAD_CREDENTIALS, e.getCauseType());
            }
        }
    }
}
