/*
 * Robolectric tests for recording: full GLRecorder runs driven by frame and end tasks posted to
 * its handler, plus MuxerManager checks of when the muxer starts and stops. Host.install(true)
 * runs before each test. The listener records each finish or failure as text, so a test can
 * compare the exact sequence of callbacks.
 */
package app.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGL14;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import capture.RecordConfig;
import capture.RecordListener;
import capture.VideoEncoder;
import egl.EglHelper;
import host.Host;
import texture.FilterOutput;

@RunWith(RobolectricTestRunner.class)
public class GLRecorderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * JUnit makes a new test instance per test, so this list starts empty each time.
     */
    private final List<String> heard = new ArrayList<>();
    private final RecordListener listener = new RecordListener() {
        @Override
        public void onRecordingFinished(String outputPath) {
            heard.add("finished " + outputPath);
        }

        @Override
        public void onRecordingFailed(String outputPath) {
            heard.add("failed " + outputPath);
        }
    };

    @Before
    public void setUp() {
        Host.install(true);
    }

    /**
     * Posts a marker behind everything already queued; a handler's looper runs posts in order, so
     * once the marker runs, every earlier task has run too.
     */
    private static void runPosted(GLRecorder recorder) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        recorder.handler.post(done::countDown);
        // Fails the test instead of hanging if the handler thread never reaches the marker within
        // 30 s.
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }

    @Test
    public void recordsFramesAndTheMicrophoneIntoTheFile() throws Exception {
        String path = new File(folder.getRoot(), "out.mp4").getPath();
        GLRecorder recorder = new GLRecorder(new EglHelper(EGL14.EGL_NO_CONTEXT), new RecordConfig(path, 64, 64), listener);
        for (int i = 0; i < 5; i++) {
            // Timestamps start at 1 s and step by 33333 µs, about 30 frames a second; the sleep
            // spaces the posts the same way in real time.
            recorder.handler.post(new FrameExportTask(recorder, 1000000L + i * 33333L, new FilterOutput(1)));
            Thread.sleep(33);
        }
        recorder.handler.post(new EndRecordingTask(recorder));
        runPosted(recorder);
        MuxerManager muxerManager = recorder.muxerManager;
        // Ending the recording only queues work, and the muxer is nulled once stopping finishes,
        // so the test waits on stopLock and rechecks every 100 ms.
        synchronized (muxerManager.stopLock) {
            while (muxerManager.muxer != null) {
                muxerManager.stopLock.wait(100);
            }
        }
        byte[] written = Files.readAllBytes(new File(path).toPath());
        assertTrue(written.length > 0);
        // Each byte of the file must match what Host.microphoneByte gives for that offset.
        for (int i = 0; i < written.length; i++) {
            assertEquals(Host.microphoneByte(i), written[i]);
        }
        // Exactly one callback, the success, carrying the configured path.
        assertEquals(List.of("finished " + path), heard);
    }

    @Test
    public void aMuxerThatCannotBeMadeFailsTheRecording() throws Exception {
        // The missing/ folder is never created, so no muxer can open this path.
        String path = new File(folder.getRoot(), "missing/out.mp4").getPath();
        GLRecorder recorder = new GLRecorder(new EglHelper(EGL14.EGL_NO_CONTEXT), new RecordConfig(path, 64, 64), listener);
        recorder.handler.post(new FrameExportTask(recorder, 1000000L, new FilterOutput(1)));
        recorder.handler.post(new EndRecordingTask(recorder));
        runPosted(recorder);
        // No audio encoder is left after the failure.
        assertNull(recorder.muxerManager.audioEncoder);
        assertEquals(List.of("failed " + path), heard);
    }

    private MuxerManager muxerManager(boolean withAudio) throws Exception {
        MuxerManager muxerManager = new MuxerManager();
        // A real muxer on a fresh temp file, with the fields set directly instead of through a
        // recorder.
        muxerManager.muxer = new MediaMuxer(folder.newFile().getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        muxerManager.videoEncoder = new VideoEncoder(new EglHelper(EGL14.EGL_NO_CONTEXT),
                new RecordConfig(folder.newFile().getPath(), 64, 64), muxerManager);
        if (withAudio) {
            muxerManager.audioEncoder = new AudioEncoder();
        }
        return muxerManager;
    }

    @Test
    public void muxerStartsWithBothTracksAndStopsWithTheLastEncoder() throws Exception {
        MuxerManager muxerManager = muxerManager(true);
        MediaFormat format = MediaFormat.createVideoFormat(Host.AVC, 64, 64);
        muxerManager.videoTrackAdded = true;
        // The video format call runs on its own thread because it is expected to block until the
        // audio track arrives.
        Thread video = new Thread(() -> muxerManager.onEncoderFormat(format));
        video.start();
        // After 200 ms, with only video in, the muxer must still be unstarted.
        Thread.sleep(200);
        assertFalse(muxerManager.muxerStarted);
        muxerManager.audioTrackAdded = true;
        muxerManager.onEncoderFormat(MediaFormat.createAudioFormat(Host.AAC, 44100, 2));
        assertTrue(muxerManager.muxerStarted);
        // The audio format must also let the waiting video thread finish within a second.
        video.join(1000);
        assertFalse(video.isAlive());

        // Stopping one of the two encoders keeps the muxer; the second stop clears it.
        muxerManager.onEncoderStopped(muxerManager.videoEncoder);
        assertNotNull(muxerManager.muxer);
        muxerManager.onEncoderStopped(muxerManager.audioEncoder);
        assertNull(muxerManager.muxer);
        muxerManager.audioEncoder.running = false;
    }

    @Test
    public void videoAloneStopsTheMuxerWithoutAudio() throws Exception {
        // Without an audio encoder, the video track alone starts the muxer and the video stop
        // alone clears it.
        MuxerManager muxerManager = muxerManager(false);
        muxerManager.videoTrackAdded = true;
        muxerManager.onEncoderFormat(MediaFormat.createVideoFormat(Host.AVC, 64, 64));
        assertTrue(muxerManager.muxerStarted);
        muxerManager.onEncoderStopped(muxerManager.videoEncoder);
        assertNull(muxerManager.muxer);
    }
}
