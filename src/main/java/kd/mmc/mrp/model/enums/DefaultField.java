/*
 * Holds fixed field catalogues as nested enums, where each constant can carry an entry-column
 * path, a multilingual label and a check flag, all set only by its constructor. RequireField,
 * SupplyField and BujField share one pattern. getName returns the path, or the constant name when
 * there is none. getAlias adds the text from loadKDString in parentheses. getAlias4Name scans the
 * constants to turn a path back into that display string. CommonField keeps only the label and
 * flag, so its identifiers are the bare constant names. OrgRelationField and MaterialExField are
 * plain enums with no state or methods.
 */
package kd.mmc.mrp.model.enums;

import kd.mmc.mrp.common.enums.MultiLangEnumBridge;

/**
 * DefaultField has no fields or methods of its own; it only groups the nested enums, which callers
 * reach as DefaultField.RequireField and so on.
 */
public class DefaultField {

    /**
     * Unlike the three path-bearing catalogues below, CommonField has no name field, so every
     * identifier it yields is the constant's own name().
     */
    public enum CommonField {
        ID,
        BILLENTRYID,
        BILLID,
        BILLNUMBER,
        BILLENTRYSEQ,
        BILLSTATUS,
        MATERIAL,
        QTY,
        PROJECT,
        PROJECTNUMBER,
        TRACK,
        TRACKNUMBER,
        DATE,
        PLANMODE,
        MATERIALATTR,
        PLANSTRATEGY,
        ISOLATEDRULE,
        /**
         * The two __MODEL_ constants are the only ones here built with false, so isNeedCheck()
         * returns false for them and true for the other seventeen.
         */
        __MODEL_NUMBER__(false),
        __MODEL_ID__(false);

        /**
         * No CommonField constant uses the label constructor, so alias stays null for all of them
         * and getAlias falls into its first branch.
         */
        private MultiLangEnumBridge alias;
        /**
         * The initializer runs before any constructor body, so the no-argument constructor leaves
         * the flag true and only the boolean constructors can turn it off.
         */
        private boolean isNeedCheck = true;

        CommonField() {
        }

        CommonField(boolean isNeedCheck) {
            this.isNeedCheck = isNeedCheck;
        }

        CommonField(MultiLangEnumBridge alias, boolean isNeedCheck) {
            this.alias = alias;
            this.isNeedCheck = isNeedCheck;
        }

        /**
         * With no label the result is just name(), e.g. PLANMODE.getAlias() gives "PLANMODE"; a
         * label would be appended as "NAME(text)".
         */
        public String getAlias() {
            if (alias == null) {
                return this.name();
            } else {
                return this.name() + "(" + alias.loadKDString() + ")";
            }
        }

        public boolean isNeedCheck() {
            return isNeedCheck;
        }
    }

    /**
     * Each constant may bind an entry path that differs from its own name. For example, QTY maps
     * to ENTRYENTITY.DEMANDQTY, DATE to ENTRYENTITY.BILLDATE and ISFORCASTDATA to
     * ENTRYENTITY.ISDEMAND. Code that addresses a column must therefore use getName() rather than
     * name().
     */
    public enum RequireField {
        /**
         * The label key "DefaultField_0" is the same one used by SupplyField.MATERIAL and
         * BOMField.MATERIAL, so all three catalogues show the same label text for the material
         * column.
         */
        MATERIAL("ENTRYENTITY.MATERIAL", new MultiLangEnumBridge("物料", "DefaultField_0", "mmc-mrp-mservice")),
        MATERIALATTR("ENTRYENTITY.MATERIALATTR"),
        BILLNUMBER("ENTRYENTITY.BILLNUMBER"),
        BILLID("ENTRYENTITY.BILLID", new MultiLangEnumBridge("单据ID", "DefaultField_1", "mmc-mrp-mservice")),
        BILLENTRYID("ENTRYENTITY.BILLENTRYID", new MultiLangEnumBridge("单据分录ID", "DefaultField_2", "mmc-mrp-mservice")),
        BILLENTRYSEQ("ENTRYENTITY.BILLENTRYSEQ"),
        QTY("ENTRYENTITY.DEMANDQTY", new MultiLangEnumBridge("需求基本数量", "DefaultField_3", "mmc-mrp-mservice")),
        BATCHPOLICYRICHQTY("ENTRYENTITY.BATCHPOLICYRICHQTY", new MultiLangEnumBridge("批量政策富余量数量", "DefaultField_4", "mmc-mrp-mservice")),
        BATCHPOLICYRICHDATE("ENTRYENTITY.BATCHPOLICYRICHDATE", new MultiLangEnumBridge("批量政策富余量供应日期", "DefaultField_5", "mmc-mrp-mservice")),
        SUPPLYORGUNIT("ENTRYENTITY.SUPPLYORGUNIT", new MultiLangEnumBridge("供应组织", "DefaultField_6", "mmc-mrp-mservice")),
        PRODUCTIONORGUNIT("ENTRYENTITY.PRODUCTIONORGUNIT", new MultiLangEnumBridge("需求组织", "DefaultField_7", "mmc-mrp-mservice")),
        PURCHASEORGUNIT("ENTRYENTITY.PURCHASEORGUNIT", new MultiLangEnumBridge("采购组织", "DefaultField_8", "mmc-mrp-mservice")),
        /**
         * ISSTOCK maps to "ENTRYENTITY.ISTOCK", the same string that SupplyField.ISSTORAGEDATA
         * uses, so the two catalogues reach that column under different constant names.
         */
        ISSTOCK("ENTRYENTITY.ISTOCK"),
        DATE("ENTRYENTITY.BILLDATE", new MultiLangEnumBridge("需求日期", "DefaultField_9", "mmc-mrp-mservice")),
        ISFORCASTDATA("ENTRYENTITY.ISDEMAND"),
        ECN("ENTRYENTITY.ECNVERSION"),
        UNIT("ENTRYENTITY.PRODUNIT"),
        BASEUNIT("ENTRYENTITY.BASEUNIT"),
        INVALIDDATE("ENTRYENTITY.INVALIDDATE"),
        CPSDATE("ENTRYENTITY.CPSDATE"),
        MATERIALFLEXPROPS("ENTRYENTITY.MATERIALFLEXPROPS"),
        /**
         * A constant declared with only false has no path, so getName returns the constant name
         * itself, here "__INVLEVEL_BILLNUMBER__", and isNeedCheck() is false.
         */
        __INVLEVEL_BILLNUMBER__(false),
        OWNER("ENTRYENTITY.OWNER"),
        /**
         * Bare constants such as this one have neither path nor label yet keep isNeedCheck true;
         * getName and getAlias both return "SUPPLY_MATERIALFLEXPROPS".
         */
        SUPPLY_MATERIALFLEXPROPS,
        __BATCHPOLICY_BILLNUMBER__,
        ONWORKQTY("ENTRYENTITY.ONWORKQTY"),
        PICKEDQTY("ENTRYENTITY.PICKEDQTY"),
        __LAST_STOCK__(false),
        __SRC_DATE__(false),
        __SPLIT_QTY__(false),
        __SPLIT_PROD_ORG__(false),
        __START_DATE__(false),
        __END_DATE__(false),
        __REAL_QUATA__(false),
        /**
         * Underscore-wrapped naming does not mean there is no path. __BOM_VERSION__ resolves to
         * ENTRYENTITY.BOMVERSION through getName and still reports true from isNeedCheck, as do
         * __IS_KEYPART__ and the __MERGE_ group.
         */
        __BOM_VERSION__("ENTRYENTITY.BOMVERSION"),
        _LAST_DATE_(false),
        __ORDER_DATE__(false),
        __MATERIALPLAN__(false),
        __CHILDMATERIALPLAN__(false),
        TOP_REQUIRE_DATE(false),
        __CHILDTYPE__(false),
        __CHILDAMTTYPE__(false),
        __CHILDSUPPLYTYPE__(false),
        __CHILDNUMERATOR__(false),
        __CHILDDENOMINATOR__(false),
        __CHILDFIXSCRAP__(false),
        __CHILDSCRAPRATE__(false),
        __CHILDQTY__(false),
        __BOMID__(false),
        __PARENT_BOMID__(false),
        __ISDEPENDENT__(false),
        BOMNUMBER("ENTRYENTITY.BOMNUMBER"),
        __IS_INTERNAL_GROSS_DEMAND__(false),
        PRODUCT("ENTRYENTITY.PRODUCT"),
        ISDEPENDENT("ENTRYENTITY.ISDEPENDENT"),
        __INTERNAL_TRANSFER_UUID__(false),
        __IS_SRC_INTERNAL_(false),
        __IS_KEYPART__("ENTRYENTITY.ISKEYPART"),
        __EXIST_KEYPART__,
        __BOM_IDX__,
        __CHILDVALIDDATE__(false),
        __CHILDINVALIDDATE__(false),
        __ENTRYAUXPROPERTY__(false),
        __REMARK__(false),
        IS_INTER_ASSIST(false),
        INTER_ASSIST_TYPE("ENTRYENTITY.INTER_ASSIST_TYPE"),
        DEMAND_INTER_ASSIST_TYPE("ENTRYENTITY.DEMAND_INTER_ASSIST_TYPE"),

        INSPECTLEADDAYS("ENTRYENTITY.PRECHECKDAYS"),
        LEADTYPE("ENTRYENTITY.LEADTYPE"),
        FIXEDLEADDAYS("ENTRYENTITY.FIXLEADDAYS"),
        DYNAMICLEADDAYS("ENTRYENTITY.DYNAMICLEADDAYS"),
        PREPROCESSDAYS("ENTRYENTITY.PREPROCESSDAYS"),
        POSTPROCESSDAYS("ENTRYENTITY.POSTPROCESSDAYS"),
        DYNAMICBATCH("ENTRYENTITY.DYNAMICBATCH"),
        STAND_QTY,
        TRACKNUMBER("ENTRYENTITY.TRACKNUMBER"),
        CONFIGUREDCODE("ENTRYENTITY.CONFIGUREDCODE"),
        CONFIGPROPERTIES("ENTRYENTITY.CONFIGPROPERTIES"),
        IS_TRACK_MATCH,
        INV_IS_TRACK_MATCH,
        ALLOWDROP("ENTRYENTITY.ALLOWDROP"),
        SUPPLY_TRACKNUMBER,
        DEMANDMERGERULE,
        __IS_MERGE_("ENTRYENTITY.ISMERGE"),
        __MERGE_REQBILL_NUM_("ENTRYENTITY.MERGEBILLNO"),
        __MERGE_REQBILL_ID_("ENTRYENTITY.MERGEBILLID"),
        __MERGE_REQBILL_ENTRYID_("ENTRYENTITY.MERGEBILLENTRYID"),
        __MERGE_REQBILL_ENTRYSEQ_("ENTRYENTITY.MERGEBILLENTRYSEQ"),
        /**
         * This reads ENTRYENTITY.SRCDEMANDQTY, a different column from the ENTRYENTITY.DEMANDQTY
         * that QTY resolves to, so the two quantities are kept apart.
         */
        __MERGE_REQQTY_("ENTRYENTITY.SRCDEMANDQTY"),
        EXCEPTIONMESSAGE("ENTRYENTITY.EXCEPTION"),
        PLAN_STRATEGY("ENTRYENTITY.PLANSTRATEGY"),
        DEFAULT_PLAN_STRATEGY,
        /**
         * The part after the prefix is lowercase, and getAlias4Name compares with case-sensitive
         * equals, so only the exact string "ENTRYENTITY.parentstrategy" finds this constant.
         */
        PARENT_STRATEGY("ENTRYENTITY.parentstrategy"),
        EXCEPTIONNUMBER("ENTRYENTITY.EXCEPTIONNUMBER"),
        REQUIREOPERAOTR("ENTRYENTITY.REQUIREOPERAOTR"),
        ADJUSTMENT_STRATEGY,
        ADVANCE_ADJUST_PERIOD,
        DELAY_ADJUST_PERIOD,
        TOLER_OF_FORWARD,
        TOLER_OF_DELAY,
        ISDIRECTTRANSPORT,
        ISCANNOTTHROW,
        BOMID,
        PARENT_BOMNUMBER,
        BOMTYPE,
        /**
         * These six replacement constants use the same paths and label keys (DefaultField_10 to
         * DefaultField_15) as the matching BOMField constants, so both catalogues resolve these
         * columns to identical display strings.
         */
        REPLACEPLAN("ENTRYENTITY.ENTRYREPLACEPLAN", new MultiLangEnumBridge("替代方案", "DefaultField_10", "mmc-mrp-mservice")),
        ISREPLACEPLANMM("ENTRYENTITY.ENTRYISREPLACEPLANMM", new MultiLangEnumBridge("替代主料", "DefaultField_11", "mmc-mrp-mservice")),
        ISREPLACE("ENTRYENTITY.ENTRYISREPLACE", new MultiLangEnumBridge("替代件", "DefaultField_12", "mmc-mrp-mservice")),
        REPLACEPRIORITY("ENTRYENTITY.ENTRYPRIORITY", new MultiLangEnumBridge("替代优先级", "DefaultField_13", "mmc-mrp-mservice")),
        REPLACESTRA("ENTRYENTITY.REPLACESTRA", new MultiLangEnumBridge("替代策略", "DefaultField_14", "mmc-mrp-mservice")),
        REPLACEMETHOD("ENTRYENTITY.REPLACEMETHOD", new MultiLangEnumBridge("替代方式", "DefaultField_15", "mmc-mrp-mservice")),
        __REPLACE_STRUCT__(false),
        __PARENT_MATERIAL__(false),
        __REPLACE_KEY__(false),
        __BOM_ENTRYID__(false),
        __REPLACE_MATERIAL__(false),
        __REPLACE_QTY__(false),
        __REAL_PARENT_MATERIAL__(false),

        REQUIRETYPE("ENTRYENTITY.DEMANDSOURCETYPE"),
        PLANMODE("ENTRYENTITY.PLANMODE"),
        SAFEINVTYPE("ENTRYENTITY.SAFEINVTYPE"),
        SAFEINVDAYS("ENTRYENTITY.SAFEINVDAYS"),
        WORKPROCD("ENTRYENTITY.WORKPROCD", new MultiLangEnumBridge("工序", "DefaultField_16", "mmc-mrp-mservice")),
        WORKCENTER("ENTRYENTITY.WORKCENTER", new MultiLangEnumBridge("工作中心", "DefaultField_17", "mmc-mrp-mservice")),
        WORKSTATION("ENTRYENTITY.WORKSTATION", new MultiLangEnumBridge("工位", "DefaultField_18", "mmc-mrp-mservice")),

        __SCRAPRATIO__(false),
        __DYNAMICSCRAPRATIO__(false),
        __FIXSCRAP__(false),
        __DYNAMICSCRAPFORMULA__(false),
        __DEPENDENT_UNIT_QTY__(false),
        __UNUSED_REC_QTY__(false),
        RECQTY("ENTRYENTITY.RECQTY"),
        SUPPLYBILLID("ENTRYENTITY.SUPPLYBILLID"),

        __ISONWORK__(false),
        __LEADTIME__(false),

        __COPTYPE__(false),
        __COPOPERATION__(false),

        BILLTYPE,
        BIZTYPE,
        PROJECTPLANMODEL,
        PERIOD,
        PRODUNIT,
        VEHICLETYPE,
        ISINDEPENDENTREQ,
        /**
         * This binds ENTRYENTITY.BILLTYPE, while the bare BILLTYPE above resolves to "BILLTYPE".
         * They are separate keys, and a lookup by path finds only this one.
         */
        ENTRYENTITYBILLTYPE("ENTRYENTITY.BILLTYPE"),
        FLEXMETRICID("ENTRYENTITY.FLEXMETRICID", new MultiLangEnumBridge("弹性维度ID", "DefaultField_19", "mmc-mrp-mservice")),
        FLEXMETRICVALUE("ENTRYENTITY.FLEXMETRICVALUE", new MultiLangEnumBridge("弹性维度值", "DefaultField_20", "mmc-mrp-mservice")),
        ISDEPENTREQ("ENTRYENTITY.ISDEPENDENTREQ"),
        BILLSTATUSFIELD("ENTRYENTITY.BILLSTATUSFIELD"),
        WAREHOUSE("ENTRYENTITY.WAREHOUSE"),
        PLANSCOPE("ENTRYENTITY.PLANSCOPE"),
        MATERIALPLAN_CREATEORG(false),
        DEMANDPLANSCOPE("ENTRYENTITY.DEMANDPLANSCOPE"),
        RESOURCETYPE("ENTRYENTITY.RESOURCETYPE"),
        REORDERPOINT(false),
        MAX(false),
        MIN(false),
        IS_INCLUDEREQUIRE(false),
        IS_INV_WATER_LEVEL(false),
        DEMAND_PLANMODE(false),
        DEMAND_MAX(false),
        DEMAND_MIN(false),
        IS_VIRTUAL_REQUIRE(false),
        ORIGIN_BILLENTITY(false),
        ORIGIN_BILLID(false),
        ORIGIN_BILLNUMBER(false),
        ORIGIN_BILLENTRYID(false),
        ORIGIN_BILLENTRYSEQ(false),
        SUPPLY_NETWORK("ENTRYENTITY.SUPPLY_NETWORK"),
        DEMAND_SUPPLY_STRATEGY("ENTRYENTITY.DEMAND_SUPPLY_STRATEGY"),
        SUPPLY_STRATEGY("ENTRYENTITY.SUPPLY_STRATEGY"),
        MATERIALMFTINFO(false),
        MFTVERSION(false),
        ISSTOCKALLOT(false),
        IN_STORAGE_ORG("ENTRYENTITY.IN_STORAGE_ORG"),
        IN_STORAGE_WAREHOUSE("ENTRYENTITY.IN_STORAGE_WAREHOUSE"),
        IN_STORAGE_SHIPPING("ENTRYENTITY.IN_STORAGE_SHIPPING"),
        SUPPLIER_ORG(false),
        SUPPLIER_WAREHOUSE(false),
        SUPPLIER_SHIPPING(false),
        /**
         * Every constant from BATCHPOLICY through ISWRITTENOFF is declared bare, so each resolves
         * to its own name with no path or label and keeps isNeedCheck true.
         */
        BATCHPOLICY,
        FIXATIONBATCHQTY,
        BATCHINCREMENT,
        ISMAXBATCHMETHOD,
        MAXBATCHQTY,
        INTERVAL,
        ISMINBATCHMETHOD,
        MINBATCHQTY,
        ISROUNDUPMULTIPLE,
        ROUNDUPMULITPLEQTY,
        ISBATCHINCMETHOD,
        BATCHINCQTY,
        BATCHCYCLE,
        PARTITIONQTY,
        PARTITIONTYPE,
        FIXEDPERIOD,
        DYNAMICCYCLE,
        SPECIFIEDPERIOD,
        LEADTIMETYPE,
        RECEIVELEADTIME,
        PRODUCELEADTIME,
        FORWARDPROCESSTIME,
        BACKWARDPROCESSTIME,
        CHANGELEADTIME,
        YIELD,
        CHANGEBATCH,
        BASECONVSRATE,
        QTYPRECISION,
        WRITTENOFFPRIORITYMODE,
        WRITTENOFFMODE,
        WRITTENOFFFORWARD,
        WRITTENOFFBACKWARD,
        ISWRITTENOFF,
        ISMERGESIGN,  /*批量比例合并字段，供应是否需要产生合并标识*/
        PLANSTARTDATE,  /*计划起始日期*/
        SEPARATORSYMBOL, /*分隔符*/
        INTERVALPERIOD, /*间隔期*/
        RESERVEDTYPE, /*数据来源类型*/
        RESERVE_BILLNO,
        RESERVE_BILLID,
        RESERVE_BILLENTRYID,
        RESERVE_BILLENTRYSEQ,
        /**
         * Within the reservation group, IS_GEN_RESERVE is the only constant with a path;
         * RESERVE_BILLNO through RESERVE_BILLENTRYSEQ resolve to their constant names.
         */
        IS_GEN_RESERVE("ENTRYENTITY.ISGENRESERVE"),
        MSISRESERVATION, /*物料管理策略 或 物料档案是否可预留*/
        MRPRESERVATIONSTRATEGY,
        BILL_ENTITY,
        __IS_JUMP__,
        IS_NULL_SUPPLY_MATCH("ENTRYENTITY.IS_NULL_SUPPLY_MATCH"),
        PROJECTNUMBER("ENTRYENTITY.PROJECTNUMBER"),
        SUPPLIER("ENTRYENTITY.SUPPLIER"),
        /*供货方*/
        __QUOTA_SUPPLIER__(false), MATERIALNAME("ENTRYENTITY.MATERIALNAME"), MATERIALNUMBER("ENTRYENTITY.MATERIALNUMBER"), PRODUCTORGNAME("ENTRYENTITY.PRODUCTORGNAME"), PRODUCTORGNUMBER("ENTRYENTITY.PRODUCTORGNUMBER"), OPERATION("ENTRYENTITY.OPERATION"), OPERATIONNO("ENTRYENTITY.OPERATIONNO"), OPERATIONDESC("ENTRYENTITY.OPERATIONDESC"), __IS_EXPANDABLE__(false),
        __REQUIRE_SOURCE__(false),
        __LLC__(false),
        __NEW_PO_ENTRY_ID__(false),
        __NEW_PO_ID__(false),
        __NEW_PARENT_PO_ID_(false),
        __NEW_PO_NUMBER__(false),
        __NEW_PO_HEAD_NUMBER__(false),
        __PRIORITY_LEVEL__(false),
        __PARENT_ID__(false),/*父需求的分录ID*/
        __PARENT_BOM_STORAGE_ORG_UNIT_ID__(false),/*父需求的生产组织ID*/
        /**
         * Each of these eight constants on one line is declared with false, so each has no path
         * and reports false from isNeedCheck.
         */
        __PLAN_TAG__(false), __PLAN_USER__(false), __REQUIRE_ORG_CHAIN__(false), __ISCENTERTRANS__(false), __ORIGIN_DEMAND_DATE__(false), __SUPPLY_QTY__(false), __INV_PO_QTY__(false), __IS_DIRECT_TRANS_REQUIRE__(false),
        __PO_ID__(false), /*直运销售产生的需求PO单ID*/
        __ORIGIN_REQUIRE_ORG__(false), /*原始需求组织*/
        __INVLEVEL_REQUIRE__(false), /*水位需求*/
        __IS_CALC_REQUIRE__(false), /*水位需求是否已展开|剩余需求是否已展开*/
        /**
         * Unlike the flagged constants around it, __SUPPLY_IDX__ is bare, so its isNeedCheck stays
         * true.
         */
        __SUPPLY_IDX__, /*供给行号*/

        /**
         * These share path strings with BOMField.CHILDNUMERATOR and CHILDDENOMINATOR but carry no
         * label. RequireField.getAlias4Name("ENTRYENTITY.MODULENUMERATOR") returns just the path,
         * while the BOMField lookup adds label DefaultField_47.
         */
        MODULENUMERATOR("ENTRYENTITY.MODULENUMERATOR"),
        MODULEDENOMINATOR("ENTRYENTITY.MODULEDENOMINATOR"),
        USERATIO("ENTRYENTITY.USERATIO"),

        /**
         * The lone semicolon closes the constant list; Java accepts the trailing comma after
         * USERATIO before it.
         */
        ;
        private MultiLangEnumBridge alias;
        private boolean isNeedCheck = true;
        /**
         * name is null for every constant declared without a string argument, and getName replaces
         * that null with name().
         */
        private String name;

        RequireField(String name) {
            this.name = name;
        }

        RequireField() {
        }

        RequireField(String name, MultiLangEnumBridge alias) {
            this.name = name;
            this.alias = alias;
        }

        RequireField(boolean isNeedCheck) {
            this.isNeedCheck = isNeedCheck;
        }

        RequireField(MultiLangEnumBridge alias, boolean isNeedCheck) {
            this.alias = alias;
            this.isNeedCheck = isNeedCheck;
        }

        /**
         * The result is never null because of the fallback. For example, QTY gives
         * "ENTRYENTITY.DEMANDQTY" and __LLC__ gives "__LLC__".
         */
        public String getName() {
            return this.name == null ? this.name() : this.name;
        }

        /**
         * The display string is built on getName, not name(), so MATERIAL yields
         * "ENTRYENTITY.MATERIAL(" + label text + ")". The label is loaded again on each call and
         * nothing is cached.
         */
        public String getAlias() {
            if (alias == null) {
                return this.getName();
            } else {
                return this.getName() + "(" + alias.loadKDString() + ")";
            }
        }

        public boolean isNeedCheck() {
            return isNeedCheck;
        }

        /**
         * This reverses getName. getAlias4Name("ENTRYENTITY.DEMANDQTY") finds QTY and returns its
         * path plus label, while getAlias4Name("QTY") returns null because QTY's name is the path.
         * An unmatched name returns null.
         */
        public static String getAlias4Name(String name) {
            String alias = null;
            // values() returns a fresh array on each call and the scan is linear in declaration
            // order. The loop stops at the first match, so the earlier constant would win if two
            // names were equal.
            for (RequireField field : RequireField.values()) {
                // equals is called on the non-null getName result, so a null argument simply fails
                // every comparison and the method returns null. A bare constant name never
                // contains a dot, so it cannot collide with a path.
                if (field.getName().equals(name)) {
                    alias = field.getAlias();
                    break;
                }
            }
            return alias;
        }
    }

    /**
     * SupplyField has the same structure as RequireField, but the same constant names often
     * resolve to other paths. QTY is ENTRYENTITY.QTY, WAREHOUSE is ENTRYENTITY.STOCK and
     * PRODUCTIONORGUNIT is ENTRYENTITY.REQUIREORG, so lookups must use the catalogue that matches
     * the row type.
     */
    public enum SupplyField {
        MATERIAL("ENTRYENTITY.MATERIAL", new MultiLangEnumBridge("物料", "DefaultField_0", "mmc-mrp-mservice")),
        MATERIALATTR("ENTRYENTITY.MATERIALATTR"),
        /**
         * Here BILLNUMBER carries label DefaultField_21, while RequireField.BILLNUMBER has none.
         * Its getAlias therefore adds bracketed text here and returns the bare path there.
         */
        BILLNUMBER("ENTRYENTITY.BILLNUMBER", new MultiLangEnumBridge("单据编码", "DefaultField_21", "mmc-mrp-mservice")),
        BILLID("ENTRYENTITY.BILLID", new MultiLangEnumBridge("单据ID", "DefaultField_1", "mmc-mrp-mservice")),
        BILLENTRYID("ENTRYENTITY.BILLENTRYID", new MultiLangEnumBridge("单据分录ID", "DefaultField_2", "mmc-mrp-mservice")),
        BILLENTRYSEQ("ENTRYENTITY.BILLENTRYSEQ"),
        QTY("ENTRYENTITY.QTY", new MultiLangEnumBridge("预计入库基本数量", "DefaultField_22", "mmc-mrp-mservice")),
        /**
         * ORIGINQTY is a separate column from QTY and has its own label key (DefaultField_23), so
         * the two quantities show different display strings.
         */
        ORIGINQTY("ENTRYENTITY.ORIGINQTY", new MultiLangEnumBridge("原预计入库基本数量", "DefaultField_23", "mmc-mrp-mservice")),
        USABLESTOQTY("ENTRYENTITY.USABLESTOQTY"),
        BASEUNIT("ENTRYENTITY.BASEUNIT"),
        SUPPLYORGUNIT("ENTRYENTITY.SUPPLYORGUNIT", new MultiLangEnumBridge("供应组织", "DefaultField_6", "mmc-mrp-mservice")),
        ISSTORAGEDATA("ENTRYENTITY.ISTOCK"),
        DATE("ENTRYENTITY.BILLDATE", new MultiLangEnumBridge("供应日期", "DefaultField_24", "mmc-mrp-mservice")),
        BILL_ENTITY,
        YIELD("ENTRYENTITY.YIELD"),
        __IS_REPLACE__(false),
        INV_IS_TRACK_MATCH,
        IS_TRACK_MATCH,
        CONFIGPROPERTIES("ENTRYENTITY.CONFIGPROPERTIES"),
        WAREHOUSE("ENTRYENTITY.STOCK"),
        /**
         * STOCKLOT reads ENTRYENTITY.STOCKINDEX, so its getName result does not contain its own
         * constant name.
         */
        STOCKLOT("ENTRYENTITY.STOCKINDEX"),
        STOCKTYPE("ENTRYENTITY.STOCKTYPE"),
        STOCKSTATUS("ENTRYENTITY.STOCKSTATUS"),
        POSTPROCESSTIME("ENTRYENTITY.POSTPROCESSTIME"),
        SUPPLYORGNAME("ENTRYENTITY.SUPPLYORGNAME"),
        WAREHOUSENAME("ENTRYENTITY.WAREHOUSENAME"),
        LOCATIONNAME("ENTRYENTITY.LOCATIONNAME"),
        WAREHOUSENUMBER("ENTRYENTITY.WAREHOUSENUMBER"),
        TRACKNUMBER("ENTRYENTITY.TRACKNUMBER"),
        CONFIGUREDCODE("ENTRYENTITY.CONFIGUREDCODE"),
        MATERIALFLEXPROPS("ENTRYENTITY.MATERIALFLEXPROPS"),
        OWNER("ENTRYENTITY.OWNER"),
        STOCKORG("ENTRYENTITY.STOCKORG"),
        SUPPLYOPERATOR("ENTRYENTITY.SUPPLYOPERATOR"),
        SUPPLANTAG("ENTRYENTITY.SUPPLANTAG"),
        COPSUPPLY("ENTRYENTITY.COPSUPPLY"),
        FLEXMETRICID("ENTRYENTITY.FLEXMETRICID", new MultiLangEnumBridge("弹性维度ID", "DefaultField_19", "mmc-mrp-mservice")),
        FLEXMETRICVALUE("ENTRYENTITY.FLEXMETRICVALUE", new MultiLangEnumBridge("弹性维度值", "DefaultField_20", "mmc-mrp-mservice")),
        ONWORKQTY("ENTRYENTITY.ONWORKQTY"),
        PICKEDQTY("ENTRYENTITY.PICKEDQTY"),
        ISONWORK("ENTRYENTITY.ISONWORK"),
        FINISHQTY("ENTRYENTITY.FINISHQTY"),
        PRODUCTIONORGUNIT("ENTRYENTITY.REQUIREORG"),
        /**
         * PURCHASEORGUNIT is bare here even though RequireField binds the same constant name to
         * ENTRYENTITY.PURCHASEORGUNIT; SupplyField.PURCHASEORGUNIT.getName() returns
         * "PURCHASEORGUNIT".
         */
        PURCHASEORGUNIT,
        BOMID,
        BOMTYPE,
        BILLTYPE,
        PLANSCOPE("ENTRYENTITY.PLANSCOPE"),
        /**
         * DYNAMIC_PLANSCOPE has no path and reports false from isNeedCheck, unlike PLANSCOPE just
         * above it.
         */
        DYNAMIC_PLANSCOPE(false),
        INTER_COLLABORTYPE("ENTRYENTITY.INTER_COLLABORTYPE"),
        SUPPLY_STRATEGY("ENTRYENTITY.SUPPLY_STRATEGY"),
        BILLSTATUSFIELD("ENTRYENTITY.BILLSTATUSFIELD"),
        __EXCEPTIONMESSAGE__(false),
        __EXCEPTIONNUMBER__(false),
        PROJECTNUMBER("ENTRYENTITY.PROJECTNUMBER"),
        BEGINDATE,
        ENDDATE,
        BIZTYPE,
        __IS_COP_SUPPLY__(false),
        __MANUAL_CREATE_COP__(false),
        __PRIORITY_LEVEL__(false),
        __ISCENTERTRANS__(false),
        SUPPLIER("ENTRYENTITY.SUPPLIER"),
        __INV_CHANGED__(false),
        __HAS_WHOLE_ADJUST__(false),
        __VIRTUAL_SUPPLY__(false),/*虚拟供给*/
        __WASTE_STORAGE_DEAL_TIME__(false),/*废料入库处理周期*/
        __WASTE_STORAGE_RATIO__(false),/*废料入库系数*/
        __WASTE_CHANGED__(false),
        __RESERVE_REQUIRE_KEY_(false),
        _IS_WEAK_RESERVE_SUPPLY_(false),
        __IS_ADJUST__(false),
        __ADJUST_FLAG__(false),
        __ADJUST_QTY__(false),
        __ADJUST_PLAN_DATE__(false),
        __IS_NEW_PLANORDER__(false),
        __IS_SPLITED__(false),
        __IS_OCCUPIED__(false),
        __SPLIT_SRC_ID__(false),
        __SUPPLY_PRIORITY__(false),/*供给优先级*/ /*1为最优先，依次类推*/
        /**
         * All five constants on this final line are declared with false, so each has no path and
         * reports false from isNeedCheck.
         */
        __INV_TAG__(false), __REQUIRE_IDX__(false), _IS_INV_LEVEL_OCCUPIED_(false), _IS_RESERVE_SUPPLY_(false), __INV_REQUIRE_KEY_(false)
        ;

        private MultiLangEnumBridge alias;
        private boolean isNeedCheck = true;
        /**
         * As in RequireField, a null name here stands for "use the constant name" and is resolved
         * only inside getName.
         */
        private String name;

        SupplyField(String name) {
            this.name = name;
        }

        SupplyField() {
        }

        SupplyField(String name, MultiLangEnumBridge alias) {
            this.name = name;
            this.alias = alias;
        }

        SupplyField(boolean isNeedCheck) {
            this.isNeedCheck = isNeedCheck;
        }

        SupplyField(MultiLangEnumBridge alias, boolean isNeedCheck) {
            this.alias = alias;
            this.isNeedCheck = isNeedCheck;
        }

        /**
         * For example, WAREHOUSE returns "ENTRYENTITY.STOCK", and BILL_ENTITY, which has no path,
         * returns "BILL_ENTITY".
         */
        public String getName() {
            return this.name == null ? this.name() : this.name;
        }

        public String getAlias() {
            if (alias == null) {
                return this.getName();
            } else {
                return this.getName() + "(" + alias.loadKDString() + ")";
            }
        }

        public boolean isNeedCheck() {
            return isNeedCheck;
        }

        /**
         * getAlias4Name scans only SupplyField constants. getAlias4Name("ENTRYENTITY.STOCK")
         * returns the plain path because WAREHOUSE has no label, while
         * getAlias4Name("ENTRYENTITY.QTY") adds label DefaultField_22.
         */
        public static String getAlias4Name(String name) {
            String alias = null;
            for (SupplyField field : SupplyField.values()) {
                if (field.getName().equals(name)) {
                    alias = field.getAlias();
                    break;
                }
            }
            return alias;
        }
    }

    /**
     * The CHILD-prefixed constants mostly map to MODULE-prefixed or other renamed paths, such as
     * CHILDMATERIAL to ENTRYENTITY.COMBOXMATERIEL and CHILDUNIT to ENTRYENTITY.MODULEUNIT. The
     * constant name is therefore no guide to the column.
     */
    public enum BOMField {
        MATERIAL("ENTRYENTITY.MATERIAL", new MultiLangEnumBridge("物料", "DefaultField_0", "mmc-mrp-mservice")),
        MATERIALATTR("ENTRYENTITY.MATERIALATTR", new MultiLangEnumBridge("物料属性", "DefaultField_25", "mmc-mrp-mservice")),
        PRODUCTORGUNIT("ENTRYENTITY.PRODUCTIONORGUNIT", new MultiLangEnumBridge("需求组织", "DefaultField_7", "mmc-mrp-mservice")),
        SUPPLYORGUNIT("ENTRYENTITY.SUPPLYORGUNIT", new MultiLangEnumBridge("供货组织", "DefaultField_26", "mmc-mrp-mservice")),
        BOMVERSION("ENTRYENTITY.BOMVERSION", new MultiLangEnumBridge("BOM版本", "DefaultField_27", "mmc-mrp-mservice")),
        ECN("ENTRYENTITY.ECNVERSION", new MultiLangEnumBridge("ECN版本", "DefaultField_28", "mmc-mrp-mservice")),
        PROCUCELEADTIME("ENTRYENTITY.MANUPERIOD", new MultiLangEnumBridge("生产偏置期", "DefaultField_29", "mmc-mrp-mservice")),
        UNIT("ENTRYENTITY.UNIT", new MultiLangEnumBridge("计量单位", "DefaultField_30", "mmc-mrp-mservice")),
        CHILDMATERIAL("ENTRYENTITY.COMBOXMATERIEL", new MultiLangEnumBridge("组件物料", "DefaultField_31", "mmc-mrp-mservice")),
        CHILDMATERIALATTR("ENTRYENTITY.COMBOXMATERIELATTR", new MultiLangEnumBridge("组件物料属性", "DefaultField_32", "mmc-mrp-mservice")),
        CHILDPRODUCTORGUNIT("ENTRYENTITY.MODULEPROORG", new MultiLangEnumBridge("组件需求组织", "DefaultField_33", "mmc-mrp-mservice")),
        CHILDSUPPLYORGUNIT("ENTRYENTITY.MODULESUPPLYORG", new MultiLangEnumBridge("组件供应组织", "DefaultField_34", "mmc-mrp-mservice")),
        CHILDBOMVERSION("ENTRYENTITY.MODULEVERSION", new MultiLangEnumBridge("组件BOM版本", "DefaultField_35", "mmc-mrp-mservice")),
        /**
         * CHILDVALIDDATE and CHILDINVALIDDATE resolve to unprefixed paths. CHILDINVALIDDATE uses
         * the same string as RequireField.INVALIDDATE, but only this catalogue attaches a label to
         * it.
         */
        CHILDVALIDDATE("ENTRYENTITY.VALIDDATE", new MultiLangEnumBridge("组件生效日期", "DefaultField_36", "mmc-mrp-mservice")),
        CHILDINVALIDDATE("ENTRYENTITY.INVALIDDATE", new MultiLangEnumBridge("组件失效日期", "DefaultField_37", "mmc-mrp-mservice")),
        CTRLSTRATEGY("ENTRYENTITY.CTRLSTRATEGY", new MultiLangEnumBridge("管控策略", "DefaultField_38", "mmc-mrp-mservice")),
        CONFIGUREDCODE("ENTRYENTITY.CONFIGUREDCODE"),
        ENTRYCONFIGUREDCODE("ENTRYENTITY.ENTRYCONFIGUREDCODE"),
        CHILDPRODUCEDELAYTIME("ENTRYENTITY.BALANCEPERIOD", new MultiLangEnumBridge("组件提前期偏置时间", "DefaultField_39", "mmc-mrp-mservice")),
        CHILDINSPECTLEADDAYS("ENTRYENTITY.PRECHECKDAYS"),
        CHILDLEADTYPE("ENTRYENTITY.LEADTYPE"),
        CHILDFIXEDLEADDAYS("ENTRYENTITY.FIXLEADDAYS"),
        CHILDDYNAMICLEADDAYS("ENTRYENTITY.DYNAMICLEADDAYS"),
        CHILDPREPROCESSDAYS("ENTRYENTITY.PREPROCESSDAYS"),
        CHILDPOSTPROCESSDAYS("ENTRYENTITY.POSTPROCESSDAYS"),
        CHILDDYNAMICBATCH("ENTRYENTITY.DYNAMICBATCH"),
        CHILDECN("ENTRYENTITY.MODULEECNVERSION", new MultiLangEnumBridge("组件ECN版本", "DefaultField_40", "mmc-mrp-mservice")),
        /**
         * CHILDQTY uses the same path string as SupplyField.QTY. Because each getAlias4Name scans
         * only its own enum, the label depends on which catalogue is asked: DefaultField_41 here
         * and DefaultField_22 there.
         */
        CHILDQTY("ENTRYENTITY.QTY", new MultiLangEnumBridge("消耗定额", "DefaultField_41", "mmc-mrp-mservice")),
        CHILDUNIT("ENTRYENTITY.MODULEUNIT", new MultiLangEnumBridge("组件计量单位", "DefaultField_42", "mmc-mrp-mservice")),
        BOMID("ENTRYENTITY.BOMID", new MultiLangEnumBridge("BOMID", "DefaultField_60", "mmc-mrp-mservice")),
        ENTRYID("ENTRYENTITY.BOMENTRYID", new MultiLangEnumBridge("BOM分录ID", "DefaultField_43", "mmc-mrp-mservice")),
        BOMNUMBER("ENTRYENTITY.BOMNUMBER", new MultiLangEnumBridge("BOM编码", "DefaultField_44", "mmc-mrp-mservice")),
        BOMENTRYSEQ("ENTRYENTITY.BOMENTRYSEQ"),
        /**
         * __SUPER_BOMID__ has no path and reports false from isNeedCheck, while BOMID above
         * resolves to ENTRYENTITY.BOMID.
         */
        __SUPER_BOMID__(false),
        CHILDWAREHOUSE("ENTRYENTITY.ENTRYWAREHOUSE"),
        CHILDLOCATION("ENTRYENTITY.ENTRYLOCATION"),
        FEATURETYPE("ENTRYENTITY.FEATURETYPE"),
        CHILDTYPE("ENTRYENTITY.MODULETYPE", new MultiLangEnumBridge("组件类型", "DefaultField_45", "mmc-mrp-mservice")),
        CHILDAMTTYPE("ENTRYENTITY.MODULECUSTYPE", new MultiLangEnumBridge("组件用量类型", "DefaultField_46", "mmc-mrp-mservice")),
        CHILDNUMERATOR("ENTRYENTITY.MODULENUMERATOR", new MultiLangEnumBridge("组件用量：分子", "DefaultField_47", "mmc-mrp-mservice")),
        CHILDDENOMINATOR("ENTRYENTITY.MODULEDENOMINATOR", new MultiLangEnumBridge("组件用量：分母", "DefaultField_48", "mmc-mrp-mservice")),
        CHILDFIXEDSCRAP("ENTRYENTITY.MODULELOSS", new MultiLangEnumBridge("组件固定损耗", "DefaultField_49", "mmc-mrp-mservice")),
        CHILDSCRAPRATE("ENTRYENTITY.MODULEWASTE", new MultiLangEnumBridge("组件变动损耗率", "DefaultField_50", "mmc-mrp-mservice")),
        CHILDSUPPLYTYPE("ENTRYENTITY.MODULESUPPLYTYPE", new MultiLangEnumBridge("组件供应类型", "DefaultField_51", "mmc-mrp-mservice")),
        ISJUMP("ENTRYENTITY.ISJUMP", new MultiLangEnumBridge("是否跳层", "DefaultField_52", "mmc-mrp-mservice")),
        PLANMODE("ENTRYENTITY.PLANMODE"),
        YIELD("ENTRYENTITY.YIELD"),
        WASTAGERATE("ENTRYENTITY.WASTAGERATE"),
        WASTAGERATEFORMULA("ENTRYENTITY.WASTAGERATEFORMULA"),
        REPLACEPLAN("ENTRYENTITY.ENTRYREPLACEPLAN", new MultiLangEnumBridge("替代方案", "DefaultField_10", "mmc-mrp-mservice")),
        ISREPLACEPLANMM("ENTRYENTITY.ENTRYISREPLACEPLANMM", new MultiLangEnumBridge("替代主料", "DefaultField_11", "mmc-mrp-mservice")),
        ISREPLACE("ENTRYENTITY.ENTRYISREPLACE", new MultiLangEnumBridge("替代件", "DefaultField_12", "mmc-mrp-mservice")),
        REPLACEPRIORITY("ENTRYENTITY.ENTRYPRIORITY", new MultiLangEnumBridge("替代优先级", "DefaultField_13", "mmc-mrp-mservice")),
        REPLACESTRA("ENTRYENTITY.REPLACESTRA", new MultiLangEnumBridge("替代策略", "DefaultField_14", "mmc-mrp-mservice")),
        REPLACEMETHOD("ENTRYENTITY.REPLACEMETHOD", new MultiLangEnumBridge("替代方式", "DefaultField_15", "mmc-mrp-mservice")),
        PLANTAG("ENTRYENTITY.PLANTAG", new MultiLangEnumBridge("计划标识", "DefaultField_53", "mmc-mrp-mservice")),
        OPERATOR("ENTRYENTITY.OPERATOR"),
        MATERIALFLEXPROPS("ENTRYENTITY.MATERIALFLEXPROPS"),
        ENTRYMATERIALFLEXPROP("ENTRYENTITY.ENTRYMATERIALFLEXPROP", new MultiLangEnumBridge("组件物料辅助属性", "DefaultField_54", "mmc-mrp-mservice")),
        ISPASSREQ("ENTRYENTITY.ISPASSREQ", new MultiLangEnumBridge("是否传递", "DefaultField_55", "mmc-mrp-mservice")),
        PARENT,
        BOMTYPE,
        BALANCEPERIOD,

        COPTYPE("ENTRYENTITY.COPTYPE", new MultiLangEnumBridge("产品类型", "DefaultField_56", "mmc-mrp-mservice")),
        COPOPERATION("ENTRYENTITY.COPOPERATION", new MultiLangEnumBridge("产出工序", "DefaultField_57", "mmc-mrp-mservice")),/*产出工序*/
        ISCOPDATA("ENTRYENTITY.ISCOPDATA", new MultiLangEnumBridge("是否联副产品数据", "DefaultField_58", "mmc-mrp-mservice")),/*是否联副产品数据*/
        REMARK("ENTRYENTITY.REMARK", new MultiLangEnumBridge("备注", "DefaultField_59", "mmc-mrp-mservice")),/*备注*/
        ISSUPERBOM("ENTRYENTITY.ISSUPERBOM"),/*是否父Bom*/
        PURPOSE("ENTRYENTITY.PURPOSE"),/*用途*/
        /**
         * This path is ENTRYENTITY.ISKEYMATERIEL, while RequireField.__IS_KEYPART__ uses
         * ENTRYENTITY.ISKEYPART, so the two key-part markers read different columns.
         */
        __IS_KEY_MATERIAL__("ENTRYENTITY.ISKEYMATERIEL"), /*是否显示关键元件*/
        /**
         * Every constant on this line is bare, so each resolves to its own name with no label and
         * keeps isNeedCheck true.
         */
        __EXIST_KEYPART__, CHILDRECEIVELEADTIME, CHILDFORWARDPROCESSTIME, CHILDBACKWARDPROCESSTIME, CHILDBASEUNIT, CHILDQUOTACONTROL, CHILDISSINHIGHTLIMIT, CHILDISSINLOWLIMIT, CHILDPROVIDETYPE, CHILDISSMODE, CHILDDEFAULTWAREHOUSE, CHILDTRANSFERORGUNIT, CHILDTRANSFERWAREHOUSE, CHILDBACKFLUSH, CHILDISSTOCKTRANSFER, CHILDORIGINALPLANQTY, CHILDNEWNETWEIGHT, CHILDBLKSIZE, CHILDSPECIFIEDLENGTH, CHILDDISPATCHORGUNIT, CHILDPLANSTRATEGY, CHILDISOLATEDRULE, BEGINTRACKNUMBER, ENDTRACKNUMBER, CHILDMSISRESERVATION, CHILDMRPRESERVATIONSTRATEGY, WRITTENOFFPRIORITYMODE, WRITTENOFFMODE, WRITTENOFFFORWARD, WRITTENOFFBACKWARD, ISWRITTENOFF, CHILDBATCHPOLICY, CHILDFIXATIONBATCHQTY, CHILDMAXBATCHQTY, CHILDINTERVAL, CHILDMINBATCHQTY, CHILDROUNDUPMULITPLEQTY, CHILDBATCHINCQTY, CHILDBATCHCYCLE, CHILDPARTITIONQTY,

        BASEUNIT, PRODUNIT, ADMINORGUNIT, PRODUCTTRANTYPE, /*业务单元、产品类型*/
        /**
         * The last four constants are declared with false, so they have no path and report false
         * from isNeedCheck.
         */
        __TRACKNUMBER__(false),
        __METRICS_KEY__(false), /*ID表MD5值*/
        __BILL_ENTITY__(false),
        __CHILDMATERIALPLAN__(false)
        ;

        private MultiLangEnumBridge alias;
        private String name;
        /**
         * Here the field order differs from the other catalogues, which changes nothing because
         * each constructor assigns by name.
         */
        private boolean isNeedCheck = true;

        BOMField() {
        }

        BOMField(String name) {
            this.name = name;
        }

        BOMField(String name, MultiLangEnumBridge alias) {
            this.name = name;
            this.alias = alias;
        }

        BOMField(boolean isNeedCheck) {
            this.isNeedCheck = isNeedCheck;
        }

        BOMField(MultiLangEnumBridge alias, boolean isNeedCheck) {
            this.alias = alias;
            this.isNeedCheck = isNeedCheck;
        }

        public String getName() {
            return this.name == null ? this.name() : this.name;
        }

        /**
         * This behaves like the other getAlias methods; for example, CHILDQTY yields
         * "ENTRYENTITY.QTY(" + text of DefaultField_41 + ")".
         */
        public String getAlias() {
            if (alias == null) {
                return this.getName();
            } else {
                return this.getName() + "(" + alias.loadKDString() + ")";
            }
        }

        public boolean isNeedCheck() {
            return isNeedCheck;
        }

        /**
         * The scan covers only BOMField constants. getAlias4Name("ENTRYENTITY.MODULELOSS") returns
         * CHILDFIXEDSCRAP's path plus label, and any name not bound here returns null.
         */
        public static String getAlias4Name(String name) {
            String alias = null;
            for (BOMField field : BOMField.values()) {
                if (field.getName().equals(name)) {
                    alias = field.getAlias();
                    break;
                }
            }
            return alias;
        }
    }


    /**
     * OrgRelationField holds no path, label or flag; its constants are identified only by name()
     * and ordinal(), and reordering them changes their ordinal values.
     */
    public enum OrgRelationField {
        /* 供给组织 */
        FROM_ORG_UNIT,
        /* 需求组织 */
        TO_ORG_UNIT;
    }

    /**
     * MaterialExField is a plain enum like OrgRelationField, so its constant names are the only
     * strings it supplies.
     */
    public enum MaterialExField {
        /* 调拨组织 */
        DISPATCH_ORG_UNIT,
        /* 转储组织 */
        STORAGE_ORG_UNIT,
        /* 物料属性 */
        MATERIAL_ATTR;
    }

}
