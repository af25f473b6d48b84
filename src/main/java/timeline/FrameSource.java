package timeline;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * The surface that decoders render into: a SurfaceTexture on an external texture, which tells
 * its callback of every frame that reaches it.
 */
public final class FrameSource {
    public interface FrameAvailableCallback extends SurfaceTexture.OnFrameAvailableListener {
    }

    public final SurfaceTexture surfaceTexture;
    public final Surface surface;

    public FrameSource(int textureId, FrameAvailableCallback callback) {
        // textureId must name an external texture.
        surfaceTexture = new SurfaceTexture(textureId);
        // The listener is set before the Surface exists, so no frame reaches the texture unheard.
        surfaceTexture.setOnFrameAvailableListener(callback);
        surface = new Surface(surfaceTexture);
    }

    public void release() {
        // The surface is released before the SurfaceTexture behind it.
        surface.release();
        surfaceTexture.release();
    }
}
