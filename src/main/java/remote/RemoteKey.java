/*
 * Holds the action string sent for each remote key; getValue() is the text placed after action=.
 */
package remote;

/**
 * Fire TV remote actions: the value is sent as {@code ?action=<value>} on /v1/FireTV (keys) or
 * /v1/media (media keys; fast-forward and rewind are one "scan" action with a direction).
 * SETTINGS is the settings app's package, launched as an app. The names follow the device's
 * published key names and have not been checked against a device.
 */
public enum RemoteKey {
    POWER("sleep"),
    POWER_ON("wake"),
    KEY_UP("dpad_up"),
    KEY_DOWN("dpad_down"),
    KEY_LEFT("dpad_left"),
    KEY_RIGHT("dpad_right"),
    ENTER("select"),
    HOME("home"),
    MENU("menu"),
    BACK("back"),
    BACKSPACE("backspace"),
    PLAY("play"),
    PAUSE("pause"),
    PLAY_PAUSE("play_pause"),
    STOP("stop"),
    /**
     * FAST_FORWARD and REWIND share "scan", so the value alone cannot tell them apart and the
     * caller has to supply the direction.
     */
    FAST_FORWARD("scan"),
    REWIND("scan"),
    VOLUME_UP("volume_up"),
    VOLUME_DOWN("volume_down"),
    MUTE("mute"),
    /**
     * This is a package name, not an action, and it is launched as an app.
     */
    SETTINGS("com.amazon.tv.settings");

    private final String value;

    RemoteKey(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
