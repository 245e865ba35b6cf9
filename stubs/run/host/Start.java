/*
 * Host driver (not app code): the start command's main. It runs host.AppSession (the app in
 * Robolectric, reading user actions from standard input) through JUnit, so Robolectric sets up
 * the Android environment as it does for the tests.
 */
package host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Exits with 0 only when the JUnit run of AppSession succeeds.
 */
public class Start {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(AppSession.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("the run failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
