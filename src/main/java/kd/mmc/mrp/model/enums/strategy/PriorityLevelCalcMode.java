package kd.mmc.mrp.model.enums.strategy;

/**
 * 优先级算法
 */
public enum PriorityLevelCalcMode {
}
