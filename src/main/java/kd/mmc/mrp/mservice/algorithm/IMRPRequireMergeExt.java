/*
 * SDK extension point letting MRP net-requirement calculation ask, for each requirement row,
 * whether that row takes part in requirement merging.
 */
package kd.mmc.mrp.mservice.algorithm;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "MRP计算-净需求计算-需求合并相关业务场景扩展接口")

public interface IMRPRequireMergeExt {

    /**
     * 是否需要进行需求合并判断
     */
    boolean isRequireMerge(IMRPEnvProvider ctxt, RequireRowData requireData);
}
