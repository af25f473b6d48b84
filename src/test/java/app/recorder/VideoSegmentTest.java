/*
 * Checks what a VideoSegment reads from a source when constructed: duration, width and height with
 * rotation applied, their ratio, and an audio index that is -1 when no audio is found. Clips get
 * their metadata from Robolectric's ShadowMediaMetadataRetriever, while the image case writes a
 * real JPEG and edits its EXIF orientation between two reads.
 */
package app.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.codawawa.oldcamera.MyApplication;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import host.Host;

@RunWith(RobolectricTestRunner.class)
public class VideoSegmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsAClipFromAPathWithANewIndexForItsAudio() {
        // Both clips are registered with audio, so each segment is expected to get an index; the
        // second clip only shows that a new segment gets a different one.
        Host.addMetadata("/clips/a.mp4", 2000L, 1920, 1080, 0, true);
        Host.addMetadata("/clips/b.mp4", 2000L, 1920, 1080, 0, true);
        VideoSegment segment = new VideoSegment(3, "/clips/a.mp4");
        assertEquals(2000L, segment.durationMs);
        assertEquals(1920, segment.width);
        assertEquals(1080, segment.height);
        // 1920 / 1080 is about 1.7778; the tolerance absorbs float rounding.
        assertEquals(1920f / 1080f, segment.ratio, 1e-6f);
        assertNotEquals(-1, segment.index);
        assertNotEquals(segment.index, new VideoSegment(3, "/clips/b.mp4").index);
    }

    @Test
    public void readsARotatedClipWithoutAudioFromAContentUri() {
        Uri uri = Uri.parse("content://media/external/video/7");
        // Metadata for a content URI is keyed by the DataSource built from the application context
        // and that URI, so the segment must resolve the same URI string.
        DataSource source = DataSource.toDataSource(MyApplication.context, uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        // A 90 degree rotation is expected to swap the sides: 1080 wide, 1920 high, ratio 1080 /
        // 1920 = 0.5625.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        VideoSegment segment = new VideoSegment(3, uri.toString());
        assertEquals(1500L, segment.durationMs);
        assertEquals(1080, segment.width);
        assertEquals(1920, segment.height);
        assertEquals(0.5625f, segment.ratio, 1e-6f);
        // No METADATA_KEY_HAS_AUDIO entry was added, so no audio index is expected.
        assertEquals(-1, segment.index);
    }

    @Test
    public void keepsWhatWasReadWhenMetadataIsMissing() {
        // Height, rotation and audio are never registered, so the segment must keep the duration
        // and width it did read.
        ShadowMediaMetadataRetriever.addMetadata("/clips/c.mp4", MediaMetadataRetriever.METADATA_KEY_DURATION, "900");
        ShadowMediaMetadataRetriever.addMetadata("/clips/c.mp4", MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        VideoSegment segment = new VideoSegment(3, "/clips/c.mp4");
        assertEquals(900L, segment.durationMs);
        assertEquals(640, segment.width);
        assertEquals(0, segment.height);
        // With height 0 the expected ratio is exactly 1 rather than 640 / 0; the zero tolerance
        // rejects any other value.
        assertEquals(1f, segment.ratio, 0f);
    }

    @Test
    public void readsAnImageSwappingSidesForItsExifRotation() throws Exception {
        File image = folder.newFile("photo.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        VideoSegment upright = new VideoSegment(1, image.getPath());
        assertEquals(40, upright.width);
        assertEquals(30, upright.height);
        ExifInterface exif = new ExifInterface(image.getPath());
        // The orientation is written into the same file after the first read, so only the second
        // segment sees ROTATE_90 and should report 30 x 40, ratio 30 / 40 = 0.75.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        VideoSegment rotated = new VideoSegment(1, image.getPath());
        // An image has no duration of its own; 5000 ms is what the segment is expected to give it.
        assertEquals(5000L, rotated.durationMs);
        assertEquals(30, rotated.width);
        assertEquals(40, rotated.height);
        assertEquals(0.75f, rotated.ratio, 1e-6f);
    }
}
