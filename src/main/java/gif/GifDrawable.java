/*
 * Drawable that stretches whatever bitmap currentFrame holds across its bounds, with bitmap
 * filtering on when scaling. Alpha and color filter are set on the one shared Paint, so they carry
 * over to every later frame.
 */
package gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * An animated GIF; it draws its current frame into its bounds.
 */
public final class GifDrawable extends Drawable {
    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Replaced from outside to change the frame; draw reads it on each call, and setting it here
     * does not ask for a redraw.
     */
    public Bitmap currentFrame;

    public GifDrawable(Bitmap firstFrame) {
        this.currentFrame = firstFrame;
    }

    @Override
    public void draw(Canvas canvas) {
        // A null source rect draws the whole bitmap, scaled to fill the bounds.
        canvas.drawBitmap(currentFrame, null, getBounds(), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent whatever the bitmap or alpha is.
        return PixelFormat.TRANSLUCENT;
    }
}
