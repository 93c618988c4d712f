/*
 * Lead time type: fixed (A), or dynamic (B), which is counted in multiples of the variable batch.
 */
package kd.mmc.mrp.model.enums.select;

/**
 * 提前期类型
 */
public enum LeadType {
    /** 固定提前期 */
    FIXED("A"),
    /** 变动提前期：按变动批量倍数计 */
    DYNAMIC("B");

    private final String value;

    LeadType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
