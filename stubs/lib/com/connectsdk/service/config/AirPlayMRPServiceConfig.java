// Stand-in for the device SDK's AirPlayMRP config (com.connectsdk.service.config.AirPlayMRPServiceConfig), written from its callers.
package com.connectsdk.service.config;

public class AirPlayMRPServiceConfig extends AirPlayServiceConfig {
    public AirPlayMRPServiceConfig(String serviceUUID) {
        super(serviceUUID);
    }
}
