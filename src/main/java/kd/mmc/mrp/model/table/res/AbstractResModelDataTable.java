/*
 * Holds resource-model rows in a grid of Object arrays and keeps, for chosen columns, an index
 * from cell values to row positions. Bulk rows enter through fill(cols, rows, ...), which maps
 * source columns onto colIdx positions via fieldsMap, shares equal values through a weak buffer,
 * and lets subclass hooks default, check, split and finish each row before appending it and
 * indexing it. Other fill variants append rows already laid out by colIdx. getCol hands out a
 * clone of a column index carrying the row filter last stored by setFilter.
 */
package kd.mmc.mrp.model.table.res;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.IMRPDataSourceResolver;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.MultiThreadCacheManager;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.table.ColumnDatas;
import kd.mmc.mrp.model.table.GridData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.utils.MRPUtil;
import kd.sdk.mmc.mrp.framework.res.IResModelDataTable;

public abstract class AbstractResModelDataTable implements Serializable, IResModelDataTable {

	private static final Log logger = LogFactory.getLog(AbstractResModelDataTable.class);
	private static final long serialVersionUID = 1L;

	/**
	 * Maps each value to a weak reference to the first equal instance seen, so useBufferData can
	 * return that shared instance; an entry can disappear once nothing else holds the value.
	 */
	private final WeakHashMap<Object, WeakReference<Object>> ValueBuffer = new WeakHashMap<>(5000);

	/**
	 * Keys are column labels, upper-cased by the constructor and addIndexCol; each ColumnDatas
	 * maps a value to the row positions holding it.
	 */
	protected HashMap<String, ColumnDatas> index = new HashMap<>();
	protected GridData srcDatas;

	/**
	 * Row arrays built by the bulk fill are colIdx.size() wide, so every position here must fall
	 * in 0..size-1.
	 */
	protected Map<String, Integer> colIdx = new HashMap<>();

	/**
	 * Upper-cased source column name to the target labels it feeds; one source cell can be copied
	 * into several target columns.
	 */
	private HashMap<String, ArrayList<String>> fieldsMap = new HashMap<>();

	/**
	 * Target column to the type that decides emptiness in isNull.
	 */
	private Map<String, Class<?>> notNullableColMap = new HashMap<>();

	private HashSet<String> srcDataKeys = new HashSet<>();

	/**
	 * Not serialized; the bulk fill reads it for configuration, the context id in log lines and
	 * date checks.
	 */
	protected transient CalEnv runParam;

	protected MultiThreadCacheKey filterKeyName = MultiThreadCacheKey.KEY_COMMON_FILTER;

	protected AbstractResModelDataTable() {
		// Memory-only grid with no indexed columns and runParam left null.
		srcDatas = new GridData("MEM-ONLY");
	}

	protected AbstractResModelDataTable(CalEnv runParam, Set<String> indexCols) {
		this.srcDatas = new GridData((IMRPEnvProvider) runParam);
		for (String colLabel : indexCols) {
			index.put(colLabel.toUpperCase(), new ColumnDatas());
		}
		this.runParam = runParam;
	}

	public GridData getSrcDatas() {
		return srcDatas;
	}

	public void setSrcDatas(GridData srcDatas) {
		this.srcDatas = srcDatas;
	}

	public Map<String, Integer> getColIdx() {
		return colIdx;
	}

	public void setColIdx(Map<String, Integer> colIdx) {
		this.colIdx = colIdx;
	}

	public HashMap<String, ArrayList<String>> getFieldsMap() {
		return fieldsMap;
	}

	public void setFieldsMap(HashMap<String, ArrayList<String>> fieldsMap) {
		this.fieldsMap = fieldsMap;
	}

	public Map<String, Class<?>> getNotNullableColMap() {
		return notNullableColMap;
	}

	public void setNotNullableColMap(Map<String, Class<?>> notNullableColMap) {
		this.notNullableColMap = notNullableColMap;
	}

	public HashSet<String> getSrcDataKeys() {
		return srcDataKeys;
	}

	public void setSrcDataKeys(HashSet<String> srcDataKeys) {
		this.srcDataKeys = srcDataKeys;
	}

	/**
	 * computeIfAbsent keeps the first instance of each value; for a later equal value, say a
	 * second Long 5, the first instance comes back. If that reference was already cleared, the
	 * caller's own object is returned.
	 */
	public <T> T useBufferData(T data) {
		if (data == null) {
			return null;
		}
		Object old = ValueBuffer.computeIfAbsent(data, (key) -> {
			return new WeakReference<>(data);
		}).get();
		return old == null ? data : (T) old;
	}

	public StringBuilder fill(List<String> cols, List<Object[]> rows, String modelId, String resDataId, String resDataName, String modelName) {
		// Starts at the current grid size so index entries point at the rows this call appends.
		int rowIdx = srcDatas.getDatas().size();
		StringBuilder message = new StringBuilder();
		if (rows == null || rows.isEmpty()) {
			return message;
		}
		Iterator<Object[]> iter = rows.iterator();
		while (iter.hasNext()) {
			Object[] next = iter.next();
			// Target columns not fed by any source column stay null.
			Object[] row = new Object[this.colIdx.size()];
			for (int i = 0; i < cols.size(); ++i) {
				String colName = cols.get(i).toUpperCase();
				ArrayList<String> colLabels = this.fieldsMap.get(colName);
				Object cellValue = next[i];
				// A source column with no mapping is used under its own name if it is a target
				// column, otherwise its cell is dropped.
				if (colLabels == null) {
					if (this.colIdx.get(colName) == null) {
						continue;
					}
					colLabels = new ArrayList<>();
					colLabels.add(colName);
				}
				for (String colLabel : colLabels) {
					// A mapped label missing from colIdx is only logged with the mapping name; it
					// never reaches the returned message.
					if (this.colIdx.get(colLabel) == null) {
						String name = getAlias4Name(colLabel);
						String msg = String.format(ResManager.loadKDString("由于实体字段%1$s被调整或者删除，请重新维护实体字段映射“%2$s”数据中字段映射信息配置的字段标识为%3$s的数据。", "AbstractResModelDataTable_0", "mmc-mrp-mservice", new Object[0]), new Object[] { name, modelName, colLabel });
						logger.warn(String.format("ctxid: %s, mrprunner-AbstractResModelDataTable-fill-error,message:%s", runParam.getMRPContextId(), msg));
					} else {
						row[this.colIdx.get(colLabel).intValue()] = useBufferData(cellValue);
					}
				}

			}
			// Rows rejected by setDefaultData are dropped, and logged only when RECORD_DETAIL_LOG
			// is "1".
			boolean isValidRow = setDefaultData(row);
			if (!isValidRow) {
				if ("1".equals(runParam.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
					logger.warn(String.format("ctxid: %s, mrprunner-AbstractResModelDataTable-fill-data-error,message:%s", runParam.getMRPContextId(), row));
				}
			} else {
				for (Map.Entry<String, Class<?>> entry : this.notNullableColMap.entrySet()) {
					String notNullCol = entry.getKey();
					Class<?> colClass = entry.getValue();
					Integer idx = this.colIdx.get(notNullCol);
					// A required column absent from colIdx fails every row; otherwise the cell
					// must be non-empty per isNull unless the subclass excuses it. Each failure
					// blocks the row, but text is only added while the message is under 20000
					// characters.
					if (idx == null || (isNull(row[idx.intValue()], colClass) && !isIgnoreNullValue(notNullCol, row))) {
						if (message.length() < 20000) {
							String logo = getLogo(row);
							// isValidRow is still true only on the row's first violation, so the
							// row's logo is written once before its field names.
							if (isValidRow && logo != null) {
								message.append(logo);
							}
							String name = getAlias4Name(notNullCol);
							message.append('[').append(name).append(']').append("\r\n");
						}
						isValidRow = false;
					}
				}
				// The subclass date check runs first, then the resolver's, with the type code from
				// the concrete class (-1 for any other subclass); a resolver rejection skips the
				// row via continue.
				if (isValidRow && isValidDate(this.runParam, row, modelId, resDataId)) {
					if (this.runParam instanceof IMRPEnvProvider) {
						IMRPDataSourceResolver imrpDataSourceResolver = ((IMRPEnvProvider) this.runParam).getDataSourceResolver();
						if (imrpDataSourceResolver != null) {
							// 0 -- 需求计划
							// 1 -- 供给计划
							// 2 -- 物料清单
							int type = -1;
							if (this instanceof RequirementDataTable) {
								type = 0;
							} else if (this instanceof SupplymentDataTable) {
								type = 1;
							} else if (this instanceof BOMStructDataTable) {
								type = 2;
							}
							if (!imrpDataSourceResolver.isValidDate((IMRPEnvProvider) this.runParam, getColIdx(), row, modelId, resDataId, type)) {
								continue;
							}
						}
					}
					// The hook runs on the whole row, then again on each piece; with the default
					// splitRow the single piece is the same array, so it runs twice on it.
					afterFillRow(row, modelId, resDataName, resDataId);
					Object[][] splits = splitRow(row);
					for (int j = 0; j < splits.length; ++j) {
						row = splits[j];
						afterFillRow(row, modelId, resDataName, resDataId);
						for (Map.Entry<String, ColumnDatas> entry : this.index.entrySet()) {
							Integer idx = this.colIdx.get(entry.getKey());
							if (idx != null) {
								Object v = row[idx.intValue()];
								// Non-Comparable values are indexed by their toString; nulls are
								// indexed as null.
								if (v != null && !(v instanceof Comparable)) {
									v = v.toString();
								}
								this.index.get(entry.getKey()).put((Comparable) v, rowIdx);
							}
						}
						// The index already used the pre-increment rowIdx, which equals the row's
						// position after the add below.
						++rowIdx;
						this.srcDatas.getDatas().add(row);
					}
				}
			}
		}
		// Marks that the 20000-character cap cut the message short.
		if (message.length() >= 20000) {
			message.append("...");
		}
		return message;
	}

	/**
	 * Hook letting subclasses accept an empty required column for a given row.
	 */
	protected boolean isIgnoreNullValue(String notNullCol, Object[] row) {
		return false;
	}

	/**
	 * Hook that may fill defaults in place; returning false drops the row.
	 */
	protected boolean setDefaultData(Object[] rowData) {
		return true;
	};

	public abstract String getLogo(Object data[]);

	public abstract String getAlias4Name(String name);

	/**
	 * A Long column counts as empty when the value converts to 0 or less, so 0 and -3 both fail; a
	 * String column when it is blank after trim.
	 */
	private boolean isNull(Object cellValue, Class<?> colClass) {
		if (cellValue == null) {
			return true;
		}
		if (colClass == Long.class) {
			if (MRPUtil.convert(cellValue, Long.valueOf(0L)).longValue() <= 0L) {
				return true;
			}
		} else if (colClass == String.class && MRPUtil.convert(cellValue, "").trim().isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * colVals is keyed by row position; a cell is written only when it is null or a Number whose
	 * intValue is 0, so 0.4 is treated as empty and overwritten.
	 */
	public void applyColValues(Map<Integer, Map<String, Object>> colVals) {
		for (int i = 0; i < size().intValue(); ++i) {
			Map<String, Object> ext = colVals.get(i);
			if (ext != null) {
				for (Map.Entry<String, Object> entry : ext.entrySet()) {
					Integer col = this.colIdx.get(entry.getKey());
					if (col != null) {
						ColumnDatas cd = this.index.get(entry.getKey());
						Object attr = ext.get(entry.getKey());
						if (col != null) {
							Object oldVal = this.srcDatas.getDatas().get(i)[col.intValue()];
							if (oldVal == null || (oldVal instanceof Number && ((Number) oldVal).intValue() == 0)) {
								if (attr != null) {
									this.srcDatas.getDatas().updateValue(i, col.intValue(), attr);
								}
								if (cd != null) {
									cd.put((Comparable) attr, i);
								}
							}
						}
					}
				}
			}
		}
	}

	public int fill(RowData data) {
		Object[] row = data.getValues();
		return fill(row);
	}

	/**
	 * The row must already be laid out by colIdx; every column that has an index gets this row's
	 * position, which is also returned.
	 */
	public int fill(Object[] row) {
		int rowIdx = this.srcDatas.getDatas().size();
		for (Map.Entry<String, Integer> entry : this.colIdx.entrySet()) {
			if (this.index.containsKey(entry.getKey())) {
				Object v = row[this.colIdx.get(entry.getKey()).intValue()];
				if (v != null && !(v instanceof Comparable)) {
					v = v.toString();
				}
				this.index.get(entry.getKey()).put((Comparable) v, rowIdx);
			}
		}
		this.srcDatas.getDatas().add(row);
		return this.srcDatas.getDatas().size() - 1;
	}

	/**
	 * The row is appended but left out of all indexes, so getCol lookups will not find it.
	 */
	public int fillNoIndex(RowData data) {
		Object[] row = data.getValues();
		this.srcDatas.getDatas().add(row);
		return this.srcDatas.getDatas().size() - 1;
	}

	/**
	 * Null input gives an empty array; positions come back in input order.
	 */
	public int[] fill(RowData[] datas) {
		if (datas == null) {
			return new int[0];
		}
		int[] ret = new int[datas.length];
		for (int i = 0; i < datas.length; ++i) {
			ret[i] = fill(datas[i]);
		}
		return ret;
	}

	/**
	 * The label is used as given, without the upper-casing the constructor applies.
	 */
	public void clearIndex(String colLabel) {
		index.put(colLabel, new ColumnDatas());
	}

	/**
	 * Equal values return early without touching the index; a label missing from colIdx fails with
	 * NullPointerException on unboxing.
	 */
	public void updateValue(String colLabel, Integer rowIdx, Object newVal) {
		Integer col = this.colIdx.get(colLabel);
		Object old = this.srcDatas.getDatas().get(rowIdx)[col.intValue()];
		if (Objects.equals(old, newVal)) {
			return;
		}
		this.srcDatas.getDatas().updateValue(rowIdx, col, newVal);
		updateIndexValue(colLabel, rowIdx, old);
	}

	/**
	 * Expects the grid to hold the new value already: drops the old value's entry for this row,
	 * then indexes the current cell.
	 */
	public void updateIndexValue(String colLabel, Integer rowIdx, Object old) {
		Integer col = this.colIdx.get(colLabel);
		ColumnDatas column = this.index.get(colLabel);
		if (column != null) {
			column.remove(old, rowIdx);
			column.put((Comparable) this.srcDatas.getDatas().get(rowIdx)[col.intValue()], rowIdx);
		}
	}

	protected abstract void afterFillRow(Object[] rowData, String modelId, String resDataName, String resDataId);

	/**
	 * Default leaves the row whole; subclasses can return several rows, each appended and indexed
	 * separately.
	 */
	protected Object[][] splitRow(Object[] rowData) {
		return new Object[][] { rowData };
	}

	protected boolean isValidDate(CalEnv runParam, Object[] rowData) {
		return isValidDate(runParam, rowData, "", "");
	}

	protected boolean isValidDate(CalEnv runParam, Object[] rowData, String modelId, String resDataId) {
		return true;
	}

	public abstract RowData fetchRow(int rowIdx);

	public abstract List<? extends RowData> fetchRow(Collection<Integer> rows);

	/**
	 * Unknown columns give null rather than an error.
	 */
	public Object getValue(String colLabel, int rowIdx) {
		Integer idx = this.colIdx.get(colLabel);
		if (idx == null) {
			return null;
		}
		return this.srcDatas.getDatas().get(rowIdx)[idx.intValue()];
	}

	public Integer size() {
		return Integer.valueOf(this.srcDatas.getDatas().size());
	}

	public synchronized void setFilter(Set<Integer> filter) {
		MultiThreadCacheManager.setCacheData(this.filterKeyName, filter);
	}

	/**
	 * The clone keeps the filter off the shared index; a label with no index fails with
	 * NullPointerException.
	 */
	public ColumnDatas getCol(String colLabel) {
		ColumnDatas col = this.index.get(colLabel.toUpperCase());
		ColumnDatas ret = col.clone();
		Set<Integer> filter = (Set<Integer>) MultiThreadCacheManager.getCacheData(this.filterKeyName);
		ret.setFilter(filter);
		return ret;
	}

	/**
	 * Keeps the set of indexed columns and colIdx, emptying only rows and index contents.
	 */
	public void clear() {
		this.srcDatas.getDatas().clear();
		for (String key : this.index.keySet()) {
			this.index.put(key, new ColumnDatas());
		}
	}

	public void addIndexCol(String colLabel) {
		this.index.put(colLabel.toUpperCase(), new ColumnDatas());
	}

}
