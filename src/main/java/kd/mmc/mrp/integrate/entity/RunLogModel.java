/*
 * Wraps the run-log record of a calculation and registers itself on the shared CalEnv, so that
 * other components can reach the run's number, plan date, plan, run mode and plan scope. Each
 * getter reads the record on every call, so any change to the record shows at once.
 */
package kd.mmc.mrp.integrate.entity;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.integrate.KDCloudMRPSDKEnv;
import kd.sdk.mmc.mrp.IMRPSDKEnv;

/**
 * 运行日志（mrp_caculate_log）
 */
public class RunLogModel {

    private final CalEnv env;

    private final DynamicObject runLog;

    public RunLogModel(CalEnv env, DynamicObject runLog) {
        this.env = env;
        this.runLog = runLog;
        env.addService(RunLogModel.class, this);
    }

    public DynamicObject getRunLog() {
        return runLog;
    }

    public String getRunLogNumber() {
        return runLog.getString("number");
    }

    /** 计划日期 */
    public Date getPlanDate() {
        return runLog.getDate("plandate");
    }

    /** 计划方案 */
    public Long getPlanId() {
        // The plan reference is resolved to its id through PlanModel.refId.
        return PlanModel.refId(runLog, "plan");
    }

    /** 运行方式（运行入口的实体标识） */
    public String getRunMode() {
        return runLog.getString("runmode");
    }

    /** 计划范围，0表示不限 */
    public Long getRunLogPlanScope() {
        return PlanModel.refId(runLog, "planscope");
    }

    public IMRPSDKEnv getMrpSdkEnv() {
        // A new SDK env bound to this CalEnv is built on every call.
        return new KDCloudMRPSDKEnv(env);
    }
}
