/*
 * Checks the environment built when the run log's runmode is mrp_cps_runner. Its requirement table
 * gains one extra column at the end and value-to-row indexes on the bill, bill entry and supply
 * bill columns. Plan flags and the CPS type are read from the plan scheme. The replace flag can be
 * forced and reset. The requirement table can be swapped for an empty one and restored. A plain
 * run is checked to have no such column and to be no KDCloudCPSEnv.
 */
package kd.mmc.mrp.integrate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.MRPTestEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.res.RequirementDataTable;

class CPSEnvTest extends MRPTestEnv {

    /**
     * Name of the column that only a CPS run appends to the requirement table.
     */
    private static final String UNUSED = RequireField.__UNUSED_REC_QTY__.getName();

    @Test
    void cpsRunIndexesBillsAndAddsUnusedQtyColumn() {
        KDCloudCPSEnv env = startCps();
        assertTrue(env.isSpecialPlan());
        RequirementDataTable req = env.requireDatas();
        Map<String, Integer> colIdx = req.getColIdx();
        // The appended column takes the last index; with three base columns, for example, it would
        // sit at index 3.
        assertEquals(colIdx.size() - 1, colIdx.get(UNUSED));
        // Each source row array grows by one slot to match the column count.
        assertEquals(colIdx.size(), req.getSrcDatas().getDatas().get(0).length);
        // both lines of D-001, the line of D-002, found through the added indexes
        assertEquals(List.of(0, 1), req.getCol(RequireField.BILLID.getName()).get(DEMAND1));
        // Reading BILLENTRYID back through each index found for 8021 confirms that the index
        // points at its own row.
        assertEquals("[8021]", req.getCol(RequireField.BILLENTRYID.getName()).get(8021L).stream()
            .map(i -> req.getValue(RequireField.BILLENTRYID.getName(), i)).toList().toString());
        // the data sources map no supply bill, yet the column is indexed
        assertEquals(List.of(), req.getCol(RequireField.SUPPLYBILLID.getName()).get(null));
    }

    @Test
    void plainRunHasNoCpsColumnsOrIndexes() {
        IMRPEnvProvider env = startRun();
        assertFalse(env instanceof KDCloudCPSEnv);
        assertFalse(env.isSpecialPlan());
        assertFalse(env.requireDatas().getColIdx().containsKey(UNUSED));
    }

    @Test
    void planFlagsAndForcedReplace() {
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(6001L, "mrp_planscheme");
        plan.set("islet", true);
        plan.set("isbatch", true);
        plan.set("iskeypart", true);
        plan.set("isreplace", true);
        SaveServiceHelper.save(new DynamicObject[] {plan});
        KDCloudCPSEnv env = startCps();
        assertTrue(env.isLet());
        assertTrue(env.isBatch());
        assertTrue(env.isKeyPart());
        // flags the plan lacks read as false, a missing CPS type as "B"
        assertFalse(env.isLotNum());
        assertFalse(env.isAdvTime());
        assertEquals("B", env.getCPSType());

        assertTrue(env.isReplace());
        // forceChangeReplace overrides the plan's isreplace value until resetReplace clears the
        // override.
        env.forceChangeReplace(false);
        assertFalse(env.isReplace());
        env.resetReplace();
        assertTrue(env.isReplace());
        env.forceChangeReplace(false);
        // Passing null also drops the override, so the plan's true value shows again.
        env.forceChangeReplace(null);
        assertTrue(env.isReplace());
    }

    @Test
    void cpsTypeFromPlan() {
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(6001L, "mrp_planscheme");
        plan.set("cpstype", "A");
        SaveServiceHelper.save(new DynamicObject[] {plan});
        KDCloudCPSEnv env = startCps();
        // cpstype "A" set on the plan replaces the "B" that is read when the plan has none.
        assertEquals("A", env.getCPSType());
        assertFalse(env.isReplace());
        // Forcing true turns replace on whatever the plan holds.
        env.forceChangeReplace(true);
        assertTrue(env.isReplace());
    }

    @Test
    void requireTableReInitAndRestore() {
        KDCloudCPSEnv env = startCps();
        RequirementDataTable original = env.requireDatas();
        // reInitRequireTbl installs a new, empty table that shares the original's column index
        // map.
        RequirementDataTable fresh = env.reInitRequireTbl();
        assertNotSame(original, fresh);
        assertSame(fresh, env.requireDatas());
        assertEquals(0, fresh.size());
        assertSame(original.getColIdx(), fresh.getColIdx());
        // restoreRequireTbl puts the original back with its three rows, D-001's two lines and
        // D-002's one.
        env.restoreRequireTbl(original);
        assertSame(original, env.requireDatas());
        assertEquals(3, env.requireDatas().size());
    }

    /**
     * Sets runmode on the run log before starting, so the run builds a KDCloudCPSEnv;
     * assertInstanceOf both checks the type and casts to it.
     */
    private static KDCloudCPSEnv startCps() {
        DynamicObject runLog = BusinessDataServiceHelper.loadSingle(RUN_LOG_ID, "mrp_caculate_log");
        runLog.set("runmode", "mrp_cps_runner");
        SaveServiceHelper.save(new DynamicObject[] {runLog});
        return assertInstanceOf(KDCloudCPSEnv.class, startRun());
    }
}
