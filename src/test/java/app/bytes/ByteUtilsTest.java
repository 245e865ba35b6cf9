package app.bytes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ByteUtilsTest {
    @Test
    public void varintAndHex() {
        assertEquals(300, ByteUtils.readVarint(new byte[]{(byte) 0xAC, 0x02}));
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF}, ByteUtils.hexToBytes("0a ff"));
    }
}
