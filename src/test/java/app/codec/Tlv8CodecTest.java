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
public class Tlv8CodecTest {

    @Test
    public void longValuesAreFragmentedAndMerged() {
        byte[] key = new byte[384];
        for (int i = 0; i < key.length; i++) key[i] = (byte) i;

        byte[] tlv = new Tlv8Builder()
                .addByte(new Tlv8Tag(Tlv8Field.Sequence.code()), (byte) 3)
                .addBytes(new Tlv8Tag(Tlv8Field.PublicKey.code()), key)
                .addBytes(new Tlv8Tag(Tlv8Field.Proof.code()), new byte[0])
                .build();

        assertEquals(3 + 2 + 255 + 2 + 129 + 2, tlv.length);
        assertArrayEquals(new byte[]{6, 1, 3, 3, (byte) 255}, Arrays.copyOf(tlv, 5));
        assertArrayEquals(new byte[]{3, (byte) 129}, Arrays.copyOfRange(tlv, 260, 262));

        Tlv8Decoder decoder = new Tlv8Decoder();
        List<Tlv8Value> values = decoder.decode(tlv);
        assertEquals(3, values.size());
        assertArrayEquals(key, decoder.find(values, new Tlv8Tag(Tlv8Field.PublicKey.code())).getBytes());
        assertArrayEquals(new byte[]{3}, decoder.find(values, new Tlv8Tag(Tlv8Field.Sequence.code())).getBytes());
        assertEquals(0, decoder.find(values, new Tlv8Tag(Tlv8Field.Proof.code())).getLength());
        assertNull(decoder.find(values, new Tlv8Tag(Tlv8Field.ErrorCode.code())));
    }

    @Test
    public void missingOrTruncatedInputGivesNull() {
        Tlv8Decoder decoder = new Tlv8Decoder();
        assertNull(decoder.decode(null));
        assertNull(decoder.decode(new byte[]{5, 10, 1, 2}));
        assertNull(decoder.find(decoder.decode(null), new Tlv8Tag(Tlv8Field.Username.code())));
    }
}
