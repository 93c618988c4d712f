package kd.mmc.mrp.integrate.entity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.MRPTestEnv;
import kd.mmc.mrp.common.consts.PlanScopeRelationConst;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.utils.DataBalanceUtil;

class MaterialPlanInfoTest extends MRPTestEnv {

    @Override
    protected String extraHostData() {
        return "lookups-hostdata.json";
    }

    @Test
    void materialTableTakesApprovedPlansOfDemandOrgs() {
        IMRPEnvProvider env = startRun();
        // MP-6 is not approved, MP-7 plans by MPS, MP-8 belongs to O3, no demand org of the plan
        assertEquals(Set.of("2001", "2002", "2003"), env.getEnableMaterialIds());
        MtPlanInfoModel model = env.getService(MtPlanInfoModel.class);
        assertEquals(Set.of("2101", "2102", "2103", "2104", "2105"), model.getEnabledMaterialPlanIds());
        // a model of the same run reads the tables back from the run's cache
        MtPlanInfoModel again = new MtPlanInfoModel(env);
        assertEquals(Set.of("2001", "2002", "2003"), again.getEnabledMaterialIds());
        assertEquals(model.getEnabledMaterialPlanIds(), again.getEnabledMaterialPlanIds());
        assertEquals(Set.of("2001", "2002", "2003"), again.getOriEnabledMaterialIds());
    }

    @Test
    void materialTableFromTheRunsSnapshot() {
        DynamicObject runLog = BusinessDataServiceHelper.loadSingle(RUN_LOG_ID, "mrp_caculate_log");
        runLog.set("dataversion", 3101L);
        SaveServiceHelper.save(new DynamicObject[] {runLog});
        IMRPEnvProvider env = startRun();
        // version V1 holds MP-1, MP-4 and the disabled MP-9
        assertEquals(Set.of("2001", "2002"), env.getEnableMaterialIds());
        assertEquals(Set.of("2101", "2104"), env.<MtPlanInfoModel>getService(MtPlanInfoModel.class).getEnabledMaterialPlanIds());
    }

    @Test
    void mpsPlanTakesMpsMaterials() {
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(6001L, "mrp_planscheme");
        plan.set("ismps", true);
        SaveServiceHelper.save(new DynamicObject[] {plan});
        IMRPEnvProvider env = startRun();
        assertEquals(Set.of("2001", "2002", "2003", "2005"), env.getEnableMaterialIds());
    }

    @Test
    void planScopeRelations() {
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(6001L, "mrp_planscheme");
        plan.set("isenableplanscope", true);
        SaveServiceHelper.save(new DynamicObject[] {plan});
        IMRPEnvProvider env = startRun();
        // O2's scope 43 brings in material 2005 with its MPS plan MP-7
        assertEquals(Set.of("2001", "2002", "2003", "2005"), env.getEnableMaterialIds());
        assertTrue(env.<MtPlanInfoModel>getService(MtPlanInfoModel.class).getEnabledMaterialPlanIds().contains("2107"));
        // O1's scope 41 is enabled for M-P, scope 42 is not: all demands made M-P, 8011 in scope 41, the others in 42
        RequirementDataTable req = env.requireDatas();
        for (int i = 0; i < req.size(); i++) {
            Object entry = req.getValue(RequireField.BILLENTRYID.getName(), i);
            req.updateValue(RequireField.PLANSCOPE.getName(), i, Long.valueOf(8011L).equals(entry) ? 41L : 42L);
            req.updateValue(RequireField.MATERIAL.getName(), i, PRODUCT);
        }
        env.loadRequireMaterialExtProps();
        for (int i = 0; i < req.size(); i++) {
            Object entry = req.getValue(RequireField.BILLENTRYID.getName(), i);
            assertEquals(Long.valueOf(8011L).equals(entry) ? 2101L : null, req.getValue(RequireField.__MATERIALPLAN__.getName(), i));
        }
        // a supply in scope 41's warehouse 33 takes scope 41
        RowData supply = env.supplyDatas().fetchRow(0);
        supply.update(SupplyField.WAREHOUSE.getName(), 33L);
        assertEquals(41L, DataBalanceUtil.getSupplyPlanScope(env, null, ORG1, "2001", true,
            PlanScopeRelationConst.getRedisPlanScopeRelationKey("1001", "2001"), supply));
        // scope 42's relation is there, read through when disabled ones are not filtered out
        CacheDatas cache = env.getService(CacheDatas.class);
        String cacheKey = PlanScopeRelationConst.getRedisPlanScopeRelationKey("1001", "2001");
        assertNull(cache.getPlanScopeCache(cacheKey, "42", true));
        assertEquals(cache.getPlanScopeCache(cacheKey, "42"), cache.getPlanScopeCache(cacheKey, "42", false));
        assertTrue(cache.getPlanScopeCache(cacheKey, "42", false).contains("enable"));
    }

    @Test
    void planInfoOfTheOrgElseTheSharedOne() {
        IMRPEnvProvider env = startRun();
        // an indexed column takes the values filled in from the plans
        env.requireDatas().addIndexCol(RequireField.MATERIALATTR.getName());
        env.loadRequireMaterialExtProps();
        RequirementDataTable req = env.requireDatas();
        int r8021 = -1;
        for (int i = 0; i < req.size(); i++) {
            r8021 = Long.valueOf(8021L).equals(req.getValue(RequireField.BILLENTRYID.getName(), i)) ? i : r8021;
        }
        assertTrue(req.getCol(RequireField.MATERIALATTR.getName()).get(req.getValue(RequireField.MATERIALATTR.getName(), r8021))
            .contains(r8021));
        Map<String, Object> info = env.getMaterialPlanInfo("2002", "1001");
        assertEquals("MP-2", info.get("number"));
        assertEquals(3, ((Number) info.get("fixedleadtime")).intValue());
        assertEquals("MP-4", env.getMaterialPlanInfo("2002", "1002", Map.of()).get("number"));
        assertEquals("10030", env.getMaterialAttr("2001", "1002"));
        assertEquals("10040", env.getMaterialAttr("2002", "1002"));
        // not in the material table, or no org given
        assertNull(env.getMaterialAttr("2004", "1001"));
        assertNull(env.getMaterialAttr("2001", ""));
        // MP-5 of O1 is shared (control strategy 5): O2 uses it unless shared plans are to be ignored
        MtPlanInfoModel model = env.getService(MtPlanInfoModel.class);
        assertNull(model.getMaterialPlanInfo("2003", "1002", true));
        assertEquals("MP-5", env.getMaterialPlanInfo("2003", "1002").get("number"));
        // M-P's plans are private to their orgs
        assertNull(env.getMaterialPlanInfo("2001", "1003"));
    }

    @Test
    void materialNumberAndName() {
        IMRPEnvProvider env = startRun();
        assertArrayEquals(new String[] {"M-S", "Shared"}, env.getMaterialDataById("2003"));
        assertArrayEquals(new String[] {"", ""}, env.getMaterialDataById(" "));
        assertArrayEquals(new String[] {"", ""}, env.getMaterialDataById("2999"));
    }
}
