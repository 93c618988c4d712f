package kd.mmc.mrp.framework;

import java.util.List;

import kd.mmc.mrp.model.table.RowData;
import kd.sdk.annotation.SdkPublic;

/**
 * 需求供应匹配和需求BOM匹配业务场景扩展接口
 */
@SdkPublic(scriptName = "MRP计算-供需匹配和需求BOM匹配业务场景扩展接口")
public interface IMRPDataMatchPlugin {

    /**
     * 解析需求可匹配的供应，返回供应行号列表
     */
    List<Integer> resolveSupplys(IMRPEnvProvider ctx, RowData data, List<Integer> supplyIndexs);

    /**
     * 解析需求可匹配的BOM，返回BOM行号列表
     * @param rowdata
     * @return
     */
    List<Integer> resolveBoms(IMRPEnvProvider ctx, RowData rowdata, List<Integer> bomIndexs);


}
