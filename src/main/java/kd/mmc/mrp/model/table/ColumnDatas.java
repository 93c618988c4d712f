package kd.mmc.mrp.model.table;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * 列索引
 * The index of one column: each value maps to the ascending row indexes that hold it. Values are
 * kept sorted; numbers compare by value whatever their type, so a Long id is also found with a
 * BigDecimal. A clone shares the values and the locked rows with the original, and keeps its own
 * filter and removed rows.
 */
public class ColumnDatas implements Cloneable, Serializable {

    private static final long serialVersionUID = 1L;

    private TreeMap<Object, List<Integer>> datas = new TreeMap<>(new KeyComparator());

    /**
     * 锁定的行
     */
    private Set<Integer> lockedRows = new HashSet<>();

    /**
     * 过滤行，为空时不过滤
     */
    private Set<Integer> filter;

    /**
     * 删除的行
     */
    private Set<Integer> removedRows;

    public void put(Comparable<?> key, int rowIdx) {
        List<Integer> rows = datas.computeIfAbsent(key, k -> new ArrayList<>(2));
        // Rows usually come in ascending order and are appended; a row already present is not
        // added again.
        int pos = rows.isEmpty() || rows.get(rows.size() - 1) < rowIdx ? -rows.size() - 1
                : Collections.binarySearch(rows, rowIdx);
        if (pos < 0) {
            rows.add(-pos - 1, rowIdx);
        }
    }

    public void remove(Object key, int rowIdx) {
        List<Integer> rows = datas.get(key);
        if (rows != null) {
            rows.remove(Integer.valueOf(rowIdx));
            if (rows.isEmpty()) {
                datas.remove(key);
            }
        }
    }

    /**
     * Returns a new list of the rows holding key, less the rows outside the filter and the removed
     * and locked rows; empty when there are none.
     */
    public List<Integer> get(Object key) {
        List<Integer> rows = datas.get(key);
        if (rows == null) {
            return new ArrayList<>(0);
        }
        List<Integer> ret = new ArrayList<>(rows.size());
        for (Integer row : rows) {
            if ((filter == null || filter.contains(row)) && (removedRows == null || !removedRows.contains(row))
                    && !lockedRows.contains(row)) {
                ret.add(row);
            }
        }
        return ret;
    }

    /**
     * The first row holding key without the filter, removed or locked rows applied; -1 if none.
     */
    public int getFirstNoCheck(Object key) {
        List<Integer> rows = datas.get(key);
        return rows == null || rows.isEmpty() ? -1 : rows.get(0);
    }

    /**
     * 遍历所有的值
     */
    public Iterator<Object> iterator() {
        return datas.keySet().iterator();
    }

    public void setFilter(Set<Integer> filter) {
        this.filter = filter;
    }

    public void setRemovedRows(Set<Integer> removedRows) {
        this.removedRows = removedRows;
    }

    public void lockRows(Set<Integer> rows) {
        lockedRows.addAll(rows);
    }

    public void unLockRows(Set<Integer> rows) {
        lockedRows.removeAll(rows);
    }

    @Override
    public ColumnDatas clone() {
        try {
            return (ColumnDatas) super.clone();
        } catch (CloneNotSupportedException e) {
            // Not expected, since the class implements Cloneable.
            throw new RuntimeException("clone ColumnDatas failed", e);
        }
    }

    /**
     * Null comes first. Values of one class compare naturally, numbers by their decimal value, and
     * other values of different classes by class name.
     */
    private static class KeyComparator implements Comparator<Object>, Serializable {

        private static final long serialVersionUID = 1L;

        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public int compare(Object a, Object b) {
            if (a == b) {
                return 0;
            }
            if (a == null) {
                return -1;
            }
            if (b == null) {
                return 1;
            }
            if (a.getClass() == b.getClass()) {
                return ((Comparable) a).compareTo(b);
            }
            if (a instanceof Number && b instanceof Number) {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
            }
            return a.getClass().getName().compareTo(b.getClass().getName());
        }
    }

}
