package capture;

/**
 * Where a recording goes and the size of its video.
 */
public final class RecordConfig {
    public final String outputPath;
    public final int width;
    public final int height;

    /**
     * VideoEncoder uses width and height for the codec's frame size, its bit rate and the GL
     * viewport.
     */
    public RecordConfig(String outputPath, int width, int height) {
        this.outputPath = outputPath;
        this.width = width;
        this.height = height;
    }
}
