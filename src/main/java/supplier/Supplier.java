/*
 * Single-method source that returns a value of type T from get.
 */
package supplier;

public interface Supplier<T> {
    T get();
}
