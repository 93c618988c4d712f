/*
 * Checks how MRP demands are merged by lot cycle. It covers the merge table built from merge rule
 * 6701, and the fixed-window, dynamic date-count and special-calendar cycles that MRPUtil applies
 * to a list of requirement-supply mappings. It also checks how CycleMergeStruct groups matching
 * requirement rows. Every cycle test builds its input through mappings(), which lists the five
 * demands in descending date order, so the expected merges also show that the merge code orders
 * them by date itself. Results are found by bill entry id and compared with compareTo, so
 * BigDecimal scale never matters.
 */
package kd.mmc.mrp.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.mmc.mrp.BalanceTestEnv;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.struct.CycleMergeStruct;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.MergeDataTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.mservice.algorithm.MRPRequireMergeExtImpl;

/**
 * Merging the demands of M-C (8031 6 on 01-13, 8032 7 on 01-14, 8012 5 on 01-20, 8033 9 on 01-21)
 * and M-P (8011 10 on 01-15) by lot cycle; the lot policies order each merged need as it is.
 */
class RequireMergeTest extends BalanceTestEnv {

    /**
     * Each mapping carries this lot-policy bill number. Rows that share one number end up on one
     * order, so comparing it shows which demands were merged.
     */
    private static final String PO = RequireField.__BATCHPOLICY_BILLNUMBER__.getName();

    /**
     * Zeroing lot size, batch quantity and partition base keeps the expected quantities plain
     * sums, such as 6 + 7 = 13 in the fixed-cycle test.
     */
    @BeforeEach
    void noLotRounding() {
        for (long plan : new long[] {2101L, 2102L}) {
            set("mpdm_materialplan", plan, "batchqty", BigDecimal.ZERO, "minlotsize", BigDecimal.ZERO,
                "maxlotsize", BigDecimal.ZERO, "partitionbase", BigDecimal.ZERO);
        }
    }

    @Test
    void mergeTableFromRule() {
        start();
        // Every value asserted below comes from rule "6701" as stored. The letters are checked as
        // stored, not interpreted.
        MergeDataTable table = env.createMergeTable("6701");
        assertEquals(List.of("ENTRYENTITY.MATERIAL", "ENTRYENTITY.PRODUCTIONORGUNIT"), table.getMergeFields());
        assertEquals(0, new BigDecimal(100).compareTo(table.getSplitBatch()));
        assertEquals("B", table.getCycleType());
        assertEquals(2, table.getDynamicCycle());
        assertEquals(5, table.getFixedCycle());
        assertEquals(1, table.getDateOffsetDay());
        assertEquals("A", table.getMergeType());
        assertTrue(table.isRequireSource());
        assertEquals(2, table.getChooseCycleDatas().size());
        // Row 8031, a component demand, must count as mergeable under the started plan.
        assertTrue(new MRPRequireMergeExtImpl().isRequireMerge(env, row(8031L)));
    }

    @Test
    void fixedCycleMergesWithinWindows() {
        List<RSMapping> mappings = mappings();
        // Worked case: the first window takes 8031 (6) and 8032 (7) for 13. The second takes 8012
        // (5) and 8033 (9) for 14, dated at the window start 01-18. The product's 01-15 demand is
        // a different material and stays out.
        MRPUtil.dealFixedCycles(env, mappings, 5);
        // windows of 5 days from 01-13: [01-13, 01-18) and [01-18, 01-23)
        RSMapping first = mapping(mappings, 8031L);
        RSMapping second = mapping(mappings, 8012L);
        assertEquals(0, new BigDecimal(13).compareTo(first.getrQty()));
        assertEquals(0, new BigDecimal(14).compareTo(second.getrQty()));
        assertEquals(day("2026-01-18"), second.getRequire().getValue(RequireField.DATE.getName()));
        // The first child keeps date 01-13, orders nothing itself and takes the parent's bill
        // number. The parent's virtual quantity of 6 equals 8031's own demand.
        RSMapping child = first.getChildMappings().get(0);
        assertEquals(day("2026-01-13"), child.getRequire().getValue(RequireField.DATE.getName()));
        assertFalse(child.isGenPlanOrder());
        assertEquals(first.getRequire().getString(PO), child.getRequire().getString(PO));
        assertEquals(0, new BigDecimal(6).compareTo(first.getVirtualQty()));
        // the product is not merged with the components and gets its own order
        assertEquals(0, BigDecimal.TEN.compareTo(mapping(mappings, 8011L).getrQty()));
        // Three distinct bill numbers mean two merged windows plus the product's own order.
        assertEquals(3, List.of(first, second, mapping(mappings, 8011L)).stream().map(m -> m.getRequire().getString(PO)).distinct().count());
    }

    @Test
    void dynamicCycleCountsDates() {
        List<RSMapping> mappings = mappings();
        // Only component dates are counted, so the product's 01-15 is skipped. This gives 6 + 7 +
        // 5 = 18 on 8031, with 8032 and 8012 as its two children. 8033 stands alone with a null
        // child list, not an empty one.
        MRPUtil.dealDynamicCycles(env, mappings, 3);
        // three demand dates per merge: 01-13, 01-14, 01-20; 01-21 starts anew
        assertEquals(0, new BigDecimal(18).compareTo(mapping(mappings, 8031L).getrQty()));
        assertEquals(0, new BigDecimal(9).compareTo(mapping(mappings, 8033L).getrQty()));
        assertEquals(2, mapping(mappings, 8031L).getChildMappings().size());
        assertNull(mapping(mappings, 8033L).getChildMappings());
        assertFalse(mapping(mappings, 8012L).isGenPlanOrder());
    }

    @Test
    void specialCyclesMergeOnCalendar() {
        List<RSMapping> mappings = mappings();
        // Moving 8033's original demand date to 01-26 puts it past the last period of special
        // calendar 6721.
        mapping(mappings, 8033L).getRequire().update(RequireField.__ORIGIN_DEMAND_DATE__.getName(), day("2026-01-26"));
        MRPUtil.dealSpecialCycles(env, mappings, 6721L);
        // merged demands leave the list; 8033 after the last period stays as it was
        assertEquals(4, mappings.size());
        RSMapping first = mapping(mappings, 8031L);
        assertEquals(0, new BigDecimal(13).compareTo(first.getrQty()));
        assertEquals(day("2026-01-14"), first.getRequire().getValue(RequireField.DATE.getName()));
        RSMapping second = mapping(mappings, 8012L);
        assertEquals(day("2026-01-21"), second.getRequire().getValue(RequireField.DATE.getName()));
        assertEquals(0, new BigDecimal(5).compareTo(second.getrQty()));
        RSMapping late = mapping(mappings, 8033L);
        assertEquals(day("2026-01-21"), late.getRequire().getValue(RequireField.DATE.getName()));
        assertNull(late.getRequire().getValue(PO));
        // After the call, the cache keyed by calendar id 6721 holds two entries.
        assertEquals(2, env.getSpecialCycleCache().get(6721L).size());
    }

    @Test
    void cycleMergeStructGroupsMatchingRows() {
        start();
        CycleMergeStruct struct = new CycleMergeStruct();
        RequireRowData first = row(8031L);
        // Rows are grouped per material plan id 2102, each with a map of remaining supply
        // quantities.
        struct.addRequireByMpId(env, 2102L, first, Map.of(0, BigDecimal.ONE));
        struct.addRequireByMpId(env, 2102L, row(8032L), Map.of(0, BigDecimal.TEN));
        struct.addRequireByMpId(env, 2102L, row(8011L), Map.of(0, BigDecimal.ZERO));
        Map<Integer, List<RequireRowData>> groups = struct.getRequireByMpId(2102L);
        assertEquals(2, groups.size());
        // 8031 and 8032, both M-C, share the group keyed by the first row's index. 8011 forms the
        // second group.
        assertEquals(2, groups.get(first.getRowIdx()).size());
        // The group's remaining-supply map is the one from the later add (TEN), so a second add
        // replaces the first map (ONE) rather than summing with it.
        assertEquals(Map.of(0, BigDecimal.TEN), struct.getSupplyRemainQtyByMpId(2102L).get(first.getRowIdx()));
        // A plan id that was never added yields null, not an empty map.
        assertNull(struct.getRequireByMpId(2101L));
    }

    private List<RSMapping> mappings() {
        // The environment is started here, so each cycle test runs on freshly started data.
        start();
        List<RSMapping> mappings = new ArrayList<>();
        mappings.add(map(8033L, "9"));
        mappings.add(map(8012L, "5"));
        mappings.add(map(8011L, "10"));
        mappings.add(map(8032L, "7"));
        mappings.add(map(8031L, "6"));
        return mappings;
    }

    /**
     * Finds a mapping by a linear scan on the boxed BILLENTRYID value. If nothing matches it
     * throws IllegalArgumentException naming the id, so a bad lookup fails with a clear message
     * instead of a NullPointerException.
     */
    private static RSMapping mapping(List<RSMapping> mappings, long billEntryId) {
        for (RSMapping mapping : mappings) {
            if (Long.valueOf(billEntryId).equals(mapping.getRequire().getValue(RequireField.BILLENTRYID.getName()))) {
                return mapping;
            }
        }
        throw new IllegalArgumentException("no mapping of " + billEntryId);
    }
}
