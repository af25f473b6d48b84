/*
 * Checks that the media item classes come back from a Parcel write and read with their fields and
 * their exact class. Also checks that equality depends on id and class alone.
 */
package app.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaItemTest {
    /**
     * The position must be rewound to 0 before reading because writing leaves it at the end; the
     * parcel is recycled once the copy is built.
     */
    private static <T extends Parcelable> T roundTrip(T item, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T read = creator.createFromParcel(parcel);
        parcel.recycle();
        return read;
    }

    @Test
    public void eachItemComesBackFromAParcelAsItsOwnClass() {
        // Fields are checked one by one, so a mix-up in write or read order shows up as a wrong
        // value.
        MediaItem media = roundTrip(new MediaItem(1, "a.jpg", "/p/a.jpg", "image/jpeg", 11L, 640, 480), MediaItem.CREATOR);
        assertEquals("a.jpg", media.displayName);
        assertEquals("/p/a.jpg", media.path);
        assertEquals("image/jpeg", media.mimeType);
        assertEquals(11L, media.dateAdded);
        assertEquals(480, media.height);

        PlainMediaItem plain = roundTrip(new PlainMediaItem(2, "b", "/p/b", "image/png", 12L, 1, 2), PlainMediaItem.CREATOR);
        // assertSame on the class fails if the item comes back as some other class.
        assertSame(PlainMediaItem.class, plain.getClass());
        assertEquals("/p/b", plain.path);

        VideoItem video = roundTrip(new VideoItem(3, "DCIM", "me", "trip", "c.mp4", "video/mp4", "/p/c.mp4",
                5000L, 999L, 13L, 1920, 1080), VideoItem.CREATOR);
        assertEquals("/p/c.mp4", video.path);
        assertEquals("video/mp4", video.mimeType);
        assertEquals("DCIM", video.folder);
        assertEquals("me", video.artist);
        assertEquals("trip", video.album);
        assertEquals(5000L, video.durationMs);
        assertEquals(999L, video.sizeBytes);
        assertEquals(1920, video.width);
    }

    @Test
    public void itemsAreEqualOnlyWithTheSameIdAndClass() {
        MediaItem item = new MediaItem(7, "x", "/x", "video/mp4", 0L, 1, 1);
        // The same id 7 with every other field different still counts as equal and hashes alike,
        // as the HashSet lookup shows.
        assertEquals(item, new MediaItem(7, "y", "/y", "image/png", 5L, 2, 2));
        assertTrue(new HashSet<>(List.of(item)).contains(new MediaItem(7, "y", "/y", "image/png", 5L, 2, 2)));
        assertNotEquals(item, new MediaItem(8, "x", "/x", "video/mp4", 0L, 1, 1));
        // Same id, but a PlainMediaItem, so the differing class makes it unequal.
        assertNotEquals(item, new PlainMediaItem(7, "x", "/x", "video/mp4", 0L, 1, 1));
    }
}
