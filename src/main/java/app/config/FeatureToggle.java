/*
 * A constant flag, set to false, read through a shared singleton.
 */
package app.config;

public final class FeatureToggle {
    public static final boolean ENABLED = false;
    public static final FeatureToggle INSTANCE = new FeatureToggle();

    public final boolean isEnabled() {
        return ENABLED;
    }
}
