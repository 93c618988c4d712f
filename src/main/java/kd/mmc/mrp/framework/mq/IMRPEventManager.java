package kd.mmc.mrp.framework.mq;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

/**
 * Publishes calculation events (MQ).
 */
public interface IMRPEventManager {

    /** Publishes a calculation event. */
    void publishCalcEvent(MRPEvent event);

    /** Waits until every published event has answered. */
    void wait4Response();
}
