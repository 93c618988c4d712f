package kd.mmc.mrp.common.enums;

/**
 * 联副产品类型
 */
public enum CopTypeEnum {
    /**
     * 联产品
     */
    COPRODUCT("1"),
    /**
     * 副产品
     */
    BYPRODUCT("2"),
    /**
     * 废料废品
     */
    WASTE("3");

    private final String value;

    CopTypeEnum(String value) {
        this.value = value;
    }

    /**
     * Returns null when the code is not a co-product type, so ordinary BOM rows give null.
     */
    public static CopTypeEnum fromValue(String value) {
        for (CopTypeEnum type : CopTypeEnum.values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
