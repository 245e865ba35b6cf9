/*
 * Companion link frame types with their numeric codes; getCode() is the value written as a frame's
 * leading byte.
 */
package protocol;

/**
 * Frame types of the companion link: the first byte of every frame.
 */
public enum FrameType {
    PS_Start(3),
    PS_Next(4),
    PV_Start(5),
    PV_Next(6),
    E_OPACK(8);

    private final int code;

    FrameType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
