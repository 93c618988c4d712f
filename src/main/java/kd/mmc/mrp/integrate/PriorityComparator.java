package kd.mmc.mrp.integrate;

import java.math.BigDecimal;
import java.util.Comparator;

import kd.mmc.mrp.model.struct.PriorityStruct;

/**
 * 库存供应按优先级排序：数值小的优先，没有优先级的排在最后
 */
public class PriorityComparator implements Comparator<PriorityStruct> {

    private static final Comparator<BigDecimal> ORDER = Comparator.nullsLast(Comparator.naturalOrder());

    @Override
    public int compare(PriorityStruct o1, PriorityStruct o2) {
        return ORDER.compare(o1.getPriority(), o2.getPriority());
    }
}
