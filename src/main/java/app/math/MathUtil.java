/*
 * Exposes the package-private base minimum publicly; the qualified call avoids recursing into this
 * method.
 */
package app.math;

public final class MathUtil extends MathBase{
    public static int minOf(int i, int i1) {
        return MathBase.minOf(i, i1);
    }
}
