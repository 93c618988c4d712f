package kd.mmc.mrp.framework.mq.event;

/**
 * 供需平衡事件
 */
public class MRPDataBalanceEvent extends MRPEvent {
    private static final long serialVersionUID = 3107968424853347285L;
}
