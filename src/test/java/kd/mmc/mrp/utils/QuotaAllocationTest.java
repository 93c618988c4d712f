package kd.mmc.mrp.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.mmc.mrp.BalanceTestEnv;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.DataBalanceTable.RSMapping;
import kd.mmc.mrp.model.table.RequireRowData;

/**
 * Purchase quota: scheme 6501 gives M-C in O1 to suppliers 6601 and 6602 by 60 : 40 (a third
 * line expired before the plan date).
 */
class QuotaAllocationTest extends BalanceTestEnv {

    private static final String SUPPLIER = RequireField.__QUOTA_SUPPLIER__.getName();
    private static final String PO = RequireField.__BATCHPOLICY_BILLNUMBER__.getName();

    @BeforeEach
    void quotaPlan() {
        set("mrp_planscheme", 6001L, "ispurquota", true, "outquotaschemeid", 6501L);
        set("bos_org", ORG1, "fispurchase", true);
    }

    @Test
    void supplierRatioFromScheme() {
        start();
        RequireRowData component = row(8012L);
        component.update(RequireField.SUPPLYORGUNIT.getName(), ORG1);
        assertTrue(QuotaAllocationUtil.isPurchaseQuota(env, component));
        Map<String, Map<String, BigDecimal>> history = new HashMap<>();
        Map<Long, BigDecimal> ratio = QuotaAllocationUtil.getSupplierRatio(env, component, new BigDecimal(100), history);
        assertEquals(List.of(6601L, 6602L), new ArrayList<>(new java.util.TreeMap<>(ratio).keySet()));
        assertEquals(0, new BigDecimal(60).compareTo(ratio.get(6601L)));
        assertEquals(0, new BigDecimal(40).compareTo(ratio.get(6602L)));
        QuotaAllocationUtil.getSupplierRatio(env, component, new BigDecimal(50), history);
        // each supplier's quota base adds up per org and material
        Map<String, BigDecimal> given = history.get(ORG1 + "\u0001" + COMPONENT);
        assertEquals(0, new BigDecimal(90).compareTo(given.get("6601")));
        assertEquals(0, new BigDecimal(60).compareTo(given.get("6602")));
    }

    @Test
    void whoTakesPartInQuota() {
        start();
        RequireRowData component = row(8012L);
        assertFalse(QuotaAllocationUtil.isPurchaseQuota(env, row(8011L)));
        component.update(RequireField.SUPPLIER.getName(), 6602L);
        assertFalse(QuotaAllocationUtil.isPurchaseQuota(env, component));
        // outsourced parts need the outsourcing scheme, which the plan lacks
        component.update(RequireField.SUPPLIER.getName(), null);
        component.update(RequireField.MATERIALATTR.getName(), 10050);
        assertFalse(QuotaAllocationUtil.isPurchaseQuota(env, component));

        set("mrp_planscheme", 6001L, "ispurquota", false);
        start();
        assertFalse(QuotaAllocationUtil.isPurchaseQuota(env, row(8012L)));
    }

    @Test
    void missingSchemeGivesNoSupplier() {
        set("mrp_planscheme", 6001L, "outquotaschemeid", 6599L);
        start();
        RequireRowData component = row(8012L);
        component.update(RequireField.SUPPLYORGUNIT.getName(), ORG1);
        Map<String, Map<String, BigDecimal>> history = new HashMap<>();
        assertTrue(QuotaAllocationUtil.getSupplierRatio(env, component, BigDecimal.TEN, history).isEmpty());
        assertTrue(history.get(ORG1 + "\u0001" + COMPONENT).isEmpty());
    }

    @Test
    void surplusServesDemands() {
        start();
        RSMapping surplus = map(8031L, "10");
        QuotaAllocationUtil.setSupplierRSMapping(surplus, 6601L, 55L, "PO-X");
        List<RSMapping> rich = new ArrayList<>(List.of(surplus));
        RSMapping covered = map(8012L, "4");
        assertEquals(0, BigDecimal.ZERO.compareTo(QuotaAllocationUtil.richMappingSupply(env, covered, rich, new HashMap<>())));
        assertFalse(covered.isGenPlanOrder());
        assertEquals("PO-X", covered.getRequire().getString(PO));
        assertEquals(6601L, covered.getRequire().getValue(SUPPLIER));
        assertEquals(0, new BigDecimal(6).compareTo(surplus.getrQty()));

        // partly covered: 6 of 9 split off onto the surplus order, 3 left to order
        RSMapping partly = map(8032L, "9");
        assertEquals(0, new BigDecimal(3).compareTo(QuotaAllocationUtil.richMappingSupply(env, partly, rich, new HashMap<>())));
        assertTrue(rich.isEmpty());
        List<RSMapping> unvisited = env.calcBalanceDetails().getUnVisitedMappings();
        RSMapping split = unvisited.get(unvisited.size() - 1);
        assertEquals(0, new BigDecimal(6).compareTo(split.getrQty()));
        assertEquals("PO-X", split.getRequire().getString(PO));
        assertTrue(split.getSupplys().isEmpty());
        assertTrue(partly.isGenPlanOrder());
    }

    @Test
    void supplierStampingAndDateMerge() {
        start();
        RSMapping parent = map(8031L, "22");
        RSMapping first = map(8032L, "7");
        RSMapping second = map(8033L, "9");
        parent.setChildMappings(new ArrayList<>(List.of(first, second)));
        QuotaAllocationUtil.setSupplierChildMappings(env, parent, new BigDecimal(8), 6602L, 77L, "PO-Q");
        assertEquals(List.of(second), parent.getChildMappings());
        assertEquals(6602L, first.getRequire().getValue(SUPPLIER));
        assertFalse(first.isGenPlanOrder());
        assertEquals(0, new BigDecimal(8).compareTo(second.getrQty()));
        List<RSMapping> unvisited = env.calcBalanceDetails().getUnVisitedMappings();
        RSMapping part = unvisited.get(unvisited.size() - 1);
        assertEquals(0, BigDecimal.ONE.compareTo(part.getrQty()));
        assertEquals("PO-Q", part.getRequire().getString(PO));

        RSMapping empty = QuotaAllocationUtil.createRichEmptyRequire(env, parent, new BigDecimal(5), 6601L, true);
        assertEquals(empty, unvisited.get(unvisited.size() - 1));
        assertTrue(empty.isClearRequire());
        assertNull(empty.getChildMappings());
        assertEquals(6601L, empty.getRequire().getValue(SUPPLIER));

        // demands of M-P merged onto Sunday 01-18 are dated on the last workday before it
        Map<Long, List<RSMapping>> buckets = new HashMap<>();
        Date mergeDate = new Date(day("2026-01-18"));
        RSMapping product = map(8011L, "10");
        RSMapping other = map(8021L, "4");
        QuotaAllocationUtil.mergeCycleRsMapping(env, mergeDate, buckets, product, new HashMap<>());
        QuotaAllocationUtil.mergeCycleRsMapping(env, mergeDate, buckets, other, new HashMap<>());
        assertEquals(List.of(product), buckets.get(mergeDate.getTime()));
        assertEquals(0, new BigDecimal(14).compareTo(product.getrQty()));
        assertEquals(day("2026-01-16"), product.getRequire().getValue(RequireField.DATE.getName()));
        assertEquals(List.of(other), product.getChildMappings());
        assertFalse(other.isGenPlanOrder());
    }
}
