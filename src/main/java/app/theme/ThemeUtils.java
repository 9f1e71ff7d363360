/*
 * Static helpers that resolve theme attributes and colors through AttributeResolver and combine
 * colors through ColorMath. The view variants use the view's context or resolver overloads.
 */
package app.theme;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import attrs.AttributeResolver;
import colors.ColorMath;

public class ThemeUtils {
    public static int resolveAttrOrDefault(Context context, int attr, int fallback) {
        TypedValue typedValue = AttributeResolver.resolve(context, attr);
        // When resolve returns null the caller's fallback is returned; otherwise the TypedValue's
        // raw data field is returned.
        return typedValue != null ? typedValue.data : fallback;
    }

    public static int resolveColorResource(Context context, int id, String fallback) {
        return AttributeResolver.resolveColor(context, id, fallback);
    }

    public static int resolveViewAttr(View view, int attr) {
        return AttributeResolver.resolveViewColor(view, attr);
    }

    public static int resolveViewAttrOrDefault(View view, int attr, int fallback) {
        return resolveAttrOrDefault(view.getContext(), attr, fallback);
    }

    public static int withAlpha(int color, int alpha) {
        // The argument order is swapped here: ColorMath.blend gets alpha first and color second.
        return ColorMath.blend(alpha, color);
    }

    public static int blendColors(int source, int target, float fraction) {
        // Scales the target's alpha by fraction, rounded: target alpha 200 with fraction 0.5 gives
        // 100. That value replaces the target's alpha before the target is passed as withAlpha's
        // second argument.
        int alpha = Math.round(Color.alpha(target) * fraction);
        return withAlpha(source, ColorMath.setAlpha(target, alpha));
    }

    public static int blendViewColors(View view, int sourceAttr, int targetAttr, float fraction) {
        return blendColors(resolveViewAttr(view, sourceAttr), resolveViewAttr(view, targetAttr), fraction);
    }
}
