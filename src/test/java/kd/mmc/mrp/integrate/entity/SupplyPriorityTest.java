package kd.mmc.mrp.integrate.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.mmc.mrp.MRPTestEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.struct.InvRealBalanceStruct;
import kd.mmc.mrp.model.struct.InvSupplyStruct;
import kd.mmc.mrp.model.struct.InvWareHouseStruct;
import kd.mmc.mrp.model.struct.MaterialStruct;
import kd.mmc.mrp.model.struct.PriorityStruct;
import kd.mmc.mrp.model.struct.SupplyStruct;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;

class SupplyPriorityTest extends MRPTestEnv {

    @Override
    protected String extraHostData() {
        return "h11-hostdata.json";
    }

    /** Rows of supply lines 8511, 8521, 8522 (M-C in O1), in that order. */
    private static List<Integer> rows(SupplymentDataTable sup) {
        List<Integer> rows = new ArrayList<>();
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
        sup.updateValue(SupplyField.ISSTORAGEDATA.getName(), row, true);
        sup.updateValue(SupplyField.WAREHOUSE.getName(), row, 301L);
        sup.updateValue(SupplyField.STOCKTYPE.getName(), row, "1");
        sup.updateValue(SupplyField.STOCKSTATUS.getName(), row, "1");
    }

    /** O1's supply rule: stock type/status 1, stock of O1 at the ratio and priority given. */
    private static InvSupplyStruct rule(SupplyStruct struct, String stockSetUp, String ratio, int priority) {
        struct.setStockSetUp(stockSetUp);
        struct.getStockTypes().add("1");
        struct.getStockStatus().add("1");
        InvSupplyStruct inv = new InvSupplyStruct();
        inv.setRatio(new BigDecimal(ratio));
        inv.setPriority(BigDecimal.valueOf(priority));
        struct.getInvSupplys().put(String.valueOf(ORG1), inv);
        return inv;
    }

    private static BigDecimal qty(SupplymentDataTable sup, String col, int row) {
        return ((BigDecimal) sup.getValue(col, row)).stripTrailingZeros();
    }

    @Test
    void sortsByDataSourceAndWasteWarehouse() {
        IMRPEnvProvider env = startRun();
        SupplymentDataTable sup = env.supplyDatas();
        List<Integer> rows = rows(sup);
        stock(sup, rows.get(2));
        sup.updateValue(CommonField.__MODEL_ID__.name(), rows.get(0), null); // no data source: default group, last
        PlanModel plan = env.getService(PlanModel.class);
        InvSupplyStruct inv = rule(plan.getPriorityRelations().get(String.valueOf(ORG1)), "B", "1", 1);
        inv.getInvWareHouses().add(new InvWareHouseStruct("301", null, true, BigDecimal.valueOf(2)));

        List<Integer> sorted = sup.sortByPriority(String.valueOf(ORG1), rows, null);

        assertEquals(List.of(rows.get(1), rows.get(2), rows.get(0)), sorted);
        assertEquals(1, sup.getValue(SupplyField.__PRIORITY_LEVEL__.getName(), rows.get(1)));
        assertEquals(0, sup.getValue(SupplyField.__PRIORITY_LEVEL__.getName(), rows.get(0)));
        // waste warehouse: 3 on hand at the material's waste ratio 0.5
        assertEquals(new BigDecimal("1.5"), qty(sup, SupplyField.QTY.getName(), rows.get(2)));
        assertEquals(new BigDecimal("3"), qty(sup, SupplyField.USABLESTOQTY.getName(), rows.get(2)));
        assertEquals(2, sup.getValue(SupplyField.__SUPPLY_PRIORITY__.getName(), rows.get(2)));
        // an org that is no demand org of the plan gets no supply
        assertTrue(sup.sortByPriority("1003", rows, null).isEmpty());
    }

    @Test
    void manufacturingStrategyDropsStockOrInway() {
        IMRPEnvProvider env = startRun();
        SupplymentDataTable sup = env.supplyDatas();
        List<Integer> rows = rows(sup);
        stock(sup, rows.get(2));
        rule(((PlanModel) env.getService(PlanModel.class)).getPriorityRelations().get(String.valueOf(ORG1)), "A", "1", 1);
        assertEquals(rows.subList(0, 2), sup.sortByPriority(String.valueOf(ORG1), rows, "2201"));
        assertEquals(rows.subList(2, 3), sup.sortByPriority(String.valueOf(ORG1), rows, "2202"));
    }

    @Test
    void storageMatchRules() {
        IMRPEnvProvider env = startRun();
        SupplymentDataTable sup = env.supplyDatas();
        ResDataModelCollection rdmc = env.getService(ResDataModelCollection.class);
        PlanModel plan = env.getService(PlanModel.class);
        List<Integer> rows = rows(sup);
        for (int row : rows) {
            stock(sup, row);
        }
        sup.updateValue(SupplyField.STOCKTYPE.getName(), rows.get(0), "2");
        // all warehouses at the org's ratio; stock type 2 is not enabled
        SupplyStruct all = new SupplyStruct();
        rule(all, "A", "0.5", 4);
        List<PriorityStruct> prioritys = new ArrayList<>();
        assertFalse(match(env, rdmc, sup, all, plan, rows.get(0), prioritys));
        assertTrue(match(env, rdmc, sup, all, plan, rows.get(1), prioritys));
        assertEquals(new BigDecimal("3"), qty(sup, SupplyField.QTY.getName(), rows.get(1)));
        assertEquals(BigDecimal.valueOf(4), prioritys.get(0).getPriority());
        // the material's own warehouse comes first, with its ratio
        rule(all, "A", "0.5", 4).getMaterials().put(String.valueOf(COMPONENT),
            new MaterialStruct("301", null, BigDecimal.ONE, BigDecimal.valueOf(9)));
        prioritys.clear();
        assertTrue(match(env, rdmc, sup, all, plan, rows.get(2), prioritys));
        assertEquals(new BigDecimal("3"), qty(sup, SupplyField.QTY.getName(), rows.get(2)));
        assertEquals(BigDecimal.valueOf(9), prioritys.get(0).getPriority());
        // warehouses not in MRP: 301 is excluded
        SupplyStruct notMrp = new SupplyStruct();
        rule(notMrp, "C", "1", 1).getInvWareHouses().add(new InvWareHouseStruct("301", null, false, BigDecimal.ONE));
        assertFalse(match(env, rdmc, sup, notMrp, plan, rows.get(1), new ArrayList<>()));
        // a waste warehouse of a material without ratio is marked
        SupplyStruct mrp = new SupplyStruct();
        rule(mrp, "B", "1", 1).getInvWareHouses().add(new InvWareHouseStruct("301", null, true, BigDecimal.ONE));
        sup.updateValue(SupplyField.MATERIAL.getName(), rows.get(0), PRODUCT);
        sup.updateValue(SupplyField.STOCKTYPE.getName(), rows.get(0), "1");
        assertTrue(match(env, rdmc, sup, mrp, plan, rows.get(0), new ArrayList<>()));
        assertEquals("93", sup.getValue(SupplyField.__EXCEPTIONNUMBER__.getName(), rows.get(0)));

        // warehouse scope of the three set-ups
        InvSupplyStruct inv = mrp.getInvSupplys().get(String.valueOf(ORG1));
        assertTrue(rdmc.isWarehouseDataHavScope(mrp, inv, 301L, "2002", false, new java.util.HashSet<>()));
        assertFalse(rdmc.isWarehouseDataHavScope(mrp, inv, 302L, "2002", false, new java.util.HashSet<>()));
        assertFalse(rdmc.isWarehouseDataHavScope(notMrp, notMrp.getInvSupplys().get(String.valueOf(ORG1)), 301L, "2002", false, new java.util.HashSet<>()));
        assertTrue(rdmc.isWarehouseDataHavScope(notMrp, notMrp.getInvSupplys().get(String.valueOf(ORG1)), 302L, "2002", false, new java.util.HashSet<>()));
        assertTrue(rdmc.isWarehouseDataHavScope(all, all.getInvSupplys().get(String.valueOf(ORG1)), 302L, "2002", false, new java.util.HashSet<>()));
    }

    private static boolean match(IMRPEnvProvider env, ResDataModelCollection rdmc, SupplymentDataTable sup, SupplyStruct struct, PlanModel plan,
            int row, List<PriorityStruct> prioritys) {
        Object[] values = sup.getSrcDatas().getDatas().get(row);
        InvRealBalanceStruct invacc = new InvRealBalanceStruct(env, sup.getColIdx(), values);
        return rdmc.isStorageSupplyMatch(sup, struct, invacc, values, false, plan, row, prioritys);
    }
}
