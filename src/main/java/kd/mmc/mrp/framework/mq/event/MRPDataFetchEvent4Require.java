package kd.mmc.mrp.framework.mq.event;

/**
 * 需求数据取数事件
 */
public class MRPDataFetchEvent4Require extends MRPEvent {
    private static final long serialVersionUID = -2283504316218771514L;
}
