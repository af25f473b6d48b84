/*
 * Host stand-in: a Robolectric shadow of MediaCodec on top of Robolectric's own pass-through one.
 * As on a device, a codec is made only for a type that the codec list holds (else IOException);
 * an encoder's input surface is a Surface; signalEndOfInputStream queues an empty end-of-stream
 * input; and a decoder configured with a SurfaceTexture's Surface tells that SurfaceTexture of each
 * frame released to it for rendering.
 */
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(MediaCodec.class)
public class ShadowHostCodec extends ShadowMediaCodec {
    @RealObject
    private MediaCodec codec;
    private Surface outputSurface;

    @Override
    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        if (nameIsType && !listed(name, encoder)) {
            ShadowHostCodec.<RuntimeException>raise(new IOException("no " + (encoder ? "encoder" : "decoder") + " for " + name));
        }
        super.__constructor__(name, nameIsType, encoder);
    }

    @Implementation
    protected void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        outputSurface = surface;
        reflector(CodecReflector.class, codec).configure(format, surface, crypto, flags);
    }

    @Implementation
    protected Surface createInputSurface() {
        // Frames drawn to this Surface never reach the codec, unlike Android's MediaCodec, whose
        // input surface feeds the encoder.
        return new Surface(new SurfaceTexture(0));
    }

    @Implementation
    protected void signalEndOfInputStream() {
        // End of stream goes through an ordinary input buffer here, waiting without limit for one;
        // Android's MediaCodec signals it on the input surface instead.
        int index = codec.dequeueInputBuffer(-1);
        codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        super.releaseOutputBuffer(index, render);
        SurfaceTexture surfaceTexture = render && outputSurface != null
                ? Shadow.<ShadowSurface>extract(outputSurface).getSurfaceTexture() : null;
        if (surfaceTexture != null) {
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(surfaceTexture)));
        }
    }

    private static boolean listed(String type, boolean encoder) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            for (String supported : info.getSupportedTypes()) {
                if (info.isEncoder() == encoder && supported.equalsIgnoreCase(type)) {
                    return true;
                }
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void raise(Throwable e) throws E {
        throw (E) e;
    }

    @ForType(MediaCodec.class)
    interface CodecReflector {
        @Direct
        void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags);
    }
}
