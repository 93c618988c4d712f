package kd.mmc.mrp.framework;

/**
 * Records the log of one calculation step and its sub-steps.
 */
public interface IMRPExecuteLogRecorder {

    /** Log index of the step. */
    int getLogIdx();

    /**
     * Adds a sub-step line.
     * @param subIdx number of the sub-step
     * @param tip text of the sub-step
     * @param parentIdx log index of the step it belongs to
     */
    void createSubStepLog(int subIdx, String tip, int parentIdx);

    /**
     * Sets one field of a sub-step line.
     * @param idx position of the line among those this recorder created, from 0
     */
    void updateSubStepLog(int idx, String field, String value);

    /**
     * Saves the step log.
     * @param finished whether the step has ended
     */
    void saveStepLog(boolean finished);
}
