// Stand-in for the device SDK's Samsung config (com.connectsdk.service.config.SamsungServiceConfig), written from its callers.
package com.connectsdk.service.config;

/**
 * Samsung: the pairing key and the session id/key of the PIN-series pairing.
 */
public class SamsungServiceConfig extends ServiceConfig {
    private String pairingKey;
    private String sessionID;
    private String sessionKey;

    public SamsungServiceConfig(String serviceUUID) {
        super(serviceUUID);
    }

    public String getPairingKey() {
        return pairingKey;
    }

    public void setPairingKey(String pairingKey) {
        this.pairingKey = pairingKey;
        notifyUpdate();
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
        notifyUpdate();
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
        notifyUpdate();
    }
}
