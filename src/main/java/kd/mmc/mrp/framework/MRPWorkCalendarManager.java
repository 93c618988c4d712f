/*
 * Keeps the plan calendars of organizations in a map keyed by organization id and answers date
 * questions from them for the environment it is built with. initWorkCalendars fills the map from
 * the requiring organizations of the PlanModel service, setting each calendar's requirement start,
 * supply start and end from the run log plan date, and throws a list of organizations that have no
 * calendar. Lookups try the first organization, then the second, and throw a CALENDAR_NOT_FOUND
 * error when neither is cached. The date getters all resolve a calendar this way, so
 * initWorkCalendars, or setCalendarUtil, has to run before them.
 */
package kd.mmc.mrp.framework;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.consts.Errors;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RunLogModel;
import kd.mmc.mrp.integrate.utils.SnapshotDataIntegrateUtils;
import kd.mmc.mrp.model.date.OrgBasedCalendarModel;

public class MRPWorkCalendarManager {
    /**
     * Cache of calendars by organization id; written only by setCalendarUtil, which
     * initWorkCalendars calls.
     */
    private Map<String, OrgBasedCalendarModel> calendars = new HashMap<>();
    private CalEnv ctx;

    public MRPWorkCalendarManager(CalEnv ctx) {
        this.ctx = ctx;
        // Registers this instance as a service of ctx; with the default addService of CalEnv the
        // registration has no effect.
        ctx.addService(MRPWorkCalendarManager.class, this);
    }

    /**
     * Replaces any calendar already stored under the same id.
     */
    public void setCalendarUtil(String orgId, OrgBasedCalendarModel calendar) {
        calendars.put(orgId, calendar);
    }


    @Deprecated
    public OrgBasedCalendarModel get(String firstOrg) {
        return get(firstOrg, null);
    }

    public OrgBasedCalendarModel get(String firstOrg, String secondOrg) {
        return get(firstOrg, secondOrg, null);
    }


    /**
     * Falls back to secondOrg only when firstOrg has no entry. Example: first not cached, second
     * cached, returns the second's calendar; neither cached, throws. The one-argument overloads
     * pass null as secondOrg, which finds nothing unless a calendar was stored under a null key.
     */
    public OrgBasedCalendarModel get(String firstOrg, String secondOrg, String materialId) {
        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
        MtPlanInfoModel planInfoModel = ctx.getService(MtPlanInfoModel.class);
        OrgBasedCalendarModel cal = calendars.get(firstOrg);
        if (cal == null) {
            cal = calendars.get(secondOrg);
            if (cal == null) {
                int numberIdx = 0;
                int nameIdx = 1;
                // getOrgById must return arrays holding the number at index 0 and the name at
                // index 1, matching numberIdx and nameIdx; the message shows the name, then the
                // number, then the id.
                String[] org = cacheDatas.getOrgById(firstOrg);
                String[] org2 = cacheDatas.getOrgById(secondOrg);
                String msg = ResManager.loadKDString("未找到组织“%1$s(%2$s)”，id：“%3$s”或组织“%4$s(%5$s)”，id：“%6$s”的计划日历。",
                        "MRPWorkCalendarManager_2",
                        "mmc-mrp-mservice", new Object[]{});
                // With a material id the error also names the material, read from index 0 and 1 of
                // its data array, ahead of the two organizations.
                if (!StringUtils.isEmpty(materialId)) {
                    msg = ResManager.loadKDString("需求物料“%1$s(%2$s)”, id: “%3$s”未找到组织“%4$s(%5$s)”, id: “%6$s”或组织“%7$s(%8$s)”, id:“%9$s”的计划日历。",
                            "MRPWorkCalendarManager_3",
                            "mmc-mrp-mservice", new Object[]{});
                    String[] minfo = planInfoModel.getMaterialDataById(materialId);
                    throw new KDBizException(new ErrorCode("CALENDAR_NOT_FOUND", msg),
                            minfo[0], minfo[1], materialId,
                            org[nameIdx], org[numberIdx], firstOrg,
                            org2[nameIdx], org2[numberIdx], secondOrg);
                }
                throw new KDBizException(new ErrorCode("CALENDAR_NOT_FOUND", msg),
                        org[nameIdx], org[numberIdx], firstOrg,
                        org2[nameIdx], org2[numberIdx], secondOrg);
            }
        }
        return cal;
    }

    /**
     * 预先加载所有存在的计划日历。避免以后不必要的重复查询和实例化
     */
    public int initWorkCalendars() {
        PlanModel planModel = ctx.getService(PlanModel.class);
        RunLogModel runLogModel = ctx.getService(RunLogModel.class);
        CacheDatas cacheDatas = ctx.getService(CacheDatas.class);
        int dataAmount = 0;
        Iterator<String> it = planModel.getRequirorgs().iterator();
        StringBuilder message = new StringBuilder();// 缺失日历的组织列表
        List<Long> idList = new ArrayList<>(16);
        while (it.hasNext()) {
            String id = it.next();
            OrgBasedCalendarModel cUtil = new OrgBasedCalendarModel(id);
            if (!cUtil.isEmpty()) {
                // All three dates are derived from the same run log plan date, offset by the
                // plan's delay periods and outlook.
                cUtil.setRequireStartDate(runLogModel.getPlanDate(), planModel.requireDelayPeriod());
                cUtil.setSupplyStartDate(runLogModel.getPlanDate(), planModel.supplyDelayPeriod());
                cUtil.setEndDate(runLogModel.getPlanDate(), planModel.getPlanOutLook());
                setCalendarUtil(id, cUtil);
                dataAmount++;
            } else {
                // Ids are parsed as long for the query filter, so a non-numeric id throws
                // NumberFormatException here.
                idList.add(Long.valueOf(id));
            }
        }
        if (!idList.isEmpty()) {
            final String selectFields = "id,name,number";
            QFilter[] filters = {new QFilter("id", "in", idList)};
            DataSet cds = cacheDatas.loadCacheDatas("bos_org", selectFields, filters);
            DataSet c = null;
            try {
                // Prefers data from the cache service and queries bos_org through ORM only when
                // the cache returns null.
                if (cds != null) {
                    c = SnapshotDataIntegrateUtils.wrap(cds);
                } else {
                    c = ORM.create().queryDataSet(this.getClass().getName(), "bos_org", selectFields, filters);
                }
                while (c.hasNext()) {
                    Row row = c.next();
                    // A comma goes before every entry except the first, giving
                    // name(number),name(number).
                    if (message.length() != 0) {
                        message.append(',');
                    }
                    message.append(row.getString("name")).append('(');
                    message.append(row.getString("number")).append(')');
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            // The localized heading is prepended after the loop so the list above stays
            // comma-separated from its start.
            message.insert(0, ResManager.loadKDString("以下组织未正确设置计划日历：", "MRPWorkCalendarManager_4", "mmc-mrp-mservice", new Object[]{}));
            throw new MRPBizException(Errors.getNoWorkCalendar(), message);
        }
        return dataAmount;
    }


    /**
     * 与运行日志单的计划日期相比，返回天数增量的序号
     * 默认方案组织
     */
    @Deprecated
    public int getPlanDatePeriod(String firstOrg) {
        return getPlanDatePeriod(firstOrg, null);
    }

    /**
     * 与运行日志单的计划日期相比，返回天数增量的序号
     */
    public int getPlanDatePeriod(String firstOrg, String secondOrg) {
        RunLogModel runLogModel = ctx.getService(RunLogModel.class);
        // Work-day sequence number of the run log plan date within the resolved organization's
        // calendar.
        return get(firstOrg, secondOrg).getWorkDaySeq(runLogModel.getPlanDate());
    }


    /**
     * 需求起点
     * 默认方案组织
     */
    @Deprecated
    public Date getBeginDateRequire(String firstOrg) {
        return getBeginDateRequire(firstOrg, null);
    }

    /**
     * 需求起点
     */
    public Date getBeginDateRequire(String firstOrg, String secondOrg) {
        // Throws the calendar-not-found error from get when neither organization has a cached
        // calendar.
        return get(firstOrg, secondOrg).getRequireStartDate();
    }


    /**
     * 供应起点
     * 默认方案组织
     */
    @Deprecated
    public Date getBeginDateSupply(String firstOrg) {
        return getBeginDateSupply(firstOrg, null);
    }

    /**
     * 供应起点
     */
    public Date getBeginDateSupply(String firstOrg, String secondOrg) {
        // Supply start was set from the plan date plus the plan's supply delay period during
        // initWorkCalendars.
        return get(firstOrg, secondOrg).getSupplyStartDate();
    }


    /**
     * 默认方案组织
     */
    @Deprecated
    public Date getEndDateOutLook(String firstOrg) {
        return getEndDateOutLook(firstOrg, null);
    }

    /**
     * 结束时间，计划范围终点
     */
    public Date getEndDateOutLook(String firstOrg, String secondOrg) {
        // End of the planning horizon, derived from the plan date and the plan outlook.
        return get(firstOrg, secondOrg).getEndDate();
    }

}
