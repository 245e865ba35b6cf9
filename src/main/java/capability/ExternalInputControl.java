/*
 * Capability of external inputs: a listener type for lists of input infos, and closing the input
 * picker tied to a launch session.
 */
package capability;

import com.connectsdk.core.ExternalInputInfo;

import java.util.List;

import listeners.ResponseListener;
import session.LaunchSession;

public interface ExternalInputControl extends Capability {
    interface ExternalInputListListener extends ResponseListener<List<ExternalInputInfo>> {
    }

    void closeInputPicker(LaunchSession launchSession, ResponseListener<Object> listener);
}
