package util;

import android.content.Context;

import app.appinfo.AppListManager;
import app.share.AppActions;

/**
 * Binds the app-wide singletons to the application context before any activity uses them.
 */
public class AppInitializer {
    public static void init(Context context) {
        // Called only for the side effect of creating each instance with this context.
        AppListManager.getInstance(context);
        AppActions.getInstance(context);
    }
}
