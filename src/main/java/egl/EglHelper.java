/*
 * Sets up EGL for drawing into encoder surfaces. The constructor initialises the default display,
 * picks a recordable RGBA8888 GLES 2 config and makes a context on it. Callers create window or
 * pbuffer surfaces and make one current before drawing. Each surface is destroyed with
 * releaseSurface, and release comes last, on the thread where the context is current.
 */
package egl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

/**
 * One GLES 2 context on the default display, able to draw into a codec's input surface, and
 * sharing its objects with the context it was made with.
 */
public final class EglHelper {
    public final EGLDisplay display;
    public final EGLConfig config;
    public final EGLContext context;

    public EglHelper(EGLContext sharedContext) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // eglInitialize writes the major version into version[0] and the minor into version[1].
        if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL14");
        }
        // EGL_RECORDABLE_ANDROID asks for a config whose window surfaces can be a MediaCodec input
        // surface.
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Only the first matching config is taken, and a zero count means none matched.
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new RuntimeException("no EGL config for a recordable GLES 2 surface");
        }
        config = configs[0];
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        // Passing EGL_NO_CONTEXT as sharedContext gives a context that shares no textures or
        // programs with any other.
        context = EGL14.eglCreateContext(display, config, sharedContext, contextAttributes, 0);
        if (context == null || context == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("eglCreateContext failed: " + EGL14.eglGetError());
        }
    }

    public EGLSurface createWindowSurface(Object surface) {
        return EGL14.eglCreateWindowSurface(display, config, surface, new int[]{EGL14.EGL_NONE}, 0);
    }

    public EGLSurface createPbufferSurface(int width, int height) {
        int[] attributes = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
        return EGL14.eglCreatePbufferSurface(display, config, attributes, 0);
    }

    public void makeCurrent(EGLSurface surface) {
        // The one surface serves for both drawing and reading; on failure this throws with the EGL
        // error code.
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
            throw new RuntimeException("eglMakeCurrent failed: " + EGL14.eglGetError());
        }
    }

    public void releaseSurface(EGLSurface surface) {
        EGL14.eglDestroySurface(display, surface);
    }

    /** Lets go of the context on this thread and destroys it. */
    public void release() {
        // The context is unbound first, so it is destroyed at once rather than when it stops being
        // current. Surfaces are not destroyed here.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroyContext(display, context);
        EGL14.eglReleaseThread();
    }
}
