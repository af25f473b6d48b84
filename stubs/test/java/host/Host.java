/*
 * Host stand-in set-up, shared by the example and the tests: what a device would have, registered
 * with Robolectric's shadows. Codecs (an AVC and an AAC encoder and decoder, which pass bytes
 * through) in the codec list, a microphone that gives a known byte pattern at its real rate, and
 * clips whose metadata and tracks the retriever and the extractor find.
 */
package host;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

public final class Host {
    public static final String AVC = MediaFormat.MIMETYPE_VIDEO_AVC;
    public static final String AAC = MediaFormat.MIMETYPE_AUDIO_AAC;
    /** The bytes of one coded frame of a registered clip, and the AVC decoder's input size. */
    public static final int FRAME_BYTES = 64;
    public static final int AUDIO_BUFFER_BYTES = 8192;
    public static final int MICROPHONE_BYTES_PER_SECOND = 44100 * 4;

    /** Registers both codecs of each type, but for the AVC encoder when withAvcEncoder is false. */
    public static void install(boolean withAvcEncoder) {
        if (withAvcEncoder) {
            addCodec(AVC, true, 512);
        }
        addCodec(AVC, false, FRAME_BYTES);
        addCodec(AAC, true, AUDIO_BUFFER_BYTES);
        addCodec(AAC, false, AUDIO_BUFFER_BYTES);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long read;

            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                for (int i = 0; i < sizeInBytes; i++) {
                    buffer.put(microphoneByte(read++));
                }
                try {
                    Thread.sleep(sizeInBytes * 1000L / MICROPHONE_BYTES_PER_SECOND);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });
    }

    /** The microphone's byte at that place of its stream. */
    public static byte microphoneByte(long index) {
        return (byte) (index % 251);
    }

    private static void addCodec(String mime, boolean encoder, int bufferBytes) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        boolean video = mime.startsWith("video/");
        if (video) {
            format.setString("alignment", "16x16");
        }
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format)
                .setIsEncoder(encoder)
                .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]);
        if (video) {
            capabilities.setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("host." + mime + (encoder ? ".encoder" : ".decoder"))
                .setIsEncoder(encoder)
                .setCapabilities(capabilities.build())
                .build());
        // These codecs copy input to output unchanged, unlike real AVC and AAC codecs, which
        // encode or decode.
        ShadowMediaCodec.CodecConfig config = new ShadowMediaCodec.CodecConfig(bufferBytes, bufferBytes, (in, out) -> out.put(in));
        if (encoder) {
            ShadowMediaCodec.addEncoder(mime, config);
        } else {
            ShadowMediaCodec.addDecoder(mime, config);
        }
    }

    /**
     * Makes an empty file at dir/name and registers it as a clip: its metadata, a video track of
     * frames frames and, unless pcm is null, an audio track of that 44.1 kHz stereo PCM.
     */
    public static String addClip(File dir, String name, int width, int height, int rotation,
                                 int frameRate, int frames, byte[] pcm) throws IOException {
        File file = new File(dir, name);
        file.createNewFile();
        String path = file.getPath();
        addMetadata(path, frames * 1000L / frameRate, width, height, rotation, pcm != null);
        MediaFormat video = MediaFormat.createVideoFormat(AVC, width, height);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        video.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, FRAME_BYTES);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), video, new byte[frames * FRAME_BYTES]);
        if (pcm != null) {
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat(AAC, 44100, 2), pcm);
        }
        return path;
    }

    public static void addMetadata(String path, long durationMs, int width, int height, int rotation, boolean hasAudio) {
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, String.valueOf(rotation));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, hasAudio ? "yes" : "no");
    }
}
