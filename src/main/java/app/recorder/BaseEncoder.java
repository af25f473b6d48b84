/*
 * Shared base for the recorder's encoders: it owns the MediaCodec and moves finished output into
 * the MuxerManager held in muxerCallback. drain reports the output format to the muxer once,
 * setting the encoder's track flag first. It then writes each encoded sample only while that flag
 * is set, so samples are dropped after onEncoderStopped clears it. The constructor starts the
 * encoder thread and waits up to 100 ms on lock, and signalStarted ends that wait early.
 */
package app.recorder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

import tasks.IndexedTask;

public class BaseEncoder {

    /**
     * Set by subclasses; drain uses it without null checks.
     */
    public MediaCodec codec;
    public final Object lock = new Object();
    public int trackIndex = -1; // 轨道索引
    public long lastPresentationTimeUs = -1L; // 最近一次输出帧的时间戳
    public volatile boolean running;  // volatile确保可见性

    public BaseEncoder.EncoderCallback muxerCallback; // 编码器接口，用于指定混合器
    //视频为同步模式，音频为异步模式
    public final static int MODE_SYNC=0;
    public final static int MODE_ASYNC=1;
    /**
     * Chooses how drain sends end of stream: MODE_SYNC calls signalEndOfInputStream, while
     * MODE_ASYNC queues an empty buffer.
     */
    public final int mode;
    public BaseEncoder(int mode) {
        this.mode=mode;
        this.bufferInfo = new MediaCodec.BufferInfo();
        Thread encoderThread = new Thread(new IndexedTask(16,this));
        encoderThread.start();
        // If the wait times out or is interrupted, the constructor still returns; nothing checks
        // that the thread has started.
        synchronized (lock) {
            try {
                lock.wait(100); // 等待编码器线程通知，最多100毫秒
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // 编码器回调接口
    public interface EncoderCallback {

    }

    public MediaCodec.BufferInfo bufferInfo;

    // 由子类实现释放逻辑
    public void release() {
        throw null;
    }

    // 处理编码器的输出，输出到混合器
    public final void drain(boolean endOfStream) {
        // Without a muxer callback the call returns before any end-of-stream signal or output is
        // handled.
        if(muxerCallback==null)return;
        if(endOfStream){
            if(mode==MODE_SYNC){
                codec.signalEndOfInputStream();
            }else if(mode==MODE_ASYNC){
                int inputIndex;
                // Takes the codec's output while every input buffer is held, so one comes free.
                while ((inputIndex = codec.dequeueInputBuffer(10000)) < 0) {
                    drain(false);
                }
                // The end-of-stream buffer is empty and stamped 1000 µs after the last written
                // sample; with no sample yet that is -1 + 1000 = 999.
                codec.queueInputBuffer(inputIndex, 0, 0,
                        lastPresentationTimeUs + 1000,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
        }
        // Without endOfStream the loop ends at the first 10 ms timeout; with it, the loop keeps
        // waiting until a buffer carrying BUFFER_FLAG_END_OF_STREAM arrives.
        while(true) {
            // 在一次循环中处理编码器输出的数据，每次等待最多10000微秒
            int outputIndex = codec.dequeueOutputBuffer(bufferInfo, 10000);
            if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // 暂无输出，非结束状态时退出循环
                if (!endOfStream) {
                    break;
                }
            } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // 忽略
            } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat format = codec.getOutputFormat();
                // videoTrackAdded 和 trackIndex多线程，同步修改，volatile保证可见性
                if(this == ((MuxerManager)muxerCallback).videoEncoder){
                    ((MuxerManager)muxerCallback).videoTrackAdded=true;
                }else if(this == ((MuxerManager)muxerCallback).audioEncoder){
                    ((MuxerManager)muxerCallback).audioTrackAdded=true;
                }
                // The flag is set before onEncoderFormat so the muxer's start check counts this
                // track; the call may block up to 5 s until the other track is added.
                this.trackIndex = ((MuxerManager)muxerCallback).onEncoderFormat(format);
            } else if (outputIndex >= 0) {
                ByteBuffer encodedData = codec.getOutputBuffer(outputIndex);
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + outputIndex + " was null");
                }
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // 编解码器配置数据不写入混合器
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size != 0) {
                    // Negative timestamps are raised to 0, and the value kept in
                    // lastPresentationTimeUs later sets the end-of-stream timestamp.
                    if (bufferInfo.presentationTimeUs < 0) {
                        bufferInfo.presentationTimeUs = 0;
                    }
                    lastPresentationTimeUs = bufferInfo.presentationTimeUs;
                    if(this == ((MuxerManager)muxerCallback).videoEncoder){
                        if(((MuxerManager)muxerCallback).videoTrackAdded){
                            ((MuxerManager)muxerCallback).muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
                        }
                    }else if(this == ((MuxerManager)muxerCallback).audioEncoder){

                        if(((MuxerManager)muxerCallback).audioTrackAdded){
                            ((MuxerManager)muxerCallback).muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
                        }
                    }
                }
                // Released whether or not the sample was written, so the codec gets every output
                // buffer back.
                codec.releaseOutputBuffer(outputIndex, false);

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.e("BaseEncoder", "************************drain: EOS************************"+this);
                    break;
                }
            }
        }
    }


    public final void signalStarted() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }
}
