package kd.mmc.mrp.framework;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Execution log recorder that keeps the lines on the run log record.
 */
public class MRPExecuteLogRecorder implements IMRPExecuteLogRecorder {

    /**
     * The sub-step lines are rows of the run log's "entryentity", kept here in the order they were
     * created. Recorders of one run share the run log, so changes lock on it.
     */
    private final DynamicObject runLog;
    private final int logIdx;
    private final List<DynamicObject> subStepLogs = new ArrayList<>();

    public MRPExecuteLogRecorder(DynamicObject runLog, int logIdx) {
        this.runLog = runLog;
        this.logIdx = logIdx;
    }

    @Override
    public int getLogIdx() {
        return logIdx;
    }

    @Override
    public void createSubStepLog(int subIdx, String tip, int parentIdx) {
        synchronized (runLog) {
            DynamicObject row = runLog.getDynamicObjectCollection("entryentity").addNew();
            row.set("entrystepidx", parentIdx);
            row.set("entrysubstepidx", subIdx);
            row.set("entryoperation", tip);
            subStepLogs.add(row);
        }
    }

    @Override
    public void updateSubStepLog(int idx, String field, String value) {
        synchronized (runLog) {
            subStepLogs.get(idx).set(field, value);
        }
    }

    /**
     * The lines are written to the run log record as they change; saving stores the record, the
     * same way whether the step has ended or not.
     */
    @Override
    public void saveStepLog(boolean finished) {
        synchronized (runLog) {
            SaveServiceHelper.save(new DynamicObject[] {runLog});
        }
    }
}
