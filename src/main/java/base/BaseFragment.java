/*
 * Resolves everything through a chain: the hosting activity if it is a NavigationActivity, then
 * its connected device, then that device's capability of the asked type. A missing link gives
 * null, or false for hasCapability. Nothing is cached, so each call reflects the connection as it
 * is now.
 */
package base;

import androidx.fragment.app.Fragment;

import com.zallevex.firetv.ui.NavigationActivity;

import capability.Capability;
import capability.KeyControl;
import capability.Launcher;
import capability.MediaControl;
import capability.RemoteVoice;
import capability.TextInputControl;
import device.RemoteDevice;

/**
 * Base of the app's screens: serves the connected device and its capabilities from the hosting
 * NavigationActivity. Every getter answers null while no device is connected (or the device lacks
 * the capability).
 */
public class BaseFragment extends Fragment {

    public NavigationActivity getNavigationActivity() {
        // Null while the fragment is detached or hosted by another kind of activity.
        return getActivity() instanceof NavigationActivity ? (NavigationActivity) getActivity() : null;
    }

    public RemoteDevice getDeviceController() {
        NavigationActivity activity = getNavigationActivity();
        return activity != null ? activity.getConnectedDevice() : null;
    }

    private <T extends Capability> T getCapability(Class<T> capability) {
        RemoteDevice device = getDeviceController();
        return device != null ? device.getCapability(capability) : null;
    }

    public KeyControl getKeyControl() {
        return getCapability(KeyControl.class);
    }

    public TextInputControl getTextInputControl() {
        return getCapability(TextInputControl.class);
    }

    public RemoteVoice getRemoteVoice() {
        return getCapability(RemoteVoice.class);
    }

    public Launcher getLauncher() {
        return getCapability(Launcher.class);
    }

    public MediaControl getMediaControl() {
        return getCapability(MediaControl.class);
    }

    public boolean hasCapability(String capability) {
        RemoteDevice device = getDeviceController();
        // False without a device; otherwise the device answers by capability name.
        return device != null && device.hasCapability(capability);
    }
}
