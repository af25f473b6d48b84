package chunk;

/**
 * The format of the PCM chunks that a mixer hands out: 16-bit samples, interleaved channels.
 */
public final class AudioChunk {
    public final int sampleRate;
    public final int channelCount;
    public final int sampleCount; // samples per channel in one chunk

    public AudioChunk(int sampleRate, int channelCount, int sampleCount) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        this.sampleCount = sampleCount;
    }

    public int byteCount() {
        // Two bytes per 16-bit sample; 1024 samples of stereo make 1024 × 2 × 2 = 4096 bytes.
        return sampleCount * channelCount * 2;
    }
}
