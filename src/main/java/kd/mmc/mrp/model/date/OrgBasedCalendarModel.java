/*
 * Builds an organisation's working calendar from a business service call and answers date
 * questions against it: shifting a date by working days, numbering dates, counting rest days and
 * clamping planning windows. The constructor loads the calendar once, sorts the entries and links
 * each one to the nearest working day before and after it. A date-to-index map lets lookups jump
 * straight to an entry. Inside the loaded range, answers follow each entry's day type; outside it
 * they fall back to the weekly rest flags. The start and end setters clamp to the first and last
 * working entries, so they need a loaded calendar with at least one working day.
 */
package kd.mmc.mrp.model.date;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.BizLog;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.model.enums.select.WorkCalendarDayType;
import kd.mmc.mrp.utils.MRPUtil;

public class OrgBasedCalendarModel {
    /**
     * maxDate is the last working entry and minDate the first; both stay null when loading fails
     * or no entry is a working day.
     */
    private MRPDate maxDate = null;
    private MRPDate minDate = null;
    private String orgId = null;
    /**
     * One MRPDate per calendar entry in date order; a date's list position equals its value in
     * periods.
     */
    private List<MRPDate> dates;
    /**
     * Maps a midnight Date to its entry index; getWorkDaySeq also caches extrapolated indexes here
     * that fall below 0 or at or past dates.size().
     */
    private HashMap<Date, Integer> periods;
    /**
     * Weekly rest flags from the calendar header, consulted only for dates with no calendar entry.
     */
    private boolean isSatRest;
    private boolean isSunRest;
    private boolean isMonRest;
    private boolean isTueRest;
    private boolean isWenRest;
    private boolean isThuRest;
    private boolean isFriRest;
    /**
     * These three stay null until their setters are called.
     */
    private Date requireStartDate;
    private Date supplyStartDate;
    private Date endDate;

    public OrgBasedCalendarModel(String orgId) {
        this.orgId = orgId;
        initData();
    }

    public Date getRequireStartDate() {
        return requireStartDate;
    }

    public void setRequireStartDate(Date planDate, int delayPeriod) {
        this.requireStartDate = getStartDate(planDate, delayPeriod);
    }

    public Date getSupplyStartDate() {
        return supplyStartDate;
    }

    public void setSupplyStartDate(Date planDate, int delayPeriod) {
        this.supplyStartDate = getStartDate(planDate, delayPeriod);
    }

    /**
     * Example: planDate on the 10th with delayPeriod 3 gives the 7th; if the first working entry
     * is the 8th, the 8th is returned instead. The time of day is kept from planDate.
     */
    private Date getStartDate(Date planDate, int delayPeriod) {
        if (delayPeriod < 0) {
            // 小于0，表示不限制，使用日历最小日期
            return this.minDate.getDate().getTime();
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(planDate);
        calendar.add(Calendar.DAY_OF_MONTH, -delayPeriod);
        // 不能小于日历最小日期
        return calendar.getTime().before(this.minDate.getDate().getTime())
                // 返回日历最小日期
                ? this.minDate.getDate().getTime()
                // 返回计算后开始日期
                : calendar.getTime();
    }

    public Date getEndDate() {
        return this.endDate;
    }

    /**
     * Example: planDate on the 1st with planOutLook 30 gives the 31st, clamped down to the last
     * working entry if that comes earlier.
     */
    public void setEndDate(Date planDate, int planOutLook) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(planDate);
        calendar.add(Calendar.DAY_OF_MONTH, planOutLook);
        // 不能超过日历最大日期
        this.endDate = calendar.getTime().after(this.maxDate.getDate().getTime())
                // 返回日历最大日期
                ? this.maxDate.getDate().getTime()
                // 返回计算后结束日期
                : calendar.getTime();
    }

    private void initData() {
        this.dates = new ArrayList<>(16);
        this.periods = new HashMap<>(16);
        // Long.valueOf throws NumberFormatException when orgId is not numeric.
        Object[] params = new Object[] { Long.valueOf(this.orgId), "A", "B", null, null, null };
        JSONObject jsonObject = (JSONObject)DispatchServiceHelper.invokeBizService("bd", "mpdm", "ICalendarService",
                "getCalendarData", params);
        // On a missing or failed reply the model stays empty, with minDate and maxDate null;
        // callers can detect this with isEmpty.
        if (jsonObject == null || !jsonObject.getBoolean("issuccessful")) {
            if (jsonObject != null) {
                BizLog.log("plancalendar empty: " + jsonObject.get("msg"));
            }
            return;
        }

        // Only the first calendar in the returned data array is used.
        JSONObject defCal = jsonObject.getJSONArray("data").getJSONObject(0);
        // Keys are date strings and values are day-type codes.
        Map<String, Object> entryMap = defCal.getJSONObject("workdateentry").getInnerMap();
        List<Map<String, Object>> entrys = new ArrayList<>(entryMap.size());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        for (Map.Entry<String, Object> entry : entryMap.entrySet()) {
            Map<String, Object> value = new HashMap<>(2);
            value.put("workdate", MRPUtil.normalize(sdf, entry.getKey()));
            value.put("datetype", Integer.parseInt(entry.getValue().toString()));
            entrys.add(value);
        }
        this.isSatRest = (defCal.containsKey("issatrest") && defCal.getBoolean("issatrest")) ? true : false;
        this.isSunRest = (defCal.containsKey("issunrest") && defCal.getBoolean("issunrest")) ? true : false;
        this.isMonRest = (defCal.containsKey("ismonrest") && defCal.getBoolean("ismonrest")) ? true : false;
        this.isTueRest = (defCal.containsKey("istuerest") && defCal.getBoolean("istuerest")) ? true : false;
        this.isWenRest = (defCal.containsKey("iswedrest") && defCal.getBoolean("iswedrest")) ? true : false;
        this.isThuRest = (defCal.containsKey("isthurest") && defCal.getBoolean("isthurest")) ? true : false;
        this.isFriRest = (defCal.containsKey("isfrirest") && defCal.getBoolean("isfrirest")) ? true : false;
        // A calendar whose seven weekdays are all rest days is rejected, because search could
        // never count a working day.
        if (this.isSatRest && this.isSunRest && this.isMonRest && this.isTueRest && this.isWenRest && this.isThuRest
                && this.isFriRest) {
            throw new MRPBizException(Errors.getNoWorkDayInCalendar());
        }

        // The entries come from a HashMap with no defined order, and the indexes and the
        // previous/next links below depend on ascending date order.
        if (entrys.size() > 1) {
            entrys.sort(new Comparator<Map<String, Object>>() {

                @Override
                public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                    return ((Date)o1.get("workdate")).compareTo((Date)o2.get("workdate"));
                }
            });
        }

        MRPDate previousWork = null;
        for (int i = 0, len = entrys.size(); i < len; i++) {
            Map<String, Object> entry = entrys.get(i);
            Calendar cal = Calendar.getInstance();
            cal.setTime((Date)entry.get("workdate"));
            // Zeroing the time makes the periods key match the midnight dates that the lookups
            // build.
            nomalize(cal);
            WorkCalendarDayType dt = WorkCalendarDayType.valueOf(((Integer)entry.get("datetype")).intValue());
            MRPDate date = new MRPDate(cal, dt, i);
            this.dates.add(date);
            this.periods.put(cal.getTime(), i);
            // This runs before previousWork is updated, so a working day links to the working day
            // before it, not to itself.
            date.setPreviousWorkDay(previousWork);
            if (!isWorkday(dt.getValue())) {
                continue;
            }

            previousWork = date;
            setNextWork(this.dates, previousWork, i);
            if (minDate == null) {
                minDate = date;
            }
            maxDate = date;
        }
    }

    /**
     * Fills nextWorkDay backwards from index len-1 and stops at the first entry that already has
     * one, since everything earlier was filled by an earlier working day. Example: Mon(work)
     * Tue(rest) Wed(rest) Thu(work) makes Wed, Tue and Mon point to Thu; when Fri arrives, only
     * Thu is set before Wed stops the walk.
     */
    private void setNextWork(List<MRPDate> dates, MRPDate nextDate, int len) {
        for (int i = len - 1; i >= 0; i--) {
            MRPDate date = dates.get(i);
            if (date.getNextWorkDay() != null) {
                break;
            }
            date.setNextWorkDay(nextDate);
        }
    }

    public MRPDate getMinDate() {
        return this.minDate;
    }

    public MRPDate getMaxDate() {
        return this.maxDate;
    }

    /**
     * True when loading failed or returned no entries; getWorkDaySeq and both getDate methods read
     * dates.get(0) and throw on an empty list.
     */
    public boolean isEmpty() {
        return this.dates.isEmpty();
    }

    /**
     * Returns the entry index for dates inside the calendar and extrapolates a sequence number
     * outside it, caching the result.
     */
    public int getWorkDaySeq(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        nomalize(cal);
        date = cal.getTime();
        Integer period = this.periods.get(date);
        if (period == null) {
            if (date.compareTo(this.dates.get(0).getDate().getTime()) < 0) {
                // Before the first entry: whole days back plus one, negated. Example: first entry
                // on the 10th, date on the 8th gives 2 + 1 = 3, so -3.
                period = (int)((this.dates.get(0).getDate().getTimeInMillis() - cal.getTimeInMillis()) / MRPRuntimeConsts.ONE_DAY_MILLISECONDS + 1L);
                period = Integer.valueOf(-period.intValue());
            }
            else {
                // After the last entry: whole days past it plus one, added to the last index.
                // Example: 100 entries with the last on the 19th, date on the 20th gives 1 + 1 +
                // 99 = 101.
                period = (int)((cal.getTimeInMillis() - this.dates.get(this.dates.size() - 1).getDate().getTimeInMillis())
                        / MRPRuntimeConsts.ONE_DAY_MILLISECONDS + 1L);
                period = Integer.valueOf(period.intValue() + (this.dates.size() - 1));
            }
            this.periods.put(date, period);
            return period.intValue();
        }
        return period.intValue();
    }

    /**
     * Returns the given date if it is a working entry, otherwise the nearest working day before it
     * (isBack) or after it.
     */
    public Calendar getDate(Date date, boolean isBack) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        nomalize(cal);
        date = cal.getTime();
        if ((date.compareTo(this.dates.get(0).getDate().getTime()) >= 0)
                && (date.compareTo(this.dates.get(this.dates.size() - 1).getDate().getTime()) <= 0)) {
            MRPDate mrpDate = this.dates.get(this.periods.get(date).intValue());
            if (isBack) {
                // A rest entry's previousWorkDay is already the latest working day before it, so
                // this loop moves at most once before ending on a working day or null.
                while ((mrpDate != null) && !isWorkday(mrpDate.getDayType().getValue())) {
                    mrpDate = mrpDate.getPreviousWorkDay();
                }
            }
            else {
                while ((mrpDate != null) && !isWorkday(mrpDate.getDayType().getValue())) {
                    mrpDate = mrpDate.getNextWorkDay();
                }
            }
            return getWorkDate(cal, mrpDate, isBack, 1);
        }
        // Outside the entries, search always moves at least one day first, so the result lies
        // strictly before or after the given date, even when that weekday is a working day.
        search(isBack, cal, 1);
        return cal;
    }

    /**
     * When the links run off the calendar, continues from the first entry going back or the last
     * entry going forward, counting n working days by weekday rules.
     */
    private Calendar getWorkDate(Calendar cal, MRPDate mrpDate, boolean isBack, int n) {
        if (mrpDate != null) {
            return mrpDate.getDate();
        }
        else if (isBack) {
            MRPDate date = this.dates.get(0);
            cal = (Calendar)date.getDate().clone();
        }
        else {
            MRPDate date = this.dates.get(this.dates.size() - 1);
            cal = (Calendar)date.getDate().clone();
        }
        search(isBack, cal, n);
        return cal;
    }

    /**
     * Moves n working days back or forward; a rest-day start counts its first step to the nearest
     * working day. With n at 0 or less the start entry's date is returned even if it is a rest
     * day.
     */
    public Calendar getDate(Date date, boolean isBack, int n) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        nomalize(cal);
        date = cal.getTime();
        Date calStart = this.dates.get(0).getDate().getTime();
        Date calEnd = this.dates.get(this.dates.size() - 1).getDate().getTime();
        if ((date.compareTo(calStart) >= 0) && (date.compareTo(calEnd) <= 0)) {
            MRPDate mrpDate = this.dates.get(this.periods.get(date).intValue());
            if (mrpDate != null) {
                if (isBack) {
                    while ((n > 0) && (mrpDate != null)) {
                        mrpDate = mrpDate.getPreviousWorkDay();
                        n--;
                    }
                }
                else {
                    while ((n > 0) && (mrpDate != null)) {
                        mrpDate = mrpDate.getNextWorkDay();
                        n--;
                    }
                }
            }
            // The step that produced null did not move yet still decremented n, so it is given
            // back. Example: n=3, one step succeeds and the next hits null, leaving n=1; n becomes
            // 2 and two more working days are counted past the calendar edge.
            if (mrpDate == null) {
                n++;
            }
            return getWorkDate(cal, mrpDate, isBack, n);
        }
        search(isBack, cal, n);
        return cal;
    }

    /**
     * Counts rest days in the half-open range [start, end) after both are set to midnight; returns
     * 0 when start is not before end.
     */
    public int calcRestDays(Long start, Long end) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(start);
        nomalize(cal);
        start = Long.valueOf(cal.getTimeInMillis());
        cal.setTimeInMillis(end);
        nomalize(cal);
        end = Long.valueOf(cal.getTimeInMillis());
        int restCount = 0;
        while (start < end) {
            cal.setTimeInMillis(start);
            Integer idx = this.periods.get(cal.getTime());
            // Periods that getWorkDaySeq extrapolated beyond the entries have no entry either.
            if (idx == null || idx < 0 || idx >= this.dates.size()) {
                int dayInWeek = cal.get(Calendar.DAY_OF_WEEK);
                switch (dayInWeek) {
                    case Calendar.SUNDAY:
                        if (this.isSunRest) {
                            restCount++;
                        }
                        break;
                    case Calendar.MONDAY:
                        if (this.isMonRest) {
                            restCount++;
                        }
                        break;
                    case Calendar.TUESDAY:
                        if (this.isTueRest) {
                            restCount++;
                        }
                        break;
                    case Calendar.WEDNESDAY:
                        if (this.isWenRest) {
                            restCount++;
                        }
                        break;
                    case Calendar.THURSDAY:
                        if (this.isThuRest) {
                            restCount++;
                        }
                        break;
                    case Calendar.FRIDAY:
                        if (this.isFriRest) {
                            restCount++;
                        }
                        break;
                    case Calendar.SATURDAY:
                        if (this.isSatRest) {
                            restCount++;
                        }
                        break;
                    default:
                        break;
                }
            }
            else {
                MRPDate mrpDate = this.dates.get(idx.intValue());
                if (!isWorkday(mrpDate.getDayType().getValue())) {
                    restCount++;
                }
            }
            // cal is reset from start on each pass, so the day advances only through this sum.
            start = Long.valueOf(start.longValue() + MRPRuntimeConsts.ONE_DAY_MILLISECONDS);
        }
        return restCount;
    }

    /**
     * Moves cal in place one day at a time and counts only days whose weekday is not flagged as
     * rest, ignoring calendar entries. Example: from a Friday going forward with days=1 and
     * Saturday and Sunday resting, Saturday and Sunday are skipped and Monday is returned.
     */
    private void search(boolean isBack, Calendar cal, int days) {
        // Without this check the loop below would never end when every weekday rests.
        if (this.isMonRest && this.isTueRest && this.isWenRest && this.isThuRest && this.isFriRest && this.isSatRest
                && this.isSunRest) {
            throw new KDBizException(new ErrorCode("NO_WORK_DAYS", ResManager.loadKDString("日历未设置工作日，计算超出计划时间失败。", "OrgBasedCalendarModel_1", "mmc-mrp-mservice", new Object[0])), new Object[0]);
        }
        while (days > 0) {
            if (isBack) {
                // Adding to DAY_OF_MONTH rolls over month and year.
                cal.add(Calendar.DAY_OF_MONTH, -1);
            }
            else {
                cal.add(Calendar.DAY_OF_MONTH, 1);
            }
            int dayInWeek = cal.get(Calendar.DAY_OF_WEEK);
            switch (dayInWeek) {
                case Calendar.SUNDAY:
                    if (this.isSunRest) {
                        // continue skips the days-- below, so a rest day does not count toward the
                        // total.
                        continue;
                    }
                    break;
                case Calendar.MONDAY:
                    if (this.isMonRest) {
                        continue;
                    }
                    break;
                case Calendar.TUESDAY:
                    if (this.isTueRest) {
                        continue;
                    }
                    break;
                case Calendar.WEDNESDAY:
                    if (this.isWenRest) {
                        continue;
                    }
                    break;
                case Calendar.THURSDAY:
                    if (this.isThuRest) {
                        continue;
                    }
                    break;
                case Calendar.FRIDAY:
                    if (this.isFriRest) {
                        continue;
                    }
                    break;
                case Calendar.SATURDAY:
                    if (this.isSatRest) {
                        continue;
                    }
                    break;
                default:
                    break;
            }
            days--;
        }
    }

    /**
     * Full and half working days both count as working; every other day type is a rest day.
     */
    private boolean isWorkday(int dateType) {
        return (dateType == WorkCalendarDayType.WORKDAY.getValue()) || (dateType == WorkCalendarDayType.HALFWORKDAY.getValue());
    }

    /**
     * Sets the time to midnight in the Calendar's own time zone while keeping the date.
     */
    public static void nomalize(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }
}
