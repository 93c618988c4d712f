// Stand-in for the SDK's read view of an MRP resource table.
package kd.sdk.mmc.mrp.framework.res;

import java.util.Collection;
import java.util.List;

public interface IResModelDataTable {

    IRowData fetchRow(int rowIdx);

    List<? extends IRowData> fetchRow(Collection<Integer> rows);
}
