// Stand-in for the platform's transaction handle: a rollback puts the in-memory store's records and
// plain tables back as they were when the transaction began.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private final Runnable rollback;

    public TXHandle(Runnable rollback) {
        this.rollback = rollback;
    }

    public void markRollback() {
        rollback.run();
    }

    @Override
    public void close() {
    }
}
