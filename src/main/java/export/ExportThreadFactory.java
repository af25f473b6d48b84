/*
 * Names each new thread by threadKind: 0 gives "Export Event", 1 "Export VEnc" and any other value
 * "Export Mux"; nothing else is set and the thread is returned unstarted.
 */
package export;

import java.util.concurrent.ThreadFactory;

public final class ExportThreadFactory implements ThreadFactory {
    public final int threadKind;

    public ExportThreadFactory(int threadKind) {
        this.threadKind = threadKind;
    }

    @Override
    public final Thread newThread(Runnable r) {
        switch (threadKind) {
            case 0: {
                Thread thread = new Thread(r);
                thread.setName("Export Event");
                return thread;
            }
            case 1: {
                Thread thread = new Thread(r);
                thread.setName("Export VEnc");
                return thread;
            }
            default: {
                Thread thread = new Thread(r);
                thread.setName("Export Mux");
                return thread;
            }
        }

    }
}
