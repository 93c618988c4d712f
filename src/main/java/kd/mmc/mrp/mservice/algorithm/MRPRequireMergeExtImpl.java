/*
 * Default merge extension that answers true for every requirement row, whatever the environment or
 * the row holds.
 */
package kd.mmc.mrp.mservice.algorithm;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.model.table.RequireRowData;

public class MRPRequireMergeExtImpl implements IMRPRequireMergeExt{

    @Override
    public boolean isRequireMerge(IMRPEnvProvider ctxt, RequireRowData requireData) {
        // 默认参与需求合并判断，业务方可以自行实现业务判断逻辑
        return true;
    }
}
