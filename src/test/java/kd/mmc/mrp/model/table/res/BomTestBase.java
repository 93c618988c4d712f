package kd.mmc.mrp.model.table.res;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.MRPTestEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * The BOM, flex and configured-code data of bom-hostdata.json: BOM-C (M-C = 3 M-S), BOM-Q (M-Q of M-C
 * with the replacements M-R and M-X, plan 71), BOM-P2 (org O2, version 1), BOM-P3 (version 2, by-product
 * M-X), the super BOM BOM-SUPER and the configured codes CFG-1..3.
 */
abstract class BomTestBase extends MRPTestEnv {

    static final long SUB = 2003L, REPL = 2004L, PRODUCT2 = 2005L, OPTION = 2006L;

    @Override
    protected String extraHostData() {
        return "bom-hostdata.json";
    }

    @BeforeEach
    void mapBomFields() {
        map(3003L, "bomversion", "version", "issuperbom", "issuperbom", "materialflexprops", "flex",
            "entryreplaceplan", "entryentity.replaceplan", "entryisreplaceplanmm", "entryentity.ismain",
            "entryisreplace", "entryentity.isreplace", "entrypriority", "entryentity.priority",
            "replacestra", "entryentity.replacestra", "coptype", "entryentity.coptype");
    }

    /** Adds field mappings (destination under entryentity, source) to a bill field transfer. */
    static void map(long transferId, String... destSrc) {
        DynamicObject transfer = BusinessDataServiceHelper.loadSingle(transferId, "mrp_billfieldtransfer");
        DynamicObjectCollection lines = transfer.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < destSrc.length; i += 2) {
            DynamicObject line = lines.addNew();
            line.set("destfieldflag", "entryentity." + destSrc[i]);
            line.set("sourcefieldflag", destSrc[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {transfer});
    }

    /** The row of a BOM entry id. */
    static int entryRow(BOMStructDataTable bom, long entryId) {
        return row(bom, BOMField.ENTRYID.getName(), entryId);
    }

    /** The requirement row of a demand bill entry. */
    static RowData require(IMRPEnvProvider env, long billEntryId) {
        return env.requireDatas().fetchRow(row(env.requireDatas(), RequireField.BILLENTRYID.getName(), billEntryId));
    }

    /** The first row whose column holds the id. */
    static int row(AbstractResModelDataTable table, String col, long id) {
        for (int i = 0; i < table.size(); i++) {
            if (MRPUtil.convert(table.getValue(col, i), 0L) == id) {
                return i;
            }
        }
        return -1;
    }

    static long longValue(BOMStructDataTable bom, BOMField col, int row) {
        return MRPUtil.convert(bom.getValue(col.getName(), row), 0L);
    }
}
