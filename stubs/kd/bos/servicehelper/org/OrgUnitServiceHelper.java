// Stand-in for the platform's org-unit service: org relations read from the store's entity
// bos_orgrelation (fromorg, toorg: ref bos_org; viewtype: string; isdefault: boolean).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    /**
     * Returns {"data": [{"orgId": Long, "isDefault": Boolean}, ...]}: the orgs related to the given
     * org in the given view, in the given direction.
     */
    public static Map<String, Object> getOrgRelation(OrgRelationParam param) {
        boolean toOrg = !"fromorg".equals(param.getDirectViewType());
        String self = toOrg ? "fromorg" : "toorg";
        String other = toOrg ? "toorg" : "fromorg";
        QFilter filter = new QFilter(self + ".id", "=", param.getOrgId());
        filter.and(new QFilter("viewtype", "=", param.getToViewType()));
        List<Map<String, Object>> data = new ArrayList<>();
        for (DynamicObject relation : QueryServiceHelper.query("bos_orgrelation", other + ".id orgid,isdefault", new QFilter[]{filter})) {
            Map<String, Object> item = new HashMap<>(2);
            item.put("orgId", relation.getLong("orgid"));
            item.put("isDefault", relation.getBoolean("isdefault"));
            data.add(item);
        }
        Map<String, Object> result = new HashMap<>(1);
        result.put("data", data);
        return result;
    }
}
