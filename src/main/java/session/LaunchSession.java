/*
 * Records, through setters only, which service started a launch and the app's id, name and session
 * kind; each field stays null until it is set.
 */
package session;

import app.airplay.DeviceService;

/**
 * What a launch started on a device (an app, a media player, an input picker).
 */
public class LaunchSession {
    public enum SessionType {
        /**
         * The only session kind defined.
         */
        App
    }

    private DeviceService service;
    private String appId;
    private String appName;
    private SessionType sessionType;

    public void setService(DeviceService service) {
        this.service = service;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setSessionType(SessionType sessionType) {
        this.sessionType = sessionType;
    }
}
