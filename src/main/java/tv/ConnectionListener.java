/*
 * Callbacks that a SocketConnection raises on its socket thread, so handlers run off the thread
 * that made the connection.
 */
package tv;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.TextInputStatusInfo;

import java.util.List;

/**
 * Events of a {@link SocketConnection}, called on the socket's thread.
 */
public interface ConnectionListener {
    /** The TV accepted the connection. */
    void onConnectSucceeded();

    /** The TV shows its allow prompt for this app. */
    void onPairingRequired();

    /** The user refused the app on the TV's prompt. */
    void onConnectDenied();

    /** The TV's prompt went away unanswered. */
    void onConnectTimeout();

    /** The TV closed the socket or it failed. */
    void onClose();

    /**
     * A failure, passed on as the exception itself.
     */
    void onError(Exception error);

    /**
     * Opening and closing the keyboard both carry the TV's text-input status.
     */
    void onOpenKeyboard(TextInputStatusInfo info);

    void onCloseKeyboard(TextInputStatusInfo info);

    /**
     * The TV's app list, delivered as AppInfo objects.
     */
    void onAppsReceived(List<AppInfo> apps);
}
