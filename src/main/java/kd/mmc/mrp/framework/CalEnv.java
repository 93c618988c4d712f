/*
 * Defines the calculation environment: a service registry keyed by class, a shutdown flag, the
 * work calendar manager, configuration lookup and log recorder creation. Until an implementation
 * overrides the registry defaults, lookups return null and registrations are dropped.
 */
package kd.mmc.mrp.framework;

import kd.bos.orm.ORM;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.sdk.mmc.mrp.IMRPSDKEnv;

public interface CalEnv {

    default <T> T getService(Class<?> clz) {
        return null;
    }

    default void addService(Class<?> clz, Object object) {
        // don't implements this default method
    }

    default void replaceService(Object object) {
        // don't implements this default method
    }


    /** 计算环境id */
    String getMRPContextId();


    /** 关闭标记 */
    void setShutdown();


    /** 关闭探测 */
    boolean isShutdown();


    MRPWorkCalendarManager dateManager();


    /** 运行变量 */
    <T> T getCfgValue(EnvCfgItem cfgItem);

    /** 计算执行日志记录器 */
    IMRPExecuteLogRecorder createLogRecorder();


    /**
     * ORM
     */
    default ORM getORM() {
        return ORM.create();
    }

    /** 是否是排程计划，默认false */
    default boolean isSpecialPlan() {
        return false;
    }

    /**
     * 获取SDK执行环境，未注册运行日志时返回null
     */
    default IMRPSDKEnv getMrpSdkEnv() {
        // Yields null when no RunLogModel service is registered, which is the case for any
        // implementation keeping the default getService.
        RunLogModel runLogModel = getService(RunLogModel.class);
        return runLogModel != null ? runLogModel.getMrpSdkEnv() : null;
    }


}
