/*
 * Tests FlexFieldDataTable, which narrows a demand's candidate supply rows and BOM rows by the
 * demand's flex values. Setup puts the flex column into transfers 3001 and 3002 and makes PRODUCT
 * use auxiliary properties. Each test builds a table from a run and calls loadFlexValues and
 * loadFlexDatasByBOM, in either order, before findSupplys, findBOM or appendBOMCacheKey. Flex
 * values are read from the run cache "flexvalues" before the flex table, so a value seeded there
 * overrides the stored one.
 */
package kd.mmc.mrp.model.table.res;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.table.RowData;

/**
 * Flex values (t_bd_flexauxpropdata): 701 red L, 702 blue L, 703 red S, 704 green L; for M-P only the
 * colour affects planning. Demands 8031-8033 carry 701, 702, 704; supplies 8521, 8522 carry 701, 703.
 */
class FlexFieldTest extends BomTestBase {

    @BeforeEach
    void flexData() {
        // Each transfer gets the flex column, so the rows the run loads carry their flex value id.
        map(3001L, "materialflexprops", "entryentity.flex");
        map(3002L, "materialflexprops", "entryentity.flex");
        DynamicObject material = BusinessDataServiceHelper.loadSingle(PRODUCT, "bd_material");
        material.set("isuseauxpty", true);
        DynamicObjectCollection props = material.getDynamicObjectCollection("auxptyentry");
        // Each pair is {auxiliary property id, 1 if it affects planning}: 2201 affects planning
        // and 2202 does not.
        for (long[] prop : new long[][] {{2201L, 1}, {2202L, 0}}) {
            DynamicObject line = props.addNew();
            line.set("auxpty", BusinessDataServiceHelper.loadSingle(prop[0], "bd_auxproperty"));
            line.set("isaffectplan", prop[1] == 1);
        }
        SaveServiceHelper.save(new DynamicObject[] {material});
    }

    @Test
    void suppliesMatchOnPlanningFields() {
        IMRPEnvProvider env = startRun();
        List<Integer> supplys = List.of(supply(env, 8521L), supply(env, 8522L), supply(env, 8511L));
        // before the material's settings are published nothing is filtered
        assertSame(supplys, new FlexFieldDataTable(env, true).findSupplys(require(env, 8031L), supplys));
        FlexFieldDataTable flex = new FlexFieldDataTable(env, true);
        flex.loadFlexValues();
        flex.loadFlexDatasByBOM();
        // The red demand (701) matches 701 and also 703 (red S), because size does not affect
        // planning for this material.
        assertEquals(List.of(supply(env, 8521L), supply(env, 8522L)), flex.findSupplys(require(env, 8031L), supplys));
        // The blue demand matches neither red supply.
        assertEquals(List.of(), flex.findSupplys(require(env, 8032L), supplys));
        // loadFlexValues stores each value in the run cache as JSON, keyed by the flex id as a
        // string.
        assertEquals("{\"color\":\"red\",\"size\":\"S\"}",
            MRPCacheManager.getDStore(env.getMRPContextId()).mapGet("flexvalues", "703"));
        StringBuilder key = new StringBuilder();
        flex.appendBOMCacheKey(require(env, 8031L), key);
        // Only the planning property's name, color, goes into the BOM cache key.
        assertEquals("color", key.toString());
    }

    @Test
    void runCacheBeforeFlexTable() {
        IMRPEnvProvider env = startRun();
        // The cache is seeded before the table loads, so 702 reads as red here.
        MRPCacheManager.getDStore(env.getMRPContextId()).mapMSet("flexvalues", Map.of("702", "{\"color\":\"red\"}"));
        FlexFieldDataTable flex = new FlexFieldDataTable(env, true);
        flex.loadFlexValues();
        flex.loadFlexDatasByBOM();
        // The blue demand 8032 now matches red supply 8521, because the cached value was used in
        // place of the flex table's.
        assertEquals(List.of(supply(env, 8521L)), flex.findSupplys(require(env, 8032L), List.of(supply(env, 8521L))));
    }

    @Test
    void bomsMatchStrictly() {
        IMRPEnvProvider env = startRun();
        BOMStructDataTable bom = env.bomDatas();
        List<Integer> boms = bom.getCol(BOMField.MATERIAL.getName()).get(PRODUCT);
        FlexFieldDataTable flex = new FlexFieldDataTable(env, true);
        flex.loadFlexDatasByBOM();
        // The two loads run in the opposite order from suppliesMatchOnPlanningFields.
        flex.loadFlexValues();
        // BOM-P3 (701) for red, BOM-P2 (702) for blue, BOM-P (none) for neither
        assertEquals(List.of(entryRow(bom, 9141L), entryRow(bom, 9142L)), flex.findBOM(require(env, 8031L), boms));
        assertEquals(List.of(entryRow(bom, 9131L)), flex.findBOM(require(env, 8032L), boms));
        assertEquals(List.of(), flex.findBOM(require(env, 8033L), boms));
    }

    @Test
    void bomsMatchLooselyForThePlanOrg() {
        // the plan org O2 does not match strictly
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(6001L, "mrp_planscheme");
        // The plan org is set to ORG2 and saved before startRun.
        plan.set("planorg", BusinessDataServiceHelper.loadSingle(ORG2, "bos_org"));
        SaveServiceHelper.save(new DynamicObject[] {plan});
        IMRPEnvProvider env = startRun();
        List<Integer> boms = env.bomDatas().getCol(BOMField.MATERIAL.getName()).get(PRODUCT);
        FlexFieldDataTable flex = new FlexFieldDataTable(env, true);
        flex.loadFlexDatasByBOM();
        flex.loadFlexValues();
        RowData green = require(env, 8033L);
        // Under loose matching the green demand, which matches no BOM, keeps the whole candidate
        // list. The blue demand below is still narrowed to 9131.
        assertEquals(boms, flex.findBOM(green, boms));
        assertEquals(List.of(entryRow(env.bomDatas(), 9131L)), flex.findBOM(require(env, 8032L), boms));
    }

    /**
     * Row index of the supply with this bill entry id, or -1.
     */
    private static int supply(IMRPEnvProvider env, long billEntryId) {
        return row(env.supplyDatas(), SupplyField.BILLENTRYID.getName(), billEntryId);
    }
}
