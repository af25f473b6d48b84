/*
 * Builds an exporter for one video segment by wiring a FrameDrawer, an AudioSource and two
 * callbacks onto BaseExporter. The frame listener sets up a FrameRenderer on the export EGL
 * context, waits for the drawer's ready signal and aligns the segment to time zero. For each
 * decoded frame it moves the segment to that time, runs the filter chain and draws the result into
 * the frame, and onRelease tears the renderer down once. The audio reader fills byte buffers from
 * the AudioSource's mixer and registers the segment's sound with it. The ready flag, guarded by
 * lock, links the drawer callback to onInit.
 */
package export;

import android.opengl.GLES20;
import android.os.Handler;
import android.util.Log;

import com.lightcone.vavcomposition.audio.AudioMixer;

import app.recorder.DrawerCallback;
import app.recorder.FrameDrawer;
import app.recorder.SegmentList;
import app.recorder.VideoSegment;

import egl.EglHelper;

import render.FrameRenderer;

import filter.FilterParams;

import texture.FilterInput;
import texture.FilterOutput;

import sound.AudioSource;

import timeline.TimedSegment;

import frame.DecodedFrame;

import tasks.IndexedTask;

import chunk.AudioChunk;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public final class Exporter extends BaseExporter {
    public final FrameDrawer drawer = new FrameDrawer();
    public final AudioSource audioSource = new AudioSource();

    public final Object lock = new Object();
    public boolean ready = false;


    public Exporter(VideoSegment segment) {
        // onReady may run before or after onInit starts waiting; since the wait loop checks the
        // flag first, either order releases it.
        drawer.callback = new DrawerCallback() {
            @Override
            public void onReady() {
                synchronized (lock) {
                    ready = true;
                    lock.notifyAll();
                }
            }
        };
        // The drawer's list holds just this segment, and its size is the fallback frame size when
        // no export config is set.
        drawer.segments.segments.add(new TimedSegment(segment, drawer));
        drawer.segments.width = segment.width;
        drawer.segments.height = segment.height;
        FrameListener listener = new FrameListener() {
            @Override
            public void onInit(EglHelper eglHelper, ExportConfig config) {
                FrameDrawer frameDrawer = Exporter.this.drawer;
                FrameRenderer renderer = frameDrawer.renderer = new FrameRenderer(eglHelper);
                Handler handler = renderer.handler;
                if (handler != null) {
                    // Posted before the wait below, so it can run on the render thread while this
                    // thread blocks.
                    handler.post(new IndexedTask(17, frameDrawer));
                }
                // Set before waiting; onFrameDecoded takes its output size from this config.
                Exporter.this.drawer.exportConfig = config;
                synchronized (lock) {
                    // An interrupt during the wait is rethrown as RuntimeException, aborting init.
                    while (!ready) {
                        Log.e("Exporter", "init: " + Thread.currentThread().getName());
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            Log.e("Exporter", "init: ", e);
                            throw new RuntimeException(e);
                        }
                    }
                }
                // skip the segments forward until one reaches the start time
                SegmentList segments = Exporter.this.drawer.segments;
                // Trace with a 33,333 µs frame: a segment at 20,000 µs is within one frame of 0
                // and returns at once; at 50,000 µs it is outside one frame but within two, so
                // rendering is enabled, and since 0 < 50,000 it seeks to 0 and the loop checks
                // again. If findCurrent returns null nothing is positioned.
                segments.timeMs = 0L;
                if ((segments.current = segments.findCurrent()) != null) {
                    while (true) {
                        long timeUs = segments.current.getTimeUs();
                        TimeUnit unit = TimeUnit.MILLISECONDS;
                        if (Math.abs(timeUs - unit.toMicros(segments.timeMs)) <= segments.current.getFrameDurationUs()) {
                            return;
                        }
                        TimedSegment current = segments.current;
                        current.setRenderEnabled(Math.abs(current.getTimeUs() - unit.toMicros(segments.timeMs)) <= segments.current.getFrameDurationUs() * 2L);
                        if (unit.toMicros(segments.timeMs) < segments.current.getTimeUs()) {
                            segments.current.seekTo(0L);
                            continue;
                        }
                        segments.current.advance();
                    }
                }
            }

            // Runs once because of the released flag. Pending renderer messages are dropped before
            // the release tasks (the drawer's, then the renderer's) are posted, and quitSafely lets
            // them run before the thread ends.
            @Override
            public void onRelease() {
                Log.e("Exporter", "release: ");
                FrameDrawer frameDrawer = Exporter.this.drawer;
                if (!frameDrawer.released) {
                    frameDrawer.callback = null;
                    FrameRenderer renderer = frameDrawer.renderer;
                    if (renderer != null) {
                        Handler handler = renderer.handler;
                        if (handler != null) {
                            handler.removeCallbacksAndMessages(null);
                        }
                    }
                    frameDrawer.postToRenderThread(new IndexedTask(14, frameDrawer));
                    renderer.handler.post(new IndexedTask(15, renderer));
                    renderer.thread.quitSafely();
                    frameDrawer.released = true;
                }
            }

            @Override
            public void onFrameDecoded(DecodedFrame frame, long timeUs) {
                SegmentList segments = Exporter.this.drawer.segments;
                // Truncated to milliseconds: 1,234,567 µs becomes 1234 ms, which findCurrent and
                // the render check below use.
                segments.timeMs = timeUs / 1000L;
                TimedSegment found = segments.findCurrent();
                segments.current = found;
                if (found != null) {
                    // Rendering starts disabled and is re-enabled only at a step within two frame
                    // durations of the target time.
                    found.setRenderEnabled(false);
                    // A segment more than 100,000 µs ahead is sought back: at timeUs 1,000,000 a
                    // segment at 1,150,000 seeks to 1,000,000, while one at 1,050,000 is kept.
                    if (100000L + timeUs < segments.current.getTimeUs()) {
                        segments.current.seekTo(timeUs);
                    }
                    // Steps frame by frame until the segment passes timeUs or ends; the render
                    // check compares against the millisecond-truncated time, so it can be off by
                    // under 1 ms.
                    while (timeUs >= segments.current.getTimeUs() && !segments.current.isEnded()) {
                        if (Math.abs(segments.current.getTimeUs() - TimeUnit.MILLISECONDS.toMicros(segments.timeMs)) < segments.current.getFrameDurationUs() * 2L) {
                            segments.current.setRenderEnabled(true);
                        }
                        segments.current.advance();
                    }
                }
                FrameDrawer frameDrawer = Exporter.this.drawer;
                // Blocks while the drawer is busy; an interrupt becomes a RuntimeException.
                synchronized (frameDrawer.frameLock) {
                    while (frameDrawer.busy) {
                        try {
                            frameDrawer.frameLock.wait();
                        } catch (InterruptedException e) {
                            Log.e("BaseDrawer", "onFrameDecoded: ", e);
                            throw new RuntimeException(e);
                        }
                    }
                }
                ExportConfig config = frameDrawer.exportConfig;
                int width;
                // The export config's size wins; the segment list's size is used only when no
                // config has been set.
                if (config == null) {
                    width = frameDrawer.segments.width;
                } else {
                    width = config.vWidth;
                }
                int height;
                if (config == null) {
                    height = frameDrawer.segments.height;
                } else {
                    height = config.vHeight;
                }
                FrameRenderer renderer = frameDrawer.renderer;
                int textureId = frameDrawer.textureId;
                float[] textureMatrix = frameDrawer.transformMatrix;
                // The renderer's context is made current before any GL call, and its framebuffer
                // is resized to the output size on every frame.
                renderer.makeCurrent();
                renderer.frameBuffer.resize(width, height);
                FilterParams filter = renderer.filterChain.baseFilter;
                // A matrix that is not 16 floats is logged and ignored, leaving the filter's
                // previous matrix in place.
                if (textureMatrix.length == 16) {
                    filter.textureMatrix = textureMatrix;
                } else {
                    Log.e("BaseFilter", "setTextureMatrix: length error");
                }
                FilterInput input = renderer.filterChain.process(textureId, width, height, renderer.textureCache);
                int[] framebuffers = renderer.frameBuffer.framebuffers;
                if (framebuffers != null) {
                    // The second framebuffer is bound before render(); with a null array the
                    // current binding is left as is.
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[1]);
                }
                FilterOutput output = renderer.render(input, width, height, frameDrawer.renderParams);
                // A null frame gets nothing drawn to it.
                if (frame != null) {
                    frame.beginDraw();
                    if (renderer.screen != null) {
                        GLES20.glViewport(0, 0, width, height);
                        // Cleared to transparent black, then the filtered output texture is drawn
                        // over the whole viewport; without a screen the frame is begun and ended
                        // with nothing drawn.
                        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
                        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                        renderer.screen.draw(new int[]{output.textureId});
                    }
                    frame.endDraw();
                }
            }
        };

        AudioReader reader = new AudioReader() {
            @Override
            public void read(ByteBuffer resultBuffer, int[] resultSize, long begin) {
                // Writes at the buffer's current position and reports the byte count in
                // resultSize[0]; a null or empty mix gives 0 and leaves the buffer untouched, and
                // a mix larger than the capacity throws before any byte is written.
                byte[] mixed = audioSource.mixer.readFrame(begin);
                final int size;
                if (mixed == null) {
                    size = 0;
                } else {
                    size = mixed.length;
                }
                resultSize[0] = size;
                if (size == 0) {
                    return;
                }
                if (size > resultBuffer.capacity()) {
                    throw new RuntimeException(size + " " + resultBuffer.capacity());
                }
                resultBuffer.put(mixed, 0, Math.min(resultBuffer.capacity(), size));
            }

            @Override
            public AudioChunk nextChunk() {
                final AudioMixer mixer = audioSource.mixer;
                if (mixer != null) {
                    // addSound returning -1 sets the segment's index to -1; a sound count of zero
                    // or less is only logged.
                    int index = mixer.addSound(segment.index, segment.path, segment.durationMs);
                    if (index == -1) {
                        segment.index = -1;
                    }
                    int soundCount = mixer.getSoundCount();
                    if (soundCount <= 0) {
                        Log.e("AudioPlayer", "addSound: ERROR");
                    }
                }
                // prepare runs after the sound is registered, and every call returns the same
                // DEFAULT_CHUNK.
                mixer.prepare();
                return AudioMixer.DEFAULT_CHUNK;
            }
        };
        // prepare() runs first; the state check then throws unless state is 0, and only after it
        // passes are the listener and reader installed.
        prepare();
        synchronized (stateLock) {
            if (this.state != 0) {
                throw new RuntimeException("already running.");
            }
        }
        frameListener = listener;
        this.audioReader = reader;
    }
}
