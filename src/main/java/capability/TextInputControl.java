package capability;

import com.connectsdk.core.TextInputStatusInfo;

import listeners.ResponseListener;

public interface TextInputControl extends Capability {
    interface TextInputStatusListener extends ResponseListener<TextInputStatusInfo> {
    }

    void sendText(String input);

    void sendDelete();

    void sendEnter();
}
