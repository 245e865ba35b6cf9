// Stand-in for the device SDK's Apple TV pairing config (shared by the Companion and MRP configs), written from its callers.
package com.connectsdk.service.config;

/**
 * Apple TV pairing: own pairing id and Ed25519 seed, the TV's id (username) and public key.
 * null clears a value.
 */
public class AirPlayServiceConfig extends ServiceConfig {
    private byte[] pairingUUID;
    private byte[] username;
    private byte[] publicKey;
    private byte[] seed;

    public AirPlayServiceConfig(String serviceUUID) {
        super(serviceUUID);
    }

    public byte[] getPairingUUID() {
        return pairingUUID;
    }

    public void setPairingUUID(byte[] pairingUUID) {
        this.pairingUUID = pairingUUID;
        notifyUpdate();
    }

    public byte[] getUsername() {
        return username;
    }

    public void setUsername(byte[] username) {
        this.username = username;
        notifyUpdate();
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(byte[] publicKey) {
        this.publicKey = publicKey;
        notifyUpdate();
    }

    public byte[] getSeed() {
        return seed;
    }

    public void setSeed(byte[] seed) {
        this.seed = seed;
        notifyUpdate();
    }
}
