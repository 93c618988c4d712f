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
import kd.mmc.mrp.utils.MRPUtil;
import kd.mpscmm.msplan.business.inventory.InvLevel;
import kd.mpscmm.msplan.business.inventory.InvLevelEntry;

/**
 * 库存等级。计划方案未启用补货点、最大最小库存时不加载（getInvLevel为null），也没有扩展维度。
 */
public class InventoryModel {

    private static final String ENTITY = "msplan_invlevel";

    private final CalEnv env;

    private final List<String> extendDimensions = new ArrayList<>(0);

    private InvLevel invLevel;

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

    private synchronized void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        PlanModel planModel = env.getService(PlanModel.class);
        if (!planModel.isReorderPoint() && !planModel.isMaxMinInventory()) {
            return;
        }
        invLevel = new InvLevel(new QFilter[] {
                new QFilter("createorg", QCP.in, MRPUtil.setStringParseLong(planModel.getRequirorgs()))});
        // 扩展维度：分录上物料、组织以外的基础资料
        for (IDataEntityProperty field : MetadataServiceHelper.getDataEntityType(ENTITY).getAllEntities()
                .get("entryentity").getFields().values()) {
            if (field instanceof BasedataProp && !"material".equals(field.getName())) {
                String dim = ((BasedataProp) field).getBaseEntityId();
                if (!"bos_org".equals(dim) && !extendDimensions.contains(dim)) {
                    extendDimensions.add(dim);
                }
            }
        }
    }

    /** 有效仓库物料的库存等级 */
    public InvLevel getInvLevelAll() {
        return null;
    }

    /** 扩展维度，返回副本 */
    public List<String> getExtendDimensions() {
        load();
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
