package kd.mmc.mrp.model.enums;

/**
 * 运行环境配置项，getDefaultValue 为未配置时的取值
 */
public enum EnvCfgItem {
    /** "1" turns on the detail log */
    RECORD_DETAIL_LOG("0"),
    /** MEM-ONLY, MEM-COMPRESS, MEM-DISK or MEM-REDIS */
    MRP_DATA_STORAGE_TYPE("MEM-ONLY"),
    /** rows per memory chunk */
    MEM_DATA_STORE_CNT(6000),
    /** compression ratio in percent */
    DATATABLE_COMPRESS_RATIO(50),
    ENABLE_BOM_COMPRESS_STORAGE(Boolean.FALSE),
    DYNAMIC_BOM_RESTORE(Boolean.FALSE),
    MRP_CONSIDER_PRO_VERSION_TO_BOM(Boolean.FALSE),
    /** "REQUIRE_ADJUST": safety stock adjusts the requirement */
    SAFE_INV_REQUIRE_APPLY_MODE(""),
    /** "FORWARD_SORT": forward scheduling of inventory-plan requirements */
    INV_PLAN_DATE_CALC_SET(""),
    /** "GET_NOW": BOMs are never expanded at a date before the plan date */
    BOM_EXPAND_SETTINGS(""),
    /** "IGNORE": material plan info is read without status filters */
    MATERIAL_PLAN_INFO_SETTINGS(""),
    INV_LEVEL_CALC(Boolean.FALSE),
    /** materials per query batch */
    MRP_MATERIAL_PLANINFO_BATCH(1000),
    /** blank reads msplan_net_change_record */
    RESERVE_RECORD_ENTITY(""),
    ENABLE_MATERIAL_EXT_PROPS(Boolean.FALSE),
    IS_CALL_CIRCULAR_CONFIG_SERVICE(Boolean.FALSE),
    MRP_THREAD_COUNT(4),
    /** seconds */
    MQ_TIMEOUT(3600L),
    IS_RECORD_BOM_TO_TABLE(Boolean.FALSE);

    private final Object defaultValue;

    EnvCfgItem(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }
}
