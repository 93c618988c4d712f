/*
 * Holds a requirement org's supply settings: order lead time, plan scope, warehouse setup, allowed
 * stock types and statuses, and inventory settings per supply org. The set and map getters return
 * the live collections, so callers fill them in place; these collections have no setters.
 */
package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 需求组织的供应关系
 */
public class SupplyStruct implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 订单提前期（天） */
    private int bodtime;
    /** 计划范围 */
    private Long planScope = 0L;
    /** 供应仓库设置，@see StockSetUpEnum */
    private String stockSetUp;
    /** 可供应的库存类型 */
    private Set<String> stockTypes = new HashSet<>(4);
    /** 可供应的库存状态 */
    private Set<String> stockStatus = new HashSet<>(4);
    /** 供应组织 -> 库存供应设置 */
    private Map<String, InvSupplyStruct> invSupplys = new HashMap<>(4);

    public int getBodtime() {
        return bodtime;
    }

    public void setBodtime(int bodtime) {
        this.bodtime = bodtime;
    }

    /**
     * Defaults to 0L, not null; DataBalanceUtil.getSupplyPlanScope falls back to this value when a
     * supply has no plan scope of its own or through its warehouse.
     */
    public Long getPlanScope() {
        return planScope;
    }

    public void setPlanScope(Long planScope) {
        this.planScope = planScope;
    }

    public String getStockSetUp() {
        return stockSetUp;
    }

    public void setStockSetUp(String stockSetUp) {
        this.stockSetUp = stockSetUp;
    }

    public Set<String> getStockTypes() {
        return stockTypes;
    }

    public Set<String> getStockStatus() {
        return stockStatus;
    }

    public Map<String, InvSupplyStruct> getInvSupplys() {
        return invSupplys;
    }
}
