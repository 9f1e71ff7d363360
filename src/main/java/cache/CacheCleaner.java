/*
 * Keeps one process-wide icon cache keyed by package name, fills it lazily through IconLoader, and
 * empties it with clean. getInstance swaps in the caller's context on every call, so later loads
 * use the most recent context.
 */
package cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.ma.appspot.R;

import java.util.HashMap;

import apps.AppInfo;
import icons.IconLoader;

/**
 * In-memory cache of app icons for the list rows, grid cells and widget cells; clean() drops it
 * so the next bind reads the icons again.
 */
public class CacheCleaner {
    private static CacheCleaner instance = null;

    private final HashMap<String, Bitmap> icons = new HashMap<>();
    private Context context;

    private CacheCleaner(Context context) {
        this.context = context;
    }

    public static synchronized CacheCleaner getInstance(Context context) {
        if (instance == null) {
            instance = new CacheCleaner(context);
        }
        instance.context = context;
        return instance;
    }

    private synchronized Bitmap getIcon(AppInfo app) {
        Bitmap icon = icons.get(app.getPackageName());
        // A miss that loads null is not stored, so an app without an icon is tried again on every
        // bind.
        if (icon == null) {
            icon = IconLoader.loadIcon(context, app);
            if (icon != null) {
                icons.put(app.getPackageName(), icon);
            }
        }
        return icon;
    }

    public void loadIcon(AppInfo app, ImageView imageView) {
        // A null icon clears the ImageView, while bindViews leaves the remote view's image as it
        // was.
        imageView.setImageBitmap(getIcon(app));
    }

    public void bindViews(AppInfo app, RemoteViews views) {
        Bitmap icon = getIcon(app);
        if (icon != null) {
            views.setImageViewBitmap(R.id.imgIconAppList, icon);
        }
    }

    public synchronized void clean() {
        icons.clear();
    }
}
