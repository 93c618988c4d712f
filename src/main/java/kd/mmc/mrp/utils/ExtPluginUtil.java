/*
 * Builds a PluginProxy from the default plugin, plugin class, case name and filter, and returns
 * its first plugin. The default plugin is returned when the proxy's list is null or empty.
 */
package kd.mmc.mrp.utils;

import java.util.List;

import kd.bos.extplugin.PluginFilter;
import kd.bos.extplugin.PluginProxy;

/**
 * 插件代理工具
 *
 */
public class ExtPluginUtil {

    public static <T> T getProxyPlugin(T defaultPlugin, Class<T> pluginClass, String caseName, PluginFilter pluginFilter) {
        PluginProxy<T> pluginProxy = PluginProxy.create(defaultPlugin, pluginClass, caseName, pluginFilter);
        List<T> plugins = pluginProxy.getPlugins();
        if (plugins == null || plugins.isEmpty()) {
            return defaultPlugin;
        }
        return plugins.get(0);
    }
}
