// Stand-in for the planning module's inventory-level entry: one line of an msplan_invlevel bill with its
// dimension values (dimension = referenced entity, e.g. "bos_org"), its plan mode and its quantities.
package kd.mpscmm.msplan.business.inventory;

import java.math.BigDecimal;
import java.util.Map;

public class InvLevelEntry {

    private final Long id;

    private final Long entryId;

    private final Integer seq;

    final Object material;

    private final Map<String, Object> dimensions;

    private final String planMode;

    private final BigDecimal reorderPoint;

    private final BigDecimal max;

    private final BigDecimal min;

    private final boolean includeRequire;

    InvLevelEntry(Long id, Long entryId, Integer seq, Object material, Map<String, Object> dimensions, String planMode,
            BigDecimal reorderPoint, BigDecimal max, BigDecimal min, boolean includeRequire) {
        this.id = id;
        this.entryId = entryId;
        this.seq = seq;
        this.material = material;
        this.dimensions = dimensions;
        this.planMode = planMode;
        this.reorderPoint = reorderPoint;
        this.max = max;
        this.min = min;
        this.includeRequire = includeRequire;
    }

    /** The bill id. */
    public Long getId() {
        return id;
    }

    public Long getEntryId() {
        return entryId;
    }

    public Integer getSeq() {
        return seq;
    }

    public boolean isExistDimension(String dimension) {
        return dimensions.get(dimension) != null;
    }

    public Object getDimensionValue(String dimension) {
        return dimensions.get(dimension);
    }

    /** "C" reorder point, "D" min/max. */
    public String getPlanMode() {
        return planMode;
    }

    public BigDecimal getReorderPoint() {
        return reorderPoint;
    }

    public BigDecimal getMax() {
        return max;
    }

    public BigDecimal getMin() {
        return min;
    }

    public boolean isIncludeRequire() {
        return includeRequire;
    }
}
