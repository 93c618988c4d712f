/*
 * Maps manufacturing-strategy confirmation modes to single-character codes and back, and
 * parseString scans the constants for an exact code match.
 */
package kd.mmc.mrp.model.enums.strategy;

/**
 * 制造策略确认方式
 */
public enum ManustrategyConfirm {
    /**
     * 无确认
     */
    NONE(" "),
    /**
     * 上级确认
     */
    SUPERPARENT("A");

    private String value;

    ManustrategyConfirm(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static ManustrategyConfirm parseString(final String value) {
        for (final ManustrategyConfirm mc : ManustrategyConfirm.values()) {
            if (mc.getValue().equals(value)) {
                return mc;
            }
        }
        // Any code that matches no constant, including null, falls back to NONE rather than
        // failing.
        return ManustrategyConfirm.NONE;
    }
}
