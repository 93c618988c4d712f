package kd.mmc.mrp.integrate.entity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.MRPTestEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.entity.CacheDatas.MftVersionQueryParam;

class CacheDatasTest extends MRPTestEnv {

    @Override
    protected String extraHostData() {
        return "lookups-hostdata.json";
    }

    @Test
    void orgsAndUnitPrecision() {
        IMRPEnvProvider env = startRun();
        assertArrayEquals(new String[] {"O2", "Plant Two"}, env.getOrgById("1002"));
        assertArrayEquals(new String[] {"", ""}, env.getOrgById("null"));
        // unit KG: precision 2, rounding 4; no unit: 4 and 1; an unknown one reads as a new unit, precision 0
        assertEquals(Map.of(1, "2", 2, "4"), env.getUnit(2601L));
        assertEquals(Map.of(1, "2", 2, "4"), env.getUnit(2601L));
        // plan tags: a tag that is gone reads blank, and keeps doing so
        assertArrayEquals(new String[] {"T1", "Rush"}, env.getPlanTagInfo("2701"));
        assertArrayEquals(new String[] {"", ""}, env.getPlanTagInfo("2799"));
        assertArrayEquals(new String[] {"", ""}, env.getPlanTagInfo("2799"));
        assertEquals(Map.of(1, "4", 2, "1"), env.getUnit(null));
        assertEquals(Map.of(1, "0", 2, "1"), env.getUnit(2699L));
    }

    @Test
    void purchaseOrgOfSupplyOrg() {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(ORG1, "bos_org");
        org.set("fispurchase", true);
        SaveServiceHelper.save(new DynamicObject[] {org});
        CacheDatas cache = startRun().getService(CacheDatas.class);
        // O1 purchases itself; O2's default purchasing relation wins over the first one
        assertEquals(ORG1, cache.getPurOrgBySupplyOrg(ORG1));
        assertEquals(ORG1, cache.getPurOrgBySupplyOrg(ORG2));
        // O3 relates to O2 in another view only
        assertEquals(0L, cache.getPurOrgBySupplyOrg(1003L));
    }

    @Test
    void planScopeOfWarehouses() {
        CacheDatas cache = startRun().getService(CacheDatas.class);
        assertEquals(41L, cache.getPlanScope4orgAndWarehouse(ORG1, 33L));
        // scope 42 is not in effect; O2 has no scope; no warehouse, no scope
        assertEquals(0L, cache.getPlanScope4orgAndWarehouse(ORG1, 32L));
        assertEquals(0L, cache.getPlanScope4orgAndWarehouse(ORG2, 31L));
        assertEquals(0L, cache.getPlanScope4orgAndWarehouse(ORG1, 0L));
        // of scope 41's warehouses, 31 (inventory org O1) is the in-warehouse
        assertArrayEquals(new Long[] {31L, ORG1}, cache.getInWarehouse4orgAndPlanScope(ORG1, 41L));
        assertArrayEquals(new Long[] {0L, 0L}, cache.getInWarehouse4orgAndPlanScope(ORG1, 42L));
        assertTrue(cache.isValidPlanScopeByOrg(ORG1, 41L));
        assertFalse(cache.isValidPlanScopeByOrg(ORG1, 42L));
        assertFalse(cache.isValidPlanScopeByOrg(ORG2, 41L));
    }

    @Test
    void manufacturingInfoAndVersion() {
        CacheDatas cache = startRun().getService(CacheDatas.class);
        assertArrayEquals(new Object[] {ORG2, 31L, 51L, ORG1, 33L, 52L, "B", 2901L, ORG1, true},
            cache.getMftData4OrgAndMaterial(ORG1, PRODUCT));
        // M-C's manufacturing info is not approved
        assertArrayEquals(new Object[10], cache.getMftData4OrgAndMaterial(ORG1, COMPONENT));

        MftVersionQueryParam param = new MftVersionQueryParam(ORG1, PRODUCT);
        assertArrayEquals(new Long[] {ORG1, 31L, 51L, 2952L, 62L, 9001L},
            cache.getMftVersion4orgAndMftInfo(param, Date.valueOf("2026-01-15").getTime(), BigDecimal.TEN));
        // the version in effect on an earlier BOM date
        assertArrayEquals(new Long[] {ORG2, 32L, 53L, 2951L, 61L, 9001L},
            cache.getMftVersion4orgAndMftInfo(param, Date.valueOf("2025-06-01").getTime(), BigDecimal.TEN));
        assertArrayEquals(new Long[6], cache.getMftVersion4orgAndMftInfo(new MftVersionQueryParam(ORG2, PRODUCT),
            Date.valueOf("2026-01-15").getTime(), BigDecimal.TEN));
    }
}
