/*
 * Declares only listener types for TV results: channel lists, the current channel, program info
 * and lists, and a 3D on/off flag.
 */
package capability;

import com.connectsdk.core.ChannelInfo;

import java.util.List;

import listeners.ResponseListener;

public interface TVControl extends Capability {
    interface ChannelListListener extends ResponseListener<List<ChannelInfo>> {
    }

    interface CurrentChannelListener extends ResponseListener<ChannelInfo> {
    }

    interface ProgramInfoListener extends ResponseListener<Object> {
    }

    interface ProgramListListener extends ResponseListener<Object> {
    }

    interface ThreeDListener extends ResponseListener<Boolean> {
    }
}
