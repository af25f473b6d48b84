/*
 * Maps an image's EXIF orientation tag to a rotation in degrees, falling back to 0.
 */
package app.util;

import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;

public final class VideoUtils {
    /** The image's EXIF rotation in degrees; 0 when it has none or can't be read. */
    public static int getRotation(String path) {
        try {
            // A missing tag reads as ORIENTATION_NORMAL. Flipped, transposed and other values also
            // end up as 0 below, since only the three plain rotations map to angles.
            int orientation = new ExifInterface(path).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Log.e("VideoUtils", "getRotation: ", e);
            return 0;
        }
    }
}
