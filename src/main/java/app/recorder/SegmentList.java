package app.recorder;

import java.util.ArrayList;
import java.util.Iterator;

import timeline.FrameSource;
import timeline.TimedSegment;

//管理编码视频片段
public final class SegmentList {
    public final ArrayList<TimedSegment> segments = new ArrayList<>();
    public TimedSegment current;
    public int nextIndex;
    public int segmentCount;
    public long timeMs ;
    public int width;
    public int height;
    public FrameSource source; // the surface every segment decodes into

    /**
     * Returns null when the list is empty. Every segment is prepared on each call. The result is
     * the last segment in list order whose end (in µs) is at or after timeMs, and otherwise the last
     * segment.
     */
    public final TimedSegment findCurrent() {
        if (segments.size() < 1) {
            return null;
        } else {
            TimedSegment resultSegment = segments.get(segments.size() - 1);
            Iterator<TimedSegment> iterator = segments.iterator();

            while(iterator.hasNext()) {
                TimedSegment segment = iterator.next();
                segment.prepare();
                if (0L <= timeMs && segment.endTimeUs() >= timeMs * 1000L) {
                    resultSegment = segment;
                }
            }

            return resultSegment;
        }
    }
}
