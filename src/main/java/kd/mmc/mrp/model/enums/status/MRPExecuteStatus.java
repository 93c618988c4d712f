/*
 * Execution status with a multi-language display name; FINISHED is shown as "完成" by default.
 */
package kd.mmc.mrp.model.enums.status;

import kd.mmc.mrp.common.enums.MultiLangEnumBridge;

/**
 * 执行状态
 */
public enum MRPExecuteStatus {
    FINISHED(new MultiLangEnumBridge("完成", "MRPExecuteStatus_0", "mmc-mrp-mservice"));

    private final MultiLangEnumBridge alias;

    MRPExecuteStatus(MultiLangEnumBridge alias) {
        this.alias = alias;
    }

    public String getAlias() {
        // The text is loaded through the bridge on every call, so it follows the current language.
        return alias.loadKDString();
    }
}
