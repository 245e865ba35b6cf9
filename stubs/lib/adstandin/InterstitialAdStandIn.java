// Stand-in for an interstitial ad network SDK (the code names none, and none is served). It shows
// nothing real: show() logs that an ad would appear, reports it shown, and reports it dismissed
// at once, on the main thread.
package adstandin;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAdStandIn {

    /** The ad's life, as an ad SDK reports it. */
    public interface Listener {
        void onShown();

        void onDismissed();
    }

    public static void show(Activity activity, Listener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            Log.i("AdStandIn", "interstitial shown (stand-in, nothing displayed) over " + activity.getClass().getSimpleName());
            listener.onShown();
            listener.onDismissed();
        });
    }
}
