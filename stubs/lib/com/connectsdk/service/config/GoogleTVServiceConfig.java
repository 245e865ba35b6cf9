// Stand-in for the device SDK's Google TV config (com.connectsdk.service.config.GoogleTVServiceConfig), written from its callers.
package com.connectsdk.service.config;

/**
 * Google TV: the pairing secret; present means paired.
 */
public class GoogleTVServiceConfig extends ServiceConfig {
    private byte[] secret;

    public GoogleTVServiceConfig(String serviceUUID) {
        super(serviceUUID);
    }

    public byte[] getSecret() {
        return secret;
    }

    public void setSecret(byte[] secret) {
        this.secret = secret;
        notifyUpdate();
    }
}
