/*
 * Adapts a CalEnv to the SDK environment interface by looking up the run-log and plan models from
 * the environment's services on every call. When a model service is absent, string getters return
 * an empty string, object getters null and id getters 0. Row fetches delegate straight to the
 * table passed in.
 */
package kd.mmc.mrp.integrate;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.sdk.mmc.mrp.IMRPSDKEnv;
import kd.sdk.mmc.mrp.framework.res.IResModelDataTable;
import kd.sdk.mmc.mrp.framework.res.IRowData;

public class KDCloudMRPSDKEnv implements IMRPSDKEnv {

    private final CalEnv calEnv;

    public KDCloudMRPSDKEnv(final CalEnv calEnv) {
        this.calEnv = calEnv;
    }

    public String getMRPContextId() {
        return calEnv.getMRPContextId();
    }

    public String getRunLogNumber() {
        final RunLogModel runLogModel = calEnv.getService(RunLogModel.class);
        return runLogModel != null ? runLogModel.getRunLogNumber() : "";
    }

    public DynamicObject getRunLog() {
        final RunLogModel runLogModel = calEnv.getService(RunLogModel.class);
        return runLogModel != null ? runLogModel.getRunLog() : null;
    }

    public Long getPlanOrgId() {
        final PlanModel planModel = calEnv.getService(PlanModel.class);
        // The plan org id is stored as a string and parsed here. A non-numeric value throws
        // NumberFormatException.
        return planModel != null ? Long.parseLong(planModel.getPlanOrgId()) : 0L;
    }

    public Long getPlanId() {
        final RunLogModel runLogModel = calEnv.getService(RunLogModel.class);
        return runLogModel != null ? runLogModel.getPlanId() : 0L;
    }

    public DynamicObject getPlan() {
        final PlanModel planModel = calEnv.getService(PlanModel.class);
        return planModel != null ? planModel.getPlan() : null;
    }

    public String getRunMode() {
        final RunLogModel runLogModel = calEnv.getService(RunLogModel.class);
        return runLogModel != null ? runLogModel.getRunMode() : "";
    }

    public IRowData fetchRow(final int rowIdx, IResModelDataTable resModelDataTable) {

        // The environment is not consulted here: the row index is resolved entirely by the given
        // table.
        return resModelDataTable.fetchRow(rowIdx);
    }

    public List<? extends IRowData> fetchRow(final Collection<Integer> rows, IResModelDataTable resModelDataTable) {

        return resModelDataTable.fetchRow(rows);
    }
}
