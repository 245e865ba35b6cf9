/*
 * Hosts every screen in one fragment container and tracks two devices. connectingDevice is the TV
 * picked from the discovered list and listened to; connectedDevice is set once one of its services
 * reports success. Discovery callbacks maintain the devices list that FaqFragment reads through
 * getItems, and refresh it while the list is on screen. Callbacks from the picked TV drive the
 * screens: success shows the remote, pairing asks for a PIN or shows a prompt, and failure or
 * disconnect shows one message and returns to the list. Each device screen subscribes to the TV's
 * keyboard state, and an open keyboard brings up the text dialog.
 */
package com.zallevex.firetv.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.connectsdk.core.TextInputStatusInfo;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.zallevex.firetv.BaseActivity;
import com.zallevex.firetv.R;
import com.zallevex.firetv.tools.AnalyticsEvents;
import com.zallevex.firetv.tools.AppUtils;
import com.zallevex.firetv.tools.AudioRecorder;
import com.zallevex.firetv.tools.DialogHelper;
import com.zallevex.firetv.tools.Logger;
import com.zallevex.firetv.tools.PreferenceController;
import com.zallevex.firetv.tools.RemoteConfigHelper;

import java.util.ArrayList;
import java.util.List;

import adstandin.InterstitialAdStandIn;
import app.airplay.DeviceService;
import app.interaction.AppListFragment;
import app.interaction.InteractionFragment;
import app.interaction.RemoteControlFragment;
import app.interaction.SettingsFragment;
import billing.AccountManager;
import capability.TextInputControl;
import command.ServiceError;
import device.RemoteDevice;
import model.ListEntry;

/**
 * The launcher: welcome on first launch, then the list of discovered TVs; picking one connects
 * it (asking for a PIN when its service needs pairing), and the nav bar then switches between the
 * remote, apps, touchpad and settings screens of the connected TV.
 */
public class NavigationActivity extends BaseActivity implements DiscoveryManagerListener, FaqSource,
        DeviceService.DeviceServiceListener {

    /**
     * Discovered TVs in arrival order, without duplicates; the device list shows this very list,
     * so changes appear after refreshDeviceList.
     */
    private final List<ListEntry> devices = new ArrayList<>();
    /**
     * The TV picked last, whose services report to this activity; null before a pick and after a
     * disconnect or a failed pairing.
     */
    private RemoteDevice connectingDevice;
    /**
     * Set only when a service of connectingDevice reports success, so it is either null or the
     * same object as connectingDevice; showScreen and the power button act on it.
     */
    private RemoteDevice connectedDevice;
    /**
     * The device list on screen, or null while a device screen replaces it, so discovery refreshes
     * reach only a visible list.
     */
    private FaqFragment deviceList;
    /**
     * Kept to avoid opening a second text dialog and to close it on disconnect.
     */
    private AlertDialog textDialog;
    /**
     * The first-screen pairing prompt; closed on success or when any failure is shown.
     */
    private AlertDialog promptDialog;
    /**
     * True from a pairing request until it succeeds or fails; onError uses it to tell a failed
     * pairing from a lost connection.
     */
    private boolean pairing;
    /** A failure of the connecting device's attempt was shown; its disconnect then shows none. */
    private boolean failureShown;

    /**
     * One listener object serves every subscription, so each screen switch reuses the same
     * callbacks.
     */
    private final TextInputControl.TextInputStatusListener textInputListener = new TextInputControl.TextInputStatusListener() {
        @Override
        public void onSuccess(TextInputStatusInfo info) {
            onTextInputStatus(info);
        }

        @Override
        public void onError(ServiceError error) {
            Logger.logDebug("text input status: " + error.getMessage());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
        findViewById(R.id.nav_remote).setOnClickListener(v -> showRemote());
        findViewById(R.id.nav_apps).setOnClickListener(v -> showScreen(AppListFragment.newInstance(), v));
        findViewById(R.id.nav_touchpad).setOnClickListener(v -> showScreen(InteractionFragment.newInstance(), v));
        findViewById(R.id.nav_settings).setOnClickListener(v -> showScreen(SettingsFragment.newInstance(), v));
        findViewById(R.id.nav_power).setOnClickListener(v -> AppUtils.powerOffDevice(this, connectedDevice));
        // Hidden until a device screen shows; showDeviceList hides it again.
        findViewById(R.id.nav_bar).setVisibility(View.GONE);
        // The session ad counters restart with each creation of this activity.
        PreferenceController.resetSessionAds();
        if (PreferenceController.isAppFirstLaunch()) {
            WelcomeFragment welcome = WelcomeFragment.newInstance(this::onWelcomeDone);
            setScreen(welcome);
            // the guide runs one full entrance cycle (four steps), then the continue button shows
            findViewById(R.id.fragment_container).postDelayed(welcome::animateIn,
                    4 * (AppUtils.shortAnimDurationMs + AppUtils.longAnimDurationMs));
        } else {
            showDeviceList();
        }
        countUseForRating();
    }

    /**
     * Counts this start; once Remote Config's days (since the first counted start, kept in the
     * prefs as a day number) and uses are reached, asks for a rating until it is given or declined.
     */
    private void countUseForRating() {
        // Whole days since the epoch, at 86,400,000 ms each; a start 1.5 days after the epoch
        // gives day 1.
        int today = (int) (System.currentTimeMillis() / 86_400_000L);
        // The stored first day, or today on the very first call, which the next lines then store;
        // the use count likewise reaches 1 on the first start.
        int firstDay = PreferenceController.getInt("rate_first_day", today);
        int uses = PreferenceController.getInt("rate_uses", 0) + 1;
        PreferenceController.putInt("rate_first_day", firstDay);
        PreferenceController.putInt("rate_uses", uses);
        // Example: with 3 uses and 2 days required, and a first start on day 100, the prompt first
        // shows on the third start if it falls on day 102 or later.
        if (!RemoteConfigHelper.isRateEnabled() || PreferenceController.getBoolean("rate_done", false)
                || uses < RemoteConfigHelper.getRateUsesUntilPrompt()
                || today - firstDay < RemoteConfigHelper.getRateDaysUntilPrompt()) {
            return;
        }
        AnalyticsEvents.logRateAlertDisplayed();
        new AlertDialog.Builder(this).setMessage(R.string.rate_prompt)
                .setPositiveButton(R.string.settings_rate, (d, w) -> {
                    AnalyticsEvents.logRateAccept();
                    // Either answer sets rate_done, which stops all later prompts.
                    PreferenceController.putBoolean("rate_done", true);
                    AppUtils.rateApp(this);
                })
                .setNegativeButton(R.string.rate_no, (d, w) -> {
                    AnalyticsEvents.logRateDecline();
                    PreferenceController.putBoolean("rate_done", true);
                })
                .setNeutralButton(R.string.rate_later, (d, w) -> {
                    AnalyticsEvents.logRateRemindLater();
                    // Later restarts both counts from this day, so the full number of days and
                    // uses must pass again.
                    PreferenceController.putInt("rate_first_day", today);
                    PreferenceController.putInt("rate_uses", 0);
                })
                .show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Discovery runs only while the activity is visible; onStop stops it.
        startDiscovery(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopDiscovery(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AudioRecorder.destroyInstance();
    }

    private void onWelcomeDone() {
        // Cleared before the list shows, so the welcome appears on no later launch.
        PreferenceController.setAppFirstLaunch(false);
        showDeviceList();
    }

    private void setScreen(Fragment fragment) {
        // commitNow applies the replacement at once instead of queuing it, so the new screen is in
        // place when the call returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitNow();
    }

    private void showDeviceList() {
        findViewById(R.id.nav_bar).setVisibility(View.GONE);
        // A new FaqFragment each time, with this activity as its source of devices.
        deviceList = FaqFragment.newInstance(this);
        setScreen(deviceList);
    }

    private void showRemote() {
        showScreen(RemoteControlFragment.newInstance(), findViewById(R.id.nav_remote));
    }

    /** One of the connected TV's screens; the TV's keyboard state is checked on each switch. */
    private void showScreen(Fragment fragment, View navButton) {
        // Nav clicks do nothing until a TV is connected.
        if (connectedDevice == null) {
            return;
        }
        int id = navButton.getId();
        if (id == R.id.nav_remote) {
            AnalyticsEvents.logRemoteScreen();
        } else if (id == R.id.nav_apps) {
            AnalyticsEvents.logAppsScreen();
        } else if (id == R.id.nav_touchpad) {
            AnalyticsEvents.logInteractionScreen();
        } else {
            // Covers the settings button and any other button.
            AnalyticsEvents.logSettingsScreen();
        }
        findViewById(R.id.nav_bar).setVisibility(View.VISIBLE);
        // The list is being replaced, so discovery stops refreshing it.
        deviceList = null;
        setScreen(fragment);
        // Subscribes again on every switch, with the same listener.
        watchTextInput();
    }

    /** The connected TV, or null. */
    public RemoteDevice getConnectedDevice() {
        return connectedDevice;
    }

    /** Premium: connects billing if it is not yet, and opens the store. */
    public void startDeferredInit() {
        // init runs unless billing is ready and a subscription is confirmed, so a user without a
        // subscription has ownership read again.
        if (!AccountManager.getInstance().isInitialized()) {
            AccountManager.getInstance().init();
        }
        // The store is found by its tag, so a second call while it is open adds no second copy.
        if (getSupportFragmentManager().findFragmentByTag(StoreFragment.TAG) != null) {
            return;
        }
        StoreFragment.newInstance(true, true, false, this::onStoreDismissed)
                .show(getSupportFragmentManager(), StoreFragment.TAG);
    }

    private void onStoreDismissed() {
        Logger.logDebug("store closed, signed in: " + AccountManager.getInstance().isSignedIn());
    }

    /** An interstitial when Remote Config's pacing allows one; it is counted once shown. */
    public void showInterstitialAd() {
        // The daily counters reset first, so pacing is checked against today's counts.
        PreferenceController.resetDailyAdsIfNewDay();
        if (!RemoteConfigHelper.shouldShowAd()) {
            return;
        }
        AnalyticsEvents.logAdTryPresent();
        InterstitialAdStandIn.show(this, new InterstitialAdStandIn.Listener() {
            @Override
            public void onShown() {
                // The counters rise only in onShown, so an ad that never shows uses none of the
                // allowance.
                RemoteConfigHelper.markAdShown();
                PreferenceController.incrementAdsPerDay();
                PreferenceController.incrementAdsPerSession();
            }

            @Override
            public void onDismissed() {
                AnalyticsEvents.logAdDismiss();
            }
        });
    }

    // FaqSource: the discovered TVs; picking one connects it

    @Override
    public List<ListEntry> getItems() {
        // The live list, not a copy, so the list fragment sees discovery's changes once refreshed.
        return devices;
    }

    @Override
    public void select(ListEntry item) {
        // The earlier pick stops reporting here, so its late callbacks cannot change the new
        // attempt.
        if (connectingDevice != null) {
            connectingDevice.setListener(null);
        }
        // Items come only from onDeviceAdded, so each is a RemoteDevice.
        connectingDevice = (RemoteDevice) item;
        // Reset for each attempt, so this attempt's failure can show once.
        failureShown = false;
        connectingDevice.setListener(this);
        connectingDevice.connect();
    }

    private void refreshDeviceList() {
        if (deviceList != null) {
            deviceList.refresh();
        }
    }

    // DiscoveryManagerListener

    @Override
    public void onDeviceAdded(DiscoveryManager manager, RemoteDevice device) {
        // A device announced again is not added twice, but the list still refreshes.
        if (!devices.contains(device)) {
            devices.add(device);
        }
        refreshDeviceList();
    }

    @Override
    public void onDeviceUpdated(DiscoveryManager manager, RemoteDevice device) {
        refreshDeviceList();
    }

    @Override
    public void onDeviceRemoved(DiscoveryManager manager, RemoteDevice device) {
        devices.remove(device);
        refreshDeviceList();
    }

    @Override
    public void onDiscoveryFailed(DiscoveryManager manager, ServiceError error) {
        Logger.logDebug("discovery failed: " + error.getMessage());
    }

    // DeviceServiceListener of the picked TV

    private boolean isOfConnectingDevice(DeviceService service) {
        // A service counts only if it belongs to the picked device, so callbacks from other
        // devices' services are ignored.
        return connectingDevice != null && connectingDevice.getServices().contains(service);
    }

    @Override
    public void onConnectionSuccess(DeviceService service) {
        // A device with several services may report success more than once; only the first report
        // switches to the remote.
        if (!isOfConnectingDevice(service) || connectedDevice == connectingDevice) {
            return;
        }
        if (pairing) {
            pairing = false;
            AnalyticsEvents.logPairingSucceeded();
        }
        connectedDevice = connectingDevice;
        // Closes the first-screen prompt once pairing on the TV has finished.
        if (promptDialog != null) {
            promptDialog.dismiss();
        }
        showRemote();
    }

    @Override
    public void onDisconnect(DeviceService service, Error error) {
        if (!isOfConnectingDevice(service)) {
            return;
        }
        // A message shows only if the device never connected and none was shown for this attempt,
        // so a failure followed by a disconnect gives one dialog.
        if (connectedDevice == null && !failureShown) {
            showFailure(getString(R.string.connection_failed, connectingDevice.getName()), error);
        }
        // Clears both devices, so the nav buttons and power do nothing until the next connection.
        connectingDevice.setListener(null);
        connectingDevice = null;
        connectedDevice = null;
        if (textDialog != null) {
            textDialog.dismiss();
        }
        showDeviceList();
    }

    @Override
    public void onConnectionFailure(DeviceService service, Error error) {
        if (!isOfConnectingDevice(service)) {
            return;
        }
        // showFailure sets failureShown, so a disconnect that follows adds no second message.
        showFailure(getString(R.string.connection_failed, connectingDevice.getName()), error);
    }

    @Override
    public void onPairingRequired(DeviceService service, DeviceService.PairingType pairingType, Object pairingData) {
        // Set for any pairing type; NONE shows nothing.
        pairing = true;
        if (pairingType == DeviceService.PairingType.PIN_CODE) {
            AnalyticsEvents.logPairingPinDisplayed();
            // The PIN dialog answers this very service.
            showPinDialog(service);
        } else if (pairingType == DeviceService.PairingType.FIRST_SCREEN) {
            // Kept so that success or a failure can close it.
            promptDialog = DialogHelper.showMessageDialog(this, getString(R.string.pairing_first_screen));
        }
    }

    @Override
    public void onPairingFailed(DeviceService service, Error error) {
        pairing = false;
        AnalyticsEvents.logPairingFailed();
        // The device name when the service belongs to the picked TV, else the service's IP
        // address.
        String name = isOfConnectingDevice(service) ? connectingDevice.getName() : service.getServiceDescription().getIpAddress();
        showFailure(getString(R.string.pairing_failed, name), error);
    }

    @Override
    public void onError(DeviceService service, Error error) {
        Logger.logDebug("service error: " + (error != null ? error.getMessage() : null));
        // Google TV reports a wrong PIN and a remote lost to an error only here
        if (pairing && connectedDevice == null && isOfConnectingDevice(service)) {
            // A pairing attempt of the picked TV that has not yet connected ends as a pairing
            // failure and drops the pick.
            onPairingFailed(service, error);
            connectingDevice.setListener(null);
            connectingDevice = null;
        } else {
            // Every other error counts as a disconnect, which ignores services of other devices.
            onDisconnect(service, error);
        }
    }

    private void showFailure(String message, Error error) {
        // Set first, so onDisconnect knows a message was already shown.
        failureShown = true;
        if (promptDialog != null) {
            promptDialog.dismiss();
        }
        if (error != null && error.getMessage() != null) {
            // The error's message, when there is one, follows the text after a colon and a space.
            message += ": " + error.getMessage();
        }
        DialogHelper.showMessageDialog(this, message);
    }

    /** The text-input dialog's layout, asking for the PIN that the TV shows. */
    private void showPinDialog(DeviceService service) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_text_input, null);
        EditText pinInput = view.findViewById(R.id.text_input);
        pinInput.setHint(R.string.pairing_pin_hint);
        // letters too: Google TV shows a hex PIN
        pinInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // Not cancelable, so neither back nor an outside tap closes it; only confirm or cancel do,
        // and both answer the service.
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).setCancelable(false).create();
        // A transparent window lets the layout's own background show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        view.findViewById(R.id.confirm_button).setOnClickListener(v -> {
            dialog.dismiss();
            // The text is sent as typed; an empty field sends an empty key.
            service.sendPairingKey(pinInput.getText().toString());
        });
        view.findViewById(R.id.cancel_button).setOnClickListener(v -> {
            dialog.dismiss();
            service.cancelPairing();
        });
        dialog.show();
        // Focus is requested after show, so typing can start at once.
        pinInput.requestFocus();
    }

    /** Asks the connected TV to report its keyboard; when it is open, the text dialog shows. */
    private void watchTextInput() {
        // Called only from showScreen after its null check, so connectedDevice is set; a TV
        // without the capability is not watched.
        TextInputControl textInput = connectedDevice.getCapability(TextInputControl.class);
        if (textInput != null) {
            textInput.subscribeTextInputStatus(textInputListener);
        }
    }

    private void onTextInputStatus(TextInputStatusInfo info) {
        // Opens only for a visible keyboard, with a device connected, the activity not finishing
        // and no text dialog already showing.
        if (connectedDevice == null || isFinishing()
                || info.getStatus() != TextInputStatusInfo.TextInputKeyboardStatus.VISIBLE
                || (textDialog != null && textDialog.isShowing())) {
            return;
        }
        // Stored so that a later status skips it and a disconnect closes it.
        textDialog = DialogHelper.showInputDialog(this, connectedDevice, null);
    }
}
