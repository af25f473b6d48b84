/*
 * Stand-in for the outside audio library's mixer (no registry serves it), written here from its
 * callers: each added sound's audio track is decoded to 16-bit PCM with the framework's
 * MediaExtractor and MediaCodec, and readFrame sums the sounds into one chunk at a time.
 */
package com.lightcone.vavcomposition.audio;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import chunk.AudioChunk;

public final class AudioMixer {
    /** 1024 stereo samples at 44.1 kHz, the format every sound is mixed in. */
    public static final AudioChunk DEFAULT_CHUNK = new AudioChunk(44100, 2, 1024);

    private static final class Sound {
        final String path;
        final long durationMs;
        byte[] pcm;

        Sound(String path, long durationMs) {
            this.path = path;
            this.durationMs = durationMs;
        }
    }

    private final Map<Integer, Sound> sounds = new LinkedHashMap<>();

    /** Adds the audio track of path under index; -1 when path has no audio track. */
    public synchronized int addSound(int index, String path, long durationMs) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            if (selectAudioTrack(extractor) == null) {
                return -1;
            }
        } catch (IOException e) {
            return -1;
        } finally {
            extractor.release();
        }
        sounds.put(index, new Sound(path, durationMs));
        return index;
    }

    public synchronized int getSoundCount() {
        return sounds.size();
    }

    /** Decodes every sound that is not decoded yet, cut to its duration. */
    public synchronized void prepare() {
        for (Sound sound : sounds.values()) {
            if (sound.pcm == null) {
                byte[] pcm = decode(sound);
                long durationBytes = sound.durationMs * DEFAULT_CHUNK.sampleRate / 1000L * DEFAULT_CHUNK.channelCount * 2;
                sound.pcm = Arrays.copyOf(pcm, (int) Math.min(pcm.length, durationBytes));
            }
        }
    }

    /** One chunk of the sum of the sounds from beginUs on, clipped to 16 bits; silence past them. */
    public synchronized byte[] readFrame(long beginUs) {
        int frameBytes = DEFAULT_CHUNK.channelCount * 2;
        long begin = Math.round(beginUs * DEFAULT_CHUNK.sampleRate / 1000000.0) * frameBytes;
        byte[] mixed = new byte[DEFAULT_CHUNK.byteCount()];
        for (int i = 0; i < mixed.length; i += 2) {
            int sum = 0;
            long at = begin + i;
            for (Sound sound : sounds.values()) {
                if (at + 1 < sound.pcm.length) {
                    sum += (short) ((sound.pcm[(int) at] & 0xff) | (sound.pcm[(int) at + 1] << 8));
                }
            }
            sum = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum));
            mixed[i] = (byte) sum;
            mixed[i + 1] = (byte) (sum >> 8);
        }
        return mixed;
    }

    private static MediaFormat selectAudioTrack(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) {
                extractor.selectTrack(i);
                return format;
            }
        }
        return null;
    }

    private static byte[] decode(Sound sound) {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        try {
            extractor.setDataSource(sound.path);
            MediaFormat format = selectAudioTrack(extractor);
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, null, null, 0);
            decoder.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputEnded = false;
            while (true) {
                if (!inputEnded) {
                    int index = decoder.dequeueInputBuffer(10000);
                    if (index >= 0) {
                        int size = extractor.readSampleData(decoder.getInputBuffer(index), 0);
                        if (size < 0) {
                            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputEnded = true;
                        } else {
                            decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int index = decoder.dequeueOutputBuffer(info, 10000);
                if (index >= 0) {
                    ByteBuffer output = decoder.getOutputBuffer(index);
                    byte[] bytes = new byte[info.size];
                    output.position(info.offset);
                    output.get(bytes);
                    pcm.write(bytes, 0, bytes.length);
                    decoder.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("can't decode " + sound.path, e);
        } finally {
            if (decoder != null) {
                decoder.release();
            }
            extractor.release();
        }
        return pcm.toByteArray();
    }
}
