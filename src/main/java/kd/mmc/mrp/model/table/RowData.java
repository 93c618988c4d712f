/*
 * Views one row as a record tagged with a resource type, over a column name to index map and its
 * own Object array, with access by name or by position. The typed getters share one pattern: null
 * stays null, a value already of the target type is returned as is, and anything else goes through
 * DataType.convertValue. Name lookups use the exact key only, unlike MapWrapper's case and prefix
 * fallbacks. The grid reference is transient and is only passed on by clone.
 */
package kd.mmc.mrp.model.table;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.dataentity.utils.StringUtils;
import kd.mmc.mrp.model.enums.ResType;
import kd.sdk.mmc.mrp.framework.enums.SdkResType;
import kd.sdk.mmc.mrp.framework.res.IRowData;

public class RowData implements Cloneable, Serializable, IRowData {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so it is not serialized and is null after deserialization.
     */
    protected transient GridData datas;

    protected ResType rowType;

    protected Map<String, Integer> columns;

    protected Object[] values;

    protected Integer rowIdx;

    /**
     * Stores the columns map and values array by reference, so update writes straight into the
     * caller's array.
     */
    public RowData(GridData datas, Map<String, Integer> columns, Object[] values, Integer rowIdx, ResType rowType) {
        this.datas = datas;
        this.columns = columns;
        this.values = values;
        this.rowIdx = rowIdx;
        this.rowType = rowType;
    }

    /**
     * Leaves every field null. Until they are set, name lookups, toString and getSdkResType throw
     * NullPointerException.
     */
    public RowData() {

    }

    public Integer getRowIdx() {
        return rowIdx;
    }

    public void setRowIdx(Integer rowIdx) {
        this.rowIdx = rowIdx;
    }

    public Object getValue(String col) {
        // An unknown column and a column holding null both return null, so callers cannot tell
        // them apart here.
        if (!columns.containsKey(col)) {
            return null;
        }
        return values[columns.get(col).intValue()];
    }

    public Object[] getValues() {
        return values;
    }

    /**
     * Unknown column names are ignored, with no error and no change.
     */
    public void update(String col, Object newVal) {
        Integer idx = columns.get(col);
        if (idx == null) {
            return;
        }
        values[idx.intValue()] = newVal;
    }

    /**
     * No lookup or bounds check. An index outside the array throws ArrayIndexOutOfBoundsException,
     * and a null index throws NullPointerException.
     */
    public void update(Integer idx, Object newVal) {
        values[idx.intValue()] = newVal;
    }

    @Deprecated
    public Map<String, Object> toMap() {
        // The wrapper shares this row's current array. Later update calls show through it, but
        // after updateAll the wrapper still reads the old array.
        return new MapWrapper(columns, values);
    }

    /**
     * Swaps the array reference rather than copying into it. The new array must follow the same
     * column positions, or name lookups return the wrong cells.
     */
    public void updateAll(Object[] values) {
        this.values = values;
    }

    @Override
    public RowData clone() {
        // Copies only the values array, and the copy is shallow, so element objects are shared.
        // The columns map, grid and row index are shared with the original.
        return new RowData(datas, columns, values.clone(), rowIdx, rowType);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(rowType).append(':');
        // Fields appear in the column map's iteration order, for example ROW:[QTY : 5][DATE :
        // null], with ROW being the row type.
        for (Map.Entry<String, Integer> entry : columns.entrySet()) {
            sb.append('[').append(entry.getKey()).append(" : ");
            sb.append(values[entry.getValue().intValue()]).append(']');
        }
        return sb.toString();
    }

    public Map<Integer, String> getIntToStrCols() {
        // Inverts the column map to index → name. If two names share an index, the merge function
        // keeps the first name the stream meets.
        return columns.entrySet().stream()
                .collect(
                        Collectors.toMap(
                                Map.Entry::getValue,
                                Map.Entry::getKey,
                                (a, b) -> a));
    }

    @Override
    public Object get(String field) {
        return getValue(field);
    }

    @Override
    public Object get(int idx) {
        // Reads by position directly and skips the column map.
        return values[idx];
    }

    @Override
    public String getString(int index) {
        Object v = get(index);
        if (v == null) {
            return null;
        }
        if (v instanceof String) {
            return (String) v;
        }
        // Any type other than String is converted by DataType.StringType. The cast assumes
        // convertValue returns a String.
        return (String) DataType.convertValue(DataType.StringType, v);
    }

    @Override
    public String getString(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        if (v instanceof String) {
            return (String) v;
        }
        return (String) DataType.convertValue(DataType.StringType, v);
    }

    @Override
    public Integer getInteger(int index) {
        Object v = get(index);
        if (v == null) {
            return null;
        }
        if (v instanceof Integer) {
            return (Integer) v;
        }
        // Integer conversion follows the same pattern, so a Long value is converted, not cast.
        return (Integer) DataType.convertValue(DataType.IntegerType, v);
    }

    @Override
    public Integer getInteger(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        if (v instanceof Integer) {
            return (Integer) v;
        }
        return (Integer) DataType.convertValue(DataType.IntegerType, v);
    }

    @Override
    public Long getLong(int index) {
        Object v = get(index);
        if (v == null) {
            return null;
        }
        if (v instanceof Long) {
            return (Long) v;
        }
        return (Long) DataType.convertValue(DataType.LongType, v);
    }

    @Override
    public Long getLong(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        if (v instanceof Long) {
            return (Long) v;
        }
        // Only the name-based getLong maps an empty string to 0. The index-based getLong passes
        // the empty string to convertValue.
        if (v instanceof String && StringUtils.isEmpty(v.toString())) {
            return 0l;
        }
        return (Long) DataType.convertValue(DataType.LongType, v);
    }

    @Override
    public Boolean getBoolean(int index) {
        Object v = get(index);
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        // Boolean, BigDecimal, Double and Timestamp getters all follow the same null,
        // pass-through, convert pattern.
        return (Boolean) DataType.convertValue(DataType.BooleanType, v);
    }

    @Override
    public Boolean getBoolean(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return (Boolean) DataType.convertValue(DataType.BooleanType, v);
    }

    @Override
    public BigDecimal getBigDecimal(int index) {
        Object v = get(index);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return (BigDecimal) DataType.convertValue(DataType.BigDecimalType, v);
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return (BigDecimal) DataType.convertValue(DataType.BigDecimalType, v);
    }

    @Override
    public Double getDouble(int index) {
        Object v = get(index);
        if (v == null) {
            return null;
        }
        if (v instanceof Double) {
            return (Double) v;
        }
        return (Double) DataType.convertValue(DataType.DoubleType, v);
    }

    @Override
    public Double getDouble(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        if (v instanceof Double) {
            return (Double) v;
        }
        return (Double) DataType.convertValue(DataType.DoubleType, v);
    }

    @Override
    public Date getDate(int index) {
        Object v = get(index);
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return (Date) v;
        }
        return (Date) DataType.convertValue(DataType.DateType, v);
    }

    @Override
    public Date getDate(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return (Date) v;
        }
        // Only the name-based getDate treats a Long as epoch milliseconds, for example 0L gives
        // 1970-01-01T00:00Z. The index-based getDate leaves a Long to convertValue.
        if (v instanceof Long) {
            return new Date((Long) v);
        }
        return (Date) DataType.convertValue(DataType.DateType, v);
    }

    @Override
    public Timestamp getTimestamp(int index) {
        Object v = get(index);
        if (v == null) {
            return null;
        }
        if (v instanceof Timestamp) {
            return (Timestamp) v;
        }
        return (Timestamp) DataType.convertValue(DataType.TimestampType, v);
    }

    @Override
    public Timestamp getTimestamp(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        if (v instanceof Timestamp) {
            return (Timestamp) v;
        }
        return (Timestamp) DataType.convertValue(DataType.TimestampType, v);
    }

    @Override
    public SdkResType getSdkResType() {
        // Delegates to the row type, so a row built with the no-arg constructor throws
        // NullPointerException here.
        return rowType.getSdkResType();
    }

    public ResType getRowType() {
        return this.rowType;
    }

}
