/*
 * Runs the data-loading stage of a plan calculation from a run-log id and, from the command line,
 * prints what was loaded. run loads the log record, chooses the environment by its run mode, then
 * builds runtime settings, work calendars, materials, requirements, supplies and BOMs in that
 * order; main prints each table's non-null cells.
 */
package kd.mmc.mrp.mservice;

import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.integrate.KDCloudMRPEnv;
import kd.mmc.mrp.model.table.res.AbstractResModelDataTable;

/**
 * 计划运行入口：按运行日志创建运行环境，建立物料表、日历及需求、供应、BOM表。
 */
public class MRPCalcRunner {

    public static IMRPEnvProvider run(long runLogId) {
        DynamicObject runLog = BusinessDataServiceHelper.loadSingle(runLogId, "mrp_caculate_log");
        // The run mode "mrp_cps_runner" selects KDCloudCPSEnv; any other mode uses KDCloudMRPEnv.
        KDCloudMRPEnv env = "mrp_cps_runner".equals(runLog.getString("runmode")) ? new KDCloudCPSEnv(runLog)
            : new KDCloudMRPEnv(runLog);
        env.initRuntimeEnv();
        env.initWorkCalendars();
        env.createMaterialTableDatas();
        // Requirements, supplies and BOMs each get a separate log recorder.
        env.createRequireDatas(env.createLogRecorder());
        env.createSupplyDatas(env.createLogRecorder());
        env.createBOMDatas(env.createLogRecorder());
        return env;
    }

    /** 参数：运行日志id */
    public static void main(String[] args) {
        // args[0] must be a numeric run-log id; otherwise Long.parseLong throws.
        IMRPEnvProvider env = run(Long.parseLong(args[0]));
        System.out.println("run log: " + env.getRunLogNumber());
        print("requirements", env.requireDatas());
        print("supplies", env.supplyDatas());
        print("BOM", env.bomDatas());
    }

    /** 每行只打印有值的列 */
    private static void print(String title, AbstractResModelDataTable table) {
        System.out.println(title + " (" + table.size() + " rows):");
        for (int i = 0; i < table.size(); i++) {
            StringBuilder row = new StringBuilder();
            // Column names are sorted so that every printed row lists them in the same order.
            for (String col : new TreeSet<>(table.getColIdx().keySet())) {
                Object value = table.getValue(col, i);
                if (value != null) {
                    row.append(' ').append(col).append('=').append(value);
                }
            }
            System.out.println(row);
        }
    }
}
