/*
 * Host driver (not app code): starts the stand-in TVs and the app (FireTVApplication and its
 * launcher, NavigationActivity) in Robolectric, then reads one user action per line from standard
 * input and prints what the screen shows after each:
 *   tap <viewId> | hold <viewId> <ms> | type <text> | pick <row or text> | swipe <viewId> up|down|left|right
 *   | back | wait <ms> | shot <file.png> | print
 *   | type-pin (types the PIN that the picked stand-in TV shows, as a user reads it off the TV)
 *   | tv-allow | tv-deny (the user answers the stand-in Samsung's on-TV prompt to allow the app)
 *   | tv-keyboard (the picked stand-in TV opens its on-screen keyboard)
 * The stand-in TVs print what they receive; "opens:" lines name the activities the app started
 * outside itself (the phone's browser, mail app, app store and settings).
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import com.zallevex.firetv.ui.NavigationActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppSession {
    @Test
    public void run() throws Exception {
        try (StandInTvs tvs = StandInTvs.start()) {
            installPhoneApps();
            ActivityController<NavigationActivity> app = Robolectric.buildActivity(NavigationActivity.class).setup();
            Ui ui = new Ui(app.get());
            ui.settle();
            System.out.print(ui.describe() + ui.news());
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                line = line.trim();
                if (line.equals("type-pin")) {
                    line = "type " + tvs.shownPin(ui.picked());
                } else if (line.equals("tv-allow")) {
                    tvs.samsung.allow();
                    line = "wait 1000";
                } else if (line.equals("tv-deny")) {
                    tvs.samsung.deny();
                    line = "wait 1000";
                } else if (line.equals("tv-keyboard")) {
                    // the Sony's keyboard state is polled every 3 s
                    line = tvs.openKeyboard(ui.picked()) ? "wait 3500" : "print";
                }
                try {
                    if (!ui.perform(line)) {
                        System.out.println("unknown action; use tap, hold, type, type-pin, tv-allow, tv-deny, tv-keyboard, pick, swipe, back, wait, shot or print");
                    }
                } catch (RuntimeException e) {
                    System.out.println("could not: " + e.getMessage());
                }
                System.out.print(ui.describe() + ui.news());
            }
            app.pause().stop().destroy();
        }
    }

    /** The phone's apps that the app hands on to (feedback and the store's links first check that one is there). */
    private static void installPhoneApps() throws Exception {
        ShadowPackageManager phone = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        String[][] apps = {{"browser", Intent.ACTION_VIEW, "http"}, {"browser", Intent.ACTION_VIEW, "https"},
                {"mail", Intent.ACTION_SENDTO, "mailto"}, {"store", Intent.ACTION_VIEW, "market"}};
        for (String[] app : apps) {
            ComponentName component = new ComponentName("phone." + app[0], "phone." + app[0] + ".Main");
            phone.addActivityIfNotPresent(component);
            IntentFilter filter = new IntentFilter(app[1]);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme(app[2]);
            phone.addIntentFilterForActivity(component, filter);
        }
    }
}
