package kd.mmc.mrp.framework.mq.event;

/**
 * Balances supply and demand.
 */
public class MRPDataBalanceEvent extends MRPEvent {
    private static final long serialVersionUID = 3107968424853347285L;
}
