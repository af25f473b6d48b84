/*
 * Source of a value of type T, produced through get.
 */
package provider;

public interface Provider<T> {
    T get();
}
