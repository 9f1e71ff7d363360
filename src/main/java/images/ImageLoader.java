/*
 * A shared stateless instance sets drawables on image views and as view backgrounds, and loads
 * drawable resources through ContextCompat, which resolves them against the given context's theme.
 */
package images;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

public class ImageLoader {
    private static final ImageLoader instance = new ImageLoader();

    public static ImageLoader getInstance() {
        return instance;
    }

    public void setImage(ImageView view, Drawable drawable) {
        view.setImageDrawable(drawable);
    }

    public void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    public Drawable getDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }
}
