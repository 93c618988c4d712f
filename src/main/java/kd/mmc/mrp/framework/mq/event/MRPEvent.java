package kd.mmc.mrp.framework.mq.event;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

import kd.bos.id.ID;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * A calculation event, published to the MQ and run by a calculation node.
 */
public class MRPEvent implements Serializable {
    private static final long serialVersionUID = -4675232918468102316L;

    private final String eventId = String.valueOf(ID.genLongId());
    private String mrpContextId;
    /** The sub-step whose log line the event's run writes. */
    private int subStepIdx;
    private IMRPExecuteLogRecorder recorder;
    /** Parameters, such as the data source id (KEY_MODEL_ID) and a custom filter (KEY_RES_CUSTOM_FILTER). */
    private final Map<MultiThreadCacheKey, Object> params = new EnumMap<>(MultiThreadCacheKey.class);

    public String getEventId() {
        return eventId;
    }

    public void setMrpContextId(String mrpContextId) {
        this.mrpContextId = mrpContextId;
    }

    public void setSubStepIdx(int subStepIdx) {
        this.subStepIdx = subStepIdx;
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
