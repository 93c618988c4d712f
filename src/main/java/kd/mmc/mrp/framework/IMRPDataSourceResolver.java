package kd.mmc.mrp.framework;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.sdk.annotation.SdkPublic;

/**
 * 需求供应BOM数据源取数相关业务场景扩展接口
 */
@SdkPublic(scriptName = "MRP计算-需求供应BOM数据源取数相关业务场景扩展接口")
public interface IMRPDataSourceResolver {

    /**
     * 提供给外部进行判断提取出来的数据源行是否是有效数据，true为有效，false为废数据，后续计算将放弃这部分数据的计算。
     * @return
     */
    boolean isValidRowData(String resId, String resNumber, Row row);

    /**
     * 获取业务提供的取数过滤字符串
     */
    String getAlgoFilterStr(String resId, String resNumber);

    /**
     * 拆分数据行为多个数据行，默认1个行数据
     */
    default List<Object[]> splitRowData(IMRPEnvProvider ctx, String resId, Map<String, Integer> colIdx, Object[] rowData) {
        // By default the row stays whole as a one-element list. That list is immutable, so callers
        // must copy it before adding rows.
        return Collections.singletonList(rowData);
    }


    /**
     * 扩展其他日期字段进行判断（按需）
     * @param ctx  环境
     * @param colIdx  字段位置信息
     * @param rowData 数据
     * @param modelId 模型信息
     * @param type  需求供应标识
     * @return  满足规则返回true 不满足返回false
     */
    default boolean isValidDate(IMRPEnvProvider ctx, Map<String, Integer> colIdx, Object[] rowData, String modelId, String resDataId, int type) {
        // By default every row passes and no extra date rule applies.
        return true;
    }



}
