// Stand-in for the planning module's inventory levels (reorder point / min-max settings): the entries of
// the store's msplan_invlevel bills (createorg: ref bos_org; entry entryentity with seq: int, material:
// ref bd_material, planmode: the plan mode "C" reorder point or "D" min/max, reorderpoint, max, min: decimal,
// isincluderequire: boolean, and any further base-data fields as dimensions keyed by their referenced entity; the
// "bos_org" dimension is the bill's createorg unless the entry has its own).
package kd.mpscmm.msplan.business.inventory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class InvLevel {

    private static final String ENTITY = "msplan_invlevel";

    private final List<InvLevelEntry> entries = new ArrayList<>();

    /**
     * Loads the entries of the bills the filters select, in bill and line order.
     */
    public InvLevel(QFilter[] filters) {
        Map<String, String> dimFields = new HashMap<>();
        for (Map.Entry<String, IDataEntityProperty> field : MetadataServiceHelper.getDataEntityType(ENTITY)
                .getAllEntities().get("entryentity").getFields().entrySet()) {
            if (field.getValue() instanceof BasedataProp && !"material".equals(field.getKey())) {
                dimFields.put(((BasedataProp) field.getValue()).getBaseEntityId(), field.getKey());
            }
        }
        StringBuilder select = new StringBuilder("id,createorg.id createorg,entryentity.id entryid,entryentity.seq seq,"
                + "entryentity.material.id material,entryentity.planmode planmode,entryentity.reorderpoint reorderpoint,"
                + "entryentity.max max,entryentity.min min,entryentity.isincluderequire isincluderequire");
        for (String field : dimFields.values()) {
            select.append(",entryentity.").append(field).append(".id ").append(field);
        }
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, select.toString(), filters, "id")) {
            if (row.get("entryid") == null) {
                continue;
            }
            Map<String, Object> dims = new HashMap<>();
            dims.put("bos_org", row.getLong("createorg"));
            for (Map.Entry<String, String> dim : dimFields.entrySet()) {
                if (row.get(dim.getValue()) != null && !"0".equals(row.getString(dim.getValue()))) {
                    dims.put(dim.getKey(), row.get(dim.getValue()));
                }
            }
            entries.add(new InvLevelEntry(row.getLong("id"), row.getLong("entryid"), row.getInt("seq"), row.get("material"), dims,
                    row.getString("planmode"), (BigDecimal) row.get("reorderpoint"), (BigDecimal) row.get("max"),
                    (BigDecimal) row.get("min"), row.getBoolean("isincluderequire")));
        }
    }

    /**
     * The first entry for the org and material whose dimensions equal the given values, where the
     * entry has the dimension; null when none. Ids compare by their text, so Long and String ids match.
     */
    public InvLevelEntry getEntry(Object org, Object material, Map<String, Object> extendVals) {
        for (InvLevelEntry entry : entries) {
            if (!String.valueOf(material).equals(String.valueOf(entry.material))
                    || !String.valueOf(org).equals(String.valueOf(entry.getDimensionValue("bos_org")))) {
                continue;
            }
            boolean match = true;
            for (Map.Entry<String, Object> dim : extendVals.entrySet()) {
                if (!"bos_org".equals(dim.getKey()) && entry.isExistDimension(dim.getKey())
                        && !String.valueOf(entry.getDimensionValue(dim.getKey())).equals(String.valueOf(dim.getValue()))) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return entry;
            }
        }
        return null;
    }

    public Set<Object> getAllMaterials() {
        Set<Object> materials = new LinkedHashSet<>();
        for (InvLevelEntry entry : entries) {
            materials.add(entry.material);
        }
        return materials;
    }

    public List<InvLevelEntry> getAllBaseEntry() {
        return entries;
    }

    public Set<Object> getEntryMaterials(InvLevelEntry entry) {
        return Collections.singleton(entry.material);
    }
}
