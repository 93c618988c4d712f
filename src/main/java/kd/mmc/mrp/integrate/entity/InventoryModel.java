package kd.mmc.mrp.integrate.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mpscmm.msplan.business.inventory.InvLevel;
import kd.mpscmm.msplan.business.inventory.InvLevelEntry;

/**
 * 库存等级。未加载库存等级时（getInvLevel为null）不参与计算，也没有扩展维度。
 */
public class InventoryModel {

    private final List<String> extendDimensions = new ArrayList<>(0);

    public InventoryModel(CalEnv env) {
        env.addService(InventoryModel.class, this);
    }

    /** 运行中没有加载库存等级的来源，恒为null */
    public InvLevel getInvLevel() {
        return null;
    }

    /** 有效仓库物料的库存等级 */
    public InvLevel getInvLevelAll() {
        return null;
    }

    /** 扩展维度，返回副本 */
    public List<String> getExtendDimensions() {
        return new ArrayList<>(extendDimensions);
    }

    public boolean matchType(InvLevelEntry entry) {
        throw new UnsupportedOperationException("inventory levels are not loaded");
    }

    public static HashMap<String, Object> invToMap(InvLevelEntry entry, Long org, Long material) {
        throw new UnsupportedOperationException("inventory levels are not loaded");
    }

    public String getCacheKey(String org, String material, InvLevelEntry entry) {
        throw new UnsupportedOperationException("inventory levels are not loaded");
    }

    public void cacheMt(MRPRedisStore dstore, Map<String, Boolean> invMap) {
        throw new UnsupportedOperationException("inventory levels are not loaded");
    }
}
