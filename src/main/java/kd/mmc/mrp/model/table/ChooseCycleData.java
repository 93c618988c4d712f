package kd.mmc.mrp.model.table;

import java.io.Serializable;
import java.util.Date;

/**
 * 选择合并周期
 * One period of a merge calendar: the requirements dated from startDate to endDate are merged on
 * mergeDate.
 */
public class ChooseCycleData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Date startDate;

    private final Date endDate;

    private final Date mergeDate;

    public ChooseCycleData(Date startDate, Date endDate, Date mergeDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.mergeDate = mergeDate;
    }

}
