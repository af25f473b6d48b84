package timeline;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;

import app.recorder.FrameDrawer;
import app.recorder.VideoSegment;

/**
 * One clip on the timeline, decoded frame by frame into the drawer's surface. getTimeUs is the
 * time of the next frame to decode: the last decoded frame's time plus one frame duration.
 */
public final class TimedSegment {
    public final VideoSegment clip;
    public final FrameDrawer drawer;
    public final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    public MediaExtractor extractor;
    public MediaCodec decoder;
    public long timeUs;
    public long frameDurationUs;
    public boolean renderEnabled;
    public boolean inputEnded;
    public boolean ended;

    public TimedSegment(VideoSegment clip, FrameDrawer drawer) {
        this.clip = clip;
        this.drawer = drawer;
    }

    /** Opens the clip's video track and starts its decoder on the drawer's surface; once. */
    public void prepare() {
        // A second call does nothing.
        if (decoder != null) {
            return;
        }
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(clip.path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    extractor.selectTrack(i);
                    // Integer microseconds: the default 30 fps gives 33333 µs.
                    frameDurationUs = 1000000L / format.getNumber(MediaFormat.KEY_FRAME_RATE, 30).intValue();
                    decoder = MediaCodec.createDecoderByType(mime);
                    // The drawer's source must already exist, since decoded frames go to its
                    // surface.
                    decoder.configure(format, drawer.segments.source.surface, null, 0);
                    decoder.start();
                    return;
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Reached only when no track's mime starts with "video/".
        throw new IllegalStateException("no video track in " + clip.path);
    }

    public long endTimeUs() {
        // Milliseconds to microseconds: 5000 ms gives 5,000,000 µs.
        return clip.durationMs * 1000L;
    }

    public long getTimeUs() {
        return timeUs;
    }

    public long getFrameDurationUs() {
        return frameDurationUs;
    }

    public void setRenderEnabled(boolean renderEnabled) {
        this.renderEnabled = renderEnabled;
    }

    /** Moves to the sync frame at or before timeUs; the frames after it are decoded by advance. */
    public void seekTo(long timeUs) {
        extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        // The flush drops buffers queued before the seek, and clearing the flags lets advance
        // decode again.
        decoder.flush();
        inputEnded = false;
        ended = false;
        // getSampleTime is -1 when no sample is left, hence the clamp to 0.
        this.timeUs = Math.max(0L, extractor.getSampleTime());
    }

    /**
     * Decodes the next frame and releases it, to the drawer's surface when rendering is enabled.
     * A frame is released there only once the drawer has latched the one before.
     */
    public void advance() {
        while (!ended) {
            if (!inputEnded) {
                // The 10 ms timeouts keep each pass short. The loop repeats until one frame or the
                // end of stream comes out.
                int inputIndex = decoder.dequeueInputBuffer(10000);
                if (inputIndex >= 0) {
                    int size = extractor.readSampleData(decoder.getInputBuffer(inputIndex), 0);
                    // A negative size means no samples are left, so an empty buffer is queued with
                    // the end-of-stream flag.
                    if (size < 0) {
                        decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputEnded = true;
                    } else {
                        decoder.queueInputBuffer(inputIndex, 0, size, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }
            int outputIndex = decoder.dequeueOutputBuffer(info, 10000);
            // Negative indexes, such as "try again" or a format change, only repeat the loop.
            if (outputIndex < 0) {
                continue;
            }
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                // The end-of-stream buffer is never rendered. ended stays true until seekTo.
                decoder.releaseOutputBuffer(outputIndex, false);
                ended = true;
                return;
            }
            // A frame at 1,000,000 µs with 33,333 µs frames gives 1,033,333.
            timeUs = info.presentationTimeUs + frameDurationUs;
            if (renderEnabled) {
                // Waits until busy is false, then claims it before releasing this frame to the
                // surface.
                synchronized (drawer.frameLock) {
                    while (drawer.busy) {
                        try {
                            drawer.frameLock.wait();
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                    }
                    drawer.busy = true;
                }
            }
            // Without rendering, the frame is dropped.
            decoder.releaseOutputBuffer(outputIndex, renderEnabled);
            return;
        }
    }

    public boolean isEnded() {
        return ended;
    }

    public void release() {
        if (decoder != null) {
            // Stop comes before release. Setting decoder to null makes a second call a no-op.
            decoder.stop();
            decoder.release();
            extractor.release();
            decoder = null;
        }
    }
}
