/*
 * Callbacks of the remote channel: a successful connection, failures before and after connecting,
 * stray errors, and state the TV pushes, namely the current app, the power status and the
 * text-input status.
 */
package remote;

import com.connectsdk.core.TextInputStatusInfo;

import capability.PowerControl;
import command.ServiceError;

/**
 * What remote.googletv.GoogleTvRemote reports about its channel to the TV.
 */
public interface RemoteListener {
    void remoteDidConnect();

    void remoteDidDisconnect(ServiceError error);

    void remoteDidFailConnect(ServiceError error);

    void remoteDidReceiveError(ServiceError error);

    void remoteDidReceiveCurrentAppID(String id);

    void remoteDidReceivePowerStatus(PowerControl.PowerStatus powerStatus);

    void remoteDidReceiveTextInputStatusInfo(TextInputStatusInfo statusInfo);
}
