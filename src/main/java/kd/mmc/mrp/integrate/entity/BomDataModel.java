/*
 * Builds the BOM resource model. A BOM resource id of 0 gives a fake model with no loaded register
 * and an empty field set. Any other id loads the resource register and its fields. The constructor
 * lays out the BOMStructDataTable columns, picks the index and metric columns, and registers the
 * instance as a service in the environment. getEvent then creates the BOM fetch event bound to the
 * run's context id.
 */
package kd.mmc.mrp.integrate.entity;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4BOM;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.wrapper.FieldMapping;

/**
 * 资源模型（物料清单）；未设置BOM模型时为空模型（fake）
 */
public class BomDataModel extends ResDataModel {

    /**
     * Copied at construction so each event created later carries the run context.
     */
    private String mrpContextId;

    private boolean isFake;

    private DynamicObject bomModel;

    private Set<String> bomFields;

    private BOMStructDataTable bomDatas;

    public BomDataModel(long bomResId, List<FieldMapping> r2b, CalEnv env) {
        super(env);
        mrpContextId = env.getMRPContextId();
        isFake = bomResId == 0L;
        // A fake model skips loading.
        bomModel = isFake ? null : BusinessDataServiceHelper.loadSingle(bomResId, "mrp_resourceregister_cf");
        // With no model the field set is empty, so the table holds only the default columns.
        bomFields = bomModel == null ? new LinkedHashSet<>() : buildFields(bomModel);
        initTableCols(r2b);
        env.addService(BomDataModel.class, this);
    }

    /**
     * BOM表：模型字段在前，默认列在后；需求转BOM的目标字段组成层级计算的度量列
     */
    private void initTableCols(List<FieldMapping> r2b) {
        // Insertion order follows the mappings, and duplicate target fields collapse into one.
        Set<String> llcMetricsCols = new LinkedHashSet<>();
        if (r2b != null) {
            for (FieldMapping mapping : r2b) {
                llcMetricsCols.add(mapping.getTo());
            }
        }
        // The index columns are the metric columns plus material, child material and entry id.
        Set<String> indexCols = new HashSet<>(llcMetricsCols);
        indexCols.add(DefaultField.BOMField.MATERIAL.getName());
        indexCols.add(DefaultField.BOMField.CHILDMATERIAL.getName());
        indexCols.add(DefaultField.BOMField.ENTRYID.getName());
        bomDatas = new BOMStructDataTable(env, indexCols, llcMetricsCols);

        // A running position; for example, with model fields A and B: A=0, B=1, ID=2, model
        // number=3, model id=4, and BOM defaults not already present start at 5.
        int size = 0;
        for (String field : bomFields) {
            bomDatas.getColIdx().put(field.toUpperCase(), size++);
        }
        bomDatas.getColIdx().put(DefaultField.CommonField.ID.name(), size++);
        bomDatas.getColIdx().put(DefaultField.CommonField.__MODEL_NUMBER__.name(), size++);
        bomDatas.getColIdx().put(DefaultField.CommonField.__MODEL_ID__.name(), size++);
        for (DefaultField.BOMField field : DefaultField.BOMField.values()) {
            // A default name that matches a model field keeps the model field's position, so each
            // name has one index.
            if (!bomDatas.getColIdx().containsKey(field.getName())) {
                bomDatas.getColIdx().put(field.getName(), size++);
            }
        }
        // not-nullable columns
        bomDatas.getNotNullableColMap().put(DefaultField.BOMField.MATERIAL.getName(), Long.class);
        // Rows whose material, BOM id or production org unit is null cannot be stored, since these
        // columns require Long values.
        bomDatas.getNotNullableColMap().put(DefaultField.BOMField.BOMID.getName(), Long.class);
        bomDatas.getNotNullableColMap().put(DefaultField.BOMField.PRODUCTORGUNIT.getName(), Long.class);
    }

    public boolean isFake() {
        return isFake;
    }

    /**
     * BOM版本优先级：-1 v1优先，0 相同，1 v2优先。已指定版本的优先于未指定版本的。
     */
    public int compareBomVersionPriority(Long v1, Long v2, Long bomTime) {
        // Null and non-positive values both count as unspecified. For example, v1=5 and v2=null
        // give -1, while v1=0 and v2=null give 0.
        boolean has1 = v1 != null && v1 > 0L;
        boolean has2 = v2 != null && v2 > 0L;
        if (has1 == has2) {
            return 0;
        }
        return has1 ? -1 : 1;
    }

    @Override
    public MRPEvent getEvent() {
        MRPEvent event = new MRPDataFetchEvent4BOM();
        event.setMrpContextId(mrpContextId);
        return event;
    }

    @Override
    public String getCacheKey() {
        // One fixed key is shared by every BOM model.
        return "BOM_MODELS";
    }

    @Override
    public DynamicObject getModel() {
        return bomModel;
    }

    @Override
    public BOMStructDataTable getTable() {
        return bomDatas;
    }

    @Override
    public Set<String> getFields() {
        return bomFields;
    }
}
