/*
 * KDCloudMRPEnv.runTask routes this event to the supply table's fetch.
 */
package kd.mmc.mrp.framework.mq.event;

/**
 * 供应数据取数事件
 */
public class MRPDataFetchEvent4Supply extends MRPEvent {
    private static final long serialVersionUID = 5530948146276337962L;
}
