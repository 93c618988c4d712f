/*
 * Resource model status; approved models carry the code "C".
 */
package kd.mmc.mrp.model.enums.status;

/**
 * 资源模型状态
 */
public enum MRPPlanModelStatus {
    /** 已审核 */
    APPROVED("C");

    private final String value;

    MRPPlanModelStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
