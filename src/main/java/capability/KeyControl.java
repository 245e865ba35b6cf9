/*
 * Sends remote-control keys to the device, each call reporting its outcome to a ResponseListener.
 * The named methods cover the common keys, sendKeyCode takes any KeyCode, and powerOff switches
 * the device off.
 */
package capability;

import listeners.ResponseListener;

public interface KeyControl extends Capability {
    void up(ResponseListener<Object> listener);

    void down(ResponseListener<Object> listener);

    void left(ResponseListener<Object> listener);

    void right(ResponseListener<Object> listener);

    void ok(ResponseListener<Object> listener);

    void back(ResponseListener<Object> listener);

    void home(ResponseListener<Object> listener);

    void sendKeyCode(KeyCode keyCode, ResponseListener<Object> listener);

    /** The press half of a held key; sendReleaseKeyCode ends it. */
    void sendPressKeyCode(KeyCode keyCode, ResponseListener<Object> listener);

    void sendReleaseKeyCode(KeyCode keyCode, ResponseListener<Object> listener);

    void powerOff(ResponseListener<Object> listener);
}
