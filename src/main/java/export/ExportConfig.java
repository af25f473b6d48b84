/*
 * Holds the video and audio settings for one export and rejects bad ones at construction: a
 * non-positive duration, size, frame rate or bit rate, an odd width or height, or a destination
 * path that does not exist throws IllegalArgumentException. The nested factory derives size and
 * bit rate from a width-to-height ratio. It starts from a 480-pixel side, caps either side at 720
 * and snaps the size to the first AVC encoder's alignment. The bit rate then follows from pixels
 * per second.
 */
package export;

import util.MathUtils;

import ratio.Ratio;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Log;

import java.io.File;

/**
 * 视频导出配置。
 */
@SuppressWarnings("unused")
public final class ExportConfig {

    public final String destPath;
    public final String extraName;
    public final boolean isMuted;
    public final String extraPath;
    public final long durationUs;

    // video config
    public final int vWidth;
    public final int vHeight;
    public final float vFrameRate;

    public final int vBitRate;
    /**
     * 关键帧间隔
     */
    public final int vIFrameInterval;

    // audio config
    /**
     * 是否有音频
     */
    public final boolean hasAudio;

    public final int aBitRate;


    public ExportConfig(
            String destPath,

            long durationUs,

            int vWidth, int vHeight,
            float vFrameRate,

            int vBitRate,
            boolean hasAudio
    ) {
        this.destPath = destPath;
        // The muted flag, extra path and extra name are fixed here; no constructor parameter sets
        // them.
        this.isMuted = false;
        this.extraPath = "";
        this.extraName = "";

        this.durationUs = durationUs;

        this.vWidth = vWidth;
        this.vHeight = vHeight;
        this.vFrameRate = vFrameRate;

        this.vBitRate = vBitRate;
        // Fixed at 10; ExportRunnable passes it as MediaFormat.KEY_I_FRAME_INTERVAL, which is read
        // in seconds.
        this.vIFrameInterval = 10;

        this.hasAudio = hasAudio;
        // The audio bit rate is fixed at 192000 whether or not hasAudio is set.
        this.aBitRate = 192000;

        // The check runs after every field is assigned, so the log below also prints the fixed
        // interval and audio rate; an odd size such as a width of 405 fails here.
        if (durationUs <= 0
                || vWidth <= 0
                || vHeight <= 0
                || vFrameRate <= 0
                || vBitRate <= 0
                || vWidth % 2 != 0
                || vHeight % 2 != 0
        ) {
            Log.d("ExportConfig",
                    "ExportConfig() called with: destPath = [" + destPath +
                            "], durationUs = [" + durationUs + "], width = [" + vWidth +
                            "], height = [" + vHeight + "], frameRate = [" + vFrameRate +
                            "], bitRate = [" + vBitRate + "], iFrameInterval = [" + vIFrameInterval +
                            "], hasAudio = [" + hasAudio + "], aBitRate = [" + aBitRate + "]");
            throw new IllegalArgumentException();
        }
        // File.exists is used, so the path must already exist on disk when the config is built.
        if (!new File(destPath).exists()) {
            throw new IllegalArgumentException("destPath->" + destPath + " not exists.");
        }
    }


    @Override
    public final String toString() {
        return "ExportConfig{destPath='" + this.destPath + "', durationUs=" + this.durationUs + ", vWidth=" + this.vWidth
                + ", vHeight=" + this.vHeight + ", vFrameRate=" + this.vFrameRate + ", vBitRate=" + this.vBitRate
                + ", vIFrameInterval=" + this.vIFrameInterval + ", hasAudio=" + this.hasAudio
                + ", aBitRate=" + this.aBitRate + "}";
    }


    public static final class ExportConfigFactory {
        public static final Ratio squareRatio = new Ratio(1, 1);


        /**
         * Ratio is width over height: both branches below keep exportSize[0] / exportSize[1] close
         * to it.
         */
        public static ExportConfig create(float ratio, String destPath, long durationUs, float frameRate, boolean hasAudio) {
            // 原始默认480
            final int base = 480;
            final int exportSizeLimit = 720;

            // 先计算可导出的大小
            final int[] exportSize = new int[2];
            // Within MathUtils's tolerance of 1, height takes the 480 base; otherwise width does
            // and height follows, e.g. 0.5625 gives 480 by round(853.33) = 853.
            if (MathUtils.isNearlyEqual(ratio, squareRatio.floatValue())) {
                exportSize[1] = base;
                exportSize[0] = Math.round(base * ratio);
            } else {
                exportSize[0] = base;
                exportSize[1] = Math.round(base / ratio);
            }

            // In the non-square case height is pinned to 720 and width rescaled: the 480x853 above
            // becomes round(720 * 0.5625) = 405 by 720. In the near-square case width is pinned
            // instead.
            if (exportSize[0] > exportSizeLimit || exportSize[1] > exportSizeLimit) {
                if (MathUtils.isNearlyEqual(ratio, squareRatio.floatValue())) {
                    exportSize[0] = exportSizeLimit;
                    exportSize[1] = Math.round(exportSizeLimit / ratio);
                } else {
                    exportSize[1] = exportSizeLimit;
                    exportSize[0] = Math.round(exportSizeLimit * ratio);
                }
            }

            // align the size to the first AVC encoder's width and height alignment
            int realW = 0;
            int realH = 0;
            final int codecCount = MediaCodecList.getCodecCount();
            boolean handled = false;
            for (int i = 0; i < codecCount && !handled; i++) {
                MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                if (!info.isEncoder()) {
                    continue;
                }
                for (String s : info.getSupportedTypes()) {
                    if ("video/avc".equals(s)) {
                        final MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType("video/avc");
                        if (capabilities != null) {
                            MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
                            final int alignedWidth = videoCapabilities.getWidthAlignment();
                            final int alignedHeight = videoCapabilities.getHeightAlignment();
                            // Dividing and casting floors each side to a multiple of the
                            // alignment, so sizes only shrink: 405 with a width alignment of 2
                            // gives 202 * 2 = 404. An alignment larger than the side yields 0,
                            // which the constructor rejects.
                            realW = (int) (exportSize[0] * 1.0f / alignedWidth) * alignedWidth;
                            realH = (int) (exportSize[1] * 1.0f / alignedHeight) * alignedHeight;
                            handled = true;
                            break;
                        }
                    }
                }
            }

            if (!handled) {
                Log.e("ExportConfig", "calcExportSize: no capability info found???");
                // This fallback rounds to the nearest multiple of 8 rather than flooring, so 405
                // becomes 51 * 8 = 408 and 720 stays 720.
                realW = Math.round(exportSize[0] / 8f) * 8;
                realH = Math.round(exportSize[1] / 8f) * 8;
            }

            final float bppf = 0.38f;
            // 0.38 bits per pixel per frame, truncated to int: 404 x 720 at 30 fps gives 0.38 *
            // 8,726,400, about 3,316,032 bits per second.
            int vBitRate = (int) (bppf * realW * realH * frameRate);

            return new ExportConfig(
                    destPath,
                    durationUs,
                    realW, realH,
                    frameRate,
                    vBitRate,
                    hasAudio
            );
        }

    }
}
