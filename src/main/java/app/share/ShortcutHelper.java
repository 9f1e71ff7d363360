/*
 * Broadcasts the launcher install-shortcut action for apps, at most once per selected app when
 * given a list. It is a lock-guarded singleton whose context is replaced on each getInstance call.
 */
package app.share;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import apps.AppInfo;
import icons.IconLoader;
import util.Logger;

import java.util.ArrayList;

/**
 * For creating shortcuts
 */
public class ShortcutHelper {
    private static final String TAG = ShortcutHelper.class.getSimpleName();
    private static ShortcutHelper instance = null;
    private static Object LOCK = new Object();
    private Context context = null;

    private ShortcutHelper(Context context) {
        this.setContext(context);
    }

    public static ShortcutHelper getInstance(Context context) {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new ShortcutHelper(context);
            }
            instance.setContext(context);
        }

        return instance;
    }

    private void setContext(Context context) {
        this.context = context;
    }

    /**
     * Apps not flagged selected are skipped. Each selected app is handled on its own, so a failure
     * for one does not stop the rest.
     */
    public void createShortcuts(ArrayList<AppInfo> apkList) {
        for (AppInfo apk : apkList) {
            if (apk.isSelected()) {
                createShortcut(apk);
            }
        }
    }

    public void createShortcut(AppInfo apk) {
        try {
            // The icon is loaded before the launch intent check, so this also runs for apps that
            // end up with no shortcut.
            Bitmap icon = IconLoader.loadIcon(this.context, apk);

            Intent launchIntent = this.context.getPackageManager().getLaunchIntentForPackage(apk.getPackageName());

            // Apps without a launch intent get no shortcut and raise no error.
            if (launchIntent != null) {
                launchIntent.setAction(Intent.ACTION_MAIN);
                Intent shortcutIntent = new Intent();
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, apk.getName());
                // The resource icon is always set, from the app's own resources, and a loaded
                // bitmap is added as well when one is available.
                shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                        Intent.ShortcutIconResource.fromContext(this.context.createPackageContext(apk.getPackageName(), 0), apk.getApplicationInfo().icon));
                if (icon != null) {
                    shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
                }

                // This is the legacy launcher broadcast; a shortcut appears only if the home app
                // listens for it.
                shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

                this.context.sendBroadcast(shortcutIntent);
            }
        } catch (Exception e) {
            // Failures such as createPackageContext throwing for an uninstalled package are
            // logged, and no broadcast is sent.
            Logger.error(TAG, "createShortcut()", e);
        }
    }
}
