/*
 * Replacement strategy; manual replacement, code "A", is left alone during the calculation.
 */
package kd.mmc.mrp.model.enums.replace;

/**
 * 替代策略
 */
public enum ReplaceStrategy {
    /** 手工替代，计算时不处理 */
    MANUAL("A");

    private final String value;

    ReplaceStrategy(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
