/*
 * Serializable holder of three final dates: where a period starts, where it ends, and the date its
 * demand moves to. The constructor stores them as given and checks neither their order nor null.
 */
package kd.mmc.mrp.vo;

import java.io.Serializable;
import java.util.Date;

/**
 * 合并日历的一个期间：期间内的需求合并到合并日期
 */
public class MergeCycleVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Date startDate;
    private final Date endDate;
    private final Date mergeDate;

    public MergeCycleVo(Date startDate, Date endDate, Date mergeDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.mergeDate = mergeDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getMergeDate() {
        return mergeDate;
    }
}
