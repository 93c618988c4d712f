package kd.mmc.mrp.framework.step;

/**
 * 计算步骤配置器
 */
public interface IMRPCallableConfigurator {
}
