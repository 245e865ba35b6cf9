/*
 * Host driver (not app code): starts the stand-in TVs and the app (FireTVApplication and its
 * launcher, NavigationActivity) in Robolectric, then reads one user action per line from standard
 * input and prints what the screen shows after each:
 *   tap <viewId> | hold <viewId> <ms> | type <text> | pick <row or text> | swipe <viewId> up|down|left|right
 *   | back | wait <ms> | shot <file.png> | print
 *   | type-pin (types the PIN that the picked stand-in TV shows, as a user reads it off the TV)
 *   | tv-allow | tv-deny (the user answers the stand-in Samsung's on-TV prompt to allow the app)
 * The stand-in TVs print what they receive.
 */
package host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import com.zallevex.firetv.ui.NavigationActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppSession {
    @Test
    public void run() throws Exception {
        try (StandInTvs tvs = StandInTvs.start()) {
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
                }
                try {
                    if (!ui.perform(line)) {
                        System.out.println("unknown action; use tap, hold, type, type-pin, tv-allow, tv-deny, pick, swipe, back, wait, shot or print");
                    }
                } catch (RuntimeException e) {
                    System.out.println("could not: " + e.getMessage());
                }
                System.out.print(ui.describe() + ui.news());
            }
            app.pause().stop().destroy();
        }
    }
}
