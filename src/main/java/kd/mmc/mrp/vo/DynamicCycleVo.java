/*
 * Holds one fixed RSMapping together with a count that callers can change through setCount. The
 * constructor stores both as given and checks neither.
 */
package kd.mmc.mrp.vo;

import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;

/**
 * 动态周期合并：合并到的需求及已累计的周期数
 */
public class DynamicCycleVo {

    private final RSMapping rsMapping;
    private int count;

    public DynamicCycleVo(RSMapping rsMapping, int count) {
        this.rsMapping = rsMapping;
        this.count = count;
    }

    public RSMapping getRsMapping() {
        return rsMapping;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
