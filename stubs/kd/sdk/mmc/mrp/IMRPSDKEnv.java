// Stand-in for the SDK's view of an MRP run, handed to extension plugins.
package kd.sdk.mmc.mrp;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mmc.mrp.framework.res.IResModelDataTable;
import kd.sdk.mmc.mrp.framework.res.IRowData;

public interface IMRPSDKEnv {

    String getMRPContextId();

    String getRunLogNumber();

    DynamicObject getRunLog();

    Long getPlanOrgId();

    Long getPlanId();

    DynamicObject getPlan();

    String getRunMode();

    IRowData fetchRow(int rowIdx, IResModelDataTable resModelDataTable);

    List<? extends IRowData> fetchRow(Collection<Integer> rows, IResModelDataTable resModelDataTable);
}
