/*
 * Publishing runs each event at once on the caller's thread through the environment's runTask.
 * Failures are not thrown there: the first is kept, later ones are added to it as suppressed, and
 * wait4Response throws it.
 */
package kd.mmc.mrp.framework.mq;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;

/**
 * 本进程内的事件管理器：发布的事件依次交给运行环境执行(runTask)，等待时抛出首个失败。
 */
public class MRPEventManager implements IMRPEventManager {

    private final IMRPEnvProvider env;

    private RuntimeException failure;

    public MRPEventManager(IMRPEnvProvider env) {
        this.env = env;
    }

    @Override
    public synchronized void publishCalcEvent(MRPEvent event) {
        try {
            env.runTask(event);
        } catch (RuntimeException e) {
            if (failure == null) {
                failure = e;
            } else {
                failure.addSuppressed(e);
            }
        }
    }

    @Override
    public synchronized void wait4Response() {
        RuntimeException e = failure;
        // Cleared before throwing, so a later wait reports only newer failures.
        failure = null;
        if (e != null) {
            throw e;
        }
    }
}
