/*
 * Runs start-up work once the Application exists; its only step is the first-launch mark that the
 * ad timing uses.
 */
package startup;

import android.app.Application;

import com.zallevex.firetv.tools.RemoteConfigHelper;

/**
 * Start-up work that runs once per process, right after the application is created.
 */
public class StartupInitializer {

    public static void initialize(Application application) {
        // The ads' first interval counts from the start of the app.
        RemoteConfigHelper.markFirstLaunch();
    }
}
