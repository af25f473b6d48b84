package pool;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Keeps bitmaps that are no longer shown, so that they can be drawn into again.
 */
public final class BitmapPool {
    public final ArrayList<Bitmap> bitmaps = new ArrayList<>();

    /**
     * Synchronized on the pool, so several threads may put at once.
     */
    public synchronized void put(Bitmap bitmap) {
        bitmaps.add(bitmap);
    }
}
