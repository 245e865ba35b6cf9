/*
 * Each remote key carries a fixed command string, set by the constructor and returned by
 * getCommand. Several keys send a command named differently from the key, such as POWER sending
 * PowerOff and CONFIRM sending Select.
 */
package app.remote;

public enum RemoteKey {
    POWER("PowerOff"),
    POWER_ON("PowerOn"),
    ENTER("Enter"),
    CONFIRM("Select"),
    KEY_LEFT("Left"),
    KEY_RIGHT("Right"),
    KEY_UP("Up"),
    KEY_DOWN("Down"),
    HOME("Home"),
    BACK("Back"),
    PLAY("Play"),
    /**
     * PAUSE shares the Play command with PLAY and PLAY_PAUSE, so the three send the same string.
     */
    PAUSE("Play"),
    FAST_FORWARD("Fwd"),
    REWIND("Rev"),
    STOP("STOP"),
    VOLUME_UP("VolumeUp"),
    VOLUME_DOWN("VolumeDown"),
    MUTE("VolumeMute"),
    CHANNEL_UP("ChannelUp"),
    CHANNEL_DOWN("ChannelDown"),
    INFO("Info"),
    HDMI1("InputHDMI1"),
    HDMI2("InputHDMI2"),
    HDMI3("InputHDMI3"),
    HDMI4("InputHDMI4"),
    TV_ANTENNA_CABLE("InputTuner"),
    AV1("InputAV1"),
    SEARCH("Search"),
    REPEAT("InstantReplay"),
    LITERAL("Lit_"),
    PLAY_PAUSE("Play"),
    FIND_REMOTE("FindRemote"),
    GUIDE("Guide"),
    BACKSPACE("Backspace"),
    CLOSED_CAPTION("ClosedCaption"),
    /**
     * Digit keys and DOT send the character itself as their command.
     */
    NUM_0("0"),
    NUM_1("1"),
    NUM_2("2"),
    NUM_3("3"),
    NUM_4("4"),
    NUM_5("5"),
    NUM_6("6"),
    NUM_7("7"),
    NUM_8("8"),
    NUM_9("9"),
    DOT("."),
    BLUE("Blue"),
    GREEN("Green"),
    RED("Red"),
    YELLOW("Yellow");

    private final String command;

    RemoteKey(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }
}
