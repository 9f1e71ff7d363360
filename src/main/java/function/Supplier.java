/*
 * Produces a value of type R through invoke, taking no arguments.
 */
package function;

public interface Supplier<R> {

    public R invoke();
}
