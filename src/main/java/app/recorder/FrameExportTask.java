/*
 * Runs one exported frame through the video encoder, rebasing its timestamp on the first frame
 * seen. That first frame also creates the audio encoder and attaches it to the muxer manager. If
 * that fails, the listener is told, but video still proceeds. Nothing happens when no video
 * encoder exists.
 */
package app.recorder;

import android.util.Log;

import texture.FilterOutput;

public final class FrameExportTask implements Runnable {

    public final FilterOutput textureFrame;
    public final GLRecorder recorder;

    public final long timestampUs;  //时间戳us


    public FrameExportTask(GLRecorder recorder, long timestampUs, FilterOutput textureFrame) {
        this.recorder = recorder;
        this.timestampUs = timestampUs;
        this.textureFrame = textureFrame;
    }

    @Override
    public void run() {
        if(recorder.muxerManager.videoEncoder!=null){

            // 开始录制视频把开始时间存储的第一帧帧时间戳
            if (recorder.startTimeUs == -1) {
                recorder.startTimeUs=timestampUs;
                try {
                    AudioEncoder audioEncoder = new AudioEncoder();
                    audioEncoder.muxerCallback = recorder.muxerManager;
                    recorder.muxerManager.audioEncoder = audioEncoder;
                } catch (Exception e) {
                    Log.e("GLRecorder", "GLRecorder: 音频录制初始化失败");

                    if (recorder.listener != null) {
                        recorder.listener.onRecordingFailed(recorder.config.outputPath);
                    }

                }
            }

            // Example: a start of 5,000,000 µs and a frame at 5,033,333 µs give 33,333 µs.
            long relativeTimeUs = timestampUs - recorder.startTimeUs;

            // 交给VideoEncoder渲染并编码该帧
            recorder.muxerManager.videoEncoder.runExport(relativeTimeUs,textureFrame);
        }
    }
}
