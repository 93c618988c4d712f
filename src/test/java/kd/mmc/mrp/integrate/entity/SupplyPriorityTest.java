/*
 * Checks how the supply table of run 7002 orders and filters supply rows for a demand org. The
 * code under test is sortByPriority, the storage and warehouse-scope matching of
 * ResDataModelCollection against each org's SupplyStruct, and the forward tolerance of
 * MRPUtil.isUseEnableOrder. Each test starts a run, finds the three supply lines with rows, and
 * edits their cells in place before calling that code. Tests that change plan scheme 6002 save it
 * before run so the run uses the changed setting.
 */
package kd.mmc.mrp.integrate.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.MRPTestEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.mservice.MRPCalcRunner;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.struct.InvRealBalanceStruct;
import kd.mmc.mrp.model.struct.InvSupplyStruct;
import kd.mmc.mrp.model.struct.PriorityStruct;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.utils.MRPUtil;

class SupplyPriorityTest extends MRPTestEnv {

    @Override
    protected String extraHostData() {
        // Host data loaded for this class; the plan, org, warehouse and material numbers asserted
        // below come from it.
        return "stock-hostdata.json";
    }

    /** Rows of supply lines 8511, 8521, 8522 (M-C in O1), in that order. */
    private static List<Integer> rows(SupplymentDataTable sup) {
        List<Integer> rows = new ArrayList<>();
        // Scans the whole table once per entry id, so the result keeps the order 8511, 8521, 8522
        // whatever the table order is; an id not in the table adds nothing.
        for (long entry : new long[] {8511L, 8521L, 8522L}) {
            for (int i = 0; i < sup.size(); i++) {
                if (Long.valueOf(entry).equals(sup.getValue(SupplyField.BILLENTRYID.getName(), i))) {
                    rows.add(i);
                }
            }
        }
        return rows;
    }

    /** Marks the row as on-hand stock of warehouse 301, stock type 1 and status 1. */
    private static void stock(SupplymentDataTable sup, int row) {
        // All four cells matter: storageMatchRules shows that changing only the stock type to 2
        // makes a row fail the match.
        sup.updateValue(SupplyField.ISSTORAGEDATA.getName(), row, true);
        sup.updateValue(SupplyField.WAREHOUSE.getName(), row, 301L);
        sup.updateValue(SupplyField.STOCKTYPE.getName(), row, "1");
        sup.updateValue(SupplyField.STOCKSTATUS.getName(), row, "1");
    }

    /**
     * Runs RL-0002 of plan PLAN-2 (6002), whose demand orgs take O1's stock of type and status 1:
     * O1 at ratio 1, priority 1 from MRP warehouse 301 (waste, priority 2); O2 from all
     * warehouses at ratio 0.5, priority 4, and M-P from warehouse 301 at ratio 1, priority 9.
     */
    private static IMRPEnvProvider run() {
        return MRPCalcRunner.run(7002L);
    }

    private static SupplyStruct struct(IMRPEnvProvider env, long org) {
        // Priority relations are keyed by the org id as a string, hence String.valueOf on ORG1 or
        // ORG2.
        return ((PlanModel) env.getService(PlanModel.class)).getPriorityRelations().get(String.valueOf(org));
    }

    private static BigDecimal qty(SupplymentDataTable sup, String col, int row) {
        // stripTrailingZeros lets the asserts compare with 1.5 or 3 whatever scale the table
        // stored, since BigDecimal.equals also compares scale.
        return ((BigDecimal) sup.getValue(col, row)).stripTrailingZeros();
    }

    @Test
    void sortsByDataSourceAndWasteWarehouse() {
        SupplymentDataTable sup = run().supplyDatas();
        List<Integer> rows = rows(sup);
        stock(sup, rows.get(2));
        sup.updateValue(CommonField.__MODEL_ID__.name(), rows.get(0), null); // no data source: default group, last

        // With a null strategy all three rows are kept and only reordered.
        List<Integer> sorted = sup.sortByPriority(String.valueOf(ORG1), rows, null);

        // Expected order: 8521 at priority level 1, then the waste-warehouse stock row 8522 with
        // supply priority 2, then 8511, whose cleared data source gives level 0.
        assertEquals(List.of(rows.get(1), rows.get(2), rows.get(0)), sorted);
        assertEquals(1, sup.getValue(SupplyField.__PRIORITY_LEVEL__.getName(), rows.get(1)));
        assertEquals(0, sup.getValue(SupplyField.__PRIORITY_LEVEL__.getName(), rows.get(0)));
        // waste warehouse: 3 on hand at the material's waste ratio 0.5
        assertEquals(new BigDecimal("1.5"), qty(sup, SupplyField.QTY.getName(), rows.get(2)));
        // USABLESTOQTY keeps the full 3 on hand while QTY is cut to 3 x 0.5 = 1.5.
        assertEquals(new BigDecimal("3"), qty(sup, SupplyField.USABLESTOQTY.getName(), rows.get(2)));
        assertEquals(2, sup.getValue(SupplyField.__SUPPLY_PRIORITY__.getName(), rows.get(2)));
        // an org that is no demand org of the plan gets no supply
        assertTrue(sup.sortByPriority("1003", rows, null).isEmpty());
    }

    @Test
    void manufacturingStrategyDropsStockOrInway() {
        SupplymentDataTable sup = run().supplyDatas();
        List<Integer> rows = rows(sup);
        stock(sup, rows.get(2));
        // Strategy 2201 keeps only the two rows that are not stock, and 2202 keeps only the stock
        // row.
        assertEquals(rows.subList(0, 2), sup.sortByPriority(String.valueOf(ORG1), rows, "2201"));
        assertEquals(rows.subList(2, 3), sup.sortByPriority(String.valueOf(ORG1), rows, "2202"));
    }

    @Test
    void storageMatchRules() {
        IMRPEnvProvider env = run();
        SupplymentDataTable sup = env.supplyDatas();
        ResDataModelCollection rdmc = env.getService(ResDataModelCollection.class);
        PlanModel plan = env.getService(PlanModel.class);
        List<Integer> rows = rows(sup);
        // Every row is made stock first; then only row 0 gets stock type 2, so it alone fails the
        // type check.
        for (int row : rows) {
            stock(sup, row);
        }
        sup.updateValue(SupplyField.STOCKTYPE.getName(), rows.get(0), "2");
        // all warehouses at the org's ratio; stock type 2 is not enabled
        SupplyStruct all = struct(env, ORG2);
        List<PriorityStruct> prioritys = new ArrayList<>();
        // The list collects the PriorityStruct of a successful match; it is cleared before the
        // next match so that get(0) reads the entry for that row.
        assertFalse(match(env, rdmc, sup, all, plan, rows.get(0), prioritys));
        assertTrue(match(env, rdmc, sup, all, plan, rows.get(1), prioritys));
        assertEquals(new BigDecimal("3"), qty(sup, SupplyField.QTY.getName(), rows.get(1)));
        // 4 is O2's priority for all warehouses, as set in the scheme run uses.
        assertEquals(BigDecimal.valueOf(4), prioritys.get(0).getPriority());
        // the material's own warehouse comes first, with its ratio
        sup.updateValue(SupplyField.MATERIAL.getName(), rows.get(2), PRODUCT);
        prioritys.clear();
        assertTrue(match(env, rdmc, sup, all, plan, rows.get(2), prioritys));
        assertEquals(new BigDecimal("3"), qty(sup, SupplyField.QTY.getName(), rows.get(2)));
        // Once the row's material is PRODUCT the priority read is 9, not O2's general 4.
        assertEquals(BigDecimal.valueOf(9), prioritys.get(0).getPriority());
        // a waste warehouse of a material without ratio is marked
        SupplyStruct mrp = struct(env, ORG1);
        sup.updateValue(SupplyField.MATERIAL.getName(), rows.get(0), PRODUCT);
        sup.updateValue(SupplyField.STOCKTYPE.getName(), rows.get(0), "1");
        // A fresh list is passed because the priorities added here are not checked.
        assertTrue(match(env, rdmc, sup, mrp, plan, rows.get(0), new ArrayList<>()));
        assertEquals("93", sup.getValue(SupplyField.__EXCEPTIONNUMBER__.getName(), rows.get(0)));

        // warehouse scope of MRP warehouses and of all warehouses
        InvSupplyStruct inv = mrp.getInvSupplys().get(String.valueOf(ORG1));
        // Scope is looked up with the org's InvSupplyStruct: O1's MRP-warehouse setup accepts 301
        // and rejects 302, while O2's all-warehouse relation, read with O1's key, accepts 302.
        assertTrue(rdmc.isWarehouseDataHavScope(mrp, inv, 301L, "2002", false, new HashSet<>()));
        assertFalse(rdmc.isWarehouseDataHavScope(mrp, inv, 302L, "2002", false, new HashSet<>()));
        assertTrue(rdmc.isWarehouseDataHavScope(all, all.getInvSupplys().get(String.valueOf(ORG1)), 302L, "2002", false, new HashSet<>()));
    }

    @Test
    void notMrpWarehousesAreExcluded() {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(6002L, PlanModel.ENTITY);
        // Stock setup C on orgentry index 1 is what the asserts below show as making warehouse 301
        // a non-MRP warehouse for O2 while 302 stays in scope.
        scheme.getDynamicObjectCollection("orgentry").get(1).set("stocksetup", "C");
        // Saved before run so that the calculation reads the changed scheme.
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        IMRPEnvProvider env = run();
        SupplymentDataTable sup = env.supplyDatas();
        ResDataModelCollection rdmc = env.getService(ResDataModelCollection.class);
        int row = rows(sup).get(1);
        stock(sup, row);
        // O2's warehouse 301 is no MRP warehouse
        SupplyStruct notMrp = struct(env, ORG2);
        assertFalse(match(env, rdmc, sup, notMrp, env.getService(PlanModel.class), row, new ArrayList<>()));
        InvSupplyStruct inv = notMrp.getInvSupplys().get(String.valueOf(ORG1));
        assertFalse(rdmc.isWarehouseDataHavScope(notMrp, inv, 301L, "2002", false, new HashSet<>()));
        assertTrue(rdmc.isWarehouseDataHavScope(notMrp, inv, 302L, "2002", false, new HashSet<>()));
    }

    @Test
    void centreWarehouseAddsItsWarehouses() {
        IMRPEnvProvider env = run();
        SupplymentDataTable sup = env.supplyDatas();
        int row = rows(sup).get(1);
        stock(sup, row);
        // storageMatchRules shows that O1's MRP-warehouse scope rejects warehouse 302, so here a
        // match depends on the centre-warehouse check.
        sup.updateValue(SupplyField.WAREHOUSE.getName(), row, 302L);
        // O1's centre warehouse 401 also holds warehouse 302 of O2's own supply
        Object[] values = sup.getSrcDatas().getDatas().get(row);
        ResDataModelCollection rdmc = env.getService(ResDataModelCollection.class);
        // The match fails without the centre-warehouse flag and succeeds with it, so the expected
        // result equals the flag.
        for (boolean checkCenterWarehouse : new boolean[] {false, true}) {
            assertEquals(checkCenterWarehouse, rdmc.isStorageSupplyMatch(sup, struct(env, ORG1), new InvRealBalanceStruct(env, sup.getColIdx(), values),
                values, checkCenterWarehouse, env.getService(PlanModel.class), row, new ArrayList<>()));
        }
    }

    @Test
    void forwardToleranceOfPlanOrRequirement() {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(6002L, PlanModel.ENTITY);
        // 2 is the plan's forward tolerance in days.
        scheme.set("leadadvance", 2);
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        IMRPEnvProvider env = run();
        SupplymentDataTable sup = env.supplyDatas();
        List<Integer> rows = rows(sup).subList(0, 2);
        // Supplies dated 12 and 13 February meet a demand on the 10th: with 2 days only the supply
        // of the 12th is kept, and with the requirement's own 3 days both are.
        sup.updateValue(SupplyField.DATE.getName(), rows.get(0), day(12));
        sup.updateValue(SupplyField.DATE.getName(), rows.get(1), day(13));
        RequireRowData require = env.requireDatas().fetchRow(0);
        require.update(RequireField.DATE.getName(), day(10));
        // the plan's tolerance of 2 days, then the requirement's own of 3
        List<Integer> kept = new ArrayList<>(rows);
        // isUseEnableOrder removes rows from the list it is given, so each call gets a fresh copy
        // of rows.
        MRPUtil.isUseEnableOrder(env, sup, kept, require);
        assertEquals(rows.subList(0, 1), kept);
        // The requirement's tolerance overrides the plan's 2 days.
        require.update(RequireField.TOLER_OF_FORWARD.getName(), 3);
        kept = new ArrayList<>(rows);
        MRPUtil.isUseEnableOrder(env, sup, kept, require);
        assertEquals(rows, kept);
    }

    private static long day(int february) {
        // Midnight in the system time zone as epoch milliseconds, the form the DATE cells take
        // here.
        return LocalDate.of(2026, 2, february).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static boolean match(IMRPEnvProvider env, ResDataModelCollection rdmc, SupplymentDataTable sup, SupplyStruct struct, PlanModel plan,
            int row, List<PriorityStruct> prioritys) {
        // The row's raw values array goes to both InvRealBalanceStruct and isStorageSupplyMatch;
        // false turns the centre-warehouse check off, as centreWarehouseAddsItsWarehouses shows.
        Object[] values = sup.getSrcDatas().getDatas().get(row);
        InvRealBalanceStruct invacc = new InvRealBalanceStruct(env, sup.getColIdx(), values);
        return rdmc.isStorageSupplyMatch(sup, struct, invacc, values, false, plan, row, prioritys);
    }
}
