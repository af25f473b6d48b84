/*
 * Host stand-in: a Robolectric shadow of MediaExtractor on top of Robolectric's own, which reads a
 * registered track's bytes but has no sample times. Here a video sample is KEY_MAX_INPUT_SIZE
 * bytes lasting one frame at KEY_FRAME_RATE, and audio is 16-bit PCM at its sample rate, so
 * getSampleTime and seekTo follow the read position; every sample is a sync sample.
 */
package host;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaExtractor.class)
public class ShadowHostExtractor extends ShadowMediaExtractor {
    @RealObject
    private MediaExtractor extractor;

    @Implementation
    protected long getSampleTime() {
        int track = extractor.getSampleTrackIndex();
        if (track < 0) {
            return -1;
        }
        List<?> tracks = ReflectionHelpers.getField(this, "tracks");
        byte[] data = ReflectionHelpers.getField(tracks.get(track), "sampleData");
        int position = positions()[track];
        return position >= data.length ? -1 : timeAt(extractor.getTrackFormat(track), position);
    }

    /**
     * This stub ignores mode and moves only the track of the current sample, unlike Android, which
     * seeks all selected tracks by the given mode.
     */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        int track = extractor.getSampleTrackIndex();
        MediaFormat format = extractor.getTrackFormat(track);
        int sampleBytes = sampleBytes(format);
        long sample = Math.max(0L, timeUs) / timeAt(format, sampleBytes);
        positions()[track] = (int) (sample * sampleBytes);
        ReflectionHelpers.<int[]>getField(this, "trackLastReadSize")[track] = 0;
    }

    @Implementation
    protected int getSampleFlags() {
        return MediaExtractor.SAMPLE_FLAG_SYNC;
    }

    private int[] positions() {
        return ReflectionHelpers.getField(this, "trackSampleReadPositions");
    }

    private static int sampleBytes(MediaFormat format) {
        return format.containsKey(MediaFormat.KEY_FRAME_RATE)
                ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
                : format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) * 2;
    }

    private static long timeAt(MediaFormat format, int position) {
        long samples = position / sampleBytes(format);
        return format.containsKey(MediaFormat.KEY_FRAME_RATE)
                ? samples * 1000000L / format.getInteger(MediaFormat.KEY_FRAME_RATE)
                : samples * 1000000L / format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
    }
}
