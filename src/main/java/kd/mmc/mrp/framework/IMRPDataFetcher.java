package kd.mmc.mrp.framework;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.mmc.mrp.model.wrapper.DynamicRowSet;

/**
 * 数据源取数接口
 */
public interface IMRPDataFetcher {

    /** 按数据源配置取数，不加过滤条件 */
    DynamicRowSet fetchDatas(String modelId, Set<String> metaCols);

    /**
     * 按数据源配置查询映射后的数据集
     * @param modelId 数据源配置id(mrp_resource_dataconfig)
     * @param metaCols 需要的列，结果集中没有的列会被移除
     * @param filter 序列化的过滤条件，可为null
     * @param isSelectFilter true时过滤条件作用于源单物料字段，而不是构建进查询模型
     */
    DataSet queryDatas(String modelId, Set<String> metaCols, String filter, boolean isSelectFilter);

    /** 按数据源配置取数，结果包装为行集 */
    DynamicRowSet fetchDatas(String modelId, Set<String> metaCols, String filter, boolean isSelectFilter);
}
