/*
 * Checks how a run chooses and applies its extension plugins. A data resolver or match resolver
 * named on require model 4001 wins over the plugins registered in the host data. Without one, the
 * first registered plugin is used, and a named class that cannot be loaded stops the run. The
 * nested classes are the plugin classes the run loads by name. Resolver records each table type it
 * is asked to date-check in a static set shared by all tests, so a test that reads the set empties
 * it first.
 */
package kd.mmc.mrp.integrate.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.MRPTestEnv;
import kd.mmc.mrp.framework.IMRPDataMatchPlugin;
import kd.mmc.mrp.framework.IMRPDataSourceResolver;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.AbstractResModelDataTable;
import kd.mmc.mrp.utils.ExtPluginUtil;
import kd.sdk.mmc.mrp.extpoint.IMRPMaterialPlanPlugin;

class ExtPluginTest extends MRPTestEnv {

    /** table types isValidDate was asked for */
    static final Set<Integer> DATE_CHECK_TYPES = new TreeSet<>();

    @Override
    protected String extraHostData() {
        return "extplugin-hostdata.json";
    }

    @Test
    void registeredResolverHooksApplyWhileFetching() {
        // The set is static, so it is emptied here to hold only this run's types.
        DATE_CHECK_TYPES.clear();
        // Points the require model at algo registration 4901, which the next assertion shows
        // resolves to Resolver.
        registerOnRequireModel("dataresolver", 4901L);
        IMRPEnvProvider env = startRun();
        assertInstanceOf(Resolver.class, env.getDataSourceResolver());
        // 8021 (qty 4) fails the algo filter, 8012 isValidRowData, 8032 isValidDate
        assertEquals("[8011, 8031]", column(env.requireDatas(), RequireField.BILLENTRYID.getName()).toString());
        // S-001's line split in two halves
        AbstractResModelDataTable sup = env.supplyDatas();
        // The one S-001 line of quantity 8 comes back as two rows of 4 each, because splitRowData
        // halves rows of data source 5002.
        assertEquals(2, sup.size());
        for (int i = 0; i < 2; i++) {
            assertEquals(8511L, sup.getValue(SupplyField.BILLENTRYID.getName(), i));
            assertEquals(0, new BigDecimal(4).compareTo((BigDecimal) sup.getValue(SupplyField.QTY.getName(), i)));
        }
        // The date check is asked for types 0, 1 and 2, but only type 0 drops a row (8032).
        assertEquals(Set.of(0, 1, 2), DATE_CHECK_TYPES);
    }

    @Test
    void withoutRegistryTheFirstPluginIsUsed() {
        IMRPEnvProvider env = startRun();
        // With nothing named on the model, the data resolver is the registered extension plugin.
        assertInstanceOf(ProxyResolver.class, env.getDataSourceResolver());
        assertInstanceOf(FirstMatch.class, env.getMatchResolver());
        // the proxy keeps every row and gives no filter
        assertEquals("[8011, 8012, 8021, 8031, 8032]", column(env.requireDatas(), RequireField.BILLENTRYID.getName()).toString());
    }

    @Test
    void registryWinsOverPlugins() {
        // Naming 4902 on the model makes RegisteredMatch the match resolver, although FirstMatch
        // is registered as a plugin.
        registerOnRequireModel("matchresolver", 4902L);
        IMRPEnvProvider env = startRun();
        IMRPDataMatchPlugin match = env.getMatchResolver();
        assertInstanceOf(RegisteredMatch.class, match);
        // A second call returns the same instance, so the env keeps the resolver it built.
        assertSame(match, env.getMatchResolver());
    }

    @Test
    void proxyPluginFallsBackToDefault() {
        IMRPDataMatchPlugin fallback = new FirstMatch();
        // getProxyPlugin returns the given fallback itself when nothing is registered under the
        // extension point name.
        assertSame(fallback, ExtPluginUtil.getProxyPlugin(fallback, IMRPDataMatchPlugin.class, "MRP_NO_SUCH_EXT", null));
        // Under MRP_DATAMATCH_EXT it returns an instance of FirstMatch, the first registered
        // plugin.
        assertInstanceOf(FirstMatch.class, ExtPluginUtil.getProxyPlugin(fallback, IMRPDataMatchPlugin.class, "MRP_DATAMATCH_EXT", null));
    }

    @Test
    void materialPlanFieldsOfAPluginJoinOnce() {
        // Two runs each load PlanFields' field, yet the static mpFieldList holds "number" only
        // once, because the query already has that field.
        startRun().loadRequireMaterialExtProps();
        startRun().loadRequireMaterialExtProps();
        assertEquals(1, Collections.frequency(MtPlanInfoModel.mpFieldList, "number"));
    }

    @Test
    void registeredClassThatCannotBeLoaded() {
        registerOnRequireModel("dataresolver", 4903L);
        // A registered class name that cannot be loaded stops startRun with a KDBizException
        // carrying that code.
        KDBizException e = assertThrows(KDBizException.class, MRPTestEnv::startRun);
        assertEquals("FAILED_TO_INIT_DATA_RESOLVER_PLUGIN", e.getMessage());
        // The loading failure is kept as the cause, a ClassNotFoundException.
        assertInstanceOf(ClassNotFoundException.class, e.getCause());
    }

    /**
     * Sets one field of require model 4001 to an algo registration id and saves it, so the next
     * startRun reads it.
     */
    private static void registerOnRequireModel(String field, long algoId) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(4001L, "mrp_resourceregister_cf");
        model.set(field, algoId);
        SaveServiceHelper.save(new DynamicObject[] {model});
    }

    private static List<Object> column(AbstractResModelDataTable table, String col) {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < table.size(); i++) {
            values.add(table.getValue(col, i));
        }
        // Sorted in natural order, so the assertions do not depend on the order in which rows were
        // fetched or split.
        values.sort(null);
        return values;
    }

    /** Registered in mrp_algoregister: filters, drops, splits and date-checks rows. */
    public static class Resolver implements IMRPDataSourceResolver {

        @Override
        public boolean isValidRowData(String resId, String resNumber, Row row) {
            // Keeps every row of other data sources; in DS-DEMAND it drops only the row whose bill
            // entry is 8012.
            return !"DS-DEMAND".equals(resNumber) || !Long.valueOf(8012L).equals(row.get("entryentity.billentryid"));
        }

        @Override
        public String getAlgoFilterStr(String resId, String resNumber) {
            // Only DS-DEMAND gets an algo filter, which keeps out 8021 with quantity 4; null means
            // no filter for the others.
            return "DS-DEMAND".equals(resNumber) ? "entryentity.qty >= 5" : null;
        }

        @Override
        public List<Object[]> splitRowData(IMRPEnvProvider ctx, String resId, Map<String, Integer> colIdx, Object[] rowData) {
            Integer qtyIdx = colIdx.get(SupplyField.QTY.getName());
            // Only rows of data source 5002 that have a quantity column are split; all other rows
            // go through the interface default.
            if (!"5002".equals(resId) || qtyIdx == null) {
                return IMRPDataSourceResolver.super.splitRowData(ctx, resId, colIdx, rowData);
            }
            // Cloning leaves rowData itself unchanged, and the second clone makes the two result
            // rows separate arrays.
            Object[] half = rowData.clone();
            // 8 becomes 4; dividing by 2 always has an exact decimal result, so divide needs no
            // rounding mode.
            half[qtyIdx] = ((BigDecimal) rowData[qtyIdx]).divide(new BigDecimal(2));
            return List.of(half, half.clone());
        }

        @Override
        public boolean isValidDate(IMRPEnvProvider ctx, Map<String, Integer> colIdx, Object[] rowData, String modelId,
            String resDataId, int type) {
            // Records the type before deciding, so every type asked is seen, including those that
            // pass.
            DATE_CHECK_TYPES.add(type);
            // Only type 0 can reject a row, and only bill entry 8032; every other type returns
            // true.
            return type != 0 || !Long.valueOf(8032L).equals(rowData[colIdx.get(RequireField.BILLENTRYID.getName())]);
        }
    }

    /** Registered as extension plugin: the interface's defaults, no filter. */
    public static class ProxyResolver implements IMRPDataSourceResolver {

        @Override
        public boolean isValidRowData(String resId, String resNumber, Row row) {
            // Accepts every row, so a run with this resolver keeps all demand lines.
            return true;
        }

        @Override
        public String getAlgoFilterStr(String resId, String resNumber) {
            return null;
        }
    }

    /**
     * Returns the given supply and BOM index lists unchanged.
     */
    public static class FirstMatch implements IMRPDataMatchPlugin {

        @Override
        public List<Integer> resolveSupplys(IMRPEnvProvider ctx, RowData data, List<Integer> supplyIndexs) {
            return supplyIndexs;
        }

        @Override
        public List<Integer> resolveBoms(IMRPEnvProvider ctx, RowData rowdata, List<Integer> bomIndexs) {
            return bomIndexs;
        }
    }

    /**
     * Adds nothing to FirstMatch and differs from it only by class.
     */
    public static class SecondMatch extends FirstMatch {
    }

    /** Asks for a material plan field the query has already. */
    public static class PlanFields implements IMRPMaterialPlanPlugin {

        @Override
        public String getMaterialPlanExtQueryField() {
            // Names a field the material plan query already has, which the single-entry check on
            // mpFieldList relies on.
            return "number";
        }
    }

    /**
     * Behaves as FirstMatch, but as its own class, so the registered match can be told apart by
     * type.
     */
    public static class RegisteredMatch extends FirstMatch {
    }
}
