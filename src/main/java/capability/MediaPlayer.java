/*
 * Capability of media on the device: listener types for media info and play results, and closing
 * media by its launch session.
 */
package capability;

import com.connectsdk.core.MediaInfo;

import listeners.ResponseListener;
import session.LaunchSession;

public interface MediaPlayer extends Capability {
    interface MediaInfoListener extends ResponseListener<MediaInfo> {
    }

    interface PlayMediaListener extends ResponseListener<Object> {
    }

    void closeMedia(LaunchSession launchSession, ResponseListener<Object> listener);
}
