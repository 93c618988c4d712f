/*
 * Gives a localized message loaded through ResManager and a fixed number string, both used to mark
 * material plan info that is missing or not in effect.
 */
package kd.mmc.mrp.integrate.entity;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mrp.framework.CalEnv;

/**
 * 资源模型数据的异常标记
 */
public class ModelUtil {

    /** 物料计划信息不存在或未生效 */
    public static String getMaterialNotFoundError(CalEnv env) {
        return ResManager.loadKDString("物料计划信息不存在或未生效。", "ModelUtil_0", "mmc-mrp-mservice");
    }

    public static String getMaterialNotFoundNumber(CalEnv env) {
        return "96";
    }
}
