// Stand-in for the platform's transaction scopes over the in-memory store.
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew(String name) {
        return new TXHandle();
    }

    public static TXHandle notSupported(String name) {
        return new TXHandle();
    }
}
