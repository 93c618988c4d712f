package kd.mmc.mrp.model.enums.strategy;

/**
 * 优先级应用策略
 */
public enum PriorityLevelApplyType {
}
