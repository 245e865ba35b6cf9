/*
 * Playback keys for the device's current media, each reporting to a ResponseListener; PlayState
 * and the listener types give result types for play state, duration and position.
 */
package capability;

import listeners.ResponseListener;

public interface MediaControl extends Capability {
    enum PlayState {
        Unknown, Idle, Playing, Paused, Seeking
    }

    interface PlayStateListener extends ResponseListener<PlayState> {
    }

    interface DurationListener extends ResponseListener<Long> {
    }

    interface PositionListener extends ResponseListener<Long> {
    }

    void play(ResponseListener<Object> listener);

    void pause(ResponseListener<Object> listener);

    void stop(ResponseListener<Object> listener);

    void rewind(ResponseListener<Object> listener);

    void fastForward(ResponseListener<Object> listener);
}
