package app.recorder;

import android.media.MediaFormat;
import android.media.MediaMuxer;

import capture.VideoEncoder;

/**
 * Combines the video encoder and an optional audio encoder into one MediaMuxer. The audioTrackAdded
 * and videoTrackAdded flags stay set until onEncoderStopped clears them.
 */
public final class MuxerManager implements BaseEncoder.EncoderCallback {
    public volatile boolean audioTrackAdded;
    public volatile boolean videoTrackAdded;
    // 输出混合文件
    public MediaMuxer muxer;
    // 编码器
    public VideoEncoder videoEncoder;
    public AudioEncoder audioEncoder;

    public boolean muxerStarted;
    public final Object startLock = new Object();
    public final Object stopLock = new Object();

    // 编码器输出格式回调，添加轨道并在所有轨道就绪后启动混合器
    public final int onEncoderFormat(MediaFormat format) {
        if (this.muxerStarted) throw new IllegalStateException("muxer already started");
        int idx=this.muxer.addTrack(format) ;
        boolean started = false;
        synchronized (this) {
            if(this.videoTrackAdded&&(this.audioEncoder==null||this.audioTrackAdded)){
                started = true;
                this.muxer.start();
                this.muxerStarted=true;
                signalMuxerStart();
            }
        }
        if(!started) {
            awaitMuxerStart();
        }
        return idx;
    }


    public final void signalMuxerStart() {
        synchronized (startLock) {
            startLock.notifyAll();
        }
    }
    /**
     * Each encoder clears only its own flag. Only the last one to stop, or video when there is no
     * audio, stops and releases the muxer. stopLock is notified on every path. An
     * IllegalStateException from stop is logged, and muxer is still released and set to null.
     */
    public final void onEncoderStopped(BaseEncoder baseEncoder) {
        if(baseEncoder==this.videoEncoder){
            if(!this.videoTrackAdded){
                synchronized (stopLock) { // 同步块
                    stopLock.notifyAll(); // 通知录制管理器录制完成
                }
                return;
            }
            this.videoTrackAdded=false;
            if(this.audioEncoder!=null&&this.audioTrackAdded)
                return;
            if(this.muxer!=null){
                try {
                    this.muxer.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                this.muxer.release();
                this.muxer = null;
            }
            synchronized (stopLock) {
                stopLock.notifyAll();
            }
        }else{
            // 同上
            if(!this.audioTrackAdded){
                synchronized (stopLock) {
                    stopLock.notifyAll();
                }
                return;
            }
            this.audioTrackAdded=false;
            if(this.videoTrackAdded)
                return;
            if(this.muxer!=null){
                try {
                    this.muxer.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                this.muxer.release();
                this.muxer = null;
            }
            synchronized (stopLock) {
                stopLock.notifyAll();
            }
        }
    }
    public final void awaitMuxerStart() {
        synchronized (startLock) {
            try {
                if (!muxerStarted) {
                    startLock.wait(5000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
