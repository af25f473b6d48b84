package frame;

import android.opengl.GLES20;

import render.FrameBuffer;

/**
 * One frame of the export ring: a texture of the export size that the event thread draws into
 * and the encode thread draws from. Its GL objects are made by the first beginDraw.
 */
public final class DecodedFrame {
    public final FrameBuffer buffer = new FrameBuffer(1);
    public int width;
    public int height;

    public int textureId() {
        return buffer.textures[0];
    }

    /**
     * width and height must be set before this call. Resize does nothing when they are unchanged
     * and the objects exist.
     */
    public void beginDraw() {
        buffer.resize(width, height);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, buffer.framebuffers[0]);
    }

    /** Waits for the drawing to finish, so that another context may read the texture. */
    public void endDraw() {
        // glFinish blocks until every queued command has run, so the texture is complete before
        // another context reads it.
        GLES20.glFinish();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }
}
