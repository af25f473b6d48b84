package resource;

/**
 * A value that holds something to give back once it is no longer used.
 */
public interface Resource<T> {
    /**
     * Returns the held value.
     */
    T get();

    void recycle();
}
