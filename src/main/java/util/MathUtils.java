package util;

import transcode.Transcoder;

public final class MathUtils {
    public static final float FLOAT_ROUNDING_ERROR = 0.000001f;

    /** Hands the resource on unchanged, for a type that is already the one asked for. */
    public static final Transcoder IDENTITY_TRANSCODER = (resource, options) -> resource;

    public static boolean isNearlyEqual(float a, float b) {
        // The tolerance is absolute: 1.0000005f equals 1f here, but 1.00001f does not.
        return Math.abs(a - b) <= FLOAT_ROUNDING_ERROR;
    }
}
