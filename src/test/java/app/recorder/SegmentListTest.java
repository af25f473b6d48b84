/*
 * Checks which segment SegmentList.findCurrent picks for a given timeMs, using two clips added in
 * order: the two-second one, then the one-second one.
 */
package app.recorder;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import timeline.FrameSource;
import timeline.TimedSegment;

@RunWith(RobolectricTestRunner.class)
public class SegmentListTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void findsTheLastSegmentThatEndsAtOrAfterTheTime() throws Exception {
        Host.install(true);
        FrameDrawer drawer = new FrameDrawer();
        SegmentList list = drawer.segments;
        list.source = new FrameSource(1, drawer);
        // An empty list has no current segment.
        assertNull(list.findCurrent());
        TimedSegment twoSeconds = new TimedSegment(new VideoSegment(3,
                Host.addClip(folder.getRoot(), "long.mp4", 64, 64, 0, 10, 20, null)), drawer);
        TimedSegment oneSecond = new TimedSegment(new VideoSegment(3,
                Host.addClip(folder.getRoot(), "short.mp4", 64, 64, 0, 10, 10, null)), drawer);
        list.segments.add(twoSeconds);
        list.segments.add(oneSecond);
        // At 1500 ms only the two-second clip still runs, so it is picked.
        list.timeMs = 1500L;
        assertSame(twoSeconds, list.findCurrent());
        // At 500 ms both clips end at or after the time, and the one added last is picked.
        list.timeMs = 500L;
        assertSame(oneSecond, list.findCurrent());
        // Past the end of both clips, findCurrent still returns the last segment added.
        list.timeMs = 3000L;
        assertSame(oneSecond, list.findCurrent());
    }
}
