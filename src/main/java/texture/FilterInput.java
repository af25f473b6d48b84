package texture;

/**
 * A 2D texture handed from the filter chain to the renderer.
 */
public final class FilterInput {
    /**
     * Only the id is held; this class deletes nothing.
     */
    public final int textureId;

    public FilterInput(int textureId) {
        this.textureId = textureId;
    }
}
