/*
 * Result of fetching resource data: the column names in row order, the fetched rows grouped under
 * string keys, the DataSet they come from, and the id and number of the resource-data
 * configuration they were fetched for.
 */
package kd.mmc.mrp.model.wrapper;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.algo.DataSet;

/**
 * 资源数据取数结果
 */
public class DynamicRowSet {

    /** 列名，按行数据顺序 */
    private String[] metas;
    /** 分组后的行 */
    private Map<String, ArrayList<Object[]>> rows;
    /** 行数据来源 */
    private DataSet data;
    /** 资源数据配置id */
    private String modelId;
    /** 资源数据配置编码 */
    private String modelNumber;

    /**
     * The i-th name labels the i-th value of each row array.
     */
    public String[] getMetas() {
        return metas;
    }

    public void setMetas(String[] metas) {
        this.metas = metas;
    }

    public void setRows(Map<String, ArrayList<Object[]>> rows) {
        this.rows = rows;
    }

    public DataSet getData() {
        return data;
    }

    public void setData(DataSet data) {
        this.data = data;
    }

    public String getModelId() {
        return modelId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public void setModelNumber(String modelNumber) {
        this.modelNumber = modelNumber;
    }
}
