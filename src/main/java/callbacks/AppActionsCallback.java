package callbacks;

import java.util.ArrayList;

import apps.AppInfo;

/**
 * Actions on the app at a position of the shown list, and the answers of the uninstall prompt.
 */
public interface AppActionsCallback {
    void onAppLaunch(int itemPosition);

    void onAppSettingsRequested(int itemPosition);

    void onAppDetailsRequested(int itemPosition);

    void onAppToggle(int itemPosition);

    void onAppUninstallRequested(int itemPosition);

    /**
     * The uninstall prompt's confirm and cancel both pass the same list here.
     */
    void onBatchUninstall(ArrayList<AppInfo> appsToUninstall);

    void onSuUninstallCancelled(ArrayList<AppInfo> appsToUninstall);
}
