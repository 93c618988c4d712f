package kd.mmc.mrp.model.enums.strategy;

/**
 * 需求供应拆分策略
 */
public enum BillSplitStrategy {
}
