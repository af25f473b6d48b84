package render;

import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;

import app.util.GlUtil;
import egl.EglHelper;
import filter.FilterChain;
import shader.ShaderProgram;
import texture.FilterInput;
import texture.FilterOutput;
import transcode.VariantHolder;

/**
 * A GL context shared with the given one, with its own thread for the tasks that must run on it,
 * and the programs and framebuffers that turn a decoded frame into a 2D texture.
 */
public final class FrameRenderer {
    public final EglHelper eglHelper;
    public final EGLSurface surface;
    public final HandlerThread thread = new HandlerThread("FrameRenderer");
    public final Handler handler;

    public final FrameBuffer frameBuffer = new FrameBuffer(2);
    public final FrameBuffer textureCache = new FrameBuffer(1);
    public final FilterChain filterChain = new FilterChain();
    public final ShaderProgram program = new ShaderProgram();
    public final ShaderProgram screen = new ShaderProgram();
    public long frameTimestampNs;

    /**
     * The new context shares objects with the given one, so textures made in either can be used in
     * both. The 1x1 pbuffer only serves to make the context current.
     */
    public FrameRenderer(EglHelper shared) {
        eglHelper = new EglHelper(shared.context);
        surface = eglHelper.createPbufferSurface(1, 1);
        // The thread must start before getLooper is called; otherwise getLooper returns null.
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void makeCurrent() {
        eglHelper.makeCurrent(surface);
    }

    /** Builds the programs; on a thread where this context is current. */
    public void init() {
        for (ShaderProgram shader : new ShaderProgram[]{filterChain.baseFilter, program, screen}) {
            // Until this runs, programId is 0, isInitialized is false, and draw uses program 0.
            shader.programId = GlUtil.createProgram(shader.vertexShader, shader.fragmentShader);
        }
    }

    /**
     * Draws the input through the matrix of renderParams into the bound framebuffer, which is
     * frameBuffer's second one, and returns that framebuffer's texture.
     */
    public FilterOutput render(FilterInput input, int width, int height, VariantHolder renderParams) {
        GLES20.glViewport(0, 0, width, height);
        // The matrix applied to the draw comes from renderParams.
        program.textureMatrix = (float[]) renderParams.bitmapPool;
        program.draw(new int[]{input.textureId});
        return new FilterOutput(frameBuffer.textures[1]);
    }

    public void updateMatrix(float[] matrix) {
        // The array is kept, not copied, so later writes to it change the next draw.
        filterChain.baseFilter.textureMatrix = matrix;
    }

    public void updateFrameAvailable(long timestampNs) {
        frameTimestampNs = timestampNs;
    }

    /** Deletes the GL objects and the context; on this renderer's thread. */
    public void release() {
        // The context is made current first, because the deletes below act on the current context.
        // The surface is released before the context.
        makeCurrent();
        filterChain.baseFilter.release();
        program.release();
        screen.release();
        frameBuffer.release();
        textureCache.release();
        eglHelper.releaseSurface(surface);
        eglHelper.release();
    }
}
