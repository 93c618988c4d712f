/*
 * Lazily loads the inventory levels of the plan's requirement orgs, but only when reorder point or
 * max-min inventory is enabled. While loading, it also collects the extension dimensions from the
 * entry's basedata fields. Loading runs once, on the first call to getInvLevel or
 * getExtendDimensions. It needs PlanModel registered in the environment, and getCacheKey needs
 * ResDataModelCollection. The constructor registers the instance as a service. matchType and
 * invToMap turn a matching entry into material plan info, and cacheMt writes the chosen materials
 * to Redis.
 */
package kd.mmc.mrp.integrate.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.model.enums.strategy.MaterialPlanMode;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mpscmm.msplan.business.inventory.InvLevel;
import kd.mpscmm.msplan.business.inventory.InvLevelEntry;

/**
 * 库存等级。计划方案未启用补货点、最大最小库存时不加载（getInvLevel为null），也没有扩展维度。
 */
public class InventoryModel {

    private static final String ENTITY = "msplan_invlevel";

    /**
     * Name of the Redis map that holds the cached inventory-level materials.
     */
    private static final String REDIS_INV = "mpList_inv";

    private final CalEnv env;

    /**
     * Filled only by load.
     */
    private final List<String> extendDimensions = new ArrayList<>(0);

    private InvLevel invLevel;

    /**
     * Set before the option checks, so a plan with neither option returns null later without
     * reloading.
     */
    private boolean loaded;

    public InventoryModel(CalEnv env) {
        this.env = env;
        env.addService(InventoryModel.class, this);
    }

    /** 需求组织的库存等级，首次调用时加载 */
    public InvLevel getInvLevel() {
        load();
        return invLevel;
    }

    /**
     * Synchronized, so concurrent first callers wait and only one of them loads.
     */
    private synchronized void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        PlanModel planModel = env.getService(PlanModel.class);
        if (!planModel.isReorderPoint() && !planModel.isMaxMinInventory()) {
            return;
        }
        // Filters the levels by create org within the requirement org ids, converted to longs.
        invLevel = new InvLevel(new QFilter[] {
                new QFilter("createorg", QCP.in, MRPUtil.setStringParseLong(planModel.getRequirorgs()))});
        // 扩展维度：分录上物料、组织以外的基础资料
        for (IDataEntityProperty field : MetadataServiceHelper.getDataEntityType(ENTITY).getAllEntities()
                .get("entryentity").getFields().values()) {
            // Only basedata fields count, and the material field is skipped.
            if (field instanceof BasedataProp && !"material".equals(field.getName())) {
                String dim = ((BasedataProp) field).getBaseEntityId();
                // Org references and repeats are skipped; for example, two fields pointing to the
                // same base entity add it once.
                if (!"bos_org".equals(dim) && !extendDimensions.contains(dim)) {
                    extendDimensions.add(dim);
                }
            }
        }
    }

    /** 有效仓库物料的库存等级：计划方案需求组织的库存等级 */
    public InvLevel getInvLevelAll() {
        // Returns the same object as getInvLevel.
        return getInvLevel();
    }

    /** 扩展维度，返回副本 */
    public List<String> getExtendDimensions() {
        load();
        // A copy, so callers cannot change the stored list.
        return new ArrayList<>(extendDimensions);
    }

    /** 分录的计划方式是否为方案计算的补货点或最大最小库存 */
    public boolean matchType(InvLevelEntry entry) {
        PlanModel planModel = env.getService(PlanModel.class);
        // && binds tighter than ||. The method is true when reorder point is enabled and the mode
        // is reorder point, or when max-min is enabled and the mode is max-min. The mode
        // comparison ignores case.
        return planModel.isReorderPoint() && MaterialPlanMode.REORDERPOINT.getValue().equalsIgnoreCase(entry.getPlanMode())
                || planModel.isMaxMinInventory() && MaterialPlanMode.MAXANDMININV.getValue().equalsIgnoreCase(entry.getPlanMode());
    }

    /** 库存等级分录转为物料计划信息 */
    public static HashMap<String, Object> invToMap(InvLevelEntry entry, Long org, Long material) {
        // Capacity 8 covers the seven entries. inv_not_allow_strategy is always TRUE.
        HashMap<String, Object> info = new HashMap<>(8);
        info.put("createorg", org);
        info.put("planmode", entry.getPlanMode());
        info.put("reorderpoint", entry.getReorderPoint());
        info.put("max", entry.getMax());
        info.put("min", entry.getMin());
        info.put("isincluderequire", entry.isIncludeRequire());
        info.put("inv_not_allow_strategy", Boolean.TRUE);
        return info;
    }

    /** 库存等级物料的key，同物料计划信息的key */
    public String getCacheKey(String org, String material, InvLevelEntry entry) {
        ResDataModelCollection resDataModelCollection = env.getService(ResDataModelCollection.class);
        // Delegates, so the key equals the material plan info key.
        return resDataModelCollection.getMaterialPlanKeys(material, org, entry);
    }

    /** 缓存库存等级物料 */
    public void cacheMt(MRPRedisStore dstore, Map<String, Boolean> invMap) {
        // Writes all entries in one mapMSet call.
        dstore.mapMSet(REDIS_INV, invMap);
    }
}
