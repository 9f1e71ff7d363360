/*
 * Returns the smaller of two ints; on a tie y is returned, which equals x.
 */
package app.math;

class MathBase extends NumberBase {
    public static int minOf(int x, int y) {
        return x > y ? y : x;
    }
}
