/*
 * Material attribute codes; OTHER (10090) is the value used when no attribute is set.
 */
package kd.mmc.mrp.model.enums.strategy;

/**
 * 物料属性
 */
public enum MaterialAttribute {
    /** 外购件 */
    PURCHASEDPART(10040),
    /** 其他：未设置物料属性时的取值 */
    OTHER(10090);

    private final int value;

    MaterialAttribute(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
