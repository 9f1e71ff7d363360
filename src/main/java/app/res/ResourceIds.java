/*
 * Holds two integer resource IDs, set in a static initializer, so they are not compile-time
 * constants.
 */
package app.res;

public final class ResourceIds {
    public static final int firstResId;
    public static final int secondResId;

    static {
        firstResId = 2130903089;
        secondResId = 2130903687;
    }
}
