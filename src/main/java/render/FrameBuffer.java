/*
 * Keeps framebuffer and texture names in two arrays indexed alike, so index i's texture is
 * framebuffer i's color attachment. resize either keeps the set or releases it and rebuilds all of
 * it at the new size, and release frees it. Every call needs a current GL context on the calling
 * thread.
 */
package render;

import android.opengl.GLES20;

import app.util.GlUtil;

/**
 * count framebuffers, each with an RGBA texture as its color attachment. They are made on the
 * first resize and made again when the size changes.
 */
public final class FrameBuffer {
    public final int count;
    public int[] framebuffers;
    public int[] textures;
    public int width;
    public int height;

    public FrameBuffer(int count) {
        this.count = count;
    }

    public void resize(int width, int height) {
        // Skipped only when objects exist and the size is unchanged; a first call, even at 0x0,
        // still builds because framebuffers is null.
        if (framebuffers != null && width == this.width && height == this.height) {
            return;
        }
        // Deletes the old set first, so a size change does not leave the previous names allocated.
        release();
        framebuffers = new int[count];
        textures = new int[count];
        GLES20.glGenFramebuffers(count, framebuffers, 0);
        GLES20.glGenTextures(count, textures, 0);
        for (int i = 0; i < count; i++) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            // Null data only allocates storage; the contents stay undefined until something is
            // drawn into them.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                    GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GlUtil.setTextureParameters(GLES20.GL_TEXTURE_2D);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[i]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                    GLES20.GL_TEXTURE_2D, textures[i], 0);
        }
        // Unbinds both, so later drawing goes to the default framebuffer unless a caller binds
        // one.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // Size is stored only after the objects exist, so the early-return check matches what was
        // built.
        this.width = width;
        this.height = height;
    }

    public void release() {
        if (framebuffers != null) {
            GLES20.glDeleteFramebuffers(count, framebuffers, 0);
            GLES20.glDeleteTextures(count, textures, 0);
            // Nulling both makes a second release do nothing and forces the next resize to
            // rebuild.
            framebuffers = null;
            textures = null;
        }
    }
}
