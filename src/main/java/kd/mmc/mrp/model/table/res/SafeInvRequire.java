package kd.mmc.mrp.model.table.res;

import java.io.Serializable;

/**
 * 安全库存需求
 * The safety-stock requirement row kept for a supply org, with its distance in days from the plan
 * date (0 when the plan date lies inside its validity).
 */
class SafeInvRequire implements Serializable {

    private static final long serialVersionUID = 1L;

    Object[] rowData;

    int distance;

}
