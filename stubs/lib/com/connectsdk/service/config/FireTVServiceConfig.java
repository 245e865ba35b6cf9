// Stand-in for the device SDK's Fire TV config (com.connectsdk.service.config.FireTVServiceConfig), written from its callers.
package com.connectsdk.service.config;

/**
 * Fire TV: the client token issued at PIN pairing (persisted) and the API key, which is a
 * setting: system property {@code firetv.apiKey}, placeholder default (no real key is known).
 */
public class FireTVServiceConfig extends ServiceConfig {
    public static final String API_KEY_PROPERTY = "firetv.apiKey";
    private String clientToken;

    public FireTVServiceConfig(String serviceUUID) {
        super(serviceUUID);
    }

    public String getAPIKey() {
        return System.getProperty(API_KEY_PROPERTY, "FIRETV_API_KEY_PLACEHOLDER");
    }

    public String getClientToken() {
        return clientToken;
    }

    public void setClientToken(String clientToken) {
        this.clientToken = clientToken;
        notifyUpdate();
    }

    public boolean isValidTokenKey() {
        return clientToken != null && !clientToken.isEmpty();
    }
}
