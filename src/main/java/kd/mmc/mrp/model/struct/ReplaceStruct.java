/*
 * Serializable container for one BOM replacement plan: the replacement method and strategy codes,
 * the main-material group and the list of substitute groups. getReplaceMs returns the stored list
 * itself, so changes a caller makes to that list reach this object.
 */
package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.util.List;

/**
 * BOM替代方案
 */
public class ReplaceStruct implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 替代方式 */
    private String replaceMethod;
    /** 替代策略，@see ReplaceStrategy */
    private String replaceStra;
    /** 主料组 */
    private ReplaceMaterialStruct mainReplaceM;
    /** 替代料组 */
    private List<ReplaceMaterialStruct> replaceMs;

    public void setReplaceMethod(String replaceMethod) {
        this.replaceMethod = replaceMethod;
    }

    public void setReplaceStra(String replaceStra) {
        this.replaceStra = replaceStra;
    }

    public void setMainReplaceM(ReplaceMaterialStruct mainReplaceM) {
        this.mainReplaceM = mainReplaceM;
    }

    public List<ReplaceMaterialStruct> getReplaceMs() {
        return replaceMs;
    }

    public void setReplaceMs(List<ReplaceMaterialStruct> replaceMs) {
        this.replaceMs = replaceMs;
    }
}
