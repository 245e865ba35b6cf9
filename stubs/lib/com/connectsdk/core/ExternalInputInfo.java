// Stand-in for the device SDK's TV input record (com.connectsdk.core.ExternalInputInfo), written from its callers.
package com.connectsdk.core;

import capability.KeyCode;

/**
 * A TV input (HDMI1, AV1, ...), identified by the key that selects it.
 */
public class ExternalInputInfo {
    private final KeyCode keyCode;
    private String name;

    public ExternalInputInfo(KeyCode keyCode) {
        this.keyCode = keyCode;
    }

    public KeyCode getKeyCode() {
        return keyCode;
    }

    public String getId() {
        // Derived from the key code's enum name; the Connect SDK class stores an id set through
        // setId.
        return keyCode.name();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
