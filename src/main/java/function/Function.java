/*
 * Generic type over an argument type P1 and a result type R, with no methods.
 */
package function;

public interface Function <P1, R> {
}
