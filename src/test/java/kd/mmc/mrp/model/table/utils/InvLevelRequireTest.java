package kd.mmc.mrp.model.table.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.MRPTestEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.RequireRowData;

class InvLevelRequireTest extends MRPTestEnv {

    @Override
    protected String extraHostData() {
        return "stock-hostdata.json";
    }

    private static IMRPEnvProvider startReorderPointRun() {
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(6001L, "mrp_planscheme");
        plan.set("isreorderpoint", true);
        SaveServiceHelper.save(new DynamicObject[] {plan});
        return startRun();
    }

    private static RequireRowData empty(IMRPEnvProvider env, long material, long date) {
        return InvPlanUtil.createEmptyRequire(env, BigDecimal.valueOf(7), 0L, ORG1, material, date, 9801L, 9811L, 1, "msplan_invlevel");
    }

    @Test
    void emptyRequireTakesTheInventoryLevel() throws Exception {
        IMRPEnvProvider env = startReorderPointRun();
        long date = new SimpleDateFormat("yyyy-MM-dd").parse("2026-01-05").getTime();
        RequireRowData req = empty(env, COMPONENT, date);
        assertEquals("O1-M-C-1-2026-01-05", req.getValue(RequireField.BILLNUMBER.getName()));
        assertEquals(Boolean.TRUE, req.getValue(RequireField.IS_INV_WATER_LEVEL.getName()));
        assertEquals(BigDecimal.valueOf(7), req.getValue(RequireField.QTY.getName()));

        req.update(RequireField.BILLID.getName(), null);
        InvPlanUtil.updateInvRequireFields(env, req, ORG1, COMPONENT);
        assertEquals(9801L, req.getValue(RequireField.BILLID.getName()));
        assertEquals(9811L, req.getValue(RequireField.BILLENTRYID.getName()));
        assertEquals("O1-IL-1-1-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()), req.getValue(RequireField.BILLNUMBER.getName()));

        // a material with no inventory level keeps its fields
        RequireRowData other = empty(env, PRODUCT, date);
        other.update(RequireField.BILLID.getName(), null);
        InvPlanUtil.updateInvRequireFields(env, other, ORG1, PRODUCT);
        assertNull(other.getValue(RequireField.BILLID.getName()));
    }

    @Test
    void oldAndNewInventoryRequirements() throws Exception {
        IMRPEnvProvider env = startReorderPointRun();
        RequireRowData level = empty(env, COMPONENT, 0L);
        RequireRowData product = empty(env, PRODUCT, 0L);
        assertTrue(InvPlanUtil.isOldInvRequire(env, level));
        assertFalse(InvPlanUtil.isOldInvRequire(env, product));
        assertFalse(InvPlanUtil.isInvRequire(env, product));
        product.update(RequireField.PLANMODE.getName(), "C");
        assertTrue(InvPlanUtil.isNewInvRequire(env, product));
        product.update(RequireField.DEMAND_PLANMODE.getName(), "B"); // the demand's plan mode wins
        assertFalse(InvPlanUtil.isInvRequire(env, product));
        level.update(RequireField.PLANMODE.getName(), "D");
        assertFalse(InvPlanUtil.isNewInvRequire(env, level));
        assertTrue(InvPlanUtil.isInvRequire(env, level));
    }

    @Test
    void requirementsOfThePlanTakeTheEmptyRequiresBill() {
        IMRPEnvProvider env = startReorderPointRun();
        RequireRowData level = empty(env, COMPONENT, 0L);
        assertEquals("1001\u00012002", InvPlanUtil.getEmptyRequireKey(level, false));
        level.update(RequireField.PLANSCOPE.getName(), 5L);
        assertEquals("1001\u00012002\u00015", InvPlanUtil.getEmptyRequireKey(level, true));
        // the supply org is used unless the demand is supplied from stock
        level.update(RequireField.SUPPLYORGUNIT.getName(), ORG2);
        assertEquals("1002\u00012002", InvPlanUtil.getEmptyRequireKey(level, false));
        level.update(RequireField.SUPPLY_STRATEGY.getName(), "A");
        assertEquals("1001\u00012002", InvPlanUtil.getEmptyRequireKey(level, false));

        env.getInvPlanKey2Require().put("1001\u00012002", level);
        int c = row(env, 8012L);
        RequireRowData demand = (RequireRowData) env.requireDatas().fetchRow(c);
        InvPlanUtil.updateInvRequireFieldsByMPlan(env, demand);
        assertEquals("msplan_invlevel", demand.getValue(RequireField.BILL_ENTITY.getName()));
        assertEquals(9811L, env.requireDatas().getValue(RequireField.BILLENTRYID.getName(), c));
        // the product's demand has no empty require: unchanged
        RequireRowData productDemand = (RequireRowData) env.requireDatas().fetchRow(row(env, 8011L));
        InvPlanUtil.updateInvRequireFieldsByMPlan(env, productDemand);
        assertEquals(8011L, productDemand.getValue(RequireField.BILLENTRYID.getName()));
    }

    @Test
    void inventoryLevelsGiveTheirDemandsPlanInfo() {
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(6001L, "mrp_planscheme");
        plan.set("ismaxmininv", true);
        SaveServiceHelper.save(new DynamicObject[] {plan});
        for (boolean calc : new boolean[] {false, true}) {
            MemoryStore.get().section("params").getJSONObject("0MBBBZ1L5IAW").put(EnvCfgItem.INV_LEVEL_CALC.name(), calc);
            IMRPEnvProvider env = startReorderPointRun();
            // M-P's demand in warehouse 301; the later entry for warehouse 302 (min 1, max 2) has no demand
            int p = row(env, 8011L);
            env.requireDatas().updateValue(RequireField.WAREHOUSE.getName(), p, 301L);
            env.loadRequireMaterialExtProps();
            int c = row(env, 8012L);
            assertEquals(calc ? BigDecimal.valueOf(20) : null, env.requireDatas().getValue(RequireField.MIN.getName(), p));
            assertEquals(calc ? BigDecimal.valueOf(50) : null, env.requireDatas().getValue(RequireField.MAX.getName(), p));
            assertEquals(calc ? BigDecimal.valueOf(12) : BigDecimal.ZERO, env.requireDatas().getValue(RequireField.REORDERPOINT.getName(), c));
        }
    }

    private static int row(IMRPEnvProvider env, long entryId) {
        for (int i = 0; i < env.requireDatas().size(); i++) {
            if (Long.valueOf(entryId).equals(env.requireDatas().getValue(RequireField.BILLENTRYID.getName(), i))) {
                return i;
            }
        }
        return -1;
    }
}
