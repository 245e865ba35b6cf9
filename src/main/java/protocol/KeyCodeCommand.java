/*
 * Pairs each companion link key or media command with its numeric code and builds the request
 * content map. The constants form two groups whose codes overlap, so what a code means depends on
 * which build method the caller uses.
 */
package protocol;

import java.util.HashMap;

/**
 * Content of the companion link's key requests: HID buttons, pressed and released with
 * build(keyDown), and one-shot media control commands with build().
 */
public enum KeyCodeCommand {
    KEY_UP(1),
    KEY_DOWN(2),
    KEY_LEFT(3),
    KEY_RIGHT(4),
    MENU(5),
    SELECT(6),
    HOME(7),
    VOLUME_UP(8),
    VOLUME_DOWN(9),
    SCREEN_SAVER(11),
    WAKE_UP(13),
    PLAY_PAUSE(14),
    // The protocol has no mute button: build(keyDown) gives null.
    MUTE(null),

    /**
     * Codes restart here for media control commands; SKIP_FORWARD, for example, shares 3 with
     * KEY_LEFT. Use these only with build().
     */
    SKIP_FORWARD(3),
    SKIP_BACKWARD(4),
    GET_VOLUME(5),
    FAST_FORWARD_BEGIN(8),
    FAST_FORWARD_END(9),
    REWIND_BEGIN(10),
    REWIND_END(11);

    private final Integer code;

    KeyCodeCommand(Integer code) {
        this.code = code;
    }

    /**
     * A HID button state: 1 pressed or 2 released, and the button. The map keys are blank, as the
     * service's own protocol keys are in this code base.
     */
    public HashMap<String, Object> build(boolean keyDown) {
        // Callers must check for null before sending.
        if (code == null) {
            return null;
        }
        HashMap<String, Object> content = new HashMap<>();
        content.put("", keyDown ? 1 : 2);
        content.put("", code);
        return content;
    }

    /**
     * A media control command (blank key, as above).
     */
    public HashMap<String, Object> build() {
        HashMap<String, Object> content = new HashMap<>();
        // For MUTE, the value stored is null.
        content.put("", code);
        return content;
    }
}
