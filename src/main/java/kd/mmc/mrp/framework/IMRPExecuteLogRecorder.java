package kd.mmc.mrp.framework;

/**
 * 计算执行日志记录器：记录一个计算步骤及其子步骤的日志
 */
public interface IMRPExecuteLogRecorder {

    /** 当前步骤的日志序号 */
    int getLogIdx();

    /**
     * 创建子步骤日志
     * @param subIdx 子步骤序号
     * @param tip 子步骤说明
     * @param parentIdx 所属步骤的日志序号
     */
    void createSubStepLog(int subIdx, String tip, int parentIdx);

    /**
     * 更新子步骤日志的一个字段
     * @param idx 本记录器创建的第几个子步骤，从0开始
     */
    void updateSubStepLog(int idx, String field, String value);

    /**
     * 保存步骤日志
     * @param finished 步骤是否已结束
     */
    void saveStepLog(boolean finished);
}
