/*
 * Builds intents for this app's own screens and for system settings, and launches apps, counting
 * each launch that starts without error in a PreferenceStore. It is a lock-guarded singleton whose
 * context is replaced on every getInstance call, while the package name stays fixed from the first
 * context. launchApp turns this app's own package into a toast instead of a launch. Other packages
 * go through launchAppInternal, which starts the launch intent and then increments a per-package
 * counter.
 */
package app.share;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import app.storage.PreferenceStore;
import arcana.appspot.ui.activities.fakeactivities.ASFakeActivityOfMicrophoneTap;
import arcana.appspot.ui.activities.fakeactivities.ASFakeActivityOfRecent;
import arcana.appspot.ui.activities.fakeactivities.ASFakeActivityOfTextTap;
import cache.CacheCleaner;

import com.ma.appspot.R;

import toast.ToastHelper;
import util.Logger;
import util.StringUtils;

/**
 * AppActions  helper which deal more with actions and not specifically with apps
 *
 */
public class AppActions {

    private static final String TAG = AppActions.class.getSimpleName();

    private static AppActions instance = null;
    private static Object LOCK = new Object();

    private Context context = null;
    private PreferenceStore helper = null;
    /**
     * Package of this app, read once in the constructor and compared against in launchApp.
     */
    private String packageName;

    /**
     * hide the default constructor
     */
    private AppActions(Context context) {
        this.setContext(context);
        this.packageName = this.context.getPackageName();
        this.init();
    }

    public static AppActions getInstance(Context context) {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new AppActions(context);
            }
            // The context is replaced on every call, but packageName and helper keep values taken
            // from earlier contexts.
            instance.setContext(context);
        }
        return instance;

    }

    private void init() {
        this.initAlarm();
    }

    /**
     * Alarm manager scheduling
     */
    private void initAlarm() {
        AlarmManager amClean = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
    }

    private void setContext(Context context) {
        this.context = context;
    }

    public Intent getMicrophoneIntent() {
        return new Intent(this.context, ASFakeActivityOfMicrophoneTap.class);
    }

    public Intent getRecentIntent() {
        return new Intent(this.context, ASFakeActivityOfRecent.class);
    }

    public Intent getSearchTextIntent() {
        return new Intent(this.context, ASFakeActivityOfTextTap.class);
    }

    public Intent getSearchIntent() {
        // Launch intent for this app itself; it is null when the package manager has none, and
        // then no action or category is added.
        Intent intent = this.context.getPackageManager().getLaunchIntentForPackage(this.context.getPackageName());

        if (intent != null) {
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        }

        return intent;
    }

    protected PreferenceStore getLauncherHelper() {
        // Created on first use with the context current at that moment; later context swaps do not
        // replace it.
        if (this.helper == null) {
            this.helper = new PreferenceStore(this.context);
        }
        return this.helper;
    }

    public Intent getSettingsIntent() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
        return intent;
    }

    public Intent getAppSettingsIntent(String packageName) {
        Intent appSettingsIntent = new Intent();
        try {
            appSettingsIntent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package: scheme Uri selects which app's details page opens. If building the
            // intent throws, a toast is shown and the intent is returned as built so far.
            appSettingsIntent.setData(Uri.fromParts("package", packageName, null));
        } catch (Exception e) {
            Logger.error(TAG, "getSettingsIntent()", e);
            ToastHelper.getInstance(this.context).show(
                    this.context.getString(R.string.failed_open_app_settings_txt), Toast.LENGTH_LONG);
        }
        return appSettingsIntent;
    }

    /**
     * Opens the system app-info page of the package.
     */
    public void openAppInfo(String packageName) {
        Intent intent = this.getAppSettingsIntent(packageName);
        // NEW_TASK is required because the context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(intent);
    }

    /**
     * Opens the system's recent apps screen; false when this device has none to open.
     */
    public boolean showRecentApps() {
        Intent intent = new Intent();
        // Names the system UI recents activity directly. resolveActivity checks that it exists
        // first, so a device without that component gets false instead of an exception from
        // startActivity.
        intent.setComponent(new ComponentName("com.android.systemui", "com.android.systemui.recents.RecentsActivity"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (this.context.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        this.context.startActivity(intent);
        return true;
    }

    /**
     * Drops the cached app icons, so they are read again on the next bind.
     */
    public void clearCache() {
        CacheCleaner.getInstance(this.context).clean();
    }

    public boolean isSupported() {
        return false;
    }

    /**
     * Launch our self
     */
    public void launchSelf() {
        // Goes straight to launchAppInternal and skips the own-package check in launchApp.
        this.launchAppInternal(this.context.getPackageName());
    }

    /**
     * Launches application
     *
     * @param packageName
     */
    public void launchApp(String packageName) {
        boolean localApp = false;
        // Case-insensitive match against this app's package. A null or empty name is never treated
        // as local and is passed on to launchAppInternal.
        if (!StringUtils.isEmpty(packageName) && this.packageName.equalsIgnoreCase(packageName)) {
            localApp = true;
        }
        /*
        See if we have internal app choice
         */
        if (localApp == true) {
            ToastHelper.getInstance(this.context).show(this.context.getString(R.string.launch_my_app_txt), Toast.LENGTH_LONG);
        } else {
            this.launchAppInternal(packageName);
        }
    }

    /**
     * Internal method for launching the app
     *
     * @param packageName
     */
    public void launchAppInternal(String packageName) {
        try {
            // The counter below is updated only if startActivity returns without throwing; any
            // failure shows a toast and logs instead.
            Intent intent = this.context.getPackageManager().getLaunchIntentForPackage(packageName);
            this.context.startActivity(intent);
            /*
            Universal launcher counter for application launches
             */
            long launchCounter = this.getLauncherHelper().getLegacyLong(packageName);
            launchCounter = launchCounter + 1;
            this.getLauncherHelper().setLegacyLong(packageName, launchCounter);
        } catch (Exception e) {
            ToastHelper.getInstance(this.context).show(context.getString(R.string.failed_launch_app_txt), Toast.LENGTH_LONG);
            Logger.warn(TAG, "UNABLE To Launch " + packageName, e);
        }
    }


}
