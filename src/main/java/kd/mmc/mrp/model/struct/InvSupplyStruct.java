/*
 * Holds one supply organisation's inventory supply setup: its supply ratio and priority, its
 * central warehouse and location, its per-material warehouse splits and its ordered list of supply
 * warehouses. It is Serializable, as are the MaterialStruct and InvWareHouseStruct objects it
 * holds. Both collections start empty, and callers fill them through the getters.
 */
package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 供应组织的库存供应设置
 */
public class InvSupplyStruct implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 供应比例 */
    private BigDecimal ratio;
    /** 优先级 */
    private BigDecimal priority;
    /** 中心仓 */
    private String centerWarehouseId;
    /** 中心仓仓位 */
    private String centerLocationId;
    /** 物料 -> 物料分仓设置 */
    private Map<String, MaterialStruct> materials = new HashMap<>(4);
    /** 供应仓库 */
    private List<InvWareHouseStruct> invWareHouses = new ArrayList<>(4);

    public BigDecimal getRatio() {
        return ratio;
    }

    public void setRatio(BigDecimal ratio) {
        this.ratio = ratio;
    }

    public BigDecimal getPriority() {
        return priority;
    }

    public void setPriority(BigDecimal priority) {
        this.priority = priority;
    }

    public String getCenterWarehouseId() {
        return centerWarehouseId;
    }

    public void setCenterWarehouseId(String centerWarehouseId) {
        this.centerWarehouseId = centerWarehouseId;
    }

    public String getCenterLocationId() {
        return centerLocationId;
    }

    public void setCenterLocationId(String centerLocationId) {
        this.centerLocationId = centerLocationId;
    }

    /**
     * Returns the live map keyed by material, because there is no setter; callers add entries to
     * it directly.
     */
    public Map<String, MaterialStruct> getMaterials() {
        return materials;
    }

    /**
     * Returns the live list; callers append warehouses to it directly.
     */
    public List<InvWareHouseStruct> getInvWareHouses() {
        return invWareHouses;
    }
}
