// Stand-in for the platform's transaction scopes over the in-memory store: a new transaction takes a
// restore point of the store; outside a transaction there is nothing to roll back.
package kd.bos.db.tx;

import kd.bos.orm.MemoryStore;

public class TX {

    public static TXHandle requiresNew(String name) {
        return new TXHandle(MemoryStore.get().restorePoint());
    }

    public static TXHandle notSupported(String name) {
        return new TXHandle(() -> {
        });
    }
}
