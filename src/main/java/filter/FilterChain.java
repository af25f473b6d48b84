package filter;

import android.opengl.GLES20;

import render.FrameBuffer;
import texture.FilterInput;

/**
 * Draws one decoded frame into a single cached texture. Each call draws into the same texture, so
 * a returned FilterInput is overwritten by the next call.
 */
public final class FilterChain {
    public final FilterParams baseFilter = new FilterParams();

    /** Draws the OES texture through the base filter into the cache's texture, sized width x height. */
    public FilterInput process(int textureId, int width, int height, FrameBuffer textureCache) {
        // Resize comes before the bind. It may remake the framebuffer, and it leaves framebuffer 0
        // bound.
        textureCache.resize(width, height);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, textureCache.framebuffers[0]);
        GLES20.glViewport(0, 0, width, height);
        baseFilter.draw(new int[]{textureId});
        // Unbinds so that later draws do not land in the cache.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return new FilterInput(textureCache.textures[0]);
    }
}
