// Stand-in for the planning module's inventory-level entry: one line of an msplan_invlevel bill with its
// dimension values (dimension = referenced entity, e.g. "bos_org").
package kd.mpscmm.msplan.business.inventory;

import java.util.Map;

public class InvLevelEntry {

    private final Long id;

    private final Long entryId;

    private final Integer seq;

    final Object material;

    private final Map<String, Object> dimensions;

    InvLevelEntry(Long id, Long entryId, Integer seq, Object material, Map<String, Object> dimensions) {
        this.id = id;
        this.entryId = entryId;
        this.seq = seq;
        this.material = material;
        this.dimensions = dimensions;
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
}
