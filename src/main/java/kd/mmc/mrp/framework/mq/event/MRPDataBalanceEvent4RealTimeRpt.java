/*
 * Subclass of the data balance event that adds no fields or behavior.
 */
package kd.mmc.mrp.framework.mq.event;

public class MRPDataBalanceEvent4RealTimeRpt extends MRPDataBalanceEvent {
    private static final long serialVersionUID = 8746462623400410195L;
}
