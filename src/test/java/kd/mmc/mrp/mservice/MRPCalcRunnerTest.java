/*
 * Runs a whole material-requirements calculation against seeded bills and checks what it yields.
 * Each test first edits and saves seeded bills or models, then calls startRun. The good-path test
 * reads the built demand, supply and BOM tables, and the reject tests also check the error log
 * rows filed under the run log number. The remaining tests expect the run to stop with an
 * MRPBizException that names the bad calendar or resource model. The private helpers make the
 * edits persistent and turn table columns into sorted sets, so the asserts do not depend on row
 * order.
 */
package kd.mmc.mrp.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.MRPTestEnv;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.table.res.AbstractResModelDataTable;

class MRPCalcRunnerTest extends MRPTestEnv {

    @Test
    void startBuildsTablesFromTheBills() {
        IMRPEnvProvider env = startRun();
        assertEquals("RL-0001", env.getRunLogNumber());
        // column() sorts and drops duplicates, so this string holds the distinct entry ids in
        // ascending order, not in table order.
        assertEquals("[8011, 8012, 8021]", column(env.requireDatas(), DefaultField.RequireField.BILLENTRYID.getName()).toString());
        assertEquals("[8511]", column(env.supplyDatas(), DefaultField.SupplyField.BILLENTRYID.getName()).toString());
        assertEquals("[9011]", column(env.bomDatas(), DefaultField.BOMField.ENTRYID.getName()).toString());
        assertEquals(COMPONENT, env.bomDatas().getValue(DefaultField.BOMField.CHILDMATERIAL.getName(), 0));
    }

    @Test
    void rejectedDemandRows() {
        // The date is midnight in the JVM's zone, so the bill holds a plain calendar day whatever
        // zone the test runs in.
        setDemandLine(DEMAND2, 0, "date", Date.from(LocalDate.of(2026, 2, 20).atStartOfDay(ZoneId.systemDefault()).toInstant()));
        setDemandLine(DEMAND1, 1, "qty", null);
        IMRPEnvProvider env = startRun();
        // outside the outlook: kept and marked, as the plan's out-of-range strategy says
        Map<Object, Object> exceptions = new HashMap<>();
        for (int i = 0; i < env.requireDatas().size(); i++) {
            exceptions.put(env.requireDatas().getValue(DefaultField.RequireField.BILLENTRYID.getName(), i),
                env.requireDatas().getValue(DefaultField.RequireField.EXCEPTIONNUMBER.getName(), i));
        }
        // Entry 8021 is the DEMAND2 line whose date was moved; its exception number is read by
        // entry id, not by row index.
        assertEquals("84", exceptions.get(8021L));
        // A null here could mean either a row with no exception or no row at all; the key-set
        // check below tells the two apart, because HashMap stores a null value under a present
        // key.
        assertNull(exceptions.get(8011L));
        // without quantity: kept out, with an error log record
        assertEquals(Set.of(8011L, 8021L), exceptions.keySet());
        // Error rows are found by the same run log number that startBuildsTablesFromTheBills
        // expects from startRun.
        DynamicObjectCollection logs = QueryServiceHelper.query("msplan_mrpcalc_errorlog", "type,errorinfo_tag",
            new QFilter[] {new QFilter("runlogno", "=", "RL-0001")});
        assertEquals(1, logs.size());
        // Only one row was rejected, so the single log row carries the demand type.
        assertEquals("R", logs.get(0).getString("type"));
    }

    @Test
    void supplyAndBomRowsWithoutRequiredValues() {
        DynamicObject supply = BusinessDataServiceHelper.loadSingle(SUPPLY1, "supplybill");
        supply.getDynamicObjectCollection("entryentity").get(0).set("date", null);
        DynamicObject bom = BusinessDataServiceHelper.loadSingle(9001L, "bom");
        bom.set("createorg", null);
        SaveServiceHelper.save(new DynamicObject[] {supply, bom});
        IMRPEnvProvider env = startRun();
        // a supply line without date and a BOM without create org: kept out, with an error log record each
        assertEquals(0, env.supplyDatas().size());
        assertEquals(0, env.bomDatas().size());
        DynamicObjectCollection logs = QueryServiceHelper.query("msplan_mrpcalc_errorlog", "type",
            new QFilter[] {new QFilter("runlogno", "=", "RL-0001")});
        // Set.of throws IllegalArgumentException on equal elements, so two logs of the same type
        // fail here rather than pass, and get(1) needs at least two log rows.
        assertEquals(Set.of("S", "B"), Set.of(logs.get(0).getString("type"), logs.get(1).getString("type")));
    }

    @Test
    void demandOrgWithoutCalendar() {
        DeleteServiceHelper.delete("mpdm_plancalendar", new QFilter[] {new QFilter("org", "=", ORG2)});
        MRPBizException e = assertThrows(MRPBizException.class, MRPTestEnv::startRun);
        // Only the end of the message is compared, because the message can begin with other text;
        // the org appears as name followed by number in brackets.
        assertTrue(e.getMessage().endsWith("以下组织未正确设置计划日历：Plant Two(O2)。"), e.getMessage());
    }

    @Test
    void unapprovedResourceModel() {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(4001L, "mrp_resourceregister_cf");
        // The only change is this status value on the demand model, 4001, and the run then refuses
        // to start.
        model.set("status", "A");
        SaveServiceHelper.save(new DynamicObject[] {model});
        MRPBizException e = assertThrows(MRPBizException.class, MRPTestEnv::startRun);
        assertEquals("编码“RES-R”资源模型（需求）未审核。", e.getMessage());
    }

    @Test
    void outputToSupplyOfAnotherEntity() {
        // the supply model's output-to-supply transfer reads demand bills, not the planned orders
        DynamicObject model = BusinessDataServiceHelper.loadSingle(4002L, "mrp_resourceregister_cf");
        model.set("outtosupply", 3001L);
        SaveServiceHelper.save(new DynamicObject[] {model});
        MRPBizException e = assertThrows(MRPBizException.class, MRPTestEnv::startRun);
        assertEquals("编码为“RES-S”的资源模型（供应）对应的输出转供应映射的源实体与编码为“RES-R”的资源模型（需求）的输出结果类型不一致。", e.getMessage());
    }

    /**
     * The bill is saved back rather than edited in memory, because startRun reads the bills from
     * storage; line is an index into entryentity.
     */
    private static void setDemandLine(long billId, int line, String field, Object value) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "demandbill");
        bill.getDynamicObjectCollection("entryentity").get(line).set(field, value);
        SaveServiceHelper.save(new DynamicObject[] {bill});
    }

    /**
     * TreeSet uses natural ordering, so a null cell would throw NullPointerException, and mixed
     * value types in one column would throw ClassCastException.
     */
    private static Set<Object> column(AbstractResModelDataTable table, String col) {
        Set<Object> values = new TreeSet<>();
        for (int i = 0; i < table.size(); i++) {
            values.add(table.getValue(col, i));
        }
        return values;
    }
}
