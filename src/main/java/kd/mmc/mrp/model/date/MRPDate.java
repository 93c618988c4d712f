/*
 * One day of a plan calendar: its date, its day type and its position in the calendar, plus links
 * to the previous and next work days. The links are set after construction, so a day can point to
 * neighbours built after it, and they stay null until their setters are called.
 */
package kd.mmc.mrp.model.date;

import java.util.Calendar;

import kd.mmc.mrp.model.enums.select.WorkCalendarDayType;

/**
 * 计划日历的一天，带日期类型及前后工作日
 */
public class MRPDate {

    private final Calendar date;
    private final WorkCalendarDayType dayType;
    /** 在日历中的序号 */
    private final int period;
    private MRPDate previousWorkDay;
    private MRPDate nextWorkDay;

    public MRPDate(Calendar date, WorkCalendarDayType dayType, int period) {
        this.date = date;
        this.dayType = dayType;
        this.period = period;
    }

    public Calendar getDate() {
        return date;
    }

    public WorkCalendarDayType getDayType() {
        return dayType;
    }

    public MRPDate getPreviousWorkDay() {
        return previousWorkDay;
    }

    public void setPreviousWorkDay(MRPDate previousWorkDay) {
        this.previousWorkDay = previousWorkDay;
    }

    public MRPDate getNextWorkDay() {
        return nextWorkDay;
    }

    public void setNextWorkDay(MRPDate nextWorkDay) {
        this.nextWorkDay = nextWorkDay;
    }
}
