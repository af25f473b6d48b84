package export;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.opengl.GLES30;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

import chunk.AudioChunk;
import egl.EglHelper;
import frame.DecodedFrame;
import shader.ShaderProgram;

/**
 * Runs one export on three threads from ExportThreadFactory. The event thread renders each frame
 * time through frameListener into a free slot of the frame ring; the encode thread
 * (ExportRunnable mode 0) draws the slots into the AVC encoder's input surface; the mux thread
 * (mode 2) writes the encoder's output, and with audio the AAC of audioReader's chunks, to
 * destPath. The callback hears one EndCause, SUCCESS once the file is complete. state is 0 before
 * the export, 1 while it runs and 2 once a thread has failed.
 */
public abstract class BaseExporter {
    /**
     * Failures report 1006.
     */
    public static final int SUCCESS = 1000;
    // Fences need GLES 3; without them DecodedFrame.endDraw waits for the drawing with glFinish.
    public static final boolean USE_SYNC_FENCE = false;
    /**
     * Kept apart from -1 (no track yet) and from track indexes, which are 0 or more.
     */
    private static final int END_OF_STREAM = -2;

    public interface FrameListener {
        void onInit(EglHelper eglHelper, ExportConfig config);

        void onRelease();

        /** Draws the picture at timeUs into frame. */
        void onFrameDecoded(DecodedFrame frame, long timeUs);
    }

    public interface AudioReader {
        /** Puts the PCM at begin (µs) into resultBuffer and its byte count into resultSize[0]. */
        void read(ByteBuffer resultBuffer, int[] resultSize, long begin);

        /** Makes the audio ready and returns the format of the chunks that read gives. */
        AudioChunk nextChunk();
    }

    public static final class FrameItem {
        public final DecodedFrame frame = new DecodedFrame();
        public long timeMs;
        /**
         * Set only when USE_SYNC_FENCE is true.
         */
        public long fence;
        public boolean endOfStream;
    }

    public final Object stateLock = new Object();
    /**
     * Volatile because loops on other threads poll it without the lock; writes happen under
     * stateLock.
     */
    public volatile int state;
    public ExportConfig config;
    public Consumer<EndCause> callback;
    public FrameListener frameListener;
    public AudioReader audioReader;

    // owned by the encode thread
    public EglHelper eglHelper;
    public MediaCodec encoder;
    public Surface inputSurface;
    /**
     * Set by the encode thread and polled by the mux thread.
     */
    public volatile boolean encoderStarted;
    public EGLSurface eglSurface;
    public final ShaderProgram shaderProgram = new ShaderProgram();
    public MediaCodec.BufferInfo bufferInfo;

    // the frame ring: the encode thread holds slot writeIndex, the event thread fills readIndex next
    public final ReentrantLock queueLock = new ReentrantLock();
    public final Condition frameQueued = queueLock.newCondition();
    public final Condition slotFreed = queueLock.newCondition();
    public final ArrayList<FrameItem> frameQueue = new ArrayList<>();
    /**
     * With 4 slots and the two-slot gap kept by nextSlot, the event thread is at most two frames
     * ahead of the encoder.
     */
    public final int queueCapacity = 4;
    public volatile int writeIndex;
    public volatile int readIndex;

    public final Object finishLock = new Object();
    public boolean frameRendered;
    public boolean finished;

    /** Makes the frame ring and clears what an earlier export left. */
    public final void prepare() {
        frameQueue.clear();
        for (int i = 0; i < queueCapacity; i++) {
            frameQueue.add(new FrameItem());
        }
        // -1 means no slot yet. nextSlot reads readIndex -1 as slot 0 and writeIndex -1 as slot
        // (−1+4)%4 = 3.
        writeIndex = -1;
        readIndex = -1;
        encoderStarted = false;
        frameRendered = false;
        finished = false;
    }

    /** Starts the export on its three threads; the callback hears how it ended, once. */
    public final void export(ExportConfig config, Consumer<EndCause> callback) {
        synchronized (stateLock) {
            // Checking and setting under one lock keeps two callers from both starting. prepare
            // must have run first, or the ring is empty.
            if (state != 0) {
                throw new IllegalStateException("already running.");
            }
            state = 1;
        }
        this.config = config;
        this.callback = callback;
        for (FrameItem item : frameQueue) {
            item.frame.width = config.vWidth;
            item.frame.height = config.vHeight;
        }
        eglHelper = new EglHelper(EGL14.EGL_NO_CONTEXT);
        new ExportThreadFactory(1).newThread(new ExportRunnable(this, 0)).start();
        new ExportThreadFactory(2).newThread(new ExportRunnable(this, 2)).start();
        new ExportThreadFactory(0).newThread(this::runEvents).start();
    }

    /** The event thread: one frame per frame time up to the duration, then the end of stream. */
    final void runEvents() {
        try {
            frameListener.onInit(eglHelper, config);
            // At 30 fps this is 1000000/30 = 33333 µs after truncation.
            long frameDurationUs = (long) (1000000L / config.vFrameRate);
            long timeUs = 0L;
            // Because 33333 is truncated, a duration of 1,000,000 µs gives 31 frames, the last at
            // 999,990 µs. The end item then gets 1,033,323 µs, which is 1033 ms.
            for (; timeUs < config.durationUs; timeUs += frameDurationUs) {
                FrameItem item = nextSlot();
                // Null means the export stopped elsewhere; no end item is queued, and finally
                // still releases the listener.
                if (item == null) {
                    return;
                }
                frameListener.onFrameDecoded(item.frame, timeUs);
                item.timeMs = timeUs / 1000L;
                item.endOfStream = false;
                queue(item);
            }
            // The end item carries no picture; nothing is drawn into it.
            FrameItem last = nextSlot();
            if (last != null) {
                last.timeMs = timeUs / 1000L;
                last.endOfStream = true;
                queue(last);
            }
        } catch (Throwable e) {
            Log.e("BaseExporter", "runEvents: ", e);
            synchronized (stateLock) {
                state = 2;
            }
            // If the mux thread has already reported, this call is not heard.
            endExport(1006, "未知异常", e, null);
        } finally {
            // Runs on every exit, including the early return.
            frameListener.onRelease();
        }
    }

    /**
     * Waits for the slot to fill next to be neither the encode thread's nor the one before it, so
     * that readIndex never reaches writeIndex; null once the export has stopped. Before its first
     * frame the encode thread stands at the last slot.
     */
    private FrameItem nextSlot() throws InterruptedException {
        queueLock.lock();
        try {
            // Example: with writeIndex -1 the encoder stands at slot 3. Slots 0 and 1 fill at
            // once, and slot 2 waits because its successor is 3.
            int slot = readIndex == -1 ? 0 : readIndex;
            while (state == 1 && (slot == (writeIndex + queueCapacity) % queueCapacity
                    || (slot + 1) % queueCapacity == (writeIndex + queueCapacity) % queueCapacity)) {
                // The timed wait lets a change of state to 2 be seen even when no signal comes.
                slotFreed.await(50, TimeUnit.MILLISECONDS);
            }
            // state is checked again, so no slot is handed out after a failure.
            return state == 1 ? frameQueue.get(slot) : null;
        } finally {
            queueLock.unlock();
        }
    }

    private void queue(FrameItem item) {
        if (USE_SYNC_FENCE) {
            // The fence follows the drawing in onFrameDecoded and precedes publishing, so it
            // covers all of that drawing.
            item.fence = GLES30.glFenceSync(GLES30.GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
        }
        queueLock.lock();
        try {
            // readIndex names the next slot to fill, not the filled one; filling slot 3 sets it to
            // 0.
            readIndex = (frameQueue.indexOf(item) + 1) % queueCapacity;
            frameQueued.signalAll();
        } finally {
            queueLock.unlock();
        }
    }

    /**
     * Releases what the encode thread owns, on that thread: its program, EGL surface and context,
     * and the encoder's input surface. The encoder itself is drained and released by the mux loop.
     */
    public final void cleanup() {
        // The null check and clearing make a second call a no-op. The context goes last, after the
        // program and surface that belong to it.
        if (eglSurface != null) {
            shaderProgram.release();
            eglHelper.releaseSurface(eglSurface);
            eglHelper.release();
            eglSurface = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }

    /** Tells the callback how the export ended; only the first call of an export is heard. */
    public final void endExport(int errCode, String msg, Throwable throwable, Object extra) {
        Consumer<EndCause> callback;
        // Taken and cleared under the lock, so two failing threads cannot both call it. The call
        // itself runs outside the lock.
        synchronized (stateLock) {
            callback = this.callback;
            this.callback = null;
        }
        if (callback != null) {
            // extra, when given, follows msg after a space.
            callback.accept(new EndCause(errCode, extra == null ? msg : msg + " " + extra, throwable));
        }
    }

    /**
     * The mux thread: once the encoder has started, drains it (and the AAC encoder fed from
     * audioReader) into the muxer, which starts when every track is added, until each reaches its
     * end of stream. It stops quietly when another thread has failed, as that one reports.
     */
    public static void runMuxLoop(BaseExporter exporter) {
        MediaMuxer muxer = null;
        MediaCodec audioEncoder = null;
        try {
            synchronized (exporter.finishLock) {
                // The 50 ms timeout rechecks both flags. If finished comes without the encoder
                // starting, this returns without writing or reporting.
                while (!exporter.encoderStarted && !exporter.finished) {
                    exporter.finishLock.wait(50);
                }
            }
            if (!exporter.encoderStarted) {
                return;
            }
            ExportConfig config = exporter.config;
            muxer = new MediaMuxer(config.destPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            AudioChunk chunk = null;
            if (config.hasAudio) {
                chunk = exporter.audioReader.nextChunk();
                MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, chunk.sampleRate, chunk.channelCount);
                format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                format.setInteger(MediaFormat.KEY_BIT_RATE, config.aBitRate);
                // One chunk's bytes, so each read fits one input buffer.
                format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, chunk.byteCount());
                audioEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                audioEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                audioEncoder.start();
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int[] size = new int[1];
            int videoTrack = -1;
            // With no audio the track counts as ended from the start, so the loop and the muxer
            // start depend on video alone.
            int audioTrack = audioEncoder == null ? END_OF_STREAM : -1;
            boolean audioInputEnded = audioEncoder == null;
            boolean started = false;
            long audioTimeUs = 0L;
            long chunks = 0L;
            while (videoTrack != END_OF_STREAM || audioTrack != END_OF_STREAM) {
                // Checked on each pass so a failure elsewhere stops this loop; that thread does
                // the reporting.
                if (exporter.state != 1) {
                    return;
                }
                if (!audioInputEnded) {
                    int index = audioEncoder.dequeueInputBuffer(10000);
                    // Once audio time reaches the duration, an empty buffer carries the
                    // end-of-stream flag.
                    if (index >= 0 && audioTimeUs >= config.durationUs) {
                        audioEncoder.queueInputBuffer(index, 0, 0, audioTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        audioInputEnded = true;
                    } else if (index >= 0) {
                        ByteBuffer buffer = audioEncoder.getInputBuffer(index);
                        buffer.clear();
                        exporter.audioReader.read(buffer, size, audioTimeUs);
                        audioEncoder.queueInputBuffer(index, 0, size[0], audioTimeUs, 0);
                        // Times come from the chunk count, not summed sizes, so rounding never
                        // builds up. At 1024 samples and 44100 Hz, chunk 1 is at 23219 µs and
                        // chunk 2 at 46439 µs. Each read is taken to fill a whole chunk.
                        audioTimeUs = ++chunks * chunk.sampleCount * 1000000L / chunk.sampleRate;
                    }
                }
                // a track whose format is added waits for the others before its samples are read
                if (videoTrack != END_OF_STREAM && (started || videoTrack == -1)) {
                    videoTrack = drainOnce(exporter.encoder, info, muxer, videoTrack);
                }
                if (audioTrack != END_OF_STREAM && (started || audioTrack == -1)) {
                    audioTrack = drainOnce(audioEncoder, info, muxer, audioTrack);
                }
                // audioTrack is either a real track or END_OF_STREAM (-2) here, so the muxer
                // starts once every present track is added.
                if (!started && videoTrack >= 0 && audioTrack != -1) {
                    muxer.start();
                    started = true;
                }
            }
            // Reached only after both tracks have ended; stop finishes the file before SUCCESS is
            // reported.
            muxer.stop();
            exporter.endExport(SUCCESS, "success", null, null);
        } catch (Throwable e) {
            Log.e("GLVideoExporter", "runMuxLoop: ", e);
            synchronized (exporter.stateLock) {
                exporter.state = 2;
            }
            exporter.endExport(1006, "未知异常", e, null);
        } finally {
            if (muxer != null) {
                muxer.release();
            }
            if (audioEncoder != null) {
                audioEncoder.release();
            }
            // Released here rather than in cleanup, because this thread is the last to drain it.
            if (exporter.encoder != null) {
                exporter.encoder.release();
                exporter.encoder = null;
            }
        }
    }

    /** Takes one output of the codec: the track it added, END_OF_STREAM at its end, else track. */
    private static int drainOnce(MediaCodec codec, MediaCodec.BufferInfo info, MediaMuxer muxer, int track) {
        int index = codec.dequeueOutputBuffer(info, 10000);
        // The muxer must have every track added before start; the new index replaces -1.
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            return muxer.addTrack(codec.getOutputFormat());
        }
        if (index < 0) {
            return track;
        }
        // Codec-config buffers are skipped, since the format passed to addTrack already carries
        // them.
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
            muxer.writeSampleData(track, codec.getOutputBuffer(index), info);
        }
        // Every dequeued buffer is given back, written or not, or the codec runs out of output
        // buffers.
        codec.releaseOutputBuffer(index, false);
        return (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0 ? END_OF_STREAM : track;
    }
}
