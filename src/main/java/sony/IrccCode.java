/*
 * Maps this app's key names to the key names the TV reports in its remote controller info, and
 * callers match getKeyName() against that upper-cased list. The constant name and the key name
 * often differ, so search by getKeyName(), not name().
 */
package sony;

/**
 * The TV remote's keys. getKeyName() is the key's name as the TV lists it in
 * getRemoteControllerInfo, upper-cased (the service stores the TV's names upper-cased).
 */
public enum IrccCode {
    ACTIONMENU("ACTIONMENU"),
    ANALOGRGB1("ANALOGRGB1"),
    AUDIO("AUDIO"),
    /**
     * The TV calls the back key RETURN.
     */
    BACK("RETURN"),
    BLUE("BLUE"),
    CHANNEL_DOWN("CHANNELDOWN"),
    CHANNEL_UP("CHANNELUP"),
    CLOSED_CAPTION("CLOSEDCAPTION"),
    COMPONENT1("COMPONENT1"),
    COMPONENT2("COMPONENT2"),
    CONFIRM("CONFIRM"),
    DIGITAL("DIGITAL"),
    DIGITALTOGGLE("DIGITALTOGGLE"),
    DISPLAY("DISPLAY"),
    DPAD_CENTER("DPADCENTER"),
    DUX("DUX"),
    ENTER("ENTER"),
    EXIT("EXIT"),
    /**
     * FAST_FORWARD maps to FORWARD, while REWIND keeps its own name.
     */
    FAST_FORWARD("FORWARD"),
    GREEN("GREEN"),
    GUIDE("GGUIDE"),
    HDMI1("HDMI1"),
    HDMI2("HDMI2"),
    HDMI3("HDMI3"),
    HDMI4("HDMI4"),
    HELP("HELP"),
    HOME("HOME"),
    JUMP("JUMP"),
    /**
     * The cursor keys and the plain direction keys below are separate TV keys.
     */
    KEY_CURSOR_DOWN("CURSORDOWN"),
    KEY_CURSOR_LEFT("CURSORLEFT"),
    KEY_CURSOR_RIGHT("CURSORRIGHT"),
    KEY_CURSOR_UP("CURSORUP"),
    KEY_DOWN("DOWN"),
    KEY_LEFT("LEFT"),
    KEY_RIGHT("RIGHT"),
    KEY_UP("UP"),
    MUTE("MUTE"),
    NETFLIX("NETFLIX"),
    NUMBER_0("NUM0"),
    NUMBER_1("NUM1"),
    NUMBER_2("NUM2"),
    NUMBER_3("NUM3"),
    NUMBER_4("NUM4"),
    NUMBER_5("NUM5"),
    NUMBER_6("NUM6"),
    NUMBER_7("NUM7"),
    NUMBER_8("NUM8"),
    NUMBER_9("NUM9"),
    NUMBER_11("NUM11"),
    NUMBER_12("NUM12"),
    ONETOUCHVIEW("ONETOUCHVIEW"),
    OPTIONS("OPTIONS"),
    PAUSE("PAUSE"),
    PLAY("PLAY"),
    /**
     * POWER maps to POWEROFF and POWER_ON maps to WAKEUP, two different keys.
     */
    POWER("POWEROFF"),
    POWER_ON("WAKEUP"),
    RECORD("REC"),
    RED("RED"),
    REWIND("REWIND"),
    SKIP_BACKWARD("PREV"),
    SKIP_FORWARD("NEXT"),
    /**
     * SOURCE maps to INPUT, while TV_INPUT has a key of its own.
     */
    SOURCE("INPUT"),
    STOP("STOP"),
    SUBTITLE("SUBTITLE"),
    SYNC_MENU("SYNCMENU"),
    /**
     * THREED maps to MODE3D.
     */
    THREED("MODE3D"),
    TOP_MENU("TOPMENU"),
    TV("TV"),
    TV_INPUT("TVINPUT"),
    TV_RADIO("TV_RADIO"),
    VOLUME_DOWN("VOLUMEDOWN"),
    VOLUME_UP("VOLUMEUP"),
    WIDE("WIDE"),
    YELLOW("YELLOW"),
    YOUTUBE("YOUTUBE");

    private final String keyName;

    IrccCode(String keyName) {
        this.keyName = keyName;
    }

    public String getKeyName() {
        return keyName;
    }
}
