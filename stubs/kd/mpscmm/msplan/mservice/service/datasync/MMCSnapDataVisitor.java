// Stand-in for the planning module's data-snapshot reader. The host data's "snapshots" section,
// {"<versionId>": {"<entity>": "<store entity holding that version's records>"}}, names where a
// version's snapshot of an entity lies; it is queried like the entity itself.
package kd.mpscmm.msplan.mservice.service.datasync;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MMCSnapDataVisitor {

    /**
     * The rows of the entity in the version's snapshot, or null when the store holds no such snapshot.
     */
    public DataSet localFastDataVisit(Long versionId, Object reserved, String entity, String selectFields, QFilter[] filters,
                                      String orderBys) {
        JSONObject snapshots = MemoryStore.get().section("snapshots");
        JSONObject version = snapshots == null ? null : snapshots.getJSONObject(String.valueOf(versionId));
        String snapEntity = version == null ? null : version.getString(entity);
        if (snapEntity == null) {
            return null;
        }
        return QueryServiceHelper.queryDataSet(getClass().getName(), snapEntity, selectFields, filters, orderBys);
    }
}
