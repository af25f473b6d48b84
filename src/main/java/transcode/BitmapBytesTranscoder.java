package transcode;

import android.graphics.Bitmap;

import resource.Resource;

import data.fetch.ByteOrFileData;

import java.io.ByteArrayOutputStream;

import options.Options;

/**
 * Compresses a bitmap to JPEG bytes at quality 100 and recycles the source resource after its
 * pixels have been copied into the byte array.
 */
public final class BitmapBytesTranscoder implements Transcoder<Bitmap, byte[]> {
    /**
     * The format that will be used when compressing the {@link android.graphics.Bitmap}.
     */
    public final Bitmap.CompressFormat compressFormat;

    /**
     * The quality that will be used when compressing the {@link android.graphics.Bitmap}.
     */
    public final int quality = 100;

    public BitmapBytesTranscoder() {
        this.compressFormat = Bitmap.CompressFormat.JPEG;
    }

    @Override
    public Resource<byte[]> transcode(Resource<Bitmap> resource, Options options) {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        resource.get().compress(compressFormat, quality, os);
        // Recycle only after compress has written every byte to the stream; the bitmap is not read
        // after this line.
        resource.recycle();
        return new ByteOrFileData(os.toByteArray());
    }
}
