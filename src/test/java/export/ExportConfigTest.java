/*
 * Checks how ExportConfigFactory sizes the output for an aspect ratio, aligning the sides to what
 * the registered AVC encoder reports or to multiples of 8 without one, and that the ExportConfig
 * constructor rejects odd or zero sides, a zero duration and a destination file that does not
 * exist.
 */
package export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class ExportConfigTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ExportConfig create(float ratio) throws Exception {
        // A fresh temporary file gives an existing destination, which the constructor requires.
        return ExportConfig.ExportConfigFactory.create(ratio, folder.newFile().getPath(), 1000000L, 30f, true);
    }

    @Test
    public void sizesSquareAndWideClipsToTheEncodersAlignment() throws Exception {
        Host.install(true); // its AVC encoder aligns to 16
        ExportConfig square = create(1f);
        assertEquals(480, square.vWidth);
        assertEquals(480, square.vHeight);
        // The bit rate is 0.38 bits per pixel per frame: 0.38 * 480 * 480 * 30, about 2.63
        // million.
        assertEquals((int) (0.38f * 480 * 480 * 30f), square.vBitRate);
        ExportConfig portrait = create(0.5625f); // 480 x 853 is over 720: 405 x 720, then aligned
        assertEquals(400, portrait.vWidth);
        assertEquals(720, portrait.vHeight);
        ExportConfig wide = create(16f / 9f); // 480 x 270
        assertEquals(480, wide.vWidth);
        // 270 becomes 256, not the nearer 272, so this alignment rounds down, as 405 did to 400.
        assertEquals(256, wide.vHeight);
    }

    @Test
    public void roundsToMultiplesOfEightWithoutAnEncoder() throws Exception {
        // Host.install is not called here, so no AVC encoder is listed and the fallback applies:
        // 405 becomes 408, the nearest multiple of 8.
        ExportConfig portrait = create(0.5625f);
        assertEquals(408, portrait.vWidth);
        assertEquals(720, portrait.vHeight);
    }

    @Test
    public void rejectsOddOrEmptySizesAndAMissingDestination() throws Exception {
        String dest = folder.newFile().getPath();
        assertThrows(IllegalArgumentException.class, () -> new ExportConfig(dest, 1000L, 101, 100, 30f, 1000, false));
        assertThrows(IllegalArgumentException.class, () -> new ExportConfig(dest, 1000L, 0, 100, 30f, 1000, false));
        assertThrows(IllegalArgumentException.class, () -> new ExportConfig(dest, 0L, 100, 100, 30f, 1000, false));
        String missing = new File(folder.getRoot(), "missing.mp4").getPath();
        assertThrows(IllegalArgumentException.class, () -> new ExportConfig(missing, 1000L, 100, 100, 30f, 1000, false));
    }
}
