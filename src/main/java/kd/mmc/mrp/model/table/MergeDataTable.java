/*
 * Plain settings holder for merging rows, filled and read only through its getters and setters,
 * with no checks and no logic between the fields. The two lists start empty and the other object
 * fields start null until set.
 */
package kd.mmc.mrp.model.table;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 代表需要做合单处理的表
 */
public class MergeDataTable implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * 合并字段集合
	 */
	private List<String> mergeFields = new ArrayList<>();
	
	/**
	 * 拆批批量（最大可用量）
	 */
	private BigDecimal splitBatch;

	/**
	 * 合并循环周期方式
	 */
	private String cycleType;

	/**
	 * 动态选择周期
	 */
	private Integer dynamicCycle;

	/**
	 * 固定合并天数
	 */
	private Integer fixedCycle;

	/**
	 * 合并天数选择集合
	 */
	private List<ChooseCycleData> chooseCycleDatas = new ArrayList<>();

	
	/**
	 * 合并日期类型
	 */
	private String mergeType;
	
	/**
	 * 基准日期偏移天数
	 */
	private Integer dateOffsetDay;


	/**
	 * Defaults to false. Its accessors are isRequireSource and setRequireSource.
	 */
	private boolean IsRequireSource=false;
	
	/**
	 * Returns the stored list itself, so callers that add to it change this object.
	 */
	public List<String> getMergeFields() {
		return mergeFields;
	}

	/**
	 * Replaces the list reference without copying. Passing null removes the empty-list default.
	 */
	public void setMergeFields(List<String> mergeFields) {
		this.mergeFields = mergeFields;
	}

	/**
	 * Null until setRequireSource-style setup calls setSplitBatch. Callers must handle a missing
	 * batch.
	 */
	public BigDecimal getSplitBatch() {
		return splitBatch;
	}

	public void setSplitBatch(BigDecimal splitBatch) {
		this.splitBatch = splitBatch;
	}

	public String getCycleType() {
		return cycleType;
	}

	public void setCycleType(String cycleType) {
		this.cycleType = cycleType;
	}

	public Integer getDynamicCycle() {
		return dynamicCycle;
	}

	public void setDynamicCycle(Integer dynamicCycle) {
		this.dynamicCycle = dynamicCycle;
	}

	public Integer getFixedCycle() {
		return fixedCycle;
	}

	public void setFixedCycle(Integer fixedCycle) {
		this.fixedCycle = fixedCycle;
	}

	/**
	 * Returns the live list, so entries added through it are kept.
	 */
	public List<ChooseCycleData> getChooseCycleDatas() {
		return chooseCycleDatas;
	}

	/**
	 * Stores the given list as is, with the same null caveat as setMergeFields.
	 */
	public void setChooseCycleDatas(List<ChooseCycleData> chooseCycleDatas) {
		this.chooseCycleDatas = chooseCycleDatas;
	}

	public String getMergeType() {
		return mergeType;
	}

	public void setMergeType(String mergeType) {
		this.mergeType = mergeType;
	}

	public Integer getDateOffsetDay() {
		return dateOffsetDay;
	}

	public void setDateOffsetDay(Integer dateOffsetDay) {
		this.dateOffsetDay = dateOffsetDay;
	}

	public boolean isRequireSource() {
		return IsRequireSource;
	}

	public void setRequireSource(boolean requireSource) {
		IsRequireSource = requireSource;
	}

}
