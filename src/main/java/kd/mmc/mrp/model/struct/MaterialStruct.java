/*
 * One material's warehouse split: warehouse, location, supply ratio and priority, all fixed at
 * construction; InvSupplyStruct keys these by material.
 */
package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 物料分仓设置
 */
public class MaterialStruct implements Serializable {

    private static final long serialVersionUID = 1L;

    private String warehouseId;
    private String locationId;
    private BigDecimal ratio;
    private BigDecimal priority;

    /**
     * The values are stored as given, with no check on the range of ratio or priority.
     */
    public MaterialStruct(String warehouseId, String locationId, BigDecimal ratio, BigDecimal priority) {
        this.warehouseId = warehouseId;
        this.locationId = locationId;
        this.ratio = ratio;
        this.priority = priority;
    }

    public String getWarehouseId() {
        return warehouseId;
    }

    public String getLocationId() {
        return locationId;
    }

    public BigDecimal getRatio() {
        return ratio;
    }

    public BigDecimal getPriority() {
        return priority;
    }
}
