package kd.mmc.mrp.integrate;

import java.math.BigDecimal;
import java.util.Comparator;

import kd.mmc.mrp.model.struct.PriorityStruct;

/**
 * Orders stock supplies by priority: lower values first, those without a priority last.
 */
public class PriorityComparator implements Comparator<PriorityStruct> {

    private static final Comparator<BigDecimal> ORDER = Comparator.nullsLast(Comparator.naturalOrder());

    @Override
    public int compare(PriorityStruct o1, PriorityStruct o2) {
        return ORDER.compare(o1.getPriority(), o2.getPriority());
    }
}
