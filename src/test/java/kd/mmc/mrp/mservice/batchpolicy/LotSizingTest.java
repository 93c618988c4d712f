package kd.mmc.mrp.mservice.batchpolicy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.mmc.mrp.BalanceTestEnv;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;

/**
 * Lot sizing (BatchCalcService and its fixed and direct policies) and the batch planned orders
 * the processors make from balance mappings. M-P in O1 (plan 2101): direct lot, batch 10, max 25,
 * a new order every 3 days; M-C in O1 (plan 2102): fixed lot 20, partition 30.
 */
class LotSizingTest extends BalanceTestEnv {

    private static final BigDecimal ZERO = BigDecimal.ZERO;

    @BeforeEach
    void lotPolicies() {
        set("mrp_planscheme", 6001L, "isbatchpolicy", true);
        set("mpdm_materialplan", 2101L, "batchqty", new BigDecimal(10), "batchincrement", ZERO, "minlotsize", ZERO,
            "maxlotsize", new BigDecimal(25), "partitionbase", ZERO, "separatorsymbol", "A", "intervalperiod", 3);
        set("mpdm_materialplan", 2102L, "batchqty", new BigDecimal(20), "batchincrement", ZERO, "minlotsize", ZERO,
            "maxlotsize", ZERO, "partitionbase", new BigDecimal(30));
    }

    @Test
    void lotSizesFromMaterialPlans() {
        start();
        RequireRowData product = row(8011L);
        RequireRowData component = row(8012L);
        DirectLotBatchService direct = new DirectLotBatchService(env);
        assertEquals("[25, 25, 10]", qtys(direct.calcBatch(new BigDecimal(60), product)));
        // 23 rounds up to 30 whole batches of 10, then splits by the maximum
        assertEquals("[25, 5]", qtys(direct.calcBatch(new BigDecimal(23), product)));
        assertEquals(0, new BigDecimal(30).compareTo(direct.calcBatchNoSplit(new BigDecimal(23), product)));
        assertEquals("[25, 25, 10]", qtys(direct.splitBatchQty(new BigDecimal(60), product)));
        FixedBatchService fixed = new FixedBatchService(env);
        assertEquals("[30, 30]", qtys(fixed.calcBatch(new BigDecimal(50), component)));
        assertEquals("[20]", qtys(fixed.calcBatch(new BigDecimal(15), component)));
        // a demand of zero still takes one fixed batch
        assertEquals("[20]", qtys(fixed.calcBatch(ZERO, component)));
        assertEquals("[30, 20]", qtys(fixed.splitBatchQty(new BigDecimal(50), component)));
    }

    @Test
    void minimumIncrementAndPolicyOff() {
        start();
        RequireRowData product = row(8011L);
        product.update(RequireField.MINBATCHQTY.getName(), new BigDecimal(50));
        product.update(RequireField.PARTITIONQTY.getName(), new BigDecimal(15));
        DirectLotBatchService direct = new DirectLotBatchService(env);
        // the minimum wins over the partition, which splits only above it
        assertEquals("[50]", qtys(direct.calcBatch(new BigDecimal(23), product)));
        assertEquals("[15, 15, 15, 15, 10]", qtys(direct.calcBatch(new BigDecimal(70), product)));
        assertEquals(0, new BigDecimal(70).compareTo(direct.calcBatchNoSplit(new BigDecimal(70), product)));
        RequireRowData component = row(8012L);
        component.update(RequireField.BATCHINCREMENT.getName(), new BigDecimal(5));
        // (16 + 5) rounds up to 40, split by the partition of 30
        assertEquals("[30, 10]", qtys(new FixedBatchService(env).calcBatch(new BigDecimal(16), component)));

        set("mrp_planscheme", 6001L, "isbatchpolicy", false);
        start();
        assertEquals("[23]", qtys(new DirectLotBatchService(env).calcBatch(new BigDecimal(23), row(8011L))));
        assertEquals(0, new BigDecimal(16).compareTo(new FixedBatchService(env).calcBatchNoSplit(new BigDecimal(16), row(8012L))));
    }

    @Test
    void directLotOrdersAndSurplusReuse() {
        start();
        RSMapping mapping = map(8011L, "53");
        new DirectBatchProcessor(env).splitOrdersByDirectLotPolicy(mapping, new HashMap<>());
        List<RSMapping> orders = env.calcBalanceDetails().getUnVisitedMappings();
        assertFalse(orders.contains(mapping));
        // 53 rounds up to 60: orders of the maximum 25 and the rest, every 3 days on the calendar
        assertEquals("[25, 25, 10]", qtysOf(orders));
        assertEquals("[PO000001, PO000002, PO000003]", column(orders, RequireField.__BATCHPOLICY_BILLNUMBER__.getName()).toString());
        // 01-18 is a Sunday, moved back to Friday 01-16
        assertEquals(List.of(day("2026-01-15"), day("2026-01-16"), day("2026-01-21")), column(orders, RequireField.DATE.getName()));
        assertEquals(3, column(orders, RequireField.__PO_ID__.getName()).stream().distinct().count());
        // the last order covers only the 3 left of the need; its 7 over are the surplus
        assertEquals("[25, 25, 3]", qtys(List.of(orders.get(0).getVirtualQty(), orders.get(1).getVirtualQty(), orders.get(2).getVirtualQty())));
        List<RSMapping> surplus = env.getRsMappings().get(PRODUCT);
        assertEquals("[7]", qtysOf(surplus));
        assertEquals("PO000003", surplus.get(0).getRequire().getString(RequireField.__BATCHPOLICY_BILLNUMBER__.getName()));
        assertEquals(0, new BigDecimal(7).compareTo(orders.get(2).getRequire().getBigDecimal(RequireField.BATCHPOLICYRICHQTY.getName())));

        // the next demand of M-P (O2) is served by the surplus of order PO000003, with no order of its own
        RSMapping next = map(8021L, "4");
        new DirectBatchProcessor(env).splitOrdersByDirectLotPolicy(next, new HashMap<>());
        assertFalse(orders.contains(next));
        RSMapping served = orders.get(orders.size() - 1);
        assertEquals(4, orders.size());
        assertEquals("PO000003", served.getRequire().getString(RequireField.__BATCHPOLICY_BILLNUMBER__.getName()));
        assertFalse(served.isGenPlanOrder());
        assertFalse(served.isCreateDepentRequire());
        assertEquals("[3]", qtysOf(surplus));
    }

    @Test
    void directMinimumAndZeroBatch() {
        start();
        RequireRowData product = row(8011L);
        product.update(RequireField.MINBATCHQTY.getName(), new BigDecimal(50));
        product.update(RequireField.DATE.getName(), day("2026-01-17"));
        RSMapping mapping = map(8011L, "23");
        new DirectBatchProcessor(env).splitOrdersByDirectLotPolicy(mapping, new HashMap<>());
        // one order of the minimum, re-dated from Saturday onto Friday; 50 - 23 is surplus
        assertEquals(0, new BigDecimal(50).compareTo(mapping.getrQty()));
        assertEquals(day("2026-01-16"), mapping.getRequire().getValue(RequireField.DATE.getName()));
        assertEquals("PO000001", mapping.getRequire().getString(RequireField.__BATCHPOLICY_BILLNUMBER__.getName()));
        assertEquals("[27]", qtysOf(env.getRsMappings().get(PRODUCT)));

        // MP-3 (O2) leaves out its lot sizes, which read as 0: without a base batch the direct
        // policy orders the need as it is, with no surplus
        row(8021L).update(RequireField.MATERIALATTR.getName(), 10040);
        RSMapping single = map(8021L, "31");
        new DirectBatchProcessor(env).splitOrdersByDirectLotPolicy(single, new HashMap<>());
        assertEquals(0, new BigDecimal(31).compareTo(single.getrQty()));
        assertEquals("PO000002", single.getRequire().getString(RequireField.__BATCHPOLICY_BILLNUMBER__.getName()));
        assertEquals("[27]", qtysOf(env.getRsMappings().get(PRODUCT)));
    }

    @Test
    void fixedLotOrders() {
        start();
        RSMapping small = map(8012L, "15");
        new FixedBatchProcessor(env).splitOrdersByFixedLotPolicy(small, new HashMap<>());
        // within one fixed batch: the mapping itself becomes the order of 20, its date kept
        assertEquals(0, new BigDecimal(20).compareTo(small.getrQty()));
        assertEquals("PO000001", small.getRequire().getString(RequireField.__BATCHPOLICY_BILLNUMBER__.getName()));
        assertEquals(day("2026-01-20"), small.getRequire().getValue(RequireField.DATE.getName()));
        assertEquals("[5]", qtysOf(env.getRsMappings().get(COMPONENT)));

        // 45 takes the surplus 5, then 40 is split by the partition 30
        RSMapping large = map(8031L, "45");
        new FixedBatchProcessor(env).splitOrdersByFixedLotPolicy(large, new HashMap<>());
        List<RSMapping> queued = new ArrayList<>(env.calcBalanceDetails().getUnVisitedMappings());
        queued.remove(small);
        assertFalse(queued.contains(large));
        assertEquals("[5, 30, 10]", qtysOf(queued));
        assertEquals("[PO000001, PO000002, PO000003]", column(queued, RequireField.__BATCHPOLICY_BILLNUMBER__.getName()).toString());
        assertFalse(queued.get(0).isGenPlanOrder());
        assertTrue(env.getRsMappings().get(COMPONENT).isEmpty());
    }

    @Test
    void zeroFixedBatchMakesNoOrder() {
        start();
        row(8012L).update(RequireField.BATCHINCQTY.getName(), ZERO);
        RSMapping mapping = map(8012L, "15");
        new FixedBatchProcessor(env).splitOrdersByFixedLotPolicy(mapping, new HashMap<>());
        assertEquals(0, new BigDecimal(15).compareTo(mapping.getrQty()));
        assertNull(mapping.getRequire().getValue(RequireField.__BATCHPOLICY_BILLNUMBER__.getName()));
        assertEquals(List.of(mapping), env.calcBalanceDetails().getUnVisitedMappings());
        assertNull(env.getRsMappings().get(COMPONENT));

        // nor does a need beyond one batch without a partition size
        row(8031L).update(RequireField.PARTITIONQTY.getName(), null);
        RSMapping large = map(8031L, "45");
        new FixedBatchProcessor(env).splitOrdersByFixedLotPolicy(large, new HashMap<>());
        assertEquals(0, new BigDecimal(45).compareTo(large.getrQty()));
        assertNull(large.getRequire().getValue(RequireField.__BATCHPOLICY_BILLNUMBER__.getName()));
    }

    @Test
    void mergedBatchCoversTheParentFirst() {
        start();
        RSMapping parent = map(8011L, "10");
        parent.setBeforeMergedQty(new BigDecimal(4));
        RSMapping child = map(8031L, "6");
        parent.setChildMappings(new ArrayList<>(List.of(child)));
        RSMapping batch = map(8012L, "10");
        new DirectBatchProcessor(env).splitOrderByMergedMapping(env, BigDecimal.TEN, parent, batch, "PO000009", 9L, new ArrayList<>());
        // the parent's own need of 4 first, then the 6 left of the batch settle the child
        List<RSMapping> queued = env.calcBalanceDetails().getUnVisitedMappings();
        assertEquals("[4, 10]", qtysOf(queued.subList(queued.size() - 2, queued.size())));
        assertEquals(0, ZERO.compareTo(batch.getVirtualQty()));
        assertTrue(parent.getChildMappings().isEmpty());
        assertEquals("PO000009", child.getRequire().getString(RequireField.__BATCHPOLICY_BILLNUMBER__.getName()));
    }

    private static List<Object> column(List<RSMapping> mappings, String col) {
        List<Object> values = new ArrayList<>();
        for (RSMapping mapping : mappings) {
            values.add(mapping.getRequire().getValue(col));
        }
        return values;
    }
}
