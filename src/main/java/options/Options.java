package options;

/**
 * Options handed through a transcode; the transcoders here read none.
 */
public final class Options {
}
