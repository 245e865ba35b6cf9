/*
 * Message kinds, each with the numeric code written for it inside an encrypted frame.
 */
package protocol;

/**
 * Kinds of companion link messages inside an encrypted frame.
 */
public enum MessageType {
    EVENT(1),
    REQUEST(2);

    private final int code;

    MessageType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
