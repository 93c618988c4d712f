/*
 * Checks the helpers the data-source form uses to validate a formula and to read its field
 * transfer. checkExpr and checkFunCall return lists of problems, and an empty list means the input
 * passed. getSrcMaterialField and isDependRequire read data-source records loaded by id through
 * ds(). A material left unmapped makes getSrcMaterialField throw instead of returning a value.
 */
package kd.mmc.mrp.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.MRPTestEnv;

/**
 * The checks the data-source form calls on a formula and on its data source's field transfer.
 */
class DataSourceCheckTest extends MRPTestEnv {

    @Override
    protected String extraHostData() {
        // Supplies the data-source records with ids 5001 to 5102 that ds() loads.
        return "dscheck-hostdata.json";
    }

    @Test
    void checkExprListsPathsTheEntityLacks() {
        List<String> missing = DataSourceUtil.checkExpr("demandbill.entryentity.qty * 2 + entryentity.materal.id"
            + " + org.numbr + entryentity.material.number + demandbill.billnum + billno.x + id", "demandbill");
        // Errors come back in the order they appear in the expression. Valid paths, such as a path
        // with the entity name in front or a plain id, are left out. "billno.x" is reported
        // because its last segment does not resolve.
        assertEquals(List.of("entryentity.materal", "org.numbr", "demandbill.billnum", "billno.x"), missing);
        assertEquals(List.of(), DataSourceUtil.checkExpr("entryentity.qty * entryentity.material.masterid", "demandbill"));
    }

    @Test
    void checkFunCallListsCallsThatDoNotResolve() {
        List<String> errors = DataSourceUtil.checkFunCall("round(entryentity.qty, 2) + foo(billno) + concat(bar(1), 'x')");
        // foo and bar are both caught even though bar is nested inside the known concat call, and
        // the round and concat calls pass.
        assertEquals(List.of("Function foo is not supported.", "Function bar is not supported."), errors);
        assertEquals(List.of(), DataSourceUtil.checkFunCall("abs(entryentity.qty) * 2"));
    }

    @Test
    void srcMaterialFieldFromSourceFieldOrFormula() {
        // source field, matched whatever the case
        assertEquals("entryentity.material.masterid", DataSourceUtil.getSrcMaterialField(ds(5001), "ENTRYENTITY.MATERIAL"));
        // Record 5003 maps the field to a header material, so its result has no entryentity
        // prefix.
        assertEquals("material.masterid", DataSourceUtil.getSrcMaterialField(ds(5003), "entryentity.material"));
        // formula, with the source bill prefix taken off
        assertEquals("entryentity.material.masterid", DataSourceUtil.getSrcMaterialField(ds(5101), "entryentity.material"));
        // a field the transfer does not map
        assertEquals("", DataSourceUtil.getSrcMaterialField(ds(5001), "entryentity.product"));
    }

    @Test
    void materialMappedToNothingIsAnError() {
        KDBizException e = assertThrows(KDBizException.class,
            () -> DataSourceUtil.getSrcMaterialField(ds(5102), "entryentity.material"));
        // The message names the data source and its transfer setting, each by name and id,
        // followed by the unset field.
        assertEquals("数据源“bad mapping, id: 5102”的取数设置“unset material, id: 3102”字段“entryentity.material”未设置。",
            e.getMessage());
    }

    @Test
    void dependRequireNeedsProductSupplyBillAndTrueCondition() {
        assertTrue(DataSourceUtil.isDependRequire(ds(5101)));
        // condition 'false'
        assertFalse(DataSourceUtil.isDependRequire(ds(5102)));
        // no product, supply bill or condition mapped
        assertFalse(DataSourceUtil.isDependRequire(ds(5001)));
    }

    private static DynamicObject ds(long id) {
        // Each call loads the record again from storage by id.
        return BusinessDataServiceHelper.loadSingle(id, "mrp_resource_dataconfig");
    }
}
