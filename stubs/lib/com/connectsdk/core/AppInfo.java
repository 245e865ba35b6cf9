// Stand-in for the device SDK's app record (com.connectsdk.core.AppInfo), written from its callers.
package com.connectsdk.core;

/**
 * An app on a TV. Not final: parsers build anonymous subclasses. Serialised with Gson for the
 * per-device cache, so the fields are plain values.
 */
public class AppInfo {
    private String id;
    private String name;
    private String type;
    private String iconURL;
    private String iconID;
    private String metaData;
    private byte[] iconBytes;

    public AppInfo() {
    }

    public AppInfo(String id) {
        this.id = id;
    }

    public AppInfo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setIconURL(String iconURL) {
        this.iconURL = iconURL;
    }

    public void setIconID(String iconID) {
        this.iconID = iconID;
    }

    public byte[] getIconBytes() {
        return iconBytes;
    }

    public void setIconBytes(byte[] iconBytes) {
        this.iconBytes = iconBytes;
    }

    /** Google TV keeps the "package/activity" component here. */
    public String getMetaData() {
        return metaData;
    }

    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }
}
