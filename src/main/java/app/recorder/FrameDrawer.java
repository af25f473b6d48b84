/*
 * Moves each frame from a SurfaceTexture onto the renderer's thread, latching it there and passing
 * its transform and timestamp to the FrameRenderer. Tasks sent before the renderer is ready wait
 * in pendingTasks, and tasks sent after release are dropped. Each time a frame is latched,
 * frameCount rises, busy is cleared and threads waiting on frameLock are woken.
 */
package app.recorder;

import android.graphics.SurfaceTexture;
import android.os.Handler;

import java.util.ArrayList;

import export.ExportConfig;
import render.FrameRenderer;
import timeline.FrameSource;
import transcode.VariantHolder;

public final class FrameDrawer implements SurfaceTexture.OnFrameAvailableListener, FrameSource.FrameAvailableCallback {

    public long frameTimestamp;   // 当前帧的时间戳
    public FrameRenderer renderer;
    public ExportConfig exportConfig;
    public final float[] transformMatrix = new float[16];          // 纹理变换矩阵

    public final ArrayList<Runnable> pendingTasks = new ArrayList<>(); // 渲染器就绪前暂存的任务

    // 状态管理
    public boolean rendererReady = false;   // 渲染器是否初始化完成
    public boolean frameReady = false;      // 新帧是否可用
    public boolean released = false;        // 是否已释放资源

    // 线程同步
    public final Object frameLock = new Object(); // guards busy
    public boolean busy = false;          // a released frame is not latched yet
    public DrawerCallback callback;
    public int textureId;
    public final VariantHolder renderParams = new VariantHolder();

    public boolean acceptingFrames = true;
    public int frameCount=0;

    public final SegmentList segments = new SegmentList();


    /**
     * A ready renderer with no handler drops the task without queuing it.
     */
    public final void postToRenderThread(Runnable task) {
        // 已释放则不再发送
        if (released) return;

        // 发送渲染任务
        if (rendererReady && renderer != null) {
            Handler handler = renderer.handler;
            if (handler != null) {
                handler.post(task);
            }
            return;
        }
        synchronized (pendingTasks) {
            pendingTasks.add(task);
        }
    }

    /* 先获取新帧再唤醒，回调获取新帧，搬运到GL线程 */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {

        // updateTexImage must run on the thread owning the texture's GL context, so the work is
        // posted rather than done in the callback.
        postToRenderThread(() -> {
            //    获取raw帧
            surfaceTexture.updateTexImage();
            // The matrix and timestamp describe the frame just latched, so they are read after
            // updateTexImage; the timestamp is in nanoseconds.
            surfaceTexture.getTransformMatrix(transformMatrix);
            frameTimestamp = surfaceTexture .getTimestamp();

            frameReady = true;
            if (renderer != null) {
                renderer.updateMatrix(transformMatrix);
            }
            renderer.updateFrameAvailable(frameTimestamp);
            synchronized (frameLock) {
                frameCount++;
                busy = false;
                frameLock.notifyAll();
            }
        });
    }


}
