// Stand-in for the device SDK's AirPlayCompanion config (com.connectsdk.service.config.AirPlayCompanionServiceConfig), written from its callers.
package com.connectsdk.service.config;

public class AirPlayCompanionServiceConfig extends AirPlayServiceConfig {
    public AirPlayCompanionServiceConfig(String serviceUUID) {
        super(serviceUUID);
    }
}
