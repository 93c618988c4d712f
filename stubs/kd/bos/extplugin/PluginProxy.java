// Stand-in for the platform's extension-plugin proxy: the plugins registered for a case name in the
// host data's "plugins" section ({"<case name>": ["fully.qualified.ClassName", ...]}), created by reflection.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.MemoryStore;

public class PluginProxy<T> {

    private final Class<T> cls;

    private final String caseName;

    private PluginProxy(Class<T> cls, String caseName) {
        this.cls = cls;
        this.caseName = caseName;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> cls, String caseName, PluginFilter filter) {
        return new PluginProxy<>(cls, caseName);
    }

    /**
     * A new instance of each registered class, in registration order; empty when none is registered.
     */
    public List<T> getPlugins() {
        JSONObject plugins = MemoryStore.get().section("plugins");
        JSONArray classNames = plugins == null ? null : plugins.getJSONArray(caseName);
        List<T> list = new ArrayList<>();
        if (classNames == null) {
            return list;
        }
        for (int i = 0; i < classNames.size(); i++) {
            String className = classNames.getString(i);
            try {
                list.add(cls.cast(Class.forName(className).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + className + " of " + caseName, e);
            }
        }
        return list;
    }
}
