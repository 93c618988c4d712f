// Stand-in for the platform's request context: the current user is the system property mrp.userid (0 when unset).
package kd.bos.context;

public class RequestContext {

    private final long currUserId;

    private RequestContext(long currUserId) {
        this.currUserId = currUserId;
    }

    public static RequestContext get() {
        return new RequestContext(Long.getLong("mrp.userid", 0L));
    }

    public long getCurrUserId() {
        return currUserId;
    }
}
