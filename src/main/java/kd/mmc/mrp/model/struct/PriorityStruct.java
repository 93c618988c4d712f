/*
 * Immutable pair of a supply row index and its priority, flagged as inventory data or not; all
 * three values are fixed by the constructor and only read back.
 */
package kd.mmc.mrp.model.struct;

import java.math.BigDecimal;

/**
 * 供应行及其优先级
 */
public class PriorityStruct {

    /** 是否库存数据 */
    private final boolean invData;
    private final Integer row;
    private final BigDecimal priority;

    public PriorityStruct(boolean invData, Integer row, BigDecimal priority) {
        this.invData = invData;
        this.row = row;
        this.priority = priority;
    }

    public boolean getInvData() {
        return invData;
    }

    public Integer getRow() {
        return row;
    }

    public BigDecimal getPriority() {
        return priority;
    }
}
