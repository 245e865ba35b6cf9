/*
 * Listener types only: volume as a Float and mute as a Boolean.
 */
package capability;

import listeners.ResponseListener;

public interface VolumeControl extends Capability {
    interface VolumeListener extends ResponseListener<Float> {
    }

    interface MuteListener extends ResponseListener<Boolean> {
    }
}
