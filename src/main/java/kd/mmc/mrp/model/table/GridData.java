/*
 * Picks one row store from a storage-type string, given directly or read from the environment
 * configuration, and exposes it through getDatas. Each constructor ends in init, which maps the
 * string to a Grid implementation. Grid is the shared contract: rows are Object arrays addressed
 * by an int index and iterated in order.
 */
package kd.mmc.mrp.model.table;

import java.io.Serializable;
import java.util.List;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 访问单元
 */
public class GridData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Assigned only by init and never reassigned, so for MEM-REDIS it stays null and getDatas
     * returns null.
     */
    private Grid grid;

    public GridData(String gridDataType) {
        // Fixed defaults: MEM-ONLY and MEM-COMPRESS get 6000 as their count, and only MEM-COMPRESS
        // uses the ratio 50.
        init(gridDataType, 6000, 50);
    }

    public GridData(IMRPEnvProvider ctx) {
        String gridDataType = ctx.getCfgValue(EnvCfgItem.MRP_DATA_STORAGE_TYPE);
        Integer cnt = ctx.getCfgValue(EnvCfgItem.MEM_DATA_STORE_CNT);

        int compressRatio = MRPUtil.convert(ctx.getCfgValue(EnvCfgItem.DATATABLE_COMPRESS_RATIO), 0);

        init(gridDataType, cnt, compressRatio);
    }

    /**
     * Same as the environment constructor, except the caller's storage type wins and only the
     * count and ratio come from the configuration.
     */
    public GridData(String gridDataType, IMRPEnvProvider ctx) {
        Integer cnt = ctx.getCfgValue(EnvCfgItem.MEM_DATA_STORE_CNT);
        int compressRatio = MRPUtil.convert(ctx.getCfgValue(EnvCfgItem.DATATABLE_COMPRESS_RATIO), 0);
        init(gridDataType, cnt, compressRatio);
    }

    /**
     * Matching is exact and case-sensitive, and a null type falls through to the exception. The
     * count is used only by MEM-ONLY and MEM-COMPRESS, and MEM-ONLY unboxes it into MemoryGrid's
     * int constructor, so a null count there throws NullPointerException.
     */
    private void init(String gridDataType, Integer cnt, int compressRatio) {
        if ("MEM-ONLY".equals(gridDataType)) {
            this.grid = new MemoryGrid(cnt);
        } else if ("MEM-DISK".equals(gridDataType)) {
            this.grid = new RandomAccessGrid();
        } else if ("MEM-REDIS".equals(gridDataType)) {
            // redis storage leaves the grid unset
        } else if ("MEM-COMPRESS".equals(gridDataType)) {
            this.grid = new DiffZipMemoryGrid(cnt, compressRatio);
        } else {
            throw new IllegalArgumentException("unknown storage type.");
        }
    }

    /**
     * 网格
     */
    public interface Grid extends Iterable<Object[]> {
        int size();

        void add(Object[] row);

        Object[] get(int idx);

        void addAll(List<Object[]> rows);

        void clear();

        boolean isEmpty();

        void update(int rowIdx, Object[] row);

        /**
         * Read-modify-write: the column is set in the array returned by get, then the whole row is
         * written back with update, so the change is stored even where get does not return the
         * stored array. MemoryGrid overrides this and skips the write-back.
         */
        default void updateValue(int rowIdx, int colIdx, Object colValue) {
            Object[] rowData = get(rowIdx);
            //todo 直接返回原始对象引用，外面可以修改，磁盘表下是否有问题？
            rowData[colIdx] = colValue;
            this.update(rowIdx, rowData);
        }
    }

    public Grid getDatas() {
        return grid;
    }

}
