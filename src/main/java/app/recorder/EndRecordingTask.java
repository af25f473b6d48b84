package app.recorder;

/**
 * Ends video through endRecording, clears the audio running flag, wakes its waiters, then reports
 * finished unless no video encoder was made. The report does not wait for the muxer to stop.
 */
public final class EndRecordingTask implements Runnable {
    public final GLRecorder recorder;

    public EndRecordingTask(GLRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public void run() {
        MuxerManager muxerManager= recorder.muxerManager;
        if(muxerManager!=null){
            if(muxerManager.videoEncoder!=null){
                muxerManager.videoEncoder.endRecording();
            }
            AudioEncoder audioEncoder = muxerManager.audioEncoder;
            if(audioEncoder!=null){
                // 停止音频编码器并唤醒等待线程
                synchronized (audioEncoder.lock) {
                    audioEncoder.running = false;
                    audioEncoder.lock.notifyAll();
                }
            }
        }

        if (recorder.listener != null && muxerManager.videoEncoder != null) {
            recorder.listener.onRecordingFinished(recorder.config.outputPath);
        }

    }
}
