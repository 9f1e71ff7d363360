/*
 * Loads an icon bitmap, preferring a saved copy over the installed package's icon, and turns any
 * drawable that is not a bitmap into one by drawing it.
 */
package icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.storage.MediaBackup;
import apps.AppInfo;
import util.Logger;

/**
 * An app's icon as a bitmap: the copy PackageChangeReceiver saved (internal dir "ASAI", named by
 * package), else the package manager's icon. Null when neither can be had.
 */
public class IconLoader {
    private static final String TAG = "IconLoader";

    public static Bitmap loadIcon(Context context, AppInfo app) {
        Bitmap bitmap = MediaBackup.getInstance().loadBitmap(context, "ASAI", app.getPackageName());
        // With no saved copy and no ApplicationInfo, bitmap is still null here and is returned
        // that way.
        if (bitmap != null || app.getApplicationInfo() == null) {
            return bitmap;
        }
        try {
            Drawable drawable = app.getApplicationInfo().loadIcon(context.getPackageManager());
            if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
            // A drawable without an intrinsic size reports -1, which is clamped to 1, so a
            // drawable of that kind becomes a 1x1 bitmap.
            int width = Math.max(drawable.getIntrinsicWidth(), 1);
            int height = Math.max(drawable.getIntrinsicHeight(), 1);
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        } catch (Exception e) {
            // On failure the method returns what bitmap holds: null, or the new bitmap when
            // drawing failed after it was made.
            Logger.error(TAG, "loadIcon()", e);
        }
        return bitmap;
    }
}
