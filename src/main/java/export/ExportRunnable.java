/*
 * Runs one of two export worker loops chosen by mode: 0 drives the AVC video encoder, and any
 * other value hands off to BaseExporter.runMuxLoop. The encoder path creates and configures a
 * surface-input MediaCodec, wraps its input surface in an EGL window surface and compiles the
 * exporter's shader program. It then consumes frames from the exporter's ring buffer, drawing each
 * into the encoder with its timestamp until an end-of-stream item arrives or state leaves 1.
 * Indices, locks and conditions are shared with the producer through BaseExporter fields. Setup
 * failures report code 1003 and anything else thrown reports 1006 through endExport.
 */
package export;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.util.Log;

import app.util.GlUtil;

import shader.ShaderProgram;

import geometry.ViewportRect;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public final class ExportRunnable implements Runnable {
    public final int mode;
    public final BaseExporter exporter;

    public ExportRunnable(BaseExporter exporter, int mode) {
        this.mode = mode;
        this.exporter = exporter;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                try {
                    try {
                        try {
                            // Each setup failure below cleans up, sets state 2, reports 1003 and
                            // returns; those returns still pass the outer finally, so finished is
                            // set on every exit.
                            exporter.encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                        } catch (IOException e) {
                            Log.e("GLVideoExporter", "runExport: ", e);
                            exporter.cleanup();
                            synchronized (exporter.stateLock) {
                                exporter.state = 2;
                            }
                            exporter.endExport(1003, "创建编码器失败", e, null);
                            return;
                        }
                        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                                exporter.config.vWidth, exporter.config.vHeight);
                        // COLOR_FormatSurface makes the encoder take its input from the Surface
                        // created after configure rather than from byte buffers.
                        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, exporter.config.vBitRate);
                        mediaFormat.setFloat(MediaFormat.KEY_FRAME_RATE, exporter.config.vFrameRate);
                        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, exporter.config.vIFrameInterval);
                        try {
                            exporter.encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                            Thread.sleep(200L);
                        } catch (Exception e) {
                            Log.e("GLVideoExporter", "runExport: ", e);
                            try {
                                // retry with the encoder's highest supported bit rate
                                final MediaCodecInfo.VideoCapabilities videoCapabilities = exporter.encoder.getCodecInfo().getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC).getVideoCapabilities();
                                // The retry runs only when the configured bit rate is above the
                                // encoder's upper bound; otherwise the first exception is rethrown
                                // into the handler below.
                                if (exporter.config.vBitRate > videoCapabilities.getBitrateRange().getUpper()) {
                                    mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, videoCapabilities.getBitrateRange().getUpper());
                                    exporter.encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                                    Thread.sleep(200L);
                                } else {
                                    throw e;
                                }
                            } catch (Exception e1) {
                                Log.e("GLVideoExporter", "runExport: ", e1);
                                exporter.cleanup();
                                synchronized (exporter.stateLock) {
                                    exporter.state = 2;
                                }
                                exporter.endExport(1003,
                                        "编码器配置失败， 尝试减小尺寸，降低码率,在导出前释放其他硬件解码器资源占用。",
                                        e1, null);
                                return;
                            }
                        }
                        // MediaCodec requires the input surface to be created after configure and
                        // before start.
                        exporter.inputSurface = exporter.encoder.createInputSurface();
                        try {
                            exporter.encoder.start();
                            Thread.sleep(200L);
                        } catch (Exception e) {
                            Log.e("GLVideoExporter", "runExport: ", e);
                            exporter.cleanup();
                            synchronized (exporter.stateLock) {
                                exporter.state = 2;
                            }
                            exporter.endExport(1003, "编码器start失败???", e, null);
                            return;
                        }
                        exporter.encoderStarted = true;
                        // The EGL surface wraps the encoder's input surface, so each
                        // eglSwapBuffers below submits one frame to the encoder.
                        exporter.eglSurface = exporter.eglHelper.createWindowSurface(exporter.inputSurface);
                        exporter.eglHelper.makeCurrent(exporter.eglSurface);
                        ShaderProgram program = exporter.shaderProgram;
                        // The program is compiled on this thread, whose EGL context was just made
                        // current; an already initialized program is an error that ends in the
                        // 1006 handler.
                        if (program.isInitialized()) {
                            throw new IllegalStateException("program has initialized.");
                        }
                        program.programId = GlUtil.createProgram(program.vertexShader, program.fragmentShader);
                        GLES20.glUseProgram(exporter.shaderProgram.programId);
                        ViewportRect viewport = exporter.shaderProgram.viewport;
                        viewport.x = 0;
                        viewport.y = 0;
                        viewport.width = exporter.config.vWidth;
                        viewport.height = exporter.config.vHeight;
                        exporter.bufferInfo = new MediaCodec.BufferInfo();
                        while (exporter.state == 1) {
                            exporter.queueLock.lock();
                            BaseExporter.FrameItem item;
                            try {
                                // The slot after writeIndex in a ring of queueCapacity entries:
                                // with capacity 4 and writeIndex 3 it is slot 0.
                                final int nextIndex = (exporter.writeIndex + 1) % exporter.queueCapacity;
                                // Waits while nothing has been published (readIndex is -1) or the
                                // next slot is still the one at readIndex; the 50 ms timeout lets
                                // a state change be seen without a signal, and an interrupt just
                                // leaves the wait.
                                while (exporter.state == 1 &&
                                        (exporter.readIndex == -1 || nextIndex == exporter.readIndex)) {
                                    try {
                                        exporter.frameQueued.await(50, TimeUnit.MILLISECONDS);
                                    } catch (InterruptedException e) {
                                        Log.e("GLVideoExporter", "runExport: ", e);
                                        break;
                                    }
                                }
                                if (exporter.state != 1) {
                                    break;
                                }
                                // Claiming the slot moves writeIndex onto it and wakes threads
                                // waiting on slotFreed, all under queueLock.
                                exporter.writeIndex = nextIndex;
                                item = exporter.frameQueue.get(nextIndex);
                                exporter.slotFreed.signalAll();
                            } finally {
                                exporter.queueLock.unlock();
                            }
                            // Read outside the lock; after a claim the two indices must differ,
                            // and equality aborts into the 1006 handler.
                            if (exporter.writeIndex == exporter.readIndex) {
                                throw new RuntimeException(exporter.writeIndex + " " + exporter.readIndex);
                            }
                            // With sync fences the GPU waits on the fence the producer left on the
                            // item before the frame texture is sampled; the fence is then deleted
                            // and zeroed so the slot can carry a new one, and a zero fence here
                            // means none was set.
                            if (BaseExporter.USE_SYNC_FENCE) {
                                if (item.fence == 0) {
                                    throw new RuntimeException("???");
                                }
                                GLES20.glFlush();
                                GLES30.glWaitSync(item.fence, 0, GLES30.GL_TIMEOUT_IGNORED);
                                GLES30.glDeleteSync(item.fence);
                                item.fence = 0;
                            }
                            exporter.shaderProgram.bind(item.frame);
                            exporter.shaderProgram.unbind();
                            // Item times are in milliseconds and EGL takes nanoseconds, so 40 ms
                            // becomes 40,000,000 ns.
                            EGLExt.eglPresentationTimeANDROID(exporter.eglHelper.display, exporter.eglSurface, item.timeMs * 1000000L);
                            if (exporter.writeIndex == exporter.readIndex) {
                                Log.e("GLVideoExporter", "runExport: ERROR!!!!!");
                                throw new RuntimeException(exporter.writeIndex + " " + exporter.readIndex);
                            }
                            // Drawing is completed before the swap hands the buffer to the
                            // encoder.
                            GLES20.glFinish();
                            EGL14.eglSwapBuffers(exporter.eglHelper.display, exporter.eglSurface);
                            // Wakes threads waiting on finishLock for this frame to be drawn.
                            synchronized (exporter.finishLock) {
                                exporter.frameRendered = true;
                                exporter.finishLock.notifyAll();
                            }
                            // The end-of-stream item is drawn and swapped before
                            // signalEndOfInputStream, so the last frame still reaches the encoder.
                            if (item.endOfStream) {
                                exporter.encoder.signalEndOfInputStream();
                                synchronized (exporter.finishLock) {
                                    exporter.finishLock.notifyAll();
                                }
                                break;
                            }
                        }
                        // A normal exit, by end of stream or by state leaving 1, runs cleanup
                        // without calling endExport.
                        Log.e("GLVideoExporter", "runExport: signal end");
                        exporter.cleanup();
                    } catch (Throwable e) {
                        // Any other failure in setup or the loop sets state 2 before cleanup and
                        // reports code 1006.
                        Log.e("GLVideoExporter", "runExport: ", e);
                        synchronized (exporter.stateLock) {
                            exporter.state = 2;
                        }
                        exporter.cleanup();

                        exporter.endExport(1006, "未知异常", e, null);
                    }
                } finally {
                    // Set in finally so waiters on finishLock are released however the encoder
                    // path ends.
                    synchronized (exporter.finishLock) {
                        exporter.finished = true;
                        exporter.finishLock.notifyAll();
                    }
                }
                break;
            default:
                // Every mode other than 0 runs the mux loop on this thread.
                BaseExporter.runMuxLoop(this.exporter);
                break;
        }
    }
}
