package kd.mmc.mrp.common.consts;

/**
 * 计划范围关系常量
 */
public class PlanScopeRelationConst {

    /**
     * Key of the plan-scope relation of one org and material in the run's cache store.
     */
    public static String getRedisPlanScopeRelationKey(String orgId, String materialId) {
        return orgId + '\u0001' + materialId + "\u0001-planscope-relation";
    }
}
