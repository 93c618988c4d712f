package kd.mmc.mrp.framework.mq;

import kd.mmc.mrp.framework.mq.event.MRPEvent;

/**
 * 计算事件(MQ)管理器
 */
public interface IMRPEventManager {

    /** 发布一个计算事件 */
    void publishCalcEvent(MRPEvent event);

    /** 等待已发布的事件全部应答 */
    void wait4Response();
}
