/*
 * Function of two arguments, of types P1 and P2, returning an R.
 */
package function;

public interface BiFunction <P1, P2, R> {

    public R apply(P1 p1, P2 p2);
}
