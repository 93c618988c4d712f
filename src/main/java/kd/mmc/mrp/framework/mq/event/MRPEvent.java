package kd.mmc.mrp.framework.mq.event;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

import kd.bos.id.ID;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * 计算事件：发布到MQ，由计算节点执行
 */
public class MRPEvent implements Serializable {
    private static final long serialVersionUID = -4675232918468102316L;

    private final String eventId = String.valueOf(ID.genLongId());
    private String mrpContextId;
    /** 子步骤序号，事件执行日志记在该子步骤上 */
    private int subStepIdx;
    private IMRPExecuteLogRecorder recorder;
    /** 事件参数，如数据源配置id(KEY_MODEL_ID)、自定义过滤条件(KEY_RES_CUSTOM_FILTER) */
    private final Map<MultiThreadCacheKey, Object> params = new EnumMap<>(MultiThreadCacheKey.class);

    public String getEventId() {
        return eventId;
    }

    public String getMrpContextId() {
        return mrpContextId;
    }

    public void setMrpContextId(String mrpContextId) {
        this.mrpContextId = mrpContextId;
    }

    public int getSubStepIdx() {
        return subStepIdx;
    }

    public void setSubStepIdx(int subStepIdx) {
        this.subStepIdx = subStepIdx;
    }

    public IMRPExecuteLogRecorder getRecorder() {
        return recorder;
    }

    public void setRecorder(IMRPExecuteLogRecorder recorder) {
        this.recorder = recorder;
    }

    @SuppressWarnings("unchecked")
    public <T> T getParam(MultiThreadCacheKey key) {
        return (T) params.get(key);
    }

    public void setParam(MultiThreadCacheKey key, Object value) {
        params.put(key, value);
    }
}
