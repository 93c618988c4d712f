// Stand-in for the platform's extension-plugin filter (callers pass none).
package kd.bos.extplugin;

public interface PluginFilter {
}
