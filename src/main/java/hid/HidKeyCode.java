/*
 * Maps remote keys to HID usage pairs and turns one key event into 14 bytes. A press and its
 * release are two separate encode calls on the same constant.
 */
package hid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Remote keys as USB HID usages (usage page, usage). encode() gives the HID event data of one
 * press or release: an 8-byte little-endian timestamp, then usage page, usage and the pressed flag
 * (1 or 0), each a 16-bit big-endian number.
 */
public enum HidKeyCode {
    // Generic Desktop page
    KEY_UP(0x01, 0x8C),
    KEY_DOWN(0x01, 0x8D),
    KEY_LEFT(0x01, 0x8B),
    KEY_RIGHT(0x01, 0x8A),
    SELECT(0x01, 0x89),
    MENU(0x01, 0x86),
    POWER(0x01, 0x82),        // system sleep
    WAKE_UP(0x01, 0x83),
    // Consumer page
    HOME(0x0C, 0x40),
    VOLUME_UP(0x0C, 0xE9),
    VOLUME_DOWN(0x0C, 0xEA),
    MUTE(0x0C, 0xE2),
    PLAY(0x0C, 0xB0),
    PAUSE(0x0C, 0xB1),
    FAST_FORWARD(0x0C, 0xB3),
    REWIND(0x0C, 0xB4),
    SKIP_FORWARD(0x0C, 0xB5),
    SKIP_BACKWARD(0x0C, 0xB6),
    PLAY_PAUSE(0x0C, 0xCD);

    private final int usagePage;
    private final int usage;

    HidKeyCode(int usagePage, int usage) {
        this.usagePage = usagePage;
        this.usage = usage;
    }

    public byte[] encode(boolean press) {
        // 8 bytes of timestamp plus three 2-byte fields make 14, so VOLUME_UP.encode(true) ends in
        // 00 0C 00 E9 00 01. nanoTime is a monotonic count, not wall-clock time.
        return ByteBuffer.allocate(14)
                .order(ByteOrder.LITTLE_ENDIAN).putLong(System.nanoTime())
                .order(ByteOrder.BIG_ENDIAN).putShort((short) usagePage).putShort((short) usage)
                .putShort((short) (press ? 1 : 0))
                .array();
    }
}
