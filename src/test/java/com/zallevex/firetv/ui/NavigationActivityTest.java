/*
 * Drives NavigationActivity through Robolectric against the TVs that StandInTvs starts, the way a
 * user would. A Ui helper taps, types, swipes and describes the screen as text, and each TV
 * records what it receives so a test can await a command string. Tests cover the welcome and help
 * screens, PIN pairing, remote keys and interstitial pacing, the apps grid and touchpad behind the
 * store gate, the rate prompt and pairing every other listed TV. tearDown resets the billing,
 * account and audio source that tests change. Tests that skip the welcome set first launch
 * themselves.
 */
package com.zallevex.firetv.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zallevex.firetv.tools.AudioRecorder;
import com.zallevex.firetv.tools.PreferenceController;
import com.zallevex.firetv.tools.RemoteConfigHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.concurrent.locks.LockSupport;

import billing.AccountManager;
import billingstandin.BillingStandIn;
import host.StandInTvs;
import host.Ui;

/** The app from its launcher against the stand-in TVs, driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class NavigationActivityTest {
    private StandInTvs tvs;
    private ActivityController<NavigationActivity> app;
    private Ui ui;

    @Before
    public void setUp() throws Exception {
        tvs = StandInTvs.start();
    }

    /**
     * Paid state goes back to false and the account manager re-inits, so the next test starts
     * behind the gate. The activity is torn down before the TVs close.
     */
    @After
    public void tearDown() {
        BillingStandIn.getInstance().setPaid(false);
        AccountManager.getInstance().init();
        ShadowAudioRecord.clearSource();
        if (app != null) {
            app.pause().stop().destroy();
        }
        if (tvs != null) {
            tvs.close();
        }
    }

    /**
     * setup runs the activity through create, start and resume. A new Ui wraps each instance, so
     * start must be called again after the old activity is destroyed.
     */
    private void start() {
        app = Robolectric.buildActivity(NavigationActivity.class).setup();
        ui = new Ui(app.get());
    }

    /**
     * Waits up to 5 seconds for tvs.fireTv to record command, which doubles as the assertion
     * message.
     */
    private void await(String command) throws InterruptedException {
        assertTrue(command, tvs.fireTv.await(command, 5000));
    }

    private boolean shows(String text) {
        return ui.until(() -> ui.describe().contains(text), 5000);
    }

    /** Picks the TV from the device list once all six stand-ins are listed. */
    private void pick(String name) {
        // Waiting for all six items keeps a pick from landing on a list that discovery is still
        // filling.
        assertTrue(ui.until(() -> app.get().getItems().size() == 6, 5000));
        ui.pick(name);
    }

    /** The device list, pick the Fire TV, the PIN it shows, then the remote. */
    private void connect() throws Exception {
        pick("Living Room Fire TV");
        assertTrue(shows("text_input: [PIN shown on the TV]"));
        ui.type(tvs.fireTv.getPin());
        ui.tap("confirm_button");
        assertTrue(shows("screen: RemoteControlFragment"));
    }

    /**
     * settle lets the fragment transaction that opens or closes the store run before the lookup by
     * tag.
     */
    private boolean storeOpen() {
        ui.settle();
        return app.get().getSupportFragmentManager().findFragmentByTag(StoreFragment.TAG) != null;
    }

    /**
     * The account manager is re-initialized after the billing change so the paid state takes
     * effect.
     */
    private void pay() {
        BillingStandIn.getInstance().setPaid(true);
        AccountManager.getInstance().init();
    }

    @Test
    public void welcomeOnceThenDevicePinPairingAndRemoteKeys() throws Exception {
        start();
        // The first start shows the welcome screen. Continue clears the first-launch flag and
        // leads to the help steps.
        assertTrue(shows("screen: WelcomeFragment\n  main_button: Continue"));
        ui.tap("main_button");
        assertFalse(PreferenceController.isAppFirstLaunch());
        // the help's steps: the part after the "**" marker is bold, the marker is gone
        TextView step = (TextView) ui.find("faq_step_1");
        StyleSpan[] bold = ((Spanned) step.getText()).getSpans(0, step.length(), StyleSpan.class);
        assertEquals("Connect the phone and the TV to the same Wi-Fi network", step.getText().toString());
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        assertEquals(step.getText().toString().indexOf("same"), ((Spanned) step.getText()).getSpanStart(bold[0]));

        // a wrong PIN fails with a message; picking again pairs
        pick("Living Room Fire TV");
        assertTrue(ui.picked().contains("item_subtitle: AFTMM - 127.0.0.11"));
        assertTrue(shows("text_input: [PIN shown on the TV]"));
        // Types a PIN that surely differs from the one shown: 0000, unless that is the real PIN,
        // then 1111.
        ui.type("0000".equals(tvs.fireTv.getPin()) ? "1111" : "0000");
        ui.tap("confirm_button");
        assertTrue(shows("message_text: Pairing with Living Room Fire TV failed"));
        ui.tap("confirm_button");
        connect();

        ui.tap("button_up");
        await("key dpad_up");
        // A 700 ms hold sends the key as a keyDown then a keyUp rather than a single key command.
        ui.hold("button_volume_up", 700);
        await("key volume_up keyDown");
        await("key volume_up keyUp");
        // OK may bring an interstitial: once the first minute is over, then not again for two
        RemoteConfigHelper.firstLaunchTime = System.currentTimeMillis() - 61_000L;
        RemoteConfigHelper.lastAdShownTime = 0;
        ui.tap("button_ok");
        await("key select");
        ui.tap("button_ok");
        await("key select");
        // Splitting the new UI output on the ad line counts its occurrences: one occurrence gives
        // two parts, so length minus one is 1.
        assertEquals(1, ui.news().split("ad: interstitial shown").length - 1);
        assertEquals(1, PreferenceController.getInt("ads_count_per_session", 0));
        ui.tap("button_rewind");
        await("media scan back");

        // remembered: a new start goes straight to the device list
        app.pause().stop().destroy();
        start();
        assertTrue(ui.describe().contains("screen: FaqFragment"));
    }

    @Test
    public void appsLaunchBehindTheGateAndSettingsDisconnect() throws Exception {
        PreferenceController.setAppFirstLaunch(false);
        start();
        connect();
        ui.tap("nav_apps");
        assertTrue(shows("row 0 app_name: Netflix"));
        RecyclerView grid = (RecyclerView) ui.find("recycler_apps");
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // While unpaid, picking the first app opens the store instead of launching it; back_button
        // closes it again.
        ui.pick(0);
        assertTrue(storeOpen());
        ui.tap("back_button");
        assertFalse(storeOpen());

        pay();
        ui.pick(1);
        await("launch com.hulu.plus");
        ui.tap("nav_power");
        await("key sleep");

        ui.tap("nav_settings");
        // Reads the haptic setting with its default of true, so the check holds whichever way an
        // earlier test left it.
        boolean haptics = PreferenceController.getBoolean("IS_HAPTIC_ON", true);
        ui.tap("row_haptic");
        assertEquals(!haptics, PreferenceController.getBoolean("IS_HAPTIC_ON", true));
        // Disconnecting returns to the help screen and leaves the activity with no connected
        // device.
        ui.tap("button_disconnect");
        assertTrue(shows("screen: FaqFragment"));
        assertNull(app.get().getConnectedDevice());
    }

    @Test
    public void touchpadBehindTheGateThenSwipesTapTypingAndTheTextDialog() throws Exception {
        PreferenceController.setAppFirstLaunch(false);
        start();
        connect();
        ui.tap("nav_touchpad");
        // While unpaid, the first tap on the touch area opens the store; the system back closes
        // it.
        ui.tap("touch_area");
        assertTrue(storeOpen());
        ui.back();
        assertFalse(storeOpen());

        pay();
        // Each pair is a swipe direction and the key command the TV must receive for it.
        String[][] swipes = {{"up", "dpad_up"}, {"down", "dpad_down"}, {"left", "dpad_left"}, {"right", "dpad_right"}};
        for (String[] swipe : swipes) {
            ui.swipe("touch_area", swipe[0]);
            await("key " + swipe[1]);
        }
        ui.tap("touch_area");
        await("key select");
        // the mic: the recorder's audio goes over the voice socket between start and stop
        pacedMicrophone();
        ui.tap("mic_button");
        await("voice start");
        // Audio bytes reaching the TV show the recorder is streaming. Another 900 ms keeps it
        // running before the mic is tapped off.
        assertTrue(ui.until(() -> tvs.fireTv.getVoiceBytes() > 0, 5000));
        ui.run(900);
        ui.tap("mic_button");
        await("voice stop");
        ui.tap("keyboard_button");
        ui.type("h");
        await("text h");
        ui.type("i");
        await("text i");

        // the TV's keyboard now holds text: the next screen asks for text to send
        ui.tap("nav_remote");
        // The remote screen asks for text in a dialog, and the typed text goes to the TV as one
        // text command.
        assertTrue(shows("text_input: [Text for the TV]"));
        ui.type("there");
        ui.tap("confirm_button");
        await("text there");
        assertNotNull(app.get().getConnectedDevice());
    }

    @Test
    public void aCancelledHoldReleasesTheKeyAndTheTouchpadSendsOnlyWhatTheUserDid() throws Exception {
        PreferenceController.setAppFirstLaunch(false);
        start();
        connect();
        // a hold that the system cancels (as when a scrolling parent takes the touch) lets the key go
        View up = ui.find("button_up");
        // A raw DOWN then CANCEL with no UP: the key must still get its keyUp and the button must
        // not stay pressed.
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ui.run(700);
        up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        await("key dpad_up keyDown");
        await("key dpad_up keyUp");
        assertFalse(up.isPressed());

        pay();
        ui.tap("nav_touchpad");
        pacedMicrophone();
        // the mic, then back before the TV has accepted the voice session: nothing records
        ui.find("mic_button").performClick();
        ui.find("back_button").performClick();
        assertFalse(ui.until(() -> AudioRecorder.getInstance().isRecording(), 1000));
        // a delete key on a field that holds text deletes one character on the TV
        ui.tap("keyboard_button");
        ui.type("ab");
        // Typing "ab" sends each character, so awaiting "b" means both have reached the TV.
        await("text b");
        View field = ui.find("input_field");
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        ui.run(500);
        // One DEL down and up must send exactly one backspace, not one per event.
        assertEquals(1, tvs.fireTv.received().stream().filter("key backspace"::equals).count());
    }

    /** Grants the mic; Robolectric's microphone then gives silence, paced as a real one fills its buffer. */
    private void pacedMicrophone() {
        shadowOf(app.get().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Sleeps 20 ms per read and reports the whole buffer filled, so audio arrives at a
                // steady rate with no hardware.
                LockSupport.parkNanos(20_000_000L);
                return size;
            }
        });
    }

    /** Restarts the app with the rate prompt's counters one use short of the defaults (5 uses, 3 days). */
    private AlertDialog restart(int daysAgo) {
        // Stores the first-use day as days since the epoch, daysAgo before today. With four uses
        // stored, the next start is the fifth.
        PreferenceController.putInt("rate_first_day", (int) (System.currentTimeMillis() / 86_400_000L) - daysAgo);
        PreferenceController.putInt("rate_uses", 4);
        if (app != null) {
            app.pause().stop().destroy();
        }
        start();
        return ui.describe().contains("A rating in the store helps") ? (AlertDialog) ui.dialog() : null;
    }

    private void answer(AlertDialog prompt, int button) {
        prompt.getButton(button).performClick();
        ui.run(20);
    }

    @Test
    public void ratePromptOnceUsesAndDaysAreReachedThenLaterNoOrRate() {
        PreferenceController.setAppFirstLaunch(false);
        assertNull(restart(2));
        // Later resets the use count to 0, and the next restart still prompts. No stops the
        // prompt, so the restart after it shows none.
        answer(restart(3), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, PreferenceController.getInt("rate_uses", -1));
        answer(restart(3), DialogInterface.BUTTON_NEGATIVE);
        assertNull(restart(3));

        // Removing rate_done re-arms the prompt that No turned off.
        PreferenceController.getPrefs().edit().remove("rate_done").commit();
        answer(restart(3), DialogInterface.BUTTON_POSITIVE);
        // Rate opens the app's store page through a market URI, and afterwards the prompt stays
        // off.
        assertEquals("market://details?id=com.zallevex.firetv", shadowOf(app.get()).getNextStartedActivity().getDataString());
        assertNull(restart(3));
    }

    /**
     * Lets the per-TV await methods of different types sit in one array, matched by index to
     * cases.
     */
    private interface Received {
        boolean await(String message, long millis) throws InterruptedException;
    }

    @Test
    public void everyOtherTvFromTheListPairsAsItAsksThenTakesKeysAndDisconnects() throws Exception {
        PreferenceController.setAppFirstLaunch(false);
        start();
        // a wrong PIN shows one message: Google TV reports it through onError, Apple TV (MRP) as a pairing failure and a disconnect
        for (String[] tv : new String[][]{{"Kitchen Google TV", "000000"}, {"Lounge Apple TV", "0000"}}) {
            pick(tv[0]);
            assertTrue(shows("text_input: [PIN shown on the TV]"));
            // tvs.shownPin gives the PIN the picked TV displays. If the fixed wrong PIN happens to
            // match it, its zeros become ones.
            ui.type(tv[1].equals(tvs.shownPin(ui.picked())) ? tv[1].replace('0', '1') : tv[1]);
            ui.tap("confirm_button");
            assertTrue(shows("message_text: Pairing with " + tv[0] + " failed"));
            ui.settle();
            ui.tap("confirm_button");
            assertNull(tv[0], ui.dialog());
        }

        // name, address in the details, pairing, what the stand-in gets for button_up
        String[][] cases = {{"Den Roku", "127.0.0.12", "", "key Up"}, {"Bedroom Samsung", "127.0.0.13", "allow", "Click KEY_UP"},
                {"Office BRAVIA", "127.0.0.14", "PIN", "key Up"}, {"Kitchen Google TV", "127.0.0.15", "PIN", "key KEYCODE_DPAD_UP SHORT"},
                {"Lounge Apple TV", "127.0.0.16", "PIN", "key KEY_UP up"}};
        // The order matches cases: each TV's own await checks what it received for button_up.
        Received[] received = {tvs.roku::await, tvs.samsung::await, tvs.sony::await, tvs.googleTv::await, tvs.appleTv::await};
        for (int i = 0; i < cases.length; i++) {
            String[] tv = cases[i];
            pick(tv[0]);
            assertTrue(ui.picked(), ui.picked().contains(" - " + tv[1]));
            // The third column picks the pairing step: a PIN to type, an accept on the TV, or
            // nothing.
            if (tv[2].equals("PIN")) {
                assertTrue(tv[0], shows("text_input: [PIN shown on the TV]"));
                ui.type(tvs.shownPin(ui.picked()));
                ui.tap("confirm_button");
            } else if (tv[2].equals("allow")) {
                // the app asks to accept on the TV unless it holds a token (an earlier test's) the TV no longer knows
                assertTrue(tvs.samsung.await("prompt Fire TV Remote", 5000));
                tvs.samsung.allow();
            }
            assertTrue(tv[0], shows("screen: RemoteControlFragment"));
            ui.tap("button_up");
            assertTrue(tv[0], received[i].await(tv[3], 5000));
            if (tv[1].equals("127.0.0.15")) {
                // Google TV's catalog names no app: the cells show the ids
                ui.tap("nav_apps");
                assertTrue(shows("row 0 app_name: com.netflix.ninja"));
            }
            ui.tap("nav_settings");
            ui.tap("button_disconnect");
            assertTrue(tv[0], shows("screen: FaqFragment"));
        }
    }
}
