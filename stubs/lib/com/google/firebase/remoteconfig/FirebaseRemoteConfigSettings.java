// Stand-in for Remote Config's settings (com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings),
// part of the Remote Config stand-in.
package com.google.firebase.remoteconfig;

/**
 * Settings handed to Remote Config before its first fetch. The app sets none of its own, so the
 * builder only makes the default settings.
 */
public class FirebaseRemoteConfigSettings {

    private FirebaseRemoteConfigSettings() {
    }

    /**
     * Offers no fetch interval or timeout, unlike the library.
     */
    public static class Builder {
        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
