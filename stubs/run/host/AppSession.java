/*
 * Host driver (not app code): starts the stand-in TVs and the app (FireTVApplication and its
 * launcher, NavigationActivity) in Robolectric, then reads one user action per line from standard
 * input and prints what the screen shows after each:
 *   tap <viewId> | hold <viewId> <ms> | type <text> | pick <row> | swipe <viewId> up|down|left|right
 *   | back | wait <ms> | shot <file.png> | print
 *   | type-pin (types the PIN that a stand-in TV shows, as a user reads it off the TV)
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
                if (line.trim().equals("type-pin")) {
                    line = "type " + tvs.shownPin();
                }
                try {
                    if (!ui.perform(line)) {
                        System.out.println("unknown action; use tap, hold, type, pick, swipe, back, wait, shot or print");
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
