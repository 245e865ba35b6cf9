package config;

/**
 * Settings handed to Remote Config before its first fetch. The app sets none of its own, so the
 * builder only makes the default settings.
 */
public class RemoteConfigSettings {

    private RemoteConfigSettings() {
    }

    public static class Builder {
        public RemoteConfigSettings build() {
            return new RemoteConfigSettings();
        }
    }
}
