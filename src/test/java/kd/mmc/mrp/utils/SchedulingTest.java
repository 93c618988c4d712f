/*
 * Checks MRPUtil's scheduling and quantity helpers on the org calendars, where weekends are off.
 * It covers backward scheduling of end, start and order dates through inspection, processing and
 * lead times, and forward scheduling from the plan date. It also covers snapping requirement dates
 * to workdays, interval periods, yield-based order quantities and BOM scrap. scheduleData saves
 * the material plan, plan scheme, demand and field transfer changes before each test, and each
 * test then calls startRun so the run reads them. rows loads each requirement's material extension
 * properties before any MRPUtil call, and assertDates expects the last date to equal the order
 * date.
 */
package kd.mmc.mrp.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.MRPTestEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;

/**
 * Requirements 8011 (M-P, O1, 01-15), 8012 (M-C bought, O1, 01-20) and 8021 (M-P, O2, moved to
 * Saturday 01-24) on the calendars of O1 and O2 (weekends off), plan date Monday 01-05 08:00.
 */
class SchedulingTest extends MRPTestEnv {

    @Override
    protected String extraHostData() {
        // Names the extra host data file that supplies the org calendars used here.
        return "orgs-hostdata.json";
    }

    /**
     * Plans 2101 and 2102 get one day each of inspection, post-processing and pre-processing, plus
     * different separator symbols and interval periods. 2101 also gets yield 0.8, and 2102 gets
     * wastage formula "A". Plan 2103 gets lead time type "B" with 2 days per batch of 3. The
     * scheme turns scrap ratio on.
     */
    @BeforeEach
    void scheduleData() {
        set("mpdm_materialplan", 2101L, "inspectionleadtime", 1, "postprocessingtime", 1, "preprocessingtime", 1,
            "yield", new BigDecimal("0.8"), "separatorsymbol", "B", "intervalperiod", 3);
        set("mpdm_materialplan", 2102L, "inspectionleadtime", 1, "postprocessingtime", 1, "preprocessingtime", 1,
            "wastagerateformula", "A", "separatorsymbol", "A", "intervalperiod", -2);
        set("mpdm_materialplan", 2103L, "leadtimetype", "B", "changeleadtime", 2, "changebatch", new BigDecimal(3));
        set("mrp_planscheme", 6001L, "isscrapration", true);
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(6001L, "mrp_planscheme");
        // The scheme's first org entry gets bodtime 1.
        plan.getDynamicObjectCollection("orgentry").get(0).set("bodtime", 1);
        DynamicObject demand = BusinessDataServiceHelper.loadSingle(DEMAND2, "demandbill");
        // Moves DEMAND2's first entry to Saturday 01-24, the 8021 row that the calendar tests move
        // back to Friday.
        demand.getDynamicObjectCollection("entryentity").get(0).set("date", at("2026-01-24T00:00"));
        // the demand org is also the supplying org
        DynamicObject transfer = BusinessDataServiceHelper.loadSingle(3001L, "mrp_billfieldtransfer");
        // A new transfer line copies the demand's org into entryentity.supplyorgunit.
        DynamicObject line = transfer.getDynamicObjectCollection("entryentity").addNew();
        line.set("destfieldflag", "entryentity.supplyorgunit");
        line.set("sourcefieldflag", "org");
        // All three objects are saved together so startRun reads every change.
        SaveServiceHelper.save(new DynamicObject[] {plan, demand, transfer});
    }

    @Test
    void calcDateThroughTheCalendars() {
        IMRPEnvProvider env = startRun();
        Map<Object, RequireRowData> rows = rows(env);
        // Worked for 8011 on Thursday 01-15: two workdays back gives end 01-13. Lead time 2 skips
        // the weekend to start Friday 01-09, and two more workdays give order 01-07. For 8021,
        // Friday 01-23 minus four workdays is 01-19, so start and order coincide.
        for (RequireRowData row : rows.values()) {
            MRPUtil.calcDate(row, null, env);
        }
        // made: 2 workdays inspection and post-processing, lead time 2, pre-processing 1 and order time 1
        assertDates(rows.get(8011L), "2026-01-13T00:00", "2026-01-09T00:00", "2026-01-07T00:00");
        // bought: calendar days, no order time
        assertDates(rows.get(8012L), "2026-01-18T00:00", "2026-01-15T00:00", "2026-01-14T00:00");
        // Saturday moves to Friday; dynamic lead time: 4 / batch 3 rounds up to 2 x 2 days
        assertDates(rows.get(8021L), "2026-01-23T00:00", "2026-01-19T00:00", "2026-01-19T00:00");
    }

    @Test
    void forwardSchedulingFromThePlanDate() {
        IMRPEnvProvider env = startRun();
        Map<Object, RequireRowData> rows = rows(env);
        RequireRowData made = rows.get(8011L);
        RequireRowData bought = rows.get(8012L);
        for (RequireRowData row : new RequireRowData[] {made, bought}) {
            row.update(RequireField.PLANMODE.getName(), "C");
        }
        // Dates are stored as epoch milliseconds, the form assertDates compares against.
        made.update(RequireField.DATE.getName(), at("2026-01-08T00:00").getTime());
        bought.update(RequireField.DATE.getName(), at("2026-01-06T00:00").getTime());
        // the run's setting, read from the MRP app's parameters
        MemoryStore.get().section("params").getJSONObject("0MBBBZ1L5IAW")
            .put(EnvCfgItem.INV_PLAN_DATE_CALC_SET.name(), "FORWARD_SORT");
        // Worked for the made row: order on plan date 01-05, then two workdays to start 01-07,
        // lead 2 to end 01-09, and two workdays to a new date 01-13. The bought row counts
        // calendar days and keeps the plan time 08:00: 01-05, 01-06, 01-09, then 01-11.
        MRPUtil.calcDate(made, null, env);
        MRPUtil.calcDate(bought, null, env);
        // the order dates 12-31 fell before the plan date: scheduled on from the plan date
        assertDates(made, "2026-01-09T00:00", "2026-01-07T00:00", "2026-01-05T00:00");
        assertEquals(at("2026-01-13T00:00").getTime(), made.getValue(RequireField.DATE.getName()));
        assertDates(bought, "2026-01-09T08:00", "2026-01-06T08:00", "2026-01-05T08:00");
        assertEquals(at("2026-01-11T08:00").getTime(), bought.getValue(RequireField.DATE.getName()));
    }

    @Test
    void requirementDatesOnWorkdays() {
        IMRPEnvProvider env = startRun();
        Map<Object, RequireRowData> rows = rows(env);
        RequireRowData made = rows.get(8011L);
        RequireRowData bought = rows.get(8012L);
        long past = at("2026-01-03T00:00").getTime();
        long saturday = at("2026-01-17T00:00").getTime();
        // A date before the plan date becomes the plan date: 00:00 for the made row and 08:00 for
        // the bought row.
        assertEquals(at("2026-01-05T00:00").getTime(), MRPUtil.getNetRequireDateTimeByCalendar(env, past, made));
        assertEquals(at("2026-01-05T08:00").getTime(), MRPUtil.getNetRequireDateTimeByCalendar(env, past, bought));
        // Saturday 01-17 snaps back to Friday 01-16 only for the made row. The bought row keeps
        // Saturday.
        assertEquals(at("2026-01-16T00:00").getTime(), MRPUtil.getNetRequireDateTimeByCalendar(env, saturday, made));
        assertEquals(saturday, MRPUtil.getNetRequireDateTimeByCalendar(env, saturday, bought));

        // the run's setting, read from the MRP app's parameters
        MemoryStore.get().section("params").getJSONObject("0MBBBZ1L5IAW")
            .put(EnvCfgItem.INV_PLAN_DATE_CALC_SET.name(), "FORWARD_SORT");
        MRPUtil.calcDate(made, null, env);
        RSMapping mapping = new RSMapping();
        mapping.setRequire(made);
        // updateDates returns the snapped date for Sunday 01-18, writes it into DATE and leaves
        // the start and end dates that calcDate had set null.
        assertEquals(at("2026-01-16T00:00"), MRPUtil.updateDates(0, at("2026-01-18T00:00"), 0, mapping, env));
        assertEquals(at("2026-01-16T00:00").getTime(), made.getValue(RequireField.DATE.getName()));
        assertNull(made.getValue(RequireField.__START_DATE__.getName()));
        assertNull(made.getValue(RequireField.__END_DATE__.getName()));

        // Plan 2101 (interval 3, separator B) yields -3 and plan 2102 (interval -2, separator A)
        // yields 2. 8021's row yields 0.
        assertEquals(-3, MRPUtil.getIntervalperiod(made));
        assertEquals(2, MRPUtil.getIntervalperiod(bought));
        assertEquals(0, MRPUtil.getIntervalperiod(rows.get(8021L)));

        // With isallowpast on, Saturday 01-03 snaps back to Friday 01-02 rather than forward to
        // the plan date.
        env.<PlanModel>getService(PlanModel.class).getPlan().set("isallowpast", true);
        assertEquals(at("2026-01-02T00:00"), MRPUtil.getDateByCalendar(at("2026-01-03T00:00"), mapping, env));
    }

    @Test
    void orderQuantities() {
        IMRPEnvProvider env = startRun();
        RSMapping mapping = new RSMapping();
        mapping.setRequire(rows(env).get(8011L));
        mapping.setrQty(BigDecimal.TEN);
        // Without isyield the quantity comes back unchanged at scale 4. With it, 10 / 0.8 gives
        // 12.5000.
        MRPUtil.updateOrderQty(env, mapping);
        assertEquals(new BigDecimal("10.0000"), mapping.getrQty());
        env.<PlanModel>getService(PlanModel.class).getPlan().set("isyield", true);
        mapping.setrQty(BigDecimal.TEN);
        MRPUtil.updateOrderQty(env, mapping);
        assertEquals(new BigDecimal("12.5000"), mapping.getrQty());
        // units: PCS no decimals rounded up, KG two decimals rounded down
        assertEquals(new BigDecimal("13"), MRPUtil.calcYield(new BigDecimal("0.8"), 3101L, BigDecimal.TEN, env, false));
        assertEquals(new BigDecimal("3.33"), MRPUtil.calcYield(new BigDecimal("0.3339"), 3102L, BigDecimal.TEN, env, true));
        assertEquals(new BigDecimal("10.0000"), MRPUtil.calcYield(BigDecimal.ZERO, null, BigDecimal.TEN, env, false));

        // The first BOM entry gets scrap rate 0.2, fixed scrap 0.5 and unit 3101 before the
        // formula for the component in ORG1 is looked up.
        RowData bomEntry = env.bomDatas().fetchRow(0);
        bomEntry.update(BOMField.CHILDSCRAPRATE.getName(), new BigDecimal("0.2"));
        bomEntry.update(BOMField.CHILDFIXEDSCRAP.getName(), new BigDecimal("0.5"));
        bomEntry.update(BOMField.CHILDUNIT.getName(), 3101L);
        MRPUtil.findWastageFormula(env, bomEntry, String.valueOf(COMPONENT), String.valueOf(ORG1));
        // A: 10 / (1 - 0.2) = 12.5, rounded up to 13, then + 0.5
        assertEquals(0, new BigDecimal("13.5").compareTo(MRPUtil.calScrapRation(env, BigDecimal.TEN, bomEntry)));
        // B: 10 x (1 + 0.2) + 0.5 = 12.5, rounded up
        bomEntry.update(BOMField.WASTAGERATEFORMULA.getName(), "B");
        assertEquals(0, new BigDecimal("13").compareTo(MRPUtil.calScrapRation(env, BigDecimal.TEN, bomEntry)));
        // With scrap ratio off in the plan, the input comes back unchanged, scale included.
        env.<PlanModel>getService(PlanModel.class).getPlan().set("isscrapration", false);
        assertEquals(BigDecimal.TEN, MRPUtil.calScrapRation(env, BigDecimal.TEN, bomEntry));
    }

    /** The requirement rows by bill entry id, with their material plan info, as the run reads it. */
    private static Map<Object, RequireRowData> rows(IMRPEnvProvider env) {
        // Keys are boxed bill entry ids, so lookups use long literals such as 8011L.
        Map<Object, RequireRowData> rows = new HashMap<>();
        for (int i = 0; i < env.requireDatas().size(); i++) {
            RequireRowData row = env.requireDatas().fetchRow(i);
            env.loadRequireMaterialExtProps(row);
            rows.put(row.getValue(RequireField.BILLENTRYID.getName()), row);
        }
        return rows;
    }

    /**
     * Compares four date fields as epoch milliseconds, each with a message naming the field. The
     * last date must equal the order date.
     */
    private static void assertDates(RequireRowData row, String end, String start, String order) {
        assertEquals(at(end).getTime(), row.getValue(RequireField.__END_DATE__.getName()), "end");
        assertEquals(at(start).getTime(), row.getValue(RequireField.__START_DATE__.getName()), "start");
        assertEquals(at(order).getTime(), row.getValue(RequireField.__ORDER_DATE__.getName()), "order");
        assertEquals(at(order).getTime(), row.getValue(RequireField._LAST_DATE_.getName()), "last");
    }

    /**
     * Takes field name and value pairs. An odd count or a non-String name at an even index fails
     * with an exception before anything is saved.
     */
    private static void set(String entity, long id, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
    }

    /**
     * Reads an ISO local date-time in the JVM's default zone, the same zone the expected values
     * and the stored row dates are compared in.
     */
    private static java.util.Date at(String dateTime) {
        return java.util.Date.from(LocalDateTime.parse(dateTime).atZone(ZoneId.systemDefault()).toInstant());
    }
}
