/*
 * Holds three untyped objects whose meaning depends on how the instance is used. As a Transcoder
 * they are a bitmap pool and two transcoders: BitmapDrawable bitmaps are wrapped with the pool and
 * sent to the bitmap transcoder, while GifDrawable resources go unchanged to the drawable
 * transcoder. As a Supplier they are three Providers whose values build an AssetFetcher. The
 * no-argument constructor instead sets mode 1, with a 4x4 identity matrix and a direct
 * float-buffer copy of it.
 */
package transcode;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.opengl.Matrix;

import resource.Resource;

import pool.BitmapPool;

import asset.AssetFetcher;

import bitmap.BitmapUtils;

import gif.GifDrawable;

import provider.Provider;

import options.Options;

import supplier.Supplier;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

public final class VariantHolder implements Transcoder, Supplier {
    public final int mode;
    public final Object drawableTranscoder;
    public final Object bitmapPool;
    public final Object bitmapTranscoder;

    public VariantHolder(Object bitmapPool, Object bitmapTranscoder, Object drawableTranscoder, int mode) {
        this.mode = mode;
        this.bitmapPool = bitmapPool;
        this.bitmapTranscoder = bitmapTranscoder;
        this.drawableTranscoder = drawableTranscoder;
    }

    @Override
    public Resource transcode(Resource toTranscode, Options options) {
        // The resource must hold a Drawable, or the cast throws ClassCastException.
        final Drawable drawable = (Drawable) toTranscode.get();
        if (drawable instanceof BitmapDrawable) {
            return ((Transcoder) this.bitmapTranscoder)
                    .transcode(BitmapUtils.wrapBitmap(((BitmapDrawable) drawable).getBitmap(),
                            ((BitmapPool) this.bitmapPool)), options);
        } else if (drawable instanceof GifDrawable) {
            return ((Transcoder) this.drawableTranscoder).transcode(toTranscode, options);
        }
        // We can't handle this so we return null.
        return null;
    }

    @Override
    public final Object get() {
        // Each call queries all three providers again: the first for a Context, the second for a
        // String id, the third for an Integer layer id.
        Context context = (Context) ((Provider) this.bitmapPool).get();
        String assetInstanceId = (String) ((Provider) this.bitmapTranscoder).get();
        int srcLayerId = ((Integer) ((Provider) this.drawableTranscoder).get()).intValue();
        return new AssetFetcher(srcLayerId, context, assetInstanceId);
    }

    @Override
    public final String toString() {
        switch (this.mode) {
            case 1:
                // Mode 1 prints the matrix array; every other mode falls back to Object's
                // toString.
                return "GLMatrix{mat=" + Arrays.toString((float[]) this.bitmapPool) + "}";
            default:
                return super.toString();
        }
    }

    public VariantHolder() {
        this.mode = 1;
        // A separate 16-float array that this constructor never fills.
        this.drawableTranscoder = new float[16];
        this.bitmapPool = new float[16];
        Matrix.setIdentityM((float[]) this.bitmapPool, 0);
        // 64 bytes hold 16 four-byte floats in native order, matching the matrix; put leaves the
        // position at the end, so it is reset to 0 for readers.
        this.bitmapTranscoder = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) ((FloatBuffer) this.bitmapTranscoder).put((float[]) this.bitmapPool)).position(0);
    }
}
