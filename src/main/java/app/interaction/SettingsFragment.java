/*
 * Settings screen whose buttons open the rating, feedback and privacy pages, disconnect the device
 * or start deferred initialization, all through one click handler keyed by view id. It also wires
 * a haptic feedback switch backed by the IS_HAPTIC_ON preference, which is shown only on devices
 * with a vibrator.
 */
package app.interaction;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.Group;

import com.zallevex.firetv.R;
import com.zallevex.firetv.tools.AppUtils;
import com.zallevex.firetv.tools.PreferenceController;
import com.zallevex.firetv.ui.NavigationActivity;

import base.BaseFragment;

public class SettingsFragment extends BaseFragment {
    private void setupHapticSwitch(View view) {
        Group hapticGroup = view.findViewById(R.id.group_haptic);
        View hapticRow = view.findViewById(R.id.row_haptic);
        SwitchCompat switchCompat = view.findViewById(R.id.switch_haptic);

        // If any of these views is missing, the haptic controls are left untouched.
        if (hapticGroup == null || hapticRow == null || switchCompat == null) {
            return;
        }

        if (!AppUtils.hasVibrator(getContext())) {
            hapticGroup.setVisibility(View.GONE);
            return;
        } else {
            hapticGroup.setVisibility(View.VISIBLE);
        }

        // The stored value, which defaults to on, is applied before the listener is attached, so
        // loading it does not write it back.
        switchCompat.setChecked(PreferenceController.getBoolean("IS_HAPTIC_ON", true));

        switchCompat.setOnCheckedChangeListener((buttonView, isChecked) -> PreferenceController.putBoolean("IS_HAPTIC_ON", isChecked));
        // Tapping the row flips the switch, which fires the listener above and saves the new
        // value.
        hapticRow.setOnClickListener(view1 -> switchCompat.setChecked(!switchCompat.isChecked()));
    }

    private void bindButtons(View view) {
        View.OnClickListener mOnClickListener = this::onButtonClick;
        view.findViewById(R.id.button_rate).setOnClickListener(mOnClickListener);
        view.findViewById(R.id.button_feedback).setOnClickListener(mOnClickListener);
        view.findViewById(R.id.button_privacy_policy).setOnClickListener(mOnClickListener);
        view.findViewById(R.id.button_disconnect).setOnClickListener(mOnClickListener);
        view.findViewById(R.id.button_deferred_init).setOnClickListener(mOnClickListener);

        setupHapticSwitch(view);
    }

    private void onButtonClick(View view) {
        int id = view.getId();
        if (id == R.id.button_rate) {
            AppUtils.rateApp(getContext());

        } else if (id == R.id.button_feedback) {
            AppUtils.sendFeedbackEmail(getContext());

        } else if (id == R.id.button_privacy_policy) {
            AppUtils.openPrivacyPolicy(getContext());

        } else if (id == R.id.button_disconnect) {
            // Without a device controller the tap does nothing. Otherwise the recent device is
            // cleared before disconnecting.
            if (getDeviceController() != null) {
                PreferenceController.clearRecentDevice();
                getDeviceController().disconnect();
            }

        } else if (id == R.id.button_deferred_init) {
            // Skipped when no NavigationActivity is attached.
            NavigationActivity activity = getNavigationActivity();
            if (activity != null) {
                activity.startDeferredInit();
            }
        }
    }

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_settings, viewGroup, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindButtons(view);
    }
}
