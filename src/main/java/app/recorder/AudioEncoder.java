/*
 * Sets up an AAC encoder for 44.1 kHz stereo 16-bit PCM input and lets other threads block on
 * encoderLock until it is released. The constructor first runs the BaseEncoder setup in
 * asynchronous mode. That setup starts a thread running IndexedTask and waits up to 100 ms, and
 * only then is the codec configured and started. Any failure in that step becomes a
 * RuntimeException. release wakes encoderLock waiters before freeing the codec, so none stay
 * blocked on a released encoder.
 */
package app.recorder;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class AudioEncoder extends BaseEncoder {

    /**
     * Separate from BaseEncoder.lock; only wakeWaiters notifies it.
     */
    public final Object encoderLock = new Object();

    public AudioEncoder() {
        super(MODE_ASYNC);
        try {
            initCodec();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public final synchronized void release() {
        wakeWaiters();
        if (codec != null) {
            try {
                codec.release();
                // codec is cleared only when release succeeds, while bufferInfo is cleared either
                // way, so drain must not run afterwards.
                codec = null;
            } catch (Exception e) {
                // 释放失败时忽略
            }
        }
        bufferInfo = null;
        Log.e("AudioEncoder", "release: ");
    }

    public final void initCodec() throws IOException {
        MediaCodecInfo mediaCodecInfo = null;
        // The scan only decides whether to throw: the loop keeps the last AAC-capable encoder it
        // finds, but the codec itself comes from createEncoderByType.
        int count = MediaCodecList.getCodecCount();
        for (int i = 0; i < count; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (info.isEncoder()) {
                String[] types = info.getSupportedTypes();
                for (String type : types) {
                    if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_AUDIO_AAC)) {
                        mediaCodecInfo = info;
                        break;
                    }
                }
            }
        }

        if (mediaCodecInfo == null) {
            throw new UnsupportedEncodingException("mime unsupported: " + MediaFormat.MIMETYPE_AUDIO_AAC);
        }

        MediaFormat format = MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);

        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_OUT_STEREO);
        // 320000 bits per second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 320000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
        }
        format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);

        // Each queued input buffer may hold up to 102400 bytes of PCM.
        format.setInteger(
                MediaFormat.KEY_MAX_INPUT_SIZE,
                102400
        );
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
    }

    public final void wakeWaiters() {
            synchronized (encoderLock) {
                encoderLock.notifyAll();
            }

    }
}
