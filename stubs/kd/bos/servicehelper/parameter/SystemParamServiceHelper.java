// Stand-in for the platform's system-parameter service: values from the host data's "params" section,
// {"<appId>": {"<key>": value}}, overridden by {"<appId>": {"<orgId>": {"<key>": value}}} for that org.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.param.AppParam;
import kd.bos.orm.MemoryStore;

public class SystemParamServiceHelper {

    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        Map<String, Object> values = new HashMap<>();
        JSONObject params = MemoryStore.get().section("params");
        JSONObject app = params == null ? null : params.getJSONObject(appParam.getAppId());
        if (app == null) {
            return values;
        }
        for (Map.Entry<String, Object> entry : app.entrySet()) {
            if (!(entry.getValue() instanceof Map)) {
                values.put(entry.getKey(), entry.getValue());
            }
        }
        JSONObject org = appParam.getOrgId() == null ? null : app.getJSONObject(appParam.getOrgId());
        if (org != null) {
            values.putAll(org);
        }
        return values;
    }
}
