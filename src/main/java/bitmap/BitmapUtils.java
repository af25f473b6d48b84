package bitmap;

import android.graphics.Bitmap;

import pool.BitmapPool;
import resource.Resource;

public final class BitmapUtils {
    /** A resource over the bitmap that gives it back to the pool when recycled; null for no bitmap. */
    public static Resource<Bitmap> wrapBitmap(Bitmap bitmap, BitmapPool pool) {
        if (bitmap == null) {
            return null;
        }
        // After recycle the wrapper still returns the bitmap from get, so it must not be used once
        // recycled.
        return new Resource<Bitmap>() {
            @Override
            public Bitmap get() {
                return bitmap;
            }

            @Override
            public void recycle() {
                pool.put(bitmap);
            }
        };
    }
}
