package app.recorder;

import java.util.ArrayList;
import java.util.Iterator;

import timeline.TimedSegment;

//管理编码视频片段
public final class SegmentList {
    public final ArrayList<TimedSegment> segments = new ArrayList<>();
    public TimedSegment currentSegment;
    public int nextIndex;
    public int segmentCount;
    public long positionUs ;

    /**
     * Returns null when the list is empty. Every segment is prepared on each call. The result is
     * the last segment in list order whose end is at or after positionUs, and otherwise the last
     * segment.
     */
    public final TimedSegment findSegmentAt() {
        if (segments.size() < 1) {
            return null;
        } else {
            TimedSegment resultSegment = segments.get(segments.size() - 1);
            Iterator<TimedSegment> iterator = segments.iterator();

            while(iterator.hasNext()) {
                TimedSegment segment = iterator.next();
                segment.prepare();
                if (0L <= positionUs && segment.endTimeUs() >= positionUs) {
                    resultSegment = segment;
                }
            }

            return resultSegment;
        }
    }
}
