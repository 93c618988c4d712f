// Stand-in for the calendar service (ICalendarService) of the master-data app: an org's plan calendars
// read from the store's entity mpdm_plancalendar (org: ref bos_org; issatrest, issunrest, ismonrest,
// istuerest, iswedrest, isthurest, isfrirest: boolean; entry workdateentry with workdate: date, datetype: int).
package kd.bos.servicehelper.dispatch;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CalendarService {

    private static final String[] REST_FLAGS = {"issatrest", "issunrest", "ismonrest", "istuerest", "iswedrest", "isthurest", "isfrirest"};

    /**
     * params[0] is the org id (the other arguments select nothing here). Answers {issuccessful, msg,
     * data: [{workdateentry: {"yyyy-MM-dd": datetype}, issatrest ... isfrirest}]}, one item per
     * calendar of the org in id order.
     */
    public static Object getCalendarData(Object[] params) {
        Object orgId = params[0];
        String select = "id," + String.join(",", REST_FLAGS)
                + ",workdateentry.workdate workdate,workdateentry.datetype datetype";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Map<Object, JSONObject> calendars = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("mpdm_plancalendar", select,
                new QFilter[]{new QFilter("org", "=", orgId)}, "id")) {
            JSONObject cal = calendars.computeIfAbsent(row.get("id"), k -> {
                JSONObject c = new JSONObject();
                for (String flag : REST_FLAGS) {
                    c.put(flag, row.getBoolean(flag));
                }
                c.put("workdateentry", new JSONObject());
                return c;
            });
            Date workdate = row.getDate("workdate");
            if (workdate != null) {
                cal.getJSONObject("workdateentry").put(sdf.format(workdate), row.getInt("datetype"));
            }
        }
        JSONObject result = new JSONObject();
        result.put("issuccessful", !calendars.isEmpty());
        if (calendars.isEmpty()) {
            result.put("msg", "No plan calendar for org " + orgId);
        } else {
            JSONArray data = new JSONArray();
            data.addAll(calendars.values());
            result.put("data", data);
        }
        return result;
    }
}
