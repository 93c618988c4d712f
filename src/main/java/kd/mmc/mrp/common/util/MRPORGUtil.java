package kd.mmc.mrp.common.util;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 基础资料管控范围：数据可被哪些组织使用
 */
public class MRPORGUtil implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Returns the orgs among requireOrgs that may use the data.
     */
    public Set<Long> getRelationOrg(Long createOrgId, Long dataId, String entity, String ctrlStrategy,
            Set<Long> requireOrgs) {
        Map<Long, Set<Long>> createOrg2Ids = new HashMap<>(1);
        createOrg2Ids.put(createOrgId, Collections.singleton(dataId));
        return batchGetRelationOrg(createOrg2Ids, entity, ctrlStrategy, requireOrgs).getOrDefault(dataId,
                new HashSet<>(0));
    }

    /**
     * Returns data id -> the orgs among requireOrgs that may use it. The base-data use filter of
     * each org applies the control strategy that every record carries.
     */
    public Map<Long, Set<Long>> batchGetRelationOrg(Map<Long, Set<Long>> createOrg2Ids, String entity,
            String ctrlStrategy, Set<Long> requireOrgs) {
        Set<Long> ids = new HashSet<>(16);
        for (Set<Long> dataIds : createOrg2Ids.values()) {
            ids.addAll(dataIds);
        }
        Map<Long, Set<Long>> ret = new HashMap<>(ids.size());
        for (Long org : requireOrgs) {
            QFilter[] filters = new QFilter[] { new QFilter("id", "in", ids),
                    BaseDataServiceHelper.getBaseDataFilter(entity, org) };
            for (DynamicObject data : QueryServiceHelper.query(entity, "id", filters)) {
                ret.computeIfAbsent(data.getLong("id"), k -> new HashSet<>(4)).add(org);
            }
        }
        return ret;
    }
}
