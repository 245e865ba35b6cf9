/*
 * Tests the Opack TLV builder and decoder: a value over 255 bytes is written as several items with
 * the same tag, each at most 255 bytes long, and decoding merges those items back into one value.
 * The decoder returns null for null or truncated input, and find returns null for an absent tag or
 * a null list.
 */
package app.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OpackCodecTest {

    @Test
    public void longValuesAreFragmentedAndMerged() {
        // 384 bytes is more than one item can hold, so it is split into 255 + 129.
        byte[] key = new byte[384];
        for (int i = 0; i < key.length; i++) key[i] = (byte) i;

        byte[] tlv = new OpackBuilder()
                .addByte(new OpackTag(OpackField.Sequence.code()), (byte) 3)
                .addBytes(new OpackTag(OpackField.PublicKey.code()), key)
                .addBytes(new OpackTag(OpackField.Proof.code()), new byte[0])
                .build();

        // Sequence item 3 bytes, two key fragments with 2-byte headers, and an empty proof with
        // only its header: 3 + 257 + 131 + 2 = 393.
        assertEquals(3 + 2 + 255 + 2 + 129 + 2, tlv.length);
        assertArrayEquals(new byte[]{6, 1, 3, 3, (byte) 255}, Arrays.copyOf(tlv, 5));
        // The second fragment starts at 3 + 2 + 255 = 260, with the same tag and length 129.
        assertArrayEquals(new byte[]{3, (byte) 129}, Arrays.copyOfRange(tlv, 260, 262));

        OpackDecoder decoder = new OpackDecoder();
        List<OpackValue> values = decoder.decode(tlv);
        // Three values, not four: the two key fragments come back as one.
        assertEquals(3, values.size());
        assertArrayEquals(key, decoder.find(values, new OpackTag(OpackField.PublicKey.code())).getBytes());
        assertArrayEquals(new byte[]{3}, decoder.find(values, new OpackTag(OpackField.Sequence.code())).getBytes());
        assertEquals(0, decoder.find(values, new OpackTag(OpackField.Proof.code())).getLength());
        assertNull(decoder.find(values, new OpackTag(OpackField.ErrorCode.code())));
    }

    @Test
    public void missingOrTruncatedInputGivesNull() {
        OpackDecoder decoder = new OpackDecoder();
        assertNull(decoder.decode(null));
        // The length byte says 10 but only two bytes follow, so decoding gives null.
        assertNull(decoder.decode(new byte[]{5, 10, 1, 2}));
        assertNull(decoder.find(decoder.decode(null), new OpackTag(OpackField.Username.code())));
    }
}
