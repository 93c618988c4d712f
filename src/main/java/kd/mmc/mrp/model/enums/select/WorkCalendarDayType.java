/*
 * Work calendar day types with numeric codes: work day 1, half work day 2, rest day 3.
 */
package kd.mmc.mrp.model.enums.select;

/**
 * 工作日历日期类型
 */
public enum WorkCalendarDayType {
    /** 工作日 */
    WORKDAY(1),
    /** 半工作日 */
    HALFWORKDAY(2),
    /** 休息日 */
    RESTDAY(3);

    private final int value;

    WorkCalendarDayType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns null for an unknown code.
     */
    public static WorkCalendarDayType valueOf(int value) {
        // Linear scan over the three types; an unknown code such as 0 or 4 returns null instead of
        // throwing, so callers must check for null.
        for (WorkCalendarDayType type : WorkCalendarDayType.values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
