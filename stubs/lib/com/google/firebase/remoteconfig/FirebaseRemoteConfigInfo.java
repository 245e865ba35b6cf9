// Stand-in for Remote Config's state record (com.google.firebase.remoteconfig.FirebaseRemoteConfigInfo),
// part of the Remote Config stand-in.
package com.google.firebase.remoteconfig;

/**
 * What getFetchTimeMillis reports: -1 until a fetch succeeds, which never happens here.
 */
public class FirebaseRemoteConfigInfo {
    /**
     * The library's info also reports the last fetch status.
     */
    private final long fetchTimeMillis;

    FirebaseRemoteConfigInfo(long fetchTimeMillis) {
        this.fetchTimeMillis = fetchTimeMillis;
    }

    public long getFetchTimeMillis() {
        return fetchTimeMillis;
    }
}
