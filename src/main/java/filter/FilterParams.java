package filter;

import android.opengl.GLES11Ext;

import shader.ShaderProgram;

/**
 * The base filter: turns the decoder's external (OES) texture into a 2D one, through the
 * SurfaceTexture's texture matrix.
 */
public final class FilterParams extends ShaderProgram {
    public static final String FRAGMENT_SHADER_OES = ""
            + "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform samplerExternalOES uTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(uTexture, vTexCoord);\n"
            + "}\n";

    public FilterParams() {
        // The texture matrix starts as identity until updateMatrix sets the SurfaceTexture's
        // matrix.
        super(FRAGMENT_SHADER_OES, GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }
}
