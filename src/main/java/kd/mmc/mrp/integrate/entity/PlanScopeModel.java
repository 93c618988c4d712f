/*
 * Reads plan-scope relations from msplan_planscope_mat, limited to the plan's requirement
 * organisations, and uses them in three ways: to add material plans to the run's material sets, to
 * cache each org and material's scopes in the Redis store and the MRP cache, and to decide for
 * each requirement row whether it keeps plan info. It reads the PlanModel and CacheDatas services
 * from the shared CalEnv and registers itself there. When the plan does not enable plan scopes,
 * each public method leaves its inputs untouched, and the row method hands back info as given.
 */
package kd.mmc.mrp.integrate.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.common.consts.PlanScopeRelationConst;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 计划范围。方案未启用计划范围时，物料表和物料计划信息不受影响。
 * 计划范围关系（msplan_planscope_mat）：组织（createorg）、计划范围（planscope）、物料（material）、
 * 物料计划（materialplan）、是否启用（enable）。
 */
public class PlanScopeModel {

    private static final String ENTITY = "msplan_planscope_mat";

    private final CalEnv env;

    public PlanScopeModel(CalEnv env) {
        this.env = env;
        // Registering under its own class lets other components reach this model through
        // env.getService(PlanScopeModel.class), the same way this class reaches PlanModel and
        // CacheDatas.
        env.addService(PlanScopeModel.class, this);
    }

    /**
     * Reads the flag from the PlanModel service, so a PlanModel is expected to be registered in
     * env before any public method runs.
     */
    private boolean isEnable() {
        PlanModel planModel = env.getService(PlanModel.class);
        return planModel.isEnablePlanScope();
    }

    /** 方案需求组织的计划范围关系 */
    private DataSet queryRelations(String fields, QFilter filter) {
        PlanModel planModel = env.getService(PlanModel.class);
        // Requirement org ids are held as strings and parsed to longs for the in filter; the
        // caller's filter is passed alongside it, so rows must match both.
        QFilter orgFilter = new QFilter("createorg", "in", MRPUtil.setStringParseLong(planModel.getRequirorgs()));
        // The returned DataSet must be closed by the caller; both callers open it in
        // try-with-resources.
        return QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), ENTITY, fields,
                new QFilter[]{orgFilter, filter}, null);
    }

    /** 按计划范围关系补充物料 */
    public void addMaterByPlanScopeRelation(Set<String> materialIds, Set<String> materialPlanIds,
        Set<String> existMaterialPlans, QFilter outFilter) {
        if (!isEnable()) {
            return;
        }
        // First pass: from enabled relations only, collect material plan ids whose org and
        // material pair is not already known, so existing plans are not loaded twice.
        Set<Long> planIds = new HashSet<>(16);
        try (DataSet dataSet = queryRelations("createorg,material,materialplan", new QFilter("enable", "=", true))) {
            for (Row row : dataSet) {
                if (!existMaterialPlans.contains(row.getString("createorg") + '\1' + row.getString("material"))) {
                    planIds.add(row.getLong("materialplan"));
                }
            }
        }
        // Nothing new to add, so the second query is skipped.
        if (planIds.isEmpty()) {
            return;
        }
        // Second pass loads those material plans, further limited by outFilter, and adds each
        // plan's master id and id to the caller's sets in place; duplicates merge because both are
        // sets.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), "mpdm_materialplan",
                "id,masterid", new QFilter[]{outFilter, new QFilter("id", "in", planIds)}, null)) {
            for (Row row : dataSet) {
                materialIds.add(row.getString("masterid"));
                materialPlanIds.add(row.getString("id"));
            }
        }
    }

    /** 缓存物料的计划范围关系 */
    public void initPlanScopeRelation(MRPRedisStore dstore, Set<String> enabledMaterialIds,
        Set<String> invPlanMaterials) {
        if (!isEnable()) {
            return;
        }
        // Works on a copy so that merging inventory-plan materials does not change the caller's
        // enabledMaterialIds.
        Set<String> mids = new HashSet<>(enabledMaterialIds);
        mids.addAll(invPlanMaterials);
        CacheDatas cacheDatas = env.getService(CacheDatas.class);
        boolean isSelectMaterial = cacheDatas.isSelectMaterialPlan4PlanScope();
        // Redis key for org and material -> (plan scope id -> JSON holding planscope and enable);
        // disabled relations are kept too, with enable false.
        Map<String, Map<String, String>> relations = new HashMap<>(16);
        // org '\1' material -> ids of enabled scopes, filled only in select-material mode and only
        // for orgs in the selected-material org set.
        Map<String, Set<String>> selectScopes = new HashMap<>(16);
        try (DataSet dataSet = queryRelations("createorg,planscope,material,enable",
                new QFilter("material", "in", MRPUtil.setStringParseLong(mids)))) {
            for (Row row : dataSet) {
                String org = row.getString("createorg");
                String material = row.getString("material");
                // A missing enable value is converted with Boolean.FALSE as the fallback.
                boolean enable = MRPUtil.convert(row.get("enable"), Boolean.FALSE);
                Map<String, Object> relation = new HashMap<>(4);
                relation.put("planscope", row.getLong("planscope"));
                relation.put("enable", enable);
                // A later row with the same org, material and scope replaces the earlier JSON for
                // that scope.
                relations.computeIfAbsent(PlanScopeRelationConst.getRedisPlanScopeRelationKey(org, material),
                        k -> new HashMap<>(4)).put(row.getString("planscope"), JSON.toJSONString(relation));
                if (isSelectMaterial && enable && cacheDatas.getSelectMaterialOrg().contains(org)) {
                    selectScopes.computeIfAbsent(org + '\1' + material, k -> new HashSet<>(4)).add(row.getString("planscope"));
                }
            }
        }
        // All relations are written to the MtPlanInfoModel.REDIS_SCOPE store in one call after the
        // data set is closed.
        dstore.mapMSet(MtPlanInfoModel.REDIS_SCOPE, relations);
        for (Map.Entry<String, Set<String>> entry : selectScopes.entrySet()) {
            // Splitting on '\1' recovers the org and material that the key was built from.
            String[] orgAndMaterial = entry.getKey().split("\1");
            // Each selected org gets its own cache group; the entry is keyed by the run's context
            // id and the material, and holds the enabled scope ids as a JSON array.
            MRPCacheManager.getInst().putSubData(env, "materialscope_relation" + (char)1 + orgAndMaterial[0],
                    MRPRuntimeConsts.getSelectMaterialPlanScopeKey(env.getMRPContextId(), orgAndMaterial[1]),
                    JSON.toJSONString(entry.getValue()));
        }
    }

    /** 按需求行的计划范围调整物料计划信息，返回null时该行不取计划信息 */
    public Map<String, Object> loadPlanScope2RequireData(RequireRowData row, Map<String, Object> info) {
        // Plan scopes disabled: the row keeps its plan info unchanged.
        if (!isEnable()) {
            return info;
        }
        CacheDatas cacheDatas = env.getService(CacheDatas.class);
        // The key is built the same way as in initPlanScopeRelation, so the lookup finds the
        // relations cached there for this row's org and material.
        String cacheKey = PlanScopeRelationConst.getRedisPlanScopeRelationKey(
                DataBalanceUtil.getPlanScopeRequireOrg(row).toString(),
                String.valueOf(row.getValue(DefaultField.RequireField.MATERIAL.getName())));
        // A row without a plan scope is converted to 0L and looked up under "0".
        Long planScope = MRPUtil.convert(row.getValue(DefaultField.RequireField.PLANSCOPE.getName()), 0L);
        // When the cache has no relation for this scope, null tells the caller to take no plan
        // info for the row; otherwise the same info map comes back.
        return cacheDatas.getPlanScopeCache(cacheKey, planScope.toString(), true) == null ? null : info;
    }
}
