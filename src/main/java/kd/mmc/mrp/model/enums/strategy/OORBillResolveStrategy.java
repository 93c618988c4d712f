package kd.mmc.mrp.model.enums.strategy;

/**
 * 超出计算范围的单据处理策略
 */
public enum OORBillResolveStrategy {
    /** 保留数据并标记异常 */
    RECORDEXCEPTIONTAG,
    /** 排除数据 */
    IGNORE
}
