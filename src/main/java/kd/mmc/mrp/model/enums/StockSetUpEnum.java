/*
 * Which warehouses count as supply: all warehouses (A), only those counted in MRP (B), or only
 * those not counted in MRP (C).
 */
package kd.mmc.mrp.model.enums;

/**
 * 供应仓库设置
 */
public enum StockSetUpEnum {
    /** 全部仓库 */
    ALL_WAREHOUSE("A"),
    /** 纳入MRP仓库 */
    IS_MRP_WAREHOUSE("B"),
    /** 非纳入MRP仓库 */
    IS_NOT_MRP_WAREHOUSE("C");

    private final String value;

    StockSetUpEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
