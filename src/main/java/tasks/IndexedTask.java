/*
 * run switches on code to one static helper per task, and that helper casts target to the type it
 * expects, so a mismatched pair fails with a ClassCastException. Set-up does the GL work, then
 * runs the tasks queued before the renderer was ready, then tells the callback. The encoder case
 * can hold its thread for the whole recording.
 */
package tasks;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import app.recorder.BaseEncoder;
import app.recorder.DrawerCallback;
import app.recorder.FrameDrawer;
import app.recorder.MuxerManager;
import app.util.GlUtil;
import render.FrameRenderer;
import timeline.FrameSource;
import timeline.TimedSegment;

/**
 * One Runnable for the tasks handed to threads and handlers, picked by code: 14 releases a
 * drawer on its GL thread, 15 releases a renderer, 16 is an encoder's thread, 17 sets a drawer up
 * on its renderer's thread.
 */
public final class IndexedTask implements Runnable {
    /**
     * Together with BYTES_PER_FRAME this turns a byte count into a timestamp: 44100 frames of 4
     * bytes each is 176400 bytes per second.
     */
    public static final int SAMPLE_RATE = 44100;
    public static final int BYTES_PER_FRAME = 4; // stereo, 16 bit

    public final int code;
    public final Object target;

    public IndexedTask(int code, Object target) {
        this.code = code;
        this.target = target;
    }

    @Override
    public void run() {
        switch (code) {
            case 14:
                releaseDrawer((FrameDrawer) target);
                break;
            case 15:
                ((FrameRenderer) target).release();
                break;
            case 16:
                runEncoder((BaseEncoder) target);
                break;
            case 17:
                setUpDrawer((FrameDrawer) target);
                break;
            default:
                // An unknown code throws, so nothing is silently skipped.
                throw new IllegalArgumentException("unknown task " + code);
        }
    }

    private static void setUpDrawer(FrameDrawer drawer) {
        FrameRenderer renderer = drawer.renderer;
        // The renderer's context must be current before init builds programs and before the
        // texture is made.
        renderer.makeCurrent();
        renderer.init();
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        // External OES target, the kind a SurfaceTexture fills from decoder output.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GlUtil.setTextureParameters(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        drawer.textureId = textures[0];
        // The FrameSource wraps this texture, and the drawer itself is its frame-available
        // callback.
        drawer.segments.source = new FrameSource(drawer.textureId, drawer);
        ArrayList<Runnable> pending;
        // The flag and the queue change together under the queue's lock; the copied tasks run
        // after the lock is left, so running them does not hold it.
        synchronized (drawer.pendingTasks) {
            drawer.rendererReady = true;
            pending = new ArrayList<>(drawer.pendingTasks);
            drawer.pendingTasks.clear();
        }
        for (Runnable task : pending) {
            task.run();
        }
        // Read once into a local, so the null check and the call see the same value.
        DrawerCallback callback = drawer.callback;
        if (callback != null) {
            callback.onReady();
        }
    }

    private static void releaseDrawer(FrameDrawer drawer) {
        // Segments go first, then the surface they decode into, then the texture behind it.
        for (TimedSegment segment : drawer.segments.segments) {
            segment.release();
        }
        if (drawer.segments.source != null) {
            drawer.segments.source.release();
            // Nulling it makes a repeated release skip the source.
            drawer.segments.source = null;
        }
        GLES20.glDeleteTextures(1, new int[]{drawer.textureId}, 0);
    }

    /**
     * Video encoders are fed by their GL thread, so for them this only signals the start. The
     * audio encoder's thread records the microphone into the codec until running turns false,
     * then ends the stream, tells the muxer manager and releases the encoder.
     */
    private static void runEncoder(BaseEncoder encoder) {
        encoder.running = true;
        encoder.signalStarted();
        // Only MODE_ASYNC encoders get the recording loop below.
        if (encoder.mode != BaseEncoder.MODE_ASYNC) {
            return;
        }
        // The codec is made after the constructor stops waiting for this thread.
        for (int i = 0; encoder.codec == null && encoder.running && i < 500; i++) {
            // Waits at most 500 times 10 ms, about 5 s, for the codec; running turning false or an
            // interrupt ends the wait early.
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
        // With no codec after the wait there is nothing to record, and the method returns before
        // the microphone is opened.
        if (encoder.codec == null) {
            return;
        }
        AudioRecord record = null;
        try {
            int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 8192) * 2);
            record.startRecording();
            long bytesRead = 0;
            while (encoder.running) {
                MediaCodec codec = encoder.codec;
                int index = codec.dequeueInputBuffer(10000);
                if (index >= 0) {
                    ByteBuffer buffer = codec.getInputBuffer(index);
                    buffer.clear();
                    // A negative read result counts as zero bytes, so the buffer is queued empty
                    // and the clock does not move.
                    int size = Math.max(record.read(buffer, buffer.capacity()), 0);
                    // The timestamp comes from the bytes read so far: after 176400 bytes it is
                    // 1000000 µs, one second.
                    codec.queueInputBuffer(index, 0, size, bytesRead * 1000000L / (SAMPLE_RATE * BYTES_PER_FRAME), 0);
                    bytesRead += size;
                }
                encoder.drain(false);
            }
            encoder.drain(true);
            if (encoder.muxerCallback != null) {
                ((MuxerManager) encoder.muxerCallback).onEncoderStopped(encoder);
            }
        } catch (Exception e) {
            Log.e("IndexedTask", "audio encoder: ", e);
        } finally {
            // Runs on success and on failure alike, so the microphone and the encoder are freed
            // either way.
            if (record != null) {
                record.release();
            }
            encoder.release();
        }
    }
}
