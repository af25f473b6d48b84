/*
 * Measures one timeline source when it is built. For a video it reads the duration, displayed
 * size, aspect ratio, audio index and capture frame rate. For an image it reads the displayed size
 * and gives a fixed length. Videos are read through MediaMetadataRetriever from either a content
 * URI or a file path, and any failure while reading is logged rather than thrown. Width and height
 * are swapped for sources turned 90 or 270 degrees, so they describe the frame as shown.
 */
package app.recorder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.codawawa.oldcamera.MyApplication;

import java.io.IOException;

import app.util.VideoUtils;
import ids.IdCounter;

/**
 * Kind 3 reads video metadata and kind 1 reads image bounds. Any other kind leaves duration and
 * size at 0, ratio at 1 and index at -1.
 */
public final class VideoSegment {
    public final String path;
    public final int kind;
    /**
     * Displayed width divided by displayed height.
     */
    public float ratio;
    /**
     * -1 unless the video has an audio track, in which case it holds a new id from IdCounter.
     */
    public int index;
    public int captureFrameRate;
    /**
     * Milliseconds; set to 5000 for images.
     */
    public long durationMs;
    public int width;
    public int height;
    public VideoSegment(int kind, String path) {
        this.ratio = 1.0F;
        this.index = -1;
        this.captureFrameRate = 0;
        this.path=path;
        this.kind=kind;
        if(kind== 3){ // 视频片段
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // 判断是否为 URI 或文件路径，然后设置 MediaMetadataRetriever 的数据源
                if (path.startsWith("content://")) {
                    // 使用 URI 设置数据源
                    Uri videoUri = Uri.parse(path);
                    // Content URIs need a Context, so the application context is used.
                    retriever.setDataSource(MyApplication.context, videoUri);  // 从 URI 设置数据源
                } else {
                    // 使用绝对路径设置数据源
                    retriever.setDataSource(path);  // 从文件路径设置数据源
                }
                // 获取视频的时长（毫秒）
                String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // A missing duration makes parseLong throw, which skips every later read; fields
                // set earlier keep their values.
                this.durationMs = Long.parseLong(durationStr);  // 时长（毫秒）

                // 获取视频的宽度和高度
                String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                // Parsed as a float first, so a value such as 1920.0 still yields 1920.
                this.width=Float.valueOf(widthStr).intValue() ;
                String heightString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                this.height= Float.valueOf(heightString).intValue();

                // 获取视频的旋转角度
                String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                // ratio ends up as displayed width over height. Example: 1920x1080 rotated 90
                // becomes width 1080, height 1920, ratio 0.5625.
                if (Integer.parseInt(rotation) % 180 == 0) {
                    this.ratio = 1.0F * this.width / this.height;
                } else {
                    this.ratio = 1.0F * this.height / this.width;
                    // width is overwritten first, so height is restored from widthStr rather than
                    // from this.width.
                    this.width=this.height;
                    this.height=Float.valueOf(widthStr).intValue();
                }

                // 含音轨时分配新的索引
                String hasAudio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
                if (hasAudio != null && hasAudio.equals("yes")) {
                    this.index = IdCounter.Companion.getNewId();
                }
                // The capture frame rate key needs API 23. A missing or empty value becomes 0.
                // Integer.parseInt rejects a decimal string, and the outer catch then leaves
                // captureFrameRate at 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    // 读取拍摄帧率，缺失时为 0
                    String captureFrameRateString =  retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);
                    if (TextUtils.isEmpty(captureFrameRateString)) {
                        captureFrameRateString="0";
                    }
                    this.captureFrameRate=Integer.parseInt(captureFrameRateString);
                }

            } catch (Throwable e) {
                // Throwable is caught, so even errors leave the object built with whatever fields
                // were already set.
                Log.e("VideoSegment", "VideoSegment: ", e);
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    // Only a failure to release escapes, wrapped as a RuntimeException.
                    throw new RuntimeException(e);
                }
            }

        }else if (kind== 1) { // 图片片段
            this.durationMs =5000L; // 图片时长
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the image header: decodeFile returns no bitmap and fills outWidth and
            // outHeight.
            options.inJustDecodeBounds = true;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            if (bitmap != null) {
                bitmap.recycle();
            }

            int width = options.outWidth;
            int height = options.outHeight;
            final int degree = VideoUtils.getRotation(path);
            // Example: a 4000x3000 image at 90 degrees gives width 3000, height 4000 and ratio
            // 0.75.
            if (degree % 180 != 0) {
                width = options.outHeight;
                height = options.outWidth;
            }
            this.width=width;
            this.height=height;
            this.ratio = 1.0F * this.width / this.height;
        }
    }

}
