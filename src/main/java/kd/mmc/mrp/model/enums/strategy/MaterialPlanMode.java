/*
 * Material planning modes: MPS, MRP, reorder point, min-max inventory and manual purchase, coded
 * "A" to "E".
 */
package kd.mmc.mrp.model.enums.strategy;

/**
 * 物料计划方式
 */
public enum MaterialPlanMode {
    /** 主生产计划 */
    MPS("A"),
    /** 物料需求计划 */
    MRP("B"),
    /** 再订货点 */
    REORDERPOINT("C"),
    /** 最大最小库存 */
    MAXANDMININV("D"),
    /** 手工采购 */
    MANUPURCHASE("E");

    private final String value;

    MaterialPlanMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
