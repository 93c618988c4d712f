/*
 * One supply warehouse and location, with its priority and a flag marking a waste warehouse; all
 * values are fixed at construction, and there are no setters.
 */
package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 供应仓库
 */
public class InvWareHouseStruct implements Serializable {

    private static final long serialVersionUID = 1L;

    private String warehouseId;
    private String locationId;
    /** 是否三品（废料）仓 */
    private boolean isWasteWH;
    private BigDecimal priority;

    /**
     * All four values are set only here; priority is not checked, so it can be null.
     */
    public InvWareHouseStruct(String warehouseId, String locationId, boolean isWasteWH, BigDecimal priority) {
        this.warehouseId = warehouseId;
        this.locationId = locationId;
        this.isWasteWH = isWasteWH;
        this.priority = priority;
    }

    public String getWarehouseId() {
        return warehouseId;
    }

    public String getLocationId() {
        return locationId;
    }

    public boolean isWasteWH() {
        return isWasteWH;
    }

    public BigDecimal getPriority() {
        return priority;
    }
}
