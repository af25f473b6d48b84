/*
 * Encodes recorder frames to AVC, with the muxer manager set as its muxerCallback. The constructor
 * configures and starts the codec and wraps its input surface in an EGL window surface. runExport
 * draws each frame there and drains the codec. endRecording drains it to the end, reports to the
 * muxer manager, and releases the codec, program and surfaces.
 */
package capture;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import java.io.IOException;

import app.recorder.BaseEncoder;
import app.recorder.MuxerManager;
import app.util.GlUtil;
import egl.EglHelper;
import shader.ShaderProgram;
import texture.FilterOutput;

/**
 * AVC encoder fed through its input surface: each frame's texture is drawn there with EGL and
 * swapped in at its presentation time. It runs in MODE_SYNC, on the recorder's GL thread.
 */
public final class VideoEncoder extends BaseEncoder {
    public static final int FRAME_RATE = 30;
    public static final int I_FRAME_INTERVAL = 1;

    public final EglHelper eglHelper;
    public final RecordConfig config;
    public final Surface inputSurface;
    public final EGLSurface eglSurface;
    public final ShaderProgram program = new ShaderProgram();

    public VideoEncoder(EglHelper eglHelper, RecordConfig config, MuxerManager muxerManager) {
        super(MODE_SYNC);
        this.eglHelper = eglHelper;
        this.config = config;
        this.muxerCallback = muxerManager;
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, config.width, config.height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // The bit rate is 0.38 bits per pixel per frame: 640 x 480 at 30 fps gives 3,502,080
        // bit/s.
        format.setInteger(MediaFormat.KEY_BIT_RATE, (int) (0.38f * config.width * config.height * FRAME_RATE));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface has to be made after configure and before start.
        inputSurface = codec.createInputSurface();
        codec.start();
        eglSurface = eglHelper.createWindowSurface(inputSurface);
    }

    /** Draws the frame at relativeTimeUs from the first frame, then drains what is encoded. */
    public void runExport(long relativeTimeUs, FilterOutput frame) {
        eglHelper.makeCurrent(eglSurface);
        // The program is built on first use rather than in the constructor, because building it
        // needs a current context, which the line above provides.
        if (!program.isInitialized()) {
            program.programId = GlUtil.createProgram(program.vertexShader, program.fragmentShader);
        }
        GLES20.glViewport(0, 0, config.width, config.height);
        program.draw(new int[]{frame.textureId});
        // EGL takes nanoseconds: a frame at 33,333 µs is stamped 33,333,000 ns, and the swap then
        // hands it to the codec.
        EGLExt.eglPresentationTimeANDROID(eglHelper.display, eglSurface, relativeTimeUs * 1000L);
        EGL14.eglSwapBuffers(eglHelper.display, eglSurface);
        drain(false);
    }

    public void endRecording() {
        drain(true);
        ((MuxerManager) muxerCallback).onEncoderStopped(this);
        release();
    }

    @Override
    public void release() {
        // The codec is set to null, so a later release call skips stopping it a second time.
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
        program.release();
        eglHelper.releaseSurface(eglSurface);
        inputSurface.release();
    }
}
