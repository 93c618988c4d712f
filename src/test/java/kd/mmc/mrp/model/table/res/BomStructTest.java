/*
 * Tests how a planning run builds BOMStructDataTable from the BOM host data and how it answers
 * queries: low-level codes, replace groups, BOM search and BOM sharing. It also checks the errors
 * for a BOM cycle and for replace materials on different levels, the replace structures of a plan,
 * dependent groups from flex metrics, and rebuilding a table from raw rows. Each test gets its
 * table from a fresh startRun(). Tests that need other data first save entities with
 * SaveServiceHelper, so the run loads the changed records.
 */
package kd.mmc.mrp.model.table.res;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.utils.MRPUtil;

class BomStructTest extends BomTestBase {

    @Test
    void lowLevelCodesAndReplaceGroups() {
        // The low-level codes are computed by refreshLLC before getLLC or any replace-group query
        // reads them.
        BOMStructDataTable bom = startRun().bomDatas();
        bom.refreshLLC(true, null);
        // getLLC gives one set of material ids per level, top level first. With grouping on
        // (true), REPL and OPTION share COMPONENT's level because they are in its replace group.
        assertEquals(List.of(ids(PRODUCT, PRODUCT2), ids(COMPONENT, REPL, OPTION), ids(SUB)), bom.getLLC());
        // the materials of replace plan 71 form one group
        assertTrue(bom.isInReplaceGroup(String.valueOf(REPL)));
        // The sent flag stays false until a group lookup tags it.
        assertFalse(bom.isSendedByReplaceGroup(String.valueOf(OPTION)));
        // Asking by COMPONENT returns the whole group and tags every member as sent, which is why
        // OPTION reads true on the next line.
        assertEquals(ids(COMPONENT, REPL, OPTION), bom.getReplaceGroupAndTagSended(String.valueOf(COMPONENT)));
        assertTrue(bom.isSendedByReplaceGroup(String.valueOf(OPTION)));
        // only the selected material and what lies below it
        bom.refreshLLC(false, List.of(String.valueOf(COMPONENT)));
        // With grouping off, REPL and OPTION no longer follow COMPONENT, so only COMPONENT and the
        // level below it remain.
        assertEquals(List.of(ids(COMPONENT), ids(SUB)), bom.getLLC());
        // the plan does not replace: no replace structures
        bom.initReplaceInfo(false);
        assertTrue(bom.getMainMaterialGroup().isEmpty());
    }

    @Test
    void bomCycleEndsInBizException() {
        // Making SUB's BOM contain PRODUCT closes a loop, because PRODUCT's BOM already leads down
        // to SUB.
        saveBom(9191L, SUB, PRODUCT);
        BOMStructDataTable bom = startRun().bomDatas();
        MRPBizException e = assertThrows(MRPBizException.class, () -> bom.refreshLLC(false, null));
        // The expected text is the error template formatted with an empty argument.
        assertEquals(String.format(Errors.getBomCycleError().getMessage(), ""), e.getMessage());
    }

    @Test
    void replaceMaterialsOnDifferentLevels() {
        // M-C, in one group with M-R and M-X, becomes a component of M-R; every pair is checked
        saveBom(9192L, REPL, COMPONENT);
        BOMStructDataTable bom = startRun().bomDatas();
        // Without grouping, placing COMPONENT under REPL only adds a level, so this call succeeds.
        // Only the grouped call below fails, because members of one group now sit on different
        // levels.
        bom.refreshLLC(false, null);
        MRPBizException e = assertThrows(MRPBizException.class, () -> bom.refreshLLC(true, null));
        assertEquals(String.format(Errors.getMaterialReplaceError().getMessage(), ""), e.getMessage());
    }

    @Test
    void searchBomByOrgVersionAndSuperBom() {
        IMRPEnvProvider env = startRun();
        BOMStructDataTable bom = env.bomDatas();
        // no configured codes: the super BOM rows join the table unchanged
        List<Integer> boms = bom.getCol(BOMField.MATERIAL.getName()).get(PRODUCT);
        assertEquals(7, boms.size());
        // searchBOM returns a row index and not a BOM id, so the expected value is looked up with
        // entryRow.
        assertEquals(entryRow(bom, 9131L), bom.searchBOM(boms, require(env, 8021L)));
        // same org: the BOM with a version before the one without, the by-product row never
        assertEquals(entryRow(bom, 9141L), bom.searchBOM(boms, require(env, 8011L)));
        // When given only these two candidates, 9011 is returned ahead of 9151.
        assertEquals(entryRow(bom, 9011L),
            bom.searchBOM(List.of(entryRow(bom, 9151L), entryRow(bom, 9011L)), require(env, 8011L)));
        // A lone 9151 is still returned, which shows that the choice on the line above is a
        // preference and not a filter.
        assertEquals(entryRow(bom, 9151L), bom.searchBOM(List.of(entryRow(bom, 9151L)), require(env, 8011L)));
        // -1 means no usable row, even though the candidate list is not empty.
        assertEquals(-1, bom.searchBOM(List.of(entryRow(bom, 9142L)), require(env, 8011L)));
    }

    @Test
    void replaceStructsPerBomAndPlan() {
        // Replacement is switched on in the plan and saved before startRun, so the run reads the
        // flag.
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(6001L, "mrp_planscheme");
        plan.set("isreplace", true);
        SaveServiceHelper.save(new DynamicObject[] {plan});
        BOMStructDataTable bom = startRun().bomDatas();
        bom.initReplaceInfo(true);
        // Keys are built by getReplaceKey from the BOM id and the replace plan id as strings. Only
        // BOM 9102 with plan 71 yields a structure.
        assertEquals(Set.of(MRPRuntimeConsts.getReplaceKey("9102", "71")), bom.getMainMaterialGroup().keySet());
        // priority 2's main material is itself a replacement
        ReplaceStruct struct = bom.getMainMaterialGroup().get(MRPRuntimeConsts.getReplaceKey("9102", "71"));
        // Only one entry is counted as a replacement of the main material.
        assertEquals(1, struct.getReplaceMs().size());
    }

    @Test
    void bomSharingByControlStrategy() {
        BOMStructDataTable bom = startRun().bomDatas();
        // strategy 5: shared with every org
        assertTrue(bom.isUsableBom(9001L, ORG1));
        assertTrue(bom.isUsableBom(9001L, ORG2));
        // strategies 1, 2 and 6, resolved by the run's BOM step
        assertTrue(bom.isUsableBom(9103L, ORG2));
        // The same BOM is usable by one org and not by the other, so sharing is decided per BOM
        // and org.
        assertFalse(bom.isUsableBom(9103L, ORG1));
        assertTrue(bom.isUsableBom(9102L, ORG1));
    }

    @Test
    void dependentReplaceGroupsFromFlexMetrics() {
        IMRPEnvProvider env = startRun();
        BOMStructDataTable bom = env.bomDatas();
        bom.refreshLLC(true, null);
        // The flex numbers are added to the RequireDataModel service before
        // initDependentReqStruct, which reads them from the env.
        env.<RequireDataModel>getService(RequireDataModel.class).getMaterialFlexNos().addAll(List.of("FM-1", "FM-2"));
        bom.initDependentReqStruct(env);
        // PRODUCT2 and SUB form a group through the flex metrics. isDependReplaceGroup separates
        // such groups from the replace-plan group that COMPONENT belongs to.
        assertEquals(ids(SUB, PRODUCT2), bom.getReplaceGroupAndTagSended(String.valueOf(PRODUCT2)));
        assertTrue(bom.isDependReplaceGroup(String.valueOf(SUB)));
        assertFalse(bom.isDependReplaceGroup(String.valueOf(COMPONENT)));
        // FM-2 does not map material to material
        assertFalse(bom.isInReplaceGroup(String.valueOf(PRODUCT)));
    }

    @Test
    void restoreRowsAndZipRows() {
        IMRPEnvProvider env = startRun();
        BOMStructDataTable bom = env.bomDatas();
        // The restored table is built with three named columns and the original's LLC metrics.
        // getCol is later read on material, child material and entry id.
        BOMStructDataTable restored = new BOMStructDataTable(env, new HashSet<>(Arrays.asList(BOMField.MATERIAL.getName(),
            BOMField.CHILDMATERIAL.getName(), BOMField.ENTRYID.getName())), bom.getLLCMetrics());
        // Sharing the column index lets rows copied from bom be read by the same positions.
        restored.setColIdx(bom.getColIdx());
        List<Object[]> rows = new ArrayList<>();
        for (int i = 0; i < bom.size(); i++) {
            // Each value array is cloned, so the restored table holds separate arrays from the
            // fetched rows.
            rows.add(bom.fetchRow(i).getValues().clone());
        }
        int orig = entryRow(bom, 9111L);
        // The first value is the index of entry 9111's row. The assertions show that restoreDatas
        // makes this row a zip row of that original row, with its own entry id 9119 and child
        // REPL.
        rows.add(new Object[] {orig, 0L, 1, 1, 4, REPL, null, 0L, 9101L, 0L, COMPONENT, 9119L});
        restored.restoreDatas(rows);
        int zip = rows.size() - 1;
        assertTrue(restored.isZipRow(zip));
        assertEquals(List.of(zip), restored.getCol(BOMField.ENTRYID.getName()).get(9119L));
        assertTrue(restored.getCol(BOMField.CHILDMATERIAL.getName()).get(REPL).contains(zip));
        // BOMNUMBER is not in the extra row, yet it reads BOM-C, the value of the original row.
        assertEquals("BOM-C", restored.getValue(BOMField.BOMNUMBER.getName(), zip));
        restored.updateValue(BOMField.CHILDQTY.getName(), zip, 7);
        restored.updateValue(BOMField.PLANTAG.getName(), zip, 5L);
        // Updates to the zip row are read back from the zip row itself.
        assertEquals(7, restored.fetchRow(zip).getValue(BOMField.CHILDQTY.getName()));
        assertEquals(5L, restored.fetchRow(zip).getValue(BOMField.PLANTAG.getName()));
        // The original row keeps child SUB and quantity 3, the M-C = 3 M-S line of BOM-C.
        assertEquals(SUB, longValue(restored, BOMField.CHILDMATERIAL, orig));
        assertEquals(0, MRPUtil.toBigDecimal(restored.getValue(BOMField.CHILDQTY.getName(), orig)).compareTo(MRPUtil.toBigDecimal(3)));
        // sharing rebuilt, the batch strategies included
        assertTrue(restored.isUsableBom(9103L, ORG2));
        assertTrue(restored.isUsableBom(9001L, ORG1));
    }

    /**
     * The table keys materials by string id, so expected sets are built from String.valueOf.
     */
    private static Set<String> ids(long... ids) {
        Set<String> set = new HashSet<>();
        for (long id : ids) {
            set.add(String.valueOf(id));
        }
        return set;
    }

    /**
     * Saves a BOM of org ORG1 with control strategy "5" and a single entry whose id is id + 1. The
     * entry has quantity 1 with ratio 1/1 and the given component.
     */
    private static void saveBom(long id, long material, long component) {
        DynamicObject bom = BusinessDataServiceHelper.newDynamicObject("bom");
        bom.set("id", id);
        bom.set("number", "BOM-" + id);
        bom.set("createorg", ORG1);
        bom.set("ctrlstrategy", "5");
        bom.set("material", material);
        DynamicObject line = bom.getDynamicObjectCollection("entryentity").addNew();
        line.set("id", id + 1);
        line.set("seq", 1);
        line.set("component", component);
        line.set("qty", 1);
        line.set("qtynumerator", 1);
        line.set("qtydenominator", 1);
        SaveServiceHelper.save(new DynamicObject[] {bom});
    }
}
