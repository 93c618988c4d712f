package kd.mmc.mrp.integrate.entity;

import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.model.table.RequireRowData;

/**
 * 计划范围。方案未启用计划范围时，物料表和物料计划信息不受影响。
 */
public class PlanScopeModel {

    private final CalEnv env;

    public PlanScopeModel(CalEnv env) {
        this.env = env;
        env.addService(PlanScopeModel.class, this);
    }

    private boolean isEnable() {
        PlanModel planModel = env.getService(PlanModel.class);
        if (planModel.isEnablePlanScope()) {
            throw new UnsupportedOperationException("plan scope relations");
        }
        return false;
    }

    /** 按计划范围关系补充物料 */
    public void addMaterByPlanScopeRelation(Set<String> materialIds, Set<String> materialPlanIds,
        Set<String> existMaterialPlans, QFilter outFilter) {
        isEnable();
    }

    /** 缓存物料的计划范围关系 */
    public void initPlanScopeRelation(MRPRedisStore dstore, Set<String> enabledMaterialIds,
        Set<String> invPlanMaterials) {
        isEnable();
    }

    /** 按需求行的计划范围调整物料计划信息，返回null时该行不取计划信息 */
    public Map<String, Object> loadPlanScope2RequireData(RequireRowData row, Map<String, Object> info) {
        isEnable();
        return info;
    }
}
