// Stand-in for the platform's tracer: a span logs its name, tag and duration when closed.
package kd.bos.trace;

import java.util.logging.Logger;

public class Tracer {

    private static final Logger LOGGER = Logger.getLogger(Tracer.class.getName());

    public static TraceSpan create(String name, String tag) {
        long start = System.nanoTime();
        return () -> LOGGER.fine(() -> String.format("%s [%s]: %d ms", name, tag, (System.nanoTime() - start) / 1000000L));
    }
}
