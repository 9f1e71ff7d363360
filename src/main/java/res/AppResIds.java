/*
 * Holds one int resource id as a public static final constant.
 */
package res;

public final class AppResIds {
    public static final int iconResId = 2131231278;
}
