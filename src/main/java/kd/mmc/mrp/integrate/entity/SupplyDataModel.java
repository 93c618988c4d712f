/*
 * Builds the supply resource model: it loads the registered resource model record, derives its
 * field list, and lays out the columns, indexes and not-null rules of the supply data table, then
 * registers itself on CalEnv. The overridden accessors hand these to the ResDataModel base,
 * together with a supply data-fetch event tagged with the run's context id and a fixed cache key.
 * The layout is fixed once in the constructor and is not rebuilt later.
 */
package kd.mmc.mrp.integrate.entity;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.framework.CalEnv;
import kd.mmc.mrp.framework.mq.event.MRPDataFetchEvent4Supply;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;

/**
 * 资源模型（供应）
 */
public class SupplyDataModel extends ResDataModel {

    private String mrpContextId;

    private DynamicObject supplyModel;

    private Set<String> supplyFields;

    private SupplymentDataTable supplyDatas;

    public SupplyDataModel(long supplyResId, Long r2sTransId, CalEnv env) {
        super(env);
        mrpContextId = env.getMRPContextId();
        // When no record is found, the field set is empty, and the table gets only the id, model
        // and default supply columns.
        supplyModel = BusinessDataServiceHelper.loadSingle(supplyResId, "mrp_resourceregister_cf");
        supplyFields = supplyModel == null ? new LinkedHashSet<>() : buildFields(supplyModel);
        // Must run after supplyFields is set, because the column layout begins with the model
        // fields.
        initTableCols(r2sTransId);
        env.addService(SupplyDataModel.class, this);
    }

    /**
     * 供应表：模型字段在前，默认列在后；需求转供应的目标字段建索引
     */
    private void initTableCols(Long r2sTransId) {
        Set<String> indexCols = new HashSet<>();
        // Without a demand-to-supply transfer only the fixed index columns are used; destination
        // field flags are upper-cased so they match the upper-case column names.
        if (r2sTransId != null) {
            DynamicObject r2sTrans = BusinessDataServiceHelper.loadSingle(r2sTransId, "mrp_billfieldtransfer");
            for (DynamicObject entry : r2sTrans.getDynamicObjectCollection("entryentity")) {
                indexCols.add(entry.getString("destfieldflag").toUpperCase());
            }
        }
        // These five supply columns are indexed in every case, on top of any transfer targets.
        indexCols.add(DefaultField.SupplyField.MATERIAL.getName());
        indexCols.add(DefaultField.SupplyField.DATE.getName());
        indexCols.add(DefaultField.SupplyField.BILLID.getName());
        indexCols.add(DefaultField.SupplyField.BILLENTRYID.getName());
        indexCols.add(DefaultField.SupplyField.__RESERVE_REQUIRE_KEY_.getName());
        supplyDatas = new SupplymentDataTable(env, indexCols);

        // Column order: model fields upper-cased from 0, then ID, __MODEL_NUMBER__ and
        // __MODEL_ID__, then the remaining supply fields; e.g. model fields a and b give A=0, B=1,
        // ID=2, __MODEL_NUMBER__=3, __MODEL_ID__=4, and the supply fields start at 5.
        int size = 0;
        for (String field : supplyFields) {
            supplyDatas.getColIdx().put(field.toUpperCase(), size++);
        }
        supplyDatas.getColIdx().put(DefaultField.CommonField.ID.name(), size++);
        supplyDatas.getColIdx().put(DefaultField.CommonField.__MODEL_NUMBER__.name(), size++);
        supplyDatas.getColIdx().put(DefaultField.CommonField.__MODEL_ID__.name(), size++);
        for (DefaultField.SupplyField field : DefaultField.SupplyField.values()) {
            // A supply field already supplied by the model keeps its model position and gets no
            // second column.
            if (!supplyDatas.getColIdx().containsKey(field.getName())) {
                supplyDatas.getColIdx().put(field.getName(), size++);
            }
        }
        // not-nullable columns
        supplyDatas.getNotNullableColMap().put(DefaultField.SupplyField.MATERIAL.getName(), Long.class);
        // Material, bill id, supply org unit and date are declared as non-nullable Long columns;
        // the date is therefore stored as a Long.
        supplyDatas.getNotNullableColMap().put(DefaultField.SupplyField.BILLID.getName(), Long.class);
        supplyDatas.getNotNullableColMap().put(DefaultField.SupplyField.SUPPLYORGUNIT.getName(), Long.class);
        supplyDatas.getNotNullableColMap().put(DefaultField.SupplyField.DATE.getName(), Long.class);
    }

    @Override
    public MRPEvent getEvent() {
        // A new event is built on each call, carrying the context id taken at construction.
        MRPEvent event = new MRPDataFetchEvent4Supply();
        event.setMrpContextId(mrpContextId);
        return event;
    }

    @Override
    public String getCacheKey() {
        // Every supply model returns the same key.
        return "SUPPLY_MODELS";
    }

    @Override
    public DynamicObject getModel() {
        return supplyModel;
    }

    @Override
    public SupplymentDataTable getTable() {
        return supplyDatas;
    }

    @Override
    public Set<String> getFields() {
        return supplyFields;
    }
}
