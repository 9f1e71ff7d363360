/*
 * A single process-wide instance, whose context is replaced on each getInstance, starts one system
 * delete activity per app in list order; an empty list starts nothing.
 */
package uninstall;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

import apps.AppInfo;

/**
 * Asks the system to uninstall apps, one request each.
 */
public class Uninstaller {
    private static Uninstaller instance = null;

    private Context context;

    private Uninstaller(Context context) {
        this.context = context;
    }

    public static synchronized Uninstaller getInstance(Context context) {
        if (instance == null) {
            instance = new Uninstaller(context);
        }
        instance.context = context;
        return instance;
    }

    public void uninstall(ArrayList<AppInfo> apps) {
        for (AppInfo app : apps) {
            Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + app.getPackageName()));
            // NEW_TASK is required to start an activity from a context that is not an activity,
            // such as the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
