/*
 * Mutable pixel rectangle, an origin plus a size, that ShaderProgram.bind passes to glViewport.
 */
package geometry;

public final class ViewportRect {
    public int x;
    public int y;
    public int width;
    public int height;
}
