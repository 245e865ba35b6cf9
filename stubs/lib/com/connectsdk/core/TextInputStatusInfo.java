// Stand-in for the device SDK's keyboard state record (com.connectsdk.core.TextInputStatusInfo), written from its callers.
package com.connectsdk.core;

/**
 * State of the TV's on-screen keyboard: shown or hidden, focused, current text.
 */
public class TextInputStatusInfo {
    public enum TextInputKeyboardStatus {
        HIDDEN, VISIBLE
    }

    private String content;
    private TextInputKeyboardStatus status;
    private boolean focused;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public TextInputKeyboardStatus getStatus() {
        return status;
    }

    public void setStatus(TextInputKeyboardStatus status) {
        this.status = status;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }
}
