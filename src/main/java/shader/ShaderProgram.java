/*
 * Holds the shader sources, the texture target, a viewport and a texture matrix for one textured
 * full-screen quad. programId stays 0 until the owner compiles it, and draw, bind, unbind and
 * release all act on that id. draw needs a current context, a bound target framebuffer and a
 * viewport already set; bind first sets the viewport from this program's own rect.
 */
package shader;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import frame.DecodedFrame;
import geometry.ViewportRect;

/**
 * Draws a texture over the whole viewport, with a texture matrix applied to its coordinates.
 * The program is built by its owner on a thread with a current context, into programId.
 */
public class ShaderProgram {
    /**
     * Positions pass through unchanged and only texture coordinates go through uTexMatrix, so the
     * matrix changes which part of the texture is sampled, not where the quad lands.
     */
    public static final String VERTEX_SHADER = ""
            + "uniform mat4 uTexMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
            + "}\n";
    /**
     * Samples a plain 2D texture; the two-argument constructor takes another fragment shader
     * together with its matching target.
     */
    public static final String FRAGMENT_SHADER_2D = ""
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D uTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(uTexture, vTexCoord);\n"
            + "}\n";

    // x, y, s, t for each corner of a triangle strip covering the viewport
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };

    public final String vertexShader;
    public final String fragmentShader;
    public final int textureTarget;
    public int programId;
    public final ViewportRect viewport = new ViewportRect();
    /**
     * Starts as identity, set in the constructor, so an untouched program samples the texture as
     * is; owners may replace the array itself.
     */
    public float[] textureMatrix = new float[16];
    /**
     * Direct, native-order buffer, which glVertexAttribPointer needs for client-side arrays: 16
     * floats at four bytes each.
     */
    public final FloatBuffer vertices = ByteBuffer.allocateDirect(QUAD.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);

    public ShaderProgram() {
        this(FRAGMENT_SHADER_2D, GLES20.GL_TEXTURE_2D);
    }

    public ShaderProgram(String fragmentShader, int textureTarget) {
        this.vertexShader = VERTEX_SHADER;
        this.fragmentShader = fragmentShader;
        this.textureTarget = textureTarget;
        Matrix.setIdentityM(textureMatrix, 0);
    }

    /**
     * True only after the owner stores a nonzero id from program creation; release sets it back to
     * 0.
     */
    public final boolean isInitialized() {
        return programId != 0;
    }

    /** Draws the first texture into the bound framebuffer, in the viewport already set. */
    public final void draw(int[] textures) {
        GLES20.glUseProgram(programId);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, textures[0]);
        // The sampler reads texture unit 0, which matches the glActiveTexture call above.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(programId, "uTexture"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(programId, "uTexMatrix"), 1, false, textureMatrix, 0);
        int position = GLES20.glGetAttribLocation(programId, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(programId, "aTexCoord");
        GLES20.glEnableVertexAttribArray(position);
        // A stride of 16 bytes is one x, y, s, t vertex; position(0) starts at x, and position(2)
        // on the next call starts at s.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, vertices.position(0));
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, vertices.position(2));
        // Four strip vertices make two triangles that cover clip space from -1 to 1.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // The attribute arrays are switched off again after the draw, so they are not left enabled
        // for later draws.
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    /** Draws the frame's texture into this program's viewport. */
    public final void bind(DecodedFrame frame) {
        // The viewport is set here and not in draw, so draw alone uses whatever viewport the
        // caller set, as FrameRenderer.render does.
        GLES20.glViewport(viewport.x, viewport.y, viewport.width, viewport.height);
        draw(new int[]{frame.textureId()});
    }

    public final void unbind() {
        GLES20.glBindTexture(textureTarget, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Guarded on 0, so a second call, or one made before the program is built, does nothing.
     */
    public final void release() {
        if (programId != 0) {
            GLES20.glDeleteProgram(programId);
            programId = 0;
        }
    }
}
