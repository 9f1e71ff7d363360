package actions;

import apps.AppInfo;

/**
 * Sharing one app, or the selected apps, as APKs, store links or icons.
 */
public interface ShareCallbacks {
    /**
     * The single-app methods back onAppChecked's dialog; the plural ones back showSaveResult's.
     */
    void shareApkVia(AppInfo app);

    void shareApkOnDisk(AppInfo app);

    void shareGooglePlayLink(AppInfo app);

    void shareAppIcon(AppInfo app);

    void shareApksVia();

    void shareApksDisk();

    void shareAppsGooglePlayLink();

    void shareAppIcons();
}
