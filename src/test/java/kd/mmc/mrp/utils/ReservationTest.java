/*
 * Exercises ReserveUtil and the supply table's reservation mapping on the stock fixture data. It
 * covers creating reservation records, including taking over part of a weak reservation, and
 * releasing records by material, by bill or by supply bill. It also covers splitting supply rows
 * per reservation, sorting supplies for a requirement and building CPS reservation entries. Each
 * test starts a run with startRun and then reads stored results back through QueryServiceHelper on
 * the record, reserve-record and net-change-detail entities. Quantities are compared after
 * stripTrailingZeros because assertEquals on BigDecimal also compares scale.
 */
package kd.mmc.mrp.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.MRPTestEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;

class ReservationTest extends MRPTestEnv {

    @Override
    protected String extraHostData() {
        // Names the extra host data file whose reservation and supply records these tests read.
        return "stock-hostdata.json";
    }

    /**
     * Queries base_qty of the row with the given id. It returns null when that row no longer
     * exists, which the release tests use to show deletion. Trailing zeros are stripped so a
     * stored 3.0000 equals new BigDecimal("3").
     */
    private static BigDecimal baseQty(String entity, long id) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, "base_qty", new QFilter[] {new QFilter("id", "=", id)});
        return rows.isEmpty() ? null : rows.get(0).getBigDecimal("base_qty").stripTrailingZeros();
    }

    /**
     * Builds one parameter map in the shape createReserveRecord reads. Every map is against supply
     * bill SUPPLY1, entry 8511, material COMPONENT, with isgenreserve true. Callers then add ori_*
     * keys or ocp_weak_qty as their case needs.
     */
    private static Map<String, Object> reserve(String billObj, long billId, long entryId, long qty) {
        Map<String, Object> p = new HashMap<>();
        p.put("bill_obj", billObj);
        p.put("bill_id", billId);
        p.put("billentry_id", entryId);
        p.put("bal_obj", "supplybill");
        p.put("bal_id", SUPPLY1);
        p.put("bal_entryid", 8511L);
        p.put("s_materiel", COMPONENT);
        p.put("base_qty", BigDecimal.valueOf(qty));
        p.put("isgenreserve", true);
        return p;
    }

    @Test
    void createTakesOverWeakReservation() {
        IMRPEnvProvider env = startRun();
        // a re-planned order: the record goes to its original demand
        Map<String, Object> replanned = reserve("mrp_planorder", 777L, 778L, 3);
        replanned.put("ori_bill_obj", "demandbill");
        replanned.put("ori_bill_id", DEMAND1);
        replanned.put("ori_billentry_id", 8011L);
        // takes 2 of the weak reservation 9901 (demand 8021, 5 on supply 8511)
        Map<String, Object> weak = reserve("demandbill", DEMAND1, 8012L, 2);
        weak.put("ocp_weak_qty", 2);
        List<Map<String, Object>> params = new ArrayList<>(List.of(replanned, weak));

        // The call returns 2, one for each parameter map.
        assertEquals(2, ReserveUtil.createReserveRecord(env, params, Set.of("mrp_planorder-777")));

        // Taking 2 lowers weak record 9901 from 5 to 3 in both the net-change record entity and
        // the reserve-record entity.
        assertEquals(new BigDecimal("3"), baseQty(ReserveUtil.NetChangeRecordEntity, 9901L));
        assertEquals(new BigDecimal("3"), baseQty(ReserveUtil.MSMOD_RESERVE_RECORD, 9901L));
        // Records created by this call have ids above 9903 and are ordered by billentry_id. The
        // first goes to original entry 8011 instead of plan order 777, and the second is a split
        // with parent_id 9901.
        DynamicObjectCollection made = QueryServiceHelper.query(ReserveUtil.NetChangeRecordEntity, "id,bill_id,billentry_id,parent_id",
            new QFilter[] {new QFilter("bill_id", "=", DEMAND1), new QFilter("id", ">", 9903L)}, "billentry_id");
        assertEquals(2, made.size());
        assertEquals(8011L, made.get(0).getLong("billentry_id"));
        assertEquals(9901L, made.get(1).getLong("parent_id"));
        // Three reserve records exist afterwards.
        assertEquals(3, QueryServiceHelper.query(ReserveUtil.MSMOD_RESERVE_RECORD, "id", null).size());
        // The run log gets two detail rows of type "1", matching the two created records.
        assertEquals(2, QueryServiceHelper.query(ReserveUtil.MrpNetChangeDetailEntity, "id",
            new QFilter[] {new QFilter("type", "=", "1"), new QFilter("runlog", "=", "RL-0001")}).size());
    }

    @Test
    void releaseByMaterialsAndBills() {
        IMRPEnvProvider env = startRun();
        // an unknown release mode releases nothing
        assertEquals(0, ReserveUtil.releaseReserveRecordByMaterials(env, Set.of("2002"), "3"));
        // mode 2: weak MRP reservations only
        assertEquals(1, ReserveUtil.releaseReserveRecordByMaterials(env, Set.of("2002"), "2"));
        // Mode "2" removed weak record 9901 from both entities.
        assertNull(baseQty(ReserveUtil.NetChangeRecordEntity, 9901L));
        assertNull(baseQty(ReserveUtil.MSMOD_RESERVE_RECORD, 9901L));
        DynamicObjectCollection detail = QueryServiceHelper.query(ReserveUtil.MrpNetChangeDetailEntity, "record_id,type", null);
        // The release left one detail row of type "0" pointing at record 9901.
        assertEquals(9901L, detail.get(0).getLong("record_id"));
        assertEquals("0", detail.get(0).getString("type"));
        // Once the weak record is gone, mode "2" by bill finds nothing. Mode "1" then releases one
        // record, while record 9902 still holds 3.
        assertEquals(0, ReserveUtil.releaseReserveRecordByBillIds(env, Set.of(DEMAND1), "2", "CPS"));
        assertEquals(1, ReserveUtil.releaseReserveRecordByBillIds(env, Set.of(DEMAND1), "1", "CPS"));
        assertEquals(new BigDecimal("3"), baseQty(ReserveUtil.NetChangeRecordEntity, 9902L));
        // Removing by supply bill SUPPLY1 under run log RL-0001 leaves no net-change records at
        // all.
        ReserveUtil.reserveRemoveByBillId(Set.of(SUPPLY1), "RL-0001");
        assertEquals(0, QueryServiceHelper.query(ReserveUtil.NetChangeRecordEntity, "id", null).size());
    }

    @Test
    void reservationMappingSplitsAndSortsSupplies() {
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(6001L, "mrp_planscheme");
        // The scheme is saved with isreserve on before startRun, so the run reads reservation
        // turned on.
        plan.set("isreserve", true);
        SaveServiceHelper.save(new DynamicObject[] {plan});
        IMRPEnvProvider env = startRun();
        RequirementDataTable req = env.requireDatas();
        SupplymentDataTable sup = env.supplyDatas();
        // Requirement 8012 is marked as reserved by bill PO-1, id 777, before the records are
        // mapped.
        int r8012 = row(req, RequireField.BILLENTRYID.getName(), 8012L);
        req.updateValue(RequireField.RESERVE_BILLNO.getName(), r8012, "PO-1");
        req.updateValue(RequireField.RESERVE_BILLID.getName(), r8012, 777L);

        // Only material 2002 has reservation records, so 2001 gets no key at all.
        Map<String, List<Object[]>> records = ReserveUtil.getReserveRecordByMaterials(env, new HashSet<>(Set.of("2001", "2002")));
        assertEquals(Set.of("2002"), records.keySet());
        sup.initReserveMapping(req, records.get("2002"));

        // 8 of supply 8511: 3 reserved for 8011, 5 weakly for 8021
        assertEquals(4, sup.size());
        // Collects reserve key to quantity for every supply row. Unreserved rows all map under a
        // null key, which is removed below, leaving only the two reserved splits.
        Map<Object, Object> keys = new HashMap<>();
        List<Integer> all = new ArrayList<>();
        for (int i = 0; i < sup.size(); i++) {
            all.add(i);
            keys.put(sup.getValue(SupplyField.__RESERVE_REQUIRE_KEY_.getName(), i),
                ((BigDecimal) sup.getValue(SupplyField.QTY.getName(), i)).stripTrailingZeros());
        }
        keys.remove(null);
        assertEquals(Map.of("8001-8011", new BigDecimal("3"), "8002-8021", new BigDecimal("5")), keys);
        // 8012's reserved supply 8599 is not in the table: its quantity is cut and the reservation kept aside
        assertEquals(new BigDecimal("3"), ((BigDecimal) req.getValue(RequireField.QTY.getName(), r8012)).stripTrailingZeros());
        assertEquals("100", req.getValue(RequireField.EXCEPTIONNUMBER.getName(), r8012));
        Map<String, Object> aside = env.getReserveCacheData().get("2002").get(0);
        assertEquals("supplybill", aside.get("bal_obj"));
        assertEquals(8599L, aside.get("bal_id"));
        assertEquals(DEMAND1, aside.get("ori_bill_id"));
        assertEquals("D-001", aside.get("ori_bill_no"));
        assertEquals(new BigDecimal("2"), aside.get("ori_qty"));

        // for 8011 its own reservation comes first, the weak one of 8021 is not offered
        int r8011 = row(req, RequireField.BILLENTRYID.getName(), 8011L);
        int own = row(sup, SupplyField.__RESERVE_REQUIRE_KEY_.getName(), "8001-8011");
        // Sorting for 8011 puts its own reserved split first and then the free rows 8521 and 8522.
        // Three of the four rows come back because the split reserved weakly for 8021 is left out.
        List<Integer> sorted = sup.sortSupplyByReserve(env, all, (RequireRowData) req.fetchRow(r8011));
        assertEquals(own, sorted.get(0));
        assertEquals(List.of(8521L, 8522L), List.of(sup.getValue(SupplyField.BILLENTRYID.getName(), sorted.get(1)),
            sup.getValue(SupplyField.BILLENTRYID.getName(), sorted.get(2))));
        assertEquals(3, sorted.size());

        // a refresh maps the reservations afresh, not on top of the first mapping
        sup.refreshReserveMapping(req, records.get("2002"));
        assertEquals(new BigDecimal("3"), sup.getR2Reserve().get("8001-8011").getReserveQty().stripTrailingZeros());
        assertEquals(new BigDecimal("3"), sup.getS2Reserve().get("8501-8511").getReserveQty().stripTrailingZeros());
    }

    @Test
    void cpsReservations() {
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(6001L, "mrp_planscheme");
        plan.set("isreserve", true);
        // CPS result reservation starts as "A". The run log is switched to the CPS runner, and
        // both are saved in one call before startRun.
        plan.set("resultreserve", "A");
        DynamicObject runLog = BusinessDataServiceHelper.loadSingle(RUN_LOG_ID, "mrp_caculate_log");
        runLog.set("runmode", "mrp_cps_runner");
        SaveServiceHelper.save(new DynamicObject[] {plan, runLog});
        IMRPEnvProvider env = startRun();
        PlanModel pm = env.getService(PlanModel.class);
        RequirementDataTable req = env.requireDatas();
        int r8011 = row(req, RequireField.BILLENTRYID.getName(), 8011L);
        // Requirement 8011 is given a supplied quantity of 1 before the calls below use it as the
        // top requirement.
        req.updateValue(RequireField.__SUPPLY_QTY__.getName(), r8011, BigDecimal.ONE);
        RequireRowData r = (RequireRowData) req.fetchRow(row(req, RequireField.BILLENTRYID.getName(), 8021L));
        RowData s = env.supplyDatas().fetchRow(row(env.supplyDatas(), SupplyField.BILLENTRYID.getName(), 8511L));
        List<Map<String, Object>> made = new ArrayList<>();
        // Every call targets requirement 8021 and supply 8511 with a supplied quantity of 4, and
        // appends any reservation to made. Only the model type for key "5002" and the top row
        // vary.
        java.util.function.BiConsumer<String, RequireRowData> cps = (type, top) -> ReserveUtil.createCPSReserveDatas(pm, made,
            Map.of("5002", type), r, s, new HashMap<>(Map.of("supplyqty", 4)), top);
        // the supply model's type: "B" waits till the top requirement is supplied, "A" never reserves
        cps.accept("B", (RequireRowData) req.fetchRow(r8011));
        cps.accept("A", r);
        assertEquals(0, made.size());
        cps.accept("B", r);
        // The single entry reserves 4 of supply 8511 for demand D-002 entry 8021 on material 2002,
        // with source "CPS".
        assertEquals(List.of("D-002", DEMAND2, 8021L, SUPPLY1, 8511L, "2002", new BigDecimal("4"), "CPS"), List.of("bill_no", "bill_id",
            "billentry_id", "bal_id", "bal_entryid", "s_materiel", "base_qty", "reservesource").stream().map(made.get(0)::get).toList());
        // With resultreserve switched to "B", a type "C" call adds nothing and made keeps one
        // entry.
        pm.getPlan().set("resultreserve", "B");
        cps.accept("C", r);
        assertEquals(1, made.size());
    }

    /**
     * Scans the table for the first row whose cell equals value and returns -1 when none matches.
     * value.equals means the boxed type must match the stored one, so ids are passed as long
     * literals such as 8012L.
     */
    private static int row(kd.mmc.mrp.model.table.res.AbstractResModelDataTable tbl, String col, Object value) {
        for (int i = 0; i < tbl.size(); i++) {
            if (value.equals(tbl.getValue(col, i))) {
                return i;
            }
        }
        return -1;
    }
}
