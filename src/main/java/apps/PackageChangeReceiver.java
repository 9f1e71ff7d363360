/*
 * Keeps a per-package cache in step with package broadcasts. On an add, the app's label is stored
 * in PreferenceStore under its package name and its icon is saved as a bitmap through MediaBackup
 * under the "ASAI" tag. On a removal, both entries are cleared and ASDeleteAllRelatedDataService
 * is started with the package and label. onReceive only filters actions; the cache work runs in
 * AsyncTasks off the main thread. After each handled action a force-refresh broadcast goes out,
 * and boot also requests a notification update.
 */
package apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.util.List;

import app.appinfo.AppListManager;
import app.storage.MediaBackup;
import app.storage.PreferenceStore;

import arcana.appspot.ASDeleteAllRelatedDataService;
import arcana.appspot.notfication.ASNotificationIntentService;

import util.Logger;
import util.StringUtils;

public class PackageChangeReceiver extends BroadcastReceiver {
    final private static String logTag = PackageChangeReceiver.class.getSimpleName();
    /**
     * Only the latest add task is tracked; a new add broadcast cancels the previous one, but
     * cancel(false) does not interrupt a running doInBackground.
     */
    private AsyncTask<Void, Void, Void> addTask    = null;

    /**
     * Sends a bare broadcast carrying only the action string and no extras.
     */
    private void sendRefreshBroadcast(Context context, String action) {
        Intent onPostUpdate = new Intent(action);
        context.sendBroadcast(onPostUpdate);
    }

    /**
     * Caches the label and icon for one package. The label is written even when the
     * ApplicationInfo lookup returns null, so the package then maps to an empty string.
     * removeCachedApp later relies on this non-null entry before it starts the delete service. Any
     * exception is logged and swallowed, so one failing package does not stop the loop in
     * storeAllApps.
     */
    private void storeAddedApp(Context context, String packageName) {
        try {
            PreferenceStore settings = new PreferenceStore(context);
            String          label    = "";
            ApplicationInfo appInfo  = AppListManager
                    .getInstance(context)
                    .getApplicationInfo(packageName);
            if (appInfo != null) {
                label = (String) context.getPackageManager()
                                        .getApplicationLabel(appInfo);
                Drawable drawable = appInfo.loadIcon(context.getPackageManager());
                if (drawable != null) {
                    Bitmap bmp = null;
                    // A BitmapDrawable already wraps a bitmap, so it is used directly without
                    // rendering.
                    if (drawable instanceof BitmapDrawable) {
                        bmp = ((BitmapDrawable) drawable).getBitmap();
                    } else {
                        // Other drawables, such as vector or adaptive icons, are rendered into a
                        // new ARGB_8888 bitmap of their intrinsic size. A width or height of zero
                        // or less makes createBitmap throw; the catch below logs that.
                        bmp =
                                Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                                                    drawable.getIntrinsicHeight(),
                                                    Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bmp);
                        // A drawable's default bounds are empty, so without this call draw would
                        // paint nothing onto the canvas.
                        drawable.setBounds(0,
                                           0,
                                           canvas.getWidth(),
                                           canvas.getHeight());
                        drawable.draw(canvas);
                    }
                    if (bmp != null) {
                        // Saved under the "ASAI" tag with the package name as key; removeCachedApp
                        // deletes the image using the same pair.
                        MediaBackup.getInstance()
                                   .saveBitmap(context, bmp, "ASAI", packageName);
                    }
                }
            }
            settings.setString(packageName, label);
        } catch (Exception e) {
            Logger.error(logTag, "ERROR in storeAddedAppByPackage():", e);
        }
    }


    /**
     * Runs on the add task's background thread and calls storeAddedApp once for each installed
     * app.
     */
    private void storeAllApps(Context context) {
        List<ApplicationInfo> apps = AppListManager.getInstance(context)
                                                        .getInstalledApplications();
        for (ApplicationInfo application : apps) {
            String packageName = application.packageName;
            storeAddedApp(context, packageName);
        }
    }

    /**
     * Runs inside the add task, never on the main thread.
     */
    private void handleInstalledPackage(Context context, Intent intent) {

        String packageName = StringUtils.extractPackageName(intent);
        if (!StringUtils.isEmpty(packageName)) {
            // When the broadcast concerns this app's own package, the cache is rebuilt for every
            // installed app instead of one.
            if (packageName.equalsIgnoreCase(context.getPackageName())) {
                storeAllApps(context);
            } else {
                storeAddedApp(context, packageName);
            }
        } else {
            // No package could be read from the intent, so only its extras are logged and nothing
            // is cached.
            Logger.info(logTag,
                        "EMPTY Intent:\n" + StringUtils.bundleToString(intent.getExtras()));
        }

    }

    private void handlePackageAdded(final Context context, final Intent intent) {
        // AsyncTask.execute uses a serial executor, so the previous task may still be queued.
        // Cancelling a task before it starts means its doInBackground never runs and that package
        // is not stored. A task that is already running finishes.
        if (addTask != null)
            addTask.cancel(false);
        addTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                handleInstalledPackage(context, intent);
                return null;
            }
        };
        // An AsyncTask instance can execute only once, which is why a new one is built per
        // broadcast. doInBackground ignores these parameters.
        addTask.execute(new Void[]{null, null, null});
    }


    private void removeInBackground(final Context context, final Intent intent) {
        removeCachedApp(context, intent);

    }

    private void handlePackageRemoved(final Context context, final Intent intent) {
        // Each removal runs in its own task: a queued one is for another package and is not cancelled.
        AsyncTask<Void, Void, Void> removeTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                removeInBackground(context, intent);

                return null;
            }
        };
        removeTask.execute(new Void[]{null, null, null});
    }


    private boolean isNotReplacing(Intent intent) {
        return !isReplacing(intent);
    }

    /**
     * EXTRA_REPLACING defaults to false when absent. For example, an "ASACTION_PACKAGE_REMOVED"
     * intent without the extra counts as a real removal.
     */
    private boolean isReplacing(Intent intent) {
        return intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
    }


    /**
     * Runs on a removal task's background thread. It reads the cached label, clears the label and
     * icon, then decides whether to start the delete service. Exceptions are logged and swallowed.
     */
    private void removeCachedApp(Context context, Intent intent) {
        try {
            PreferenceStore settings     = new PreferenceStore(context);
            String          packageName  = StringUtils.extractPackageName(intent);
            Logger.info(logTag, "removeCachedAppByPackage():: " + packageName);
            if (!StringUtils.isEmpty(packageName)) {
                // Read before the next line clears the entry; the label is needed later for the
                // delete intent.
                String appName = settings.getString(packageName);
                settings.setString(packageName, null);
                MediaBackup.getInstance()
                           .deleteImageFromInternalStorage(context,
                                                           "ASAI",
                                                           packageName);
                // Removal of this app's own package, or of one whose label was not cached (a
                // second receiver finds it already cleared), is only logged, never sent to the
                // delete service.
                if (appName != null && !packageName.equalsIgnoreCase(context.getPackageName())) {
                    Intent deleteIntent = new Intent(context,
                                                     ASDeleteAllRelatedDataService.class);
                    // The service receives the removed package under this key and its label under
                    // the next one.
                    deleteIntent.putExtra("ASREMOVED_PCKAGE_NAME",
                                          packageName);
                    deleteIntent.putExtra("ASREMOVED_APP_NAME", appName);
                    context.startService(deleteIntent);
                } else {
                    Logger.info(logTag,
                                "NOT Handellnig Remove: " + packageName + " App: " +
                                        appName);
                }
            } else {
                Logger.info(logTag,
                            "EMPTY Intent:\n" + StringUtils.bundleToString(intent.getExtras()));
            }
        } catch (Exception e) {
            Logger.error(logTag, "ERROR in handleRemovedPackage():", e);
        }
    }


    /**
     * Builds a filter for registering this receiver at runtime. Because a "package" data scheme is
     * set, only intents that carry a package: data URI match it.
     */
    public IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_INSTALL);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        intentFilter.addAction(Intent.ACTION_MY_PACKAGE_REPLACED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_DATA_CLEARED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_RESTARTED);
        intentFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
        intentFilter.addDataScheme("package");
        return intentFilter;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A null or empty action falls through every check below, and nothing happens.
        String action = intent.getAction();
        Logger.debug(logTag, "Received Action: " + action);
        if (!TextUtils.isEmpty(action)) {
            if (action.equalsIgnoreCase(Intent.ACTION_PACKAGE_INSTALL) ||
                    action.equalsIgnoreCase(Intent.ACTION_PACKAGE_ADDED) ||
                    action.equalsIgnoreCase(Intent.ACTION_PACKAGE_DATA_CLEARED) ||
                    action.equalsIgnoreCase(Intent.ACTION_PACKAGE_REPLACED) ||
                    action.equalsIgnoreCase(Intent.ACTION_PACKAGE_RESTARTED) ||
                    action.equalsIgnoreCase(Intent.ACTION_PACKAGE_REMOVED) ||
                    action.equalsIgnoreCase(Intent.ACTION_PACKAGE_FULLY_REMOVED) ||
                    action.equalsIgnoreCase("ASACTION_PACKAGE_REMOVED") ||
                    action.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)
                    ) {

                // DATA_CLEARED and RESTARTED pass the outer check but not this one, so for them
                // only the debug log above runs.
                if (action.equalsIgnoreCase(Intent.ACTION_PACKAGE_INSTALL) ||
                        action.equalsIgnoreCase(Intent.ACTION_PACKAGE_ADDED) ||
                        action.equalsIgnoreCase(Intent.ACTION_PACKAGE_REPLACED) ||
                        action.equalsIgnoreCase(Intent.ACTION_PACKAGE_REMOVED) ||
                        action.equalsIgnoreCase(Intent.ACTION_PACKAGE_FULLY_REMOVED) ||
                        action.equalsIgnoreCase("ASACTION_PACKAGE_REMOVED") ||
                        action.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)
                        ) {
                    // During an app update the platform also sends REMOVED with EXTRA_REPLACING,
                    // which the check below skips. The ADDED and REPLACED broadcasts then each
                    // re-cache the package, and the second may cancel the first if it is still
                    // queued.
                    if (Intent.ACTION_PACKAGE_INSTALL.equalsIgnoreCase(action) || Intent.ACTION_PACKAGE_ADDED.equalsIgnoreCase(action) ||
                            Intent.ACTION_PACKAGE_REPLACED.equalsIgnoreCase(action)) {
                        handlePackageAdded(context, intent);
                    }
                    if (Intent.ACTION_PACKAGE_REMOVED.equalsIgnoreCase(action) || Intent.ACTION_PACKAGE_FULLY_REMOVED.equalsIgnoreCase(action) ||
                            "ASACTION_PACKAGE_REMOVED".equalsIgnoreCase(action)) {
                        if (isNotReplacing(intent)) {
                            handlePackageRemoved(context, intent);
                        }
                    }

                    // Sent for every action in the inner list, including boot and a removal
                    // skipped because it is a replacement.
                    sendRefreshBroadcast(context,
                                         "ASACTION_REFRESH_APP_LISTS_FORCE");
                    if (Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(action)) {
                        // Runs only on boot, after the refresh broadcast has been sent.
                        ASNotificationIntentService.requestUpdate(context);
                    }
                }
            }
        }
    }
}
