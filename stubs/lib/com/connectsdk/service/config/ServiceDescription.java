// Stand-in for the device SDK's discovery record (com.connectsdk.service.config.ServiceDescription), written from its callers.
package com.connectsdk.service.config;

/**
 * One service found on the network: where it answers and what the device says about itself.
 */
public class ServiceDescription {
    /**
     * The Connect SDK's description also holds the manufacturer, version, location XML, response
     * headers and last detection time.
     */
    private String UUID;
    private String serviceID;
    private String ipAddress;
    private int port;
    private String friendlyName;
    private String modelName;

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    /** Id of the DiscoveryFilter that matched (e.g. "FireTV"). */
    public String getServiceID() {
        return serviceID;
    }

    public void setServiceID(String serviceID) {
        this.serviceID = serviceID;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }
}
