/*
 * KDCloudMRPEnv.runTask routes this event to the BOM table's fetch.
 */
package kd.mmc.mrp.framework.mq.event;

/**
 * BOM数据取数事件
 */
public class MRPDataFetchEvent4BOM extends MRPEvent {
    private static final long serialVersionUID = -6171396370880951259L;
}
