/*
 * Tests order BOM generation by GenOrderBomService. In the first test, configured codes written on
 * demand lines are expanded during the run into BOMStructDataTable rows, each marked with its
 * super BOM id, its configured code and a generated BOM id. The other tests cover expanding a
 * single code onto rows already in the table and the failure raised by the parallel expansion. The
 * last test covers recording an expanded BOM tree into mrp_calcrecordbomdata. Codes and demand
 * data are saved before startRun, so the run loads them.
 */
package kd.mmc.mrp.model.table.res;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.table.GridData;
import kd.mmc.mrp.mservice.GenOrderBomService;
import kd.mmc.mrp.utils.MRPUtil;

class OrderBomTest extends BomTestBase {

    @Test
    void orderBomsFromConfiguredCodes() {
        // demand lines of D-003 (O1) with CFG-1 (M-C 3/2, M-S 1/3 configured by CFG-2), CFG-2 (M-R 2/1) and a code
        // the configurator does not know
        map(3001L, "configuredcode", "entryentity.configuredcode");
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(8003L, "demandbill");
        // The codes go to the first three lines in order: CFG-1, CFG-2 and the unknown code.
        long[] codes = {9501L, 9502L, 9599L};
        for (int i = 0; i < codes.length; i++) {
            bill.getDynamicObjectCollection("entryentity").get(i).set("configuredcode", codes[i]);
        }
        SaveServiceHelper.save(new DynamicObject[] {bill});
        BOMStructDataTable bom = startRun().bomDatas();
        // After the run the table holds no separate super BOM data; super BOM rows are found
        // through __SUPER_BOMID__.
        assertNull(bom.getSuperBomDatas());
        Map<Long, List<Integer>> byCode = new HashMap<>();
        int zipRows = 0;
        for (int i = 0; i < bom.size(); i++) {
            // Rows from super BOM 9105 are grouped by configured code, zip rows are counted, and
            // each fetched row must report its own index.
            if (longValue(bom, BOMField.__SUPER_BOMID__, i) == 9105L) {
                byCode.computeIfAbsent(longValue(bom, BOMField.CONFIGUREDCODE, i), k -> new ArrayList<>()).add(i);
                zipRows += bom.isZipRow(i) ? 1 : 0;
                assertEquals(i, bom.fetchRow(i).getRowIdx());
            }
        }
        assertEquals(2, zipRows);
        // Only two codes produce rows; the unknown code 9599 adds none.
        assertEquals(2, byCode.size());
        List<Integer> cfg1 = byCode.get(9501L);
        assertEquals(2, cfg1.size());
        // Every CFG-1 row must carry the same generated BOM id, taken from its first row.
        long root1 = longValue(bom, BOMField.BOMID, cfg1.get(0));
        Map<Long, BigDecimal> qtys = new HashMap<>();
        for (int row : cfg1) {
            assertEquals(root1, longValue(bom, BOMField.BOMID, row));
            assertEquals(PRODUCT, longValue(bom, BOMField.MATERIAL, row));
            qtys.put(longValue(bom, BOMField.CHILDMATERIAL, row), (BigDecimal) bom.getValue(BOMField.CHILDQTY.getName(), row));
        }
        // The quantities are 3/2 = 1.5 and 1/3, both at scale 10. BigDecimal equality also
        // compares scale, so the exact digits are required.
        assertEquals(Map.of(COMPONENT, new BigDecimal("1.5000000000"), SUB, new BigDecimal("0.3333333333")), qtys);
        // CFG-2 on its own and beneath CFG-1's M-S, whose BOM it then is
        List<Integer> cfg2 = byCode.get(9502L);
        assertEquals(2, cfg2.size());
        Map<Long, Long> parents = new HashMap<>();
        for (int row : cfg2) {
            assertEquals(REPL, longValue(bom, BOMField.CHILDMATERIAL, row));
            // CFG-2's rows get BOM ids different from CFG-1's root.
            assertNotEquals(root1, longValue(bom, BOMField.BOMID, row));
            parents.put(longValue(bom, BOMField.MATERIAL, row), longValue(bom, BOMField.BOMID, row));
        }
        // One CFG-2 row hangs under PRODUCT from its own demand line and the other under SUB
        // inside CFG-1.
        assertEquals(new HashSet<>(List.of(PRODUCT, SUB)), parents.keySet());
        // the super BOM entry no code uses joins the table as it is
        int unused = entryRow(bom, 9153L);
        assertEquals(9105L, longValue(bom, BOMField.BOMID, unused));
        // A configured code of 0 marks a row that carries no code.
        assertEquals(0L, longValue(bom, BOMField.CONFIGUREDCODE, unused));
    }

    @Test
    void singleCodeOnTableRows() {
        IMRPEnvProvider env = startRun();
        BOMStructDataTable bom = env.bomDatas();
        // The size is kept to show that the call adds no rows.
        int size = bom.size();
        int row = entryRow(bom, 9111L);
        // CFG-3 chooses BOM-C's entry (in the table, not a super BOM) and an entry that exists nowhere
        Map<Long, List<Long>> roots = GenOrderBomService.genOrderBomBySingleConfigCode(env, "model_mmc", ORG1, null, null,
            List.of(9503L), new GridData(env).getDatas(), new HashMap<>(), bom, bom.getColIdx(), new HashSet<>());
        assertEquals(1, roots.get(9503L).size());
        // The entry that exists nowhere adds no row.
        assertEquals(size, bom.size());
        // The existing row now points to the generated root, names 9101 as its super BOM and
        // carries code 9503.
        assertEquals(roots.get(9503L).get(0).longValue(), longValue(bom, BOMField.BOMID, row));
        assertEquals(9101L, longValue(bom, BOMField.__SUPER_BOMID__, row));
        assertEquals(9503L, longValue(bom, BOMField.CONFIGUREDCODE, row));
        assertEquals(0, new BigDecimal(5).compareTo(MRPUtil.toBigDecimal(bom.getValue(BOMField.CHILDQTY.getName(), row))));
        // The child-material column index is updated, so REPL's list includes the changed row.
        assertTrue(bom.getCol(BOMField.CHILDMATERIAL.getName()).get(REPL).contains(row));
    }

    @Test
    void parallelExpansionFailsWithItsTask() {
        // The flag is put into the parameters before startRun, so the run reads it.
        Map<String, Object> params = MemoryStore.get().section("params").getJSONObject("0MBBBZ1L5IAW");
        params.put(EnvCfgItem.IS_CALL_CIRCULAR_CONFIG_SERVICE.name(), true);
        IMRPEnvProvider env = startRun();
        BOMStructDataTable bom = env.bomDatas();
        // with detail logging, the configurator's empty answer for an unknown code fails the task of its org
        params.put(EnvCfgItem.RECORD_DETAIL_LOG.name(), "1");
        RuntimeException e = assertThrows(RuntimeException.class, () -> GenOrderBomService.genOrderBomByConfigCode(env,
            Map.of(ORG1, Set.of(9599L)), new GridData(env).getDatas(), new HashMap<>(), new HashSet<>(), bom, bom.getColIdx()));
        assertEquals("mrprunner-configurecode-expand-threadpool-error", e.getMessage());
    }

    @Test
    void recordBomTree() {
        IMRPEnvProvider env = startRun();
        // The tree includes a null element and an extra field, "other".
        JSONArray tree = JSON.parseArray("[{\"id\": 11, \"pid\": 0, \"configcode\": 9501, \"other\": \"x\"},"
            + " null, {\"id\": 12, \"pid\": 11, \"superbomentryid\": 9151}]");
        GenOrderBomService.recordBomToTable(env, tree, 9501L, "9501_1");
        DynamicObjectCollection rows = QueryServiceHelper.query("mrp_calcrecordbomdata",
            "eid,pid,superbomentryid,expendconfigcode,cachekey", new QFilter[] {new QFilter("runlogno", "=", "RL-0001")});
        // The null element produces no record, which leaves two.
        assertEquals(2, rows.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(9501L, rows.get(i).getLong("expendconfigcode"));
            assertEquals("9501_1", rows.get(i).getString("cachekey"));
        }
        // The query order is not fixed, so the record with eid 12 is found first.
        long second = rows.get(0).getLong("eid") == 12L ? 0 : 1;
        assertEquals(11L, rows.get((int) second).getLong("pid"));
        assertEquals(9151L, rows.get((int) second).getLong("superbomentryid"));
    }
}
