/*
 * Sends typed text, Delete and Enter to the device's keyboard; subscribeTextInputStatus returns a
 * ServiceSubscription for the status updates.
 */
package capability;

import com.connectsdk.core.TextInputStatusInfo;

import command.ServiceSubscription;
import listeners.ResponseListener;

public interface TextInputControl extends Capability {
    interface TextInputStatusListener extends ResponseListener<TextInputStatusInfo> {
    }

    void sendText(String input);

    void sendDelete();

    void sendEnter();

    /** Reports the TV's keyboard state (shown/hidden, its text) to the listener. */
    ServiceSubscription subscribeTextInputStatus(TextInputStatusListener listener);
}
