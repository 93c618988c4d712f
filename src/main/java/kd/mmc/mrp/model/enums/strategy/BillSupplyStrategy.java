/*
 * Supply strategy of a requirement; inventory supply has the code "A".
 */
package kd.mmc.mrp.model.enums.strategy;

/**
 * 需求的供应策略
 */
public enum BillSupplyStrategy {
    /** 库存供应 */
    INVENTORY("A");

    private final String value;

    BillSupplyStrategy(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
