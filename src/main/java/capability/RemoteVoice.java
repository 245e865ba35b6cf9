/*
 * Voice capability of a connected device; each of the three steps reports to its own
 * ResponseListener.
 */
package capability;

import listeners.ResponseListener;

/**
 * Voice search: start, then stream audio chunks (PCM16 mono), then stop.
 */
public interface RemoteVoice extends Capability {
    void startVoice(ResponseListener<Object> listener);

    void stopVoice(ResponseListener<Object> listener);

    void sendVoice(byte[] data, ResponseListener<Object> listener);
}
