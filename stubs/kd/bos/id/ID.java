// Stand-in for the platform's id generator: unique positive long ids within the process.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    /** Seeded from the clock so ids of successive runs do not repeat. */
    private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() << 12);

    public static long genLongId() {
        return SEQ.incrementAndGet();
    }

    public static long[] genLongIds(int count) {
        long last = SEQ.addAndGet(count);
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = last - count + 1 + i;
        }
        return ids;
    }

    public static String longTo36Radix(long id) {
        return Long.toString(id, 36);
    }
}
