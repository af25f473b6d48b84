/*
 * Runs exports of one registered clip through Exporter with Host's pass-through codecs, and drives
 * the frame listener by hand to check seeking. Results come back as EndCause callbacks; the export
 * helper waits for the export threads before the collected causes, the output file and the
 * drawer's frame count are read.
 */
package export;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.opengl.EGL14;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.recorder.VideoSegment;
import egl.EglHelper;
import host.Host;
import timeline.TimedSegment;

@RunWith(RobolectricTestRunner.class)
public class ExporterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Filled by the export callback, which may run on an export thread, and read on the test
     * thread after the joins.
     */
    private final List<EndCause> causes = new CopyOnWriteArrayList<>();
    private File output;

    private static byte[] pcm(int bytes) {
        byte[] pcm = new byte[bytes];
        for (int i = 0; i < bytes; i++) {
            // A varying pattern, so a shifted or cut copy of the audio cannot match.
            pcm[i] = (byte) (i * 7 % 100);
        }
        return pcm;
    }

    /** Exports the segment and waits for the callback and for every export thread to end. */
    private Exporter export(VideoSegment segment) throws Exception {
        output = folder.newFile("out.mp4");
        ExportConfig config = ExportConfig.ExportConfigFactory.create(segment.ratio, output.getPath(),
                segment.durationMs * 1000L, 10f, segment.index != -1);
        Exporter exporter = new Exporter(segment);
        exporter.export(config, causes::add);
        // Each live thread whose name starts with "Export " gets up to 30 s to end; one still
        // alive fails the test.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Export ")) {
                thread.join(30000);
                assertFalse(thread.isAlive());
            }
        }
        return exporter;
    }

    @Test
    public void exportsTheClipsFramesAndMixedAudio() throws Exception {
        Host.install(true);
        // 44100 * 4 bytes is one second of 16-bit stereo at 44.1 kHz, as long as the clip's 10
        // frames at 10 fps.
        byte[] pcm = pcm(44100 * 4);
        VideoSegment segment = new VideoSegment(3, Host.addClip(folder.getRoot(), "clip.mp4", 640, 360, 0, 10, 10, pcm));
        Exporter exporter = export(segment);
        assertEquals(1, causes.size());
        assertEquals(BaseExporter.SUCCESS, causes.get(0).errCode);
        byte[] written = Files.readAllBytes(output.toPath());
        // Since the codecs copy bytes unchanged, the file is expected to start with the clip's PCM
        // exactly.
        assertArrayEquals(pcm, Arrays.copyOf(written, pcm.length));
        assertEquals(10, exporter.drawer.frameCount);
    }

    @Test
    public void aClipWithoutAudioExportsWithoutIt() throws Exception {
        Host.install(true);
        VideoSegment segment = new VideoSegment(3, Host.addClip(folder.getRoot(), "mute.mp4", 640, 360, 0, 10, 5, null));
        export(segment);
        assertEquals(BaseExporter.SUCCESS, causes.get(0).errCode);
        assertEquals(-1, segment.index);
        assertEquals(0L, output.length());
    }

    @Test
    public void withoutAnAvcEncoderTheExportFailsWith1003() throws Exception {
        // Every codec but the AVC encoder is registered, so ShadowHostCodec throws IOException
        // when that encoder is created, and the export is expected to end with code 1003.
        Host.install(false);
        export(new VideoSegment(3, Host.addClip(folder.getRoot(), "clip.mp4", 640, 360, 0, 10, 10, null)));
        assertEquals(1, causes.size());
        assertEquals(1003, causes.get(0).errCode);
    }

    @Test
    public void drawerSeeksBackAndRendersOnlyFramesNearTheTarget() throws Exception {
        Host.install(true);
        VideoSegment segment = new VideoSegment(3, Host.addClip(folder.getRoot(), "clip.mp4", 640, 360, 0, 10, 30, null));
        output = folder.newFile("out.mp4");
        Exporter exporter = new Exporter(segment);
        // onInit is called directly, with an EglHelper on no shared context, so nothing runs on
        // export threads and each step can be checked in turn.
        exporter.frameListener.onInit(new EglHelper(EGL14.EGL_NO_CONTEXT),
                ExportConfig.ExportConfigFactory.create(segment.ratio, output.getPath(), 3000000L, 10f, false));
        TimedSegment clip = exporter.drawer.segments.segments.get(0);
        assertEquals(0L, clip.getTimeUs());
        exporter.frameListener.onFrameDecoded(null, 1000000L); // decodes frames 0 to 10, renders 9 and 10
        // At 10 fps a frame lasts 100000 us, so after the frame at 1000000 us the clip's time is
        // 1100000.
        assertEquals(1100000L, clip.getTimeUs());
        assertEquals(2, exporter.drawer.frameCount);
        exporter.frameListener.onFrameDecoded(null, 200000L); // over 100 ms behind: sought back to it
        // The frame at 200000 us is decoded and rendered, leaving the time at 300000 and the count
        // at 3.
        assertEquals(300000L, clip.getTimeUs());
        assertEquals(3, exporter.drawer.frameCount);
        exporter.frameListener.onRelease();
    }
}
