/*
 * Capability of listing the device's apps, finding the running one, launching an app with optional
 * parameters and closing one by its launch session; each listener type fixes the result type of
 * one call.
 */
package capability;

import com.connectsdk.core.AppInfo;

import java.util.List;

import listeners.ResponseListener;
import session.LaunchSession;

public interface Launcher extends Capability {
    interface AppListListener extends ResponseListener<List<AppInfo>> {
    }

    interface AppLaunchListener extends ResponseListener<LaunchSession> {
    }

    interface RunningAppListener extends ResponseListener<AppInfo> {
    }

    interface AppStateListener extends ResponseListener<Object> {
    }

    void getAppList(AppListListener listener);

    void getRunningApp(RunningAppListener listener);

    void launchAppWithInfo(AppInfo appInfo, Object params, AppLaunchListener listener);

    void closeApp(LaunchSession launchSession, ResponseListener<Object> listener);
}
