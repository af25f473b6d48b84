/*
 * Runs recording on its own HandlerThread. The constructor starts the thread, then posts a task
 * that creates the MP4 MediaMuxer and, if that succeeds, the VideoEncoder. The handler runs tasks
 * in the order they were posted, so work posted later finds both already set up. startTimeUs stays
 * -1 until the first exported frame sets it.
 */
package app.recorder;

import android.media.MediaMuxer;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.IOException;

import capture.RecordConfig;
import capture.RecordListener;
import capture.VideoEncoder;
import egl.EglHelper;

public final class GLRecorder {

    public final Handler handler;              // GL线程的Handler

    public final RecordListener listener;  // 回调接口
    public final HandlerThread glThread = new HandlerThread("GLOffscreenThread"); // 独立GL线程
    public final MuxerManager muxerManager;        // 封装音视频编码和混合
    public long startTimeUs = -1;
    public final RecordConfig config;


    public GLRecorder(EglHelper eglHelper,RecordConfig config, RecordListener listener) {
        // The thread must be started before getLooper, which waits for the looper to exist.
        this.glThread.start();
        this.handler = new Handler(this.glThread.getLooper());
        this.config = config;
        this.listener = listener;

        //初始化管理器（混合器，编码器）
        this.muxerManager = new MuxerManager();

        handler.post(new Runnable() {
            @Override
            public void run() {
                //初始化混合器
                try {
                    // On failure, the listener is told and no video encoder is created, so the
                    // frame and end tasks that follow do nothing.
                    muxerManager.muxer = new MediaMuxer(config.outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                } catch (IOException e) {
                    Log.e("GLRecorder", "run: "+config.outputPath );
                    Log.e("GLRecorder", "run: ------------------------init Muxer failed-----------------------");
                    if (listener != null) {
                        listener.onRecordingFailed(config.outputPath);
                    }
                    return;
                }
                // 初始化视频编码器
                muxerManager.videoEncoder = new VideoEncoder(eglHelper,config,muxerManager);
            }
        });
    }
}
