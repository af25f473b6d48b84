package ids;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique for the life of the process.
 */
public final class IdCounter {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private final AtomicInteger next = new AtomicInteger();

        public int getNewId() {
            // The first id is 0. getAndIncrement is atomic, so concurrent callers get distinct
            // values.
            return next.getAndIncrement();
        }
    }
}
