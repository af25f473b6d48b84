/*
 * Checks TranscoderRegistry lookups by source and target class, BitmapBytesTranscoder turning a
 * pooled bitmap into JPEG bytes and handing the bitmap back to the pool, and VariantHolder picking
 * a transcoder by the drawable's class. The pool's contents show what the code under test returned
 * to it.
 */
package transcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bitmap.BitmapUtils;
import data.fetch.ByteOrFileData;
import gif.GifDrawable;
import options.Options;
import pool.BitmapPool;
import resource.Resource;
import util.MathUtils;

@RunWith(RobolectricTestRunner.class)
public class TranscodeTest {
    /**
     * Wraps a drawable in a Resource whose recycle does nothing, so any bitmap found in the pool
     * afterwards was put there by the transcoder.
     */
    private static Resource<Drawable> resourceOf(Drawable drawable) {
        return new Resource<Drawable>() {
            @Override
            public Drawable get() {
                return drawable;
            }

            @Override
            public void recycle() {
            }
        };
    }

    @Test
    public void registryFindsTheFirstMatchingTranscoder() {
        TranscoderRegistry registry = new TranscoderRegistry();
        Transcoder<Bitmap, byte[]> first = new BitmapBytesTranscoder();
        Transcoder<Bitmap, byte[]> second = new BitmapBytesTranscoder();
        registry.transcoders.add(new TranscoderRegistry.TranscoderEntry<>(Bitmap.class, byte[].class, first));
        registry.transcoders.add(new TranscoderRegistry.TranscoderEntry<>(Bitmap.class, byte[].class, second));
        // No entry maps BitmapDrawable to Drawable; because the first is a subclass of the second,
        // the identity transcoder is expected.
        assertSame(MathUtils.IDENTITY_TRANSCODER, registry.getTranscoder(BitmapDrawable.class, Drawable.class));
        // Two entries match Bitmap to byte[]; the one added first is returned.
        assertSame(first, registry.getTranscoder(Bitmap.class, byte[].class));
        assertThrows(IllegalArgumentException.class, () -> registry.getTranscoder(String.class, byte[].class));
        // One target per matching entry, duplicates kept; the subclass case lists only the target
        // itself, and no match gives an empty list.
        assertEquals(Arrays.asList(byte[].class, byte[].class), registry.getTranscodeTypes(Bitmap.class, byte[].class));
        assertEquals(Arrays.asList(Drawable.class), registry.getTranscodeTypes(BitmapDrawable.class, Drawable.class));
        assertTrue(registry.getTranscodeTypes(String.class, byte[].class).isEmpty());
    }

    @Test
    public void bitmapBecomesJpegBytesAndGoesBackToThePool() {
        BitmapPool pool = new BitmapPool();
        Bitmap bitmap = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        // wrapBitmap ties the bitmap to this pool, so after transcoding it is expected back there.
        byte[] jpeg = new BitmapBytesTranscoder().transcode(BitmapUtils.wrapBitmap(bitmap, pool), new Options()).get();
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(30, decoded.getWidth());
        assertEquals(20, decoded.getHeight());
        assertTrue(pool.bitmaps.contains(bitmap));
    }

    @Test
    public void variantHolderSendsEachDrawableToItsTranscoder() {
        BitmapPool pool = new BitmapPool();
        Transcoder<Drawable, byte[]> gifTranscoder = (resource, options) -> new ByteOrFileData(new byte[]{7});
        VariantHolder holder = new VariantHolder(pool, new BitmapBytesTranscoder(), gifTranscoder, 0);
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // A BitmapDrawable goes to the bitmap transcoder: non-empty JPEG bytes, and its bitmap
        // pooled.
        Resource<?> jpeg = holder.transcode(resourceOf(new BitmapDrawable(null, bitmap)), new Options());
        assertTrue(((byte[]) jpeg.get()).length > 0);
        assertTrue(pool.bitmaps.contains(bitmap));
        // A GifDrawable goes to the GIF transcoder, whose lambda answers the single byte 7.
        Resource<?> gif = holder.transcode(resourceOf(new GifDrawable(bitmap)), new Options());
        assertEquals(7, ((byte[]) gif.get())[0]);
        // A drawable of neither kind gets null rather than an exception.
        assertNull(holder.transcode(resourceOf(new ColorDrawable()), new Options()));
    }
}
