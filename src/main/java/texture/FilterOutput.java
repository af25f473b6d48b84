package texture;

/**
 * A rendered 2D texture, ready to be drawn to a screen or an encoder surface.
 */
public final class FilterOutput {
    /**
     * Only the id is held; this class deletes nothing.
     */
    public final int textureId;

    public FilterOutput(int textureId) {
        this.textureId = textureId;
    }
}
