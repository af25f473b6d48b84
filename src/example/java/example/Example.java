/*
 * Drives the recorder and the exporter end to end. record posts timed frame tasks and an end task
 * to the recorder's handler. It then blocks until that handler has run them and the muxer manager
 * has let go of its muxer. export builds a clip with a square-wave soundtrack, exports it and
 * blocks on the end cause the exporter reports. Both print the output path and the file size.
 */
package example;

import android.opengl.EGL14;
import android.opengl.GLES20;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.recorder.EndRecordingTask;
import app.recorder.FrameExportTask;
import app.recorder.GLRecorder;
import app.recorder.MuxerManager;
import app.recorder.VideoSegment;
import capture.RecordConfig;
import capture.RecordListener;
import egl.EglHelper;
import export.EndCause;
import export.ExportConfig;
import export.Exporter;
import host.Host;
import texture.FilterOutput;

/**
 * Plays the part of the absent camera and editing screens under the Robolectric host: records
 * frames and the microphone into an MP4, then exports a registered clip with its audio, and
 * prints what each made. Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Host.install(true);
        File dir = new File("target/example");
        // Makes target/example and any missing parents; the result is not checked, and an existing
        // directory is fine.
        dir.mkdirs();
        record(dir);
        export(dir);
    }

    private static void record(File dir) throws Exception {
        RecordConfig config = new RecordConfig(new File(dir, "recording.mp4").getPath(), 640, 480);
        StringBuilder heard = new StringBuilder();
        RecordListener listener = new RecordListener() {
            @Override
            public void onRecordingFinished(String outputPath) {
                heard.append("finished ").append(outputPath);
            }

            @Override
            public void onRecordingFailed(String outputPath) {
                heard.append("failed ").append(outputPath);
            }
        };
        GLRecorder recorder = new GLRecorder(new EglHelper(EGL14.EGL_NO_CONTEXT), config, listener);
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0); // the camera's frame texture
        int frames = 15;
        for (int i = 0; i < frames; i++) {
            // Timestamps are in microseconds, 33,333 apart (about 30 fps), counted from 5,000,000:
            // frame 14 is at 5,466,662 µs. The 33 ms sleep posts the tasks at roughly that rate.
            recorder.handler.post(new FrameExportTask(recorder, 5000000L + i * 33333L, new FilterOutput(texture[0])));
            Thread.sleep(33);
        }
        recorder.handler.post(new EndRecordingTask(recorder));
        CountDownLatch ended = new CountDownLatch(1);
        // The handler runs posts in order, so this count-down fires only after EndRecordingTask
        // has run.
        recorder.handler.post(ended::countDown);
        ended.await(30, TimeUnit.SECONDS);
        MuxerManager muxerManager = recorder.muxerManager;
        // The muxer may still be set after the end task has run, so this polls every 100 ms under
        // stopLock until the manager has cleared it. The size printed below is therefore read
        // after the muxer is gone.
        synchronized (muxerManager.stopLock) {
            while (muxerManager.muxer != null) {
                muxerManager.stopLock.wait(100);
            }
        }
        System.out.println("recorded " + frames + " frames: " + config.outputPath + ", "
                + new File(config.outputPath).length() + " bytes; the listener heard: " + heard);
    }

    private static void export(File dir) throws Exception {
        // 44100 frames of 4 bytes, two 16-bit channels. Only the high byte of each little-endian
        // sample is set, so every sample is 0x2000 or 0xe000. The value flips every 50 frames,
        // giving a period of 100 frames, which is 441 Hz at 44,100 frames a second.
        byte[] pcm = new byte[44100 * 4]; // one second of a 441 Hz square wave
        for (int i = 0; i < pcm.length; i += 2) {
            pcm[i + 1] = (byte) ((i / 4) % 100 < 50 ? 0x20 : 0xe0);
        }
        String clip = Host.addClip(dir, "clip.mp4", 1280, 720, 0, 30, 30, pcm);
        VideoSegment segment = new VideoSegment(3, clip);
        File output = new File(dir, "export.mp4");
        output.createNewFile();
        // The segment's duration in milliseconds times 1000 gives the microseconds the exporter
        // counts frames against.
        ExportConfig config = ExportConfig.ExportConfigFactory.create(segment.ratio, output.getPath(),
                segment.durationMs * 1000L, 30f, segment.index != -1);
        Exporter exporter = new Exporter(segment);
        CompletableFuture<EndCause> end = new CompletableFuture<>();
        // The exporter calls back once with its end cause, from one of its own threads. Completing
        // the future hands the cause to this thread, and get throws TimeoutException after 60
        // seconds.
        exporter.export(config, end::complete);
        EndCause cause = end.get(60, TimeUnit.SECONDS);
        System.out.println("exported " + clip + " at " + config.vWidth + "x" + config.vHeight + ": " + cause
                + ", " + output.getPath() + ", " + output.length() + " bytes, "
                + exporter.drawer.frameCount + " frames drawn");
    }
}
