// Stand-in for the platform's transaction handle: the in-memory store keeps no transactions, so
// nothing is rolled back.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
