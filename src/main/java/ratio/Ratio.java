/*
 * Immutable width and height; floatValue divides them as floats, so a zero height gives infinity
 * or NaN rather than an exception.
 */
package ratio;

public final class Ratio {
    public final int width;
    public final int height;

    public Ratio(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public float floatValue() {
        return (float) width / height;
    }
}
