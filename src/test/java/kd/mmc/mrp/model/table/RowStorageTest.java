/*
 * Checks that a run's requirement, supply and BOM tables use the grid class set by the
 * MRP_DATA_STORAGE_TYPE parameter: MemoryGrid for MEM-ONLY, DiffZipMemoryGrid for MEM-COMPRESS and
 * RandomAccessGrid for MEM-DISK, with any other type rejected. Each test sets the type and
 * compression ratio through start before the run. The tests compare row contents across types and
 * check the row getters, updates to compressed rows, and whether edits through fetchRow reach the
 * stored row. rows reads each grid both by iteration and by index and asserts that the two agree.
 */
package kd.mmc.mrp.model.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.orm.MemoryStore;
import kd.mmc.mrp.MRPTestEnv;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.table.res.AbstractResModelDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;

/**
 * Row storage of a run's tables, chosen by the env's settings (the MRP app's parameters).
 */
class RowStorageTest extends MRPTestEnv {

    /**
     * Every requirement row here starts with demandbill in this column, as
     * compressionFollowsTheRatio relies on.
     */
    private static final String BILL_ENTITY = RequireField.BILL_ENTITY.getName();

    @Override
    protected String extraHostData() {
        // two rows per memory chunk, so the three demand rows span two chunks
        return "rowstorage-hostdata.json";
    }

    @Test
    void storageTypeFromEnvSettings() {
        // MEM-ONLY with the default ratio gives the reference rows that every other type must
        // reproduce.
        List<List<Object>> memRows = rows(start("MEM-ONLY", null).requireDatas());
        assertEquals(3, memRows.size());
        Map<String, Class<?>> grids = Map.of("MEM-ONLY", MemoryGrid.class, "MEM-COMPRESS", DiffZipMemoryGrid.class,
            "MEM-DISK", RandomAccessGrid.class);
        for (Map.Entry<String, Class<?>> e : grids.entrySet()) {
            // Ratio 0 for all types; compressionFollowsTheRatio shows that MEM-COMPRESS then
            // compresses 2 of the 3 rows.
            IMRPEnvProvider env = start(e.getKey(), 0);
            assertInstanceOf(e.getValue(), env.requireDatas().getSrcDatas().getDatas(), e.getKey());
            assertInstanceOf(e.getValue(), env.supplyDatas().getSrcDatas().getDatas(), e.getKey());
            assertEquals(memRows, rows(env.requireDatas()), e.getKey());
        }
        // BOM rows may be compressed whatever the storage type
        MemoryStore.get().section("params").getJSONObject("0MBBBZ1L5IAW").put("ENABLE_BOM_COMPRESS_STORAGE", true);
        // ENABLE_BOM_COMPRESS_STORAGE switches only the BOM table to DiffZipMemoryGrid; the
        // requirement table stays a MemoryGrid.
        IMRPEnvProvider env = start("MEM-ONLY", null);
        assertInstanceOf(DiffZipMemoryGrid.class, env.bomDatas().getSrcDatas().getDatas());
        assertInstanceOf(MemoryGrid.class, env.requireDatas().getSrcDatas().getDatas());
        assertEquals(1, env.bomDatas().size());
    }

    @Test
    void unknownStorageTypeStopsTheRun() {
        // start stores the parameter and then runs, so the exception is thrown by startRun with
        // this message.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> start("MEM-FAST", null));
        assertEquals("unknown storage type.", e.getMessage());
    }

    @Test
    void compressionFollowsTheRatio() {
        // The grid's toString reports its total and compressed row counts: ratio 100 leaves no row
        // compressed, while ratio 0 compresses 2 of 3.
        assertTrue(start("MEM-COMPRESS", 100).requireDatas().getSrcDatas().getDatas().toString().contains("压缩数据行：0，"));
        AbstractResModelDataTable req = start("MEM-COMPRESS", 0).requireDatas();
        GridData.Grid grid = req.getSrcDatas().getDatas();
        assertTrue(grid.toString().startsWith("数据压缩内存表格，总数据行：3，压缩数据行：2，"), grid.toString());
        List<List<Object>> before = rows(req);
        // a change to the source row leaves the rows compressed against it as they were
        req.updateValue(BILL_ENTITY, 0, "x");
        req.updateValue(BILL_ENTITY, 2, "y");
        assertEquals(Arrays.asList("x", "demandbill", "y"), column(req, BILL_ENTITY));
        // grid.get returns row 0's values; changing one element and passing the array to
        // grid.update stores it without changing row 2.
        Object[] row0 = grid.get(0);
        row0[req.getColIdx().get(BILL_ENTITY)] = "z";
        grid.update(0, row0);
        assertEquals(Arrays.asList("z", "demandbill", "y"), column(req, BILL_ENTITY));
        List<List<Object>> after = rows(req);
        // Setting the edited column back to demandbill in every row makes the snapshots equal, so
        // the edits touched no other cell.
        for (int i = 0; i < 3; i++) {
            after.get(i).set(req.getColIdx().get(BILL_ENTITY), "demandbill");
        }
        assertEquals(before, after);
    }

    @Test
    void inPlaceEditsKeptInMemoryOnly() {
        String qty = RequireField.QTY.getName();
        AbstractResModelDataTable mem = start("MEM-ONLY", null).requireDatas();
        // Under MEM-ONLY an update on the fetched row is seen by getValue; under MEM-DISK it is
        // not, and only the table's updateValue writes through.
        mem.fetchRow(0).update(qty, BigDecimal.ONE);
        assertEquals(BigDecimal.ONE, mem.getValue(qty, 0));

        AbstractResModelDataTable disk = start("MEM-DISK", null).requireDatas();
        Object old = disk.getValue(qty, 0);
        disk.fetchRow(0).update(qty, BigDecimal.ONE);
        assertEquals(old, disk.getValue(qty, 0));
        disk.updateValue(qty, 0, BigDecimal.TEN);
        assertEquals(BigDecimal.TEN, disk.getValue(qty, 0));
    }

    @Test
    void rowGettersAndMapView() {
        AbstractResModelDataTable req = start("MEM-ONLY", null).requireDatas();
        // rowOf looks the row up by entry id instead of assuming a position.
        RowData row = req.fetchRow(rowOf(req, 8011L));
        assertEquals(8011L, row.getLong(RequireField.BILLENTRYID.getName()));
        assertEquals("8001", row.getString(RequireField.BILLID.getName()));
        assertEquals(1, row.getInteger(RequireField.BILLENTRYSEQ.getName()));
        assertEquals(0, BigDecimal.TEN.compareTo(row.getBigDecimal(RequireField.QTY.getName())));
        // dates are kept as milliseconds
        assertEquals(Date.from(LocalDate.of(2026, 1, 15).atStartOfDay(ZoneId.systemDefault()).toInstant()),
            row.getDate(RequireField.DATE.getName()));
        // For an unknown column the getter gives null, and update adds no cell, since the values
        // array keeps the table's column count.
        assertNull(row.getLong("ENTRYENTITY.NOSUCH"));
        row.update("ENTRYENTITY.NOSUCH", 1L);
        assertEquals(req.getColIdx().size(), row.getValues().length);

        // The map is a read-only live view: a later row update shows in it, containsKey is false
        // for unknown names, and put throws.
        Map<String, Object> map = row.toMap();
        assertEquals("D-001", map.get("billnumber"));
        assertEquals("demandbill", map.get("bill_entity"));
        assertEquals(8001L, map.get("ENTRYENTITY.BILLID"));
        assertTrue(map.containsKey("demandqty"));
        assertFalse(map.containsKey("nosuch"));
        assertNull(map.get("nosuch"));
        row.update(RequireField.BILLNUMBER.getName(), "");
        assertEquals("", map.get("billnumber"));
        // An empty string read as a long gives 0.
        assertEquals(0L, row.getLong(RequireField.BILLNUMBER.getName()));
        assertThrows(UnsupportedOperationException.class, () -> map.put("billnumber", "D-9"));
    }

    @Test
    void tableWritesReachEveryStorage() {
        String plan = RequireField.__MATERIALPLAN__.name();
        String qty = SupplyField.QTY.getName();
        String occupied = SupplyField.__IS_OCCUPIED__.name();
        List<List<Object>> memRows = null;
        // Ratio 50 for each type; the first type's requirement rows are the reference for the
        // other two.
        for (String type : Arrays.asList("MEM-ONLY", "MEM-COMPRESS", "MEM-DISK")) {
            IMRPEnvProvider env = start(type, 50);
            // This fills the material-plan column, which the first pass checks holds three
            // distinct values.
            env.loadRequireMaterialExtProps();
            List<List<Object>> reqRows = rows(env.requireDatas());
            if (memRows == null) {
                memRows = reqRows;
                assertEquals(3, new java.util.HashSet<>(column(env.requireDatas(), plan)).size());
            }
            assertEquals(memRows, reqRows, type);
            SupplymentDataTable sup = env.supplyDatas();
            // lock marks row 0 as occupied and stores 2 as its requirement index, setValue writes
            // 99 as the quantity, and unlock clears only the occupied flag.
            sup.lock(Arrays.asList(0), 2);
            sup.setValue(qty, 99, 0);
            assertEquals(Arrays.asList(true, 2, 99), Arrays.asList(sup.getValue(occupied, 0),
                sup.getValue(SupplyField.__REQUIRE_IDX__.name(), 0), sup.getValue(qty, 0)), type);
            sup.unlock(Arrays.asList(0));
            assertEquals(false, sup.getValue(occupied, 0), type);
        }
    }

    /** Starts the run with the storage type and compression ratio (null: the default) set. */
    private static IMRPEnvProvider start(String storageType, Integer ratio) {
        // Both settings go into the in-memory params store before startRun so that the new run
        // reads them; a null ratio is stored as null.
        Map<String, Object> params = MemoryStore.get().section("params").getJSONObject("0MBBBZ1L5IAW");
        params.put("MRP_DATA_STORAGE_TYPE", storageType);
        params.put("DATATABLE_COMPRESS_RATIO", ratio);
        return startRun();
    }

    private static List<List<Object>> rows(AbstractResModelDataTable table) {
        List<List<Object>> rows = new ArrayList<>();
        for (Object[] row : table.getSrcDatas().getDatas()) {
            // Each row is copied into a new list so that later edits to the table cannot change
            // the snapshot.
            rows.add(new ArrayList<>(Arrays.asList(row)));
        }
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(rows.get(i), Arrays.asList(table.getSrcDatas().getDatas().get(i)));
        }
        return rows;
    }

    private static List<Object> column(AbstractResModelDataTable table, String col) {
        List<Object> values = new ArrayList<>();
        for (int i = 0; i < table.size(); i++) {
            values.add(table.getValue(col, i));
        }
        return values;
    }

    private static int rowOf(AbstractResModelDataTable table, long billEntryId) {
        // Autoboxing makes billEntryId a Long to match the stored entry ids; a missing id gives
        // -1.
        return column(table, RequireField.BILLENTRYID.getName()).indexOf(billEntryId);
    }
}
