/*
 * Checks the per-org calendar manager that a run builds. It covers the begin and end dates derived
 * from the plan's delay and outlook settings, and lookup by org with a second org as fallback. It
 * also covers the messages given when an org or a calendar is missing or every day is a rest day.
 * Last come the day stepping, workday sequence and rest-day counts of one org's calendar. Each
 * test edits stored records before startRun, because the run reads the plan and calendars afresh.
 */
package kd.mmc.mrp.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.MRPTestEnv;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;

/**
 * Calendars 1101 (O1) and 1102 (O2) run 2025-12-29 .. 2026-02-27, Saturdays and Sundays off.
 */
class WorkCalendarTest extends MRPTestEnv {

    /**
     * Merges the records of orgs-hostdata.json into the test host data before each test.
     */
    @Override
    protected String extraHostData() {
        return "orgs-hostdata.json";
    }

    @Test
    void calendarsOfTheDemandOrgs() {
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(6001L, "mrp_planscheme");
        // requiredelay 3 and supplydelay -1 drive the require and supply begin dates asserted
        // below; planoutlook 60 drives the outlook end date.
        plan.set("requiredelay", 3);
        plan.set("supplydelay", -1);
        plan.set("planoutlook", 60);
        SaveServiceHelper.save(new DynamicObject[] {plan});
        MRPWorkCalendarManager wcm = startRun().dateManager();
        // calendar days back from the plan date 01-05 08:00; no limit gives the first workday
        assertEquals(at("2026-01-02T08:00"), wcm.getBeginDateRequire("1001", null));
        assertEquals(at("2025-12-29T00:00"), wcm.getBeginDateSupply("1002", null));
        // 60 days on would be 03-06: capped at the last workday
        assertEquals(at("2026-02-27T00:00"), wcm.getEndDateOutLook("1001", null));
        assertEquals(7, wcm.getPlanDatePeriod("1001", null));
        // Org 1003 has no calendar, so passing 1002 as the second argument yields the very model
        // of 1002; the second argument acts as the fallback org.
        assertSame(wcm.get("1002", null), wcm.get("1003", "1002"));
    }

    @Test
    void orgWithoutCalendar() {
        MRPWorkCalendarManager wcm = startRun().dateManager();
        // Without a fallback org the lookup throws, and the message names both the org and the
        // empty fallback with id null.
        KDBizException e = assertThrows(KDBizException.class, () -> wcm.get("1003", null));
        assertEquals("未找到组织“Plant Three(O3)”，id：“1003”或组织“()”，id：“null”的计划日历。", e.getMessage());
        // The three-argument form puts material 2002 at the front of the same message.
        e = assertThrows(KDBizException.class, () -> wcm.get("1003", null, "2002"));
        assertEquals("需求物料“M-C(Component)”, id: “2002”未找到组织“Plant Three(O3)”, id: “1003”或组织“()”, id:“null”的计划日历。",
            e.getMessage());
    }

    @Test
    void calendarErrorsStopTheRun() {
        DynamicObject cal = BusinessDataServiceHelper.loadSingle(1102L, "mpdm_plancalendar");
        // With Saturdays and Sundays already off, marking Monday to Friday as rest leaves O2 with
        // no workday at all.
        for (String day : new String[] {"mon", "tue", "wed", "thu", "fri"}) {
            cal.set("is" + day + "rest", true);
        }
        SaveServiceHelper.save(new DynamicObject[] {cal});
        // The run stops while starting, before any test can use the manager.
        MRPBizException e = assertThrows(MRPBizException.class, MRPTestEnv::startRun);
        assertEquals("计划日历设置错误 - 每天都是休日。", e.getMessage());

        // With both calendars deleted, the run fails and lists every demand org that lacks one,
        // comma separated.
        DeleteServiceHelper.delete("mpdm_plancalendar", new QFilter[] {new QFilter("id", "in", new Long[] {1101L, 1102L})});
        e = assertThrows(MRPBizException.class, MRPTestEnv::startRun);
        assertEquals("计划日历未设置: 以下组织未正确设置计划日历：Plant One(O1),Plant Two(O2)。", e.getMessage());
    }

    @Test
    void workdaysRestDaysAndPeriods() {
        // Wednesday 01-14 a holiday, Friday 01-16 a half workday, Saturday 01-17 a workday
        DynamicObject calendar = BusinessDataServiceHelper.loadSingle(1101L, "mpdm_plancalendar");
        for (DynamicObject line : calendar.getDynamicObjectCollection("workdateentry")) {
            String d = line.getDate("workdate").toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toString();
            // Each workdate line gets datetype 3, 2 or 1 on the three chosen days; every other
            // line keeps its stored type.
            line.set("datetype", "2026-01-14".equals(d) ? 3 : "2026-01-16".equals(d) ? 2 : "2026-01-17".equals(d) ? 1
                : line.getInt("datetype"));
        }
        SaveServiceHelper.save(new DynamicObject[] {calendar});
        OrgBasedCalendarModel cal = startRun().dateManager().get("1001", null);
        // Going back (true) from a time on the holiday 01-14 lands on the previous workday at
        // midnight, 01-13.
        assertEquals(at("2026-01-13T00:00"), cal.getDate(at("2026-01-14T10:00"), true).getTime());
        // Going forward (false) from the holiday 01-14 gives 01-15.
        assertEquals(at("2026-01-15T00:00"), cal.getDate(at("2026-01-14T00:00"), false).getTime());
        // Saturday 01-17 is now a workday, so stepping back from Sunday 01-18 stops there.
        assertEquals(at("2026-01-17T00:00"), cal.getDate(at("2026-01-18T00:00"), true).getTime());
        // Three workdays back from 01-17 are 01-16, 01-15 and then 01-13, because the holiday
        // 01-14 is skipped.
        assertEquals(at("2026-01-13T00:00"), cal.getDate(at("2026-01-17T00:00"), true, 3).getTime());
        // Two workdays forward from 01-13 are 01-15 and 01-16; the half workday counts as a
        // workday.
        assertEquals(at("2026-01-16T00:00"), cal.getDate(at("2026-01-13T00:00"), false, 2).getTime());
        // off the first entry the weekday flags count on: back over the weekend of 12-27/28
        assertEquals(at("2025-12-25T00:00"), cal.getDate(at("2025-12-30T00:00"), true, 3).getTime());
        assertEquals(16, cal.getWorkDaySeq(at("2026-01-14T09:00")));
        // Between 01-12 and 01-19 the rest days are the holiday 01-14 and Sunday 01-18; the half
        // workday 01-16 and the workday 01-17 are not counted.
        assertEquals(2, cal.calcRestDays(at("2026-01-12T00:00").getTime(), at("2026-01-19T00:00").getTime()));
        // a period worked out beyond the last entry does not count as an entry
        cal.getWorkDaySeq(at("2026-03-01T00:00"));
        // The two rest days are Saturday 02-28 and Sunday 03-01, both past the last calendar entry
        // on 02-27.
        assertEquals(2, cal.calcRestDays(at("2026-02-26T00:00").getTime(), at("2026-03-03T00:00").getTime()));
    }

    /**
     * Parses a local date-time in the system zone, the same zone the calendar dates are compared
     * in.
     */
    static Date at(String dateTime) {
        return Date.from(LocalDateTime.parse(dateTime).atZone(ZoneId.systemDefault()).toInstant());
    }
}
