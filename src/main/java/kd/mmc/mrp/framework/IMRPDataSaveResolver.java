package kd.mmc.mrp.framework;

/**
 * 数据映射保存解析器
 */
public interface IMRPDataSaveResolver {
}
