// Stand-in for the manufacturing-version service (IAutoSetManuVersionService): the versions of an org's
// material read from the store's entity pdm_manuversion (createorg: ref bos_org; material: ref bd_material;
// effectdate, expdate: date, either empty for open; supstockorgid, supwarehouseid, suplocationid: long;
// workcenter, bom: refs), valid on the asked BOM date.
package kd.bos.servicehelper.dispatch;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AutoSetManuVersionService {

    private static final String SELECT = "id,supstockorgid,supwarehouseid,suplocationid,workcenter,bom,effectdate,expdate";

    /**
     * params[0] is a list of {bizorg, material, bomdate, ...}. Answers bizorg -> material -> the
     * versions, in id order.
     */
    @SuppressWarnings("unchecked")
    public static Object getBatchManuVersion(Object[] params) {
        Map<Object, Map<Object, Set<DynamicObject>>> result = new HashMap<>();
        for (Map<String, Object> query : (List<Map<String, Object>>) params[0]) {
            Date bomDate = (Date) query.get("bomdate");
            QFilter filter = new QFilter("createorg", "=", query.get("bizorg"));
            filter.and(new QFilter("material", "=", query.get("material")));
            Set<DynamicObject> versions = new LinkedHashSet<>();
            for (DynamicObject version : QueryServiceHelper.query("pdm_manuversion", SELECT, new QFilter[]{filter}, "id")) {
                if ((version.getDate("effectdate") == null || !bomDate.before(version.getDate("effectdate")))
                        && (version.getDate("expdate") == null || !bomDate.after(version.getDate("expdate")))) {
                    versions.add(version);
                }
            }
            result.computeIfAbsent(query.get("bizorg"), k -> new HashMap<>()).put(query.get("material"), versions);
        }
        return result;
    }
}
