/*
 * Supplies the display text for the steps and error messages of an MRP run. Each static getter
 * calls ResManager.loadKDString with fixed Chinese source text, a Tips_ key and the
 * mmc-mrp-mservice resource group, and returns the resulting String. No getter caches its result,
 * and no state or call order is shared between them. The three char constants are separate
 * punctuation marks that callers can place around or between these strings.
 */
package kd.mmc.mrp.framework.consts;

import kd.bos.dataentity.resource.ResManager;

/**
 * Holds only static members, so callers use it without creating an instance.
 */
public class Tips {
    /**
     * Set from decimal char codes rather than character literals; the trailing comments show each
     * glyph, and changing a number changes the punctuation callers emit.
     */
    public static final char LEFT_BRACE = 12304; //【
    public static final char RIGHT_BRACE = 12305; // 】
    public static final char COMMA = 65292; // ，

    /**
     * Each getter below looks the text up again on every call, so the result can differ if the
     * resource lookup changes between calls.
     */
    public static String getCalcStart() {
        // The key, not the Chinese text, identifies the entry: renaming the key points the lookup
        // at a different or absent entry, while the text gives the meaning, here "calculation
        // preparation".
        return ResManager.loadKDString("运算准备", "Tips_101", "mmc-mrp-mservice");
    }

    public static String getSyncMaterialPlanInfo() {
        return ResManager.loadKDString("同步物料计划信息", "Tips_102", "mmc-mrp-mservice");
    }

    public static String getDeleteMaterialPlanInfo() {
        return ResManager.loadKDString("删除物料计划信息", "Tips_103", "mmc-mrp-mservice");
    }

    public static String getGetRequireDatas() {
        return ResManager.loadKDString("获取预定义需求数据", "Tips_104", "mmc-mrp-mservice");
    }

    public static String getGetSupplyDatas() {
        return ResManager.loadKDString("获取预定义供应数据", "Tips_105", "mmc-mrp-mservice");
    }

    public static String getClearPlanorders() {
        return ResManager.loadKDString("清理历史数据", "Tips_106", "mmc-mrp-mservice");
    }

    public static String getGetBomDatas() {
        return ResManager.loadKDString("初始化BOM结构树", "Tips_107", "mmc-mrp-mservice");
    }

    /**
     * Uses key Tips_132 even though it sits between getters using Tips_107 and Tips_108, so keys
     * are not numbered in file order; check for duplicates across the whole class before adding
     * one.
     */
    public static String getGenPlanorders() {
        return ResManager.loadKDString("生成计划订单", "Tips_132", "mmc-mrp-mservice");
    }

    public static String getCalcNetdemands() {
        return ResManager.loadKDString("净需求计算", "Tips_108", "mmc-mrp-mservice");
    }

    public static String getSaveRecords()
    {
        return ResManager.loadKDString("保存计算过程数据", "Tips_109", "mmc-mrp-mservice");
    }

    public static String getSavePurforecast()
    {
        // Tips_79 to Tips_83 are spread across getters that produce forecasts, plans and
        // gross-demand sources, and they share the lower key range with the error texts Tips_86 to
        // Tips_95.
        return ResManager.loadKDString("生成采购预测", "Tips_79", "mmc-mrp-mservice");
    }

    public static String getSaveProductionforecast()
    {
        return ResManager.loadKDString("生成生产预测", "Tips_80", "mmc-mrp-mservice");
    }

    public static String getSaveDocumentsplan()
    {
        return ResManager.loadKDString("生成交单计划", "Tips_81", "mmc-mrp-mservice");
    }

    public static String getCalCompleteset()
    {
        return ResManager.loadKDString("齐套计算", "Tips_110", "mmc-mrp-mservice");
    }

    public static String getSaveStockforecast()
    {
        return ResManager.loadKDString("生成备料预测", "Tips_82", "mmc-mrp-mservice");
    }

    /**
     * Marks the end of the calculation ("calculation finished"), paired with getCalcStart as the
     * opening step text.
     */
    public static String getCalcEnd() {
        return ResManager.loadKDString("计算结束", "Tips_111", "mmc-mrp-mservice");
    }

    public static String getInitRequirePriorityLevel() {
        return ResManager.loadKDString("初始化需求优先级", "Tips_112", "mmc-mrp-mservice");
    }

    public static String getInitSupplyPriorityLevel() {
        return ResManager.loadKDString("初始化供应优先级", "Tips_113", "mmc-mrp-mservice");
    }

    public static String getRefreshRequirePriorityLevel()
    {
        return ResManager.loadKDString("计算相关需求优先级", "Tips_114", "mmc-mrp-mservice");
    }

    public static String getDataBalance()
    {
        return ResManager.loadKDString("供需平衡计算", "Tips_115", "mmc-mrp-mservice");
    }

    public static String getCreateDependentReq()
    {
        return ResManager.loadKDString("产生相关需求", "Tips_116", "mmc-mrp-mservice");
    }

    public static String getMaterialReplace()
    {
        return ResManager.loadKDString("物料替代", "Tips_117", "mmc-mrp-mservice");
    }

    public static String getCreatePlanorder()
    {
        return ResManager.loadKDString("创建计划订单", "Tips_118", "mmc-mrp-mservice");
    }

    /**
     * The two "initialize" texts here concern organization delegation relations and extended
     * material information respectively.
     */
    public static String getGetOrgRelationDatas() {
        return ResManager.loadKDString("初始化组织委托关系数据", "Tips_119", "mmc-mrp-mservice");
    }

    public static String getGetMaterialExtendDatas() {
        return ResManager.loadKDString("初始化物料扩展信息数据", "Tips_120", "mmc-mrp-mservice");
    }

    public static String getGetGrossdemandSource()
    {
        return ResManager.loadKDString("生成毛需求来源", "Tips_83", "mmc-mrp-mservice");
    }

    public static String getInitWorkcalendar()
    {
        return ResManager.loadKDString("初始化计划日历", "Tips_121", "mmc-mrp-mservice");
    }

    public static String getCreatePeginfo() {
        return ResManager.loadKDString("生成MRP执行结果表", "Tips_122", "mmc-mrp-mservice");
    }

    /**
     * This getter and getDataPump return single words ("execute" and "data fetcher") rather than
     * step phrases, so they suit use as labels within longer messages.
     */
    public static String getExecute() {
        return ResManager.loadKDString("执行", "Tips_123", "mmc-mrp-mservice");
    }

    public static String getDataPump() {
        return ResManager.loadKDString("取数器", "Tips_124", "mmc-mrp-mservice");
    }

    public static String getApplyMergeRule() {
        return ResManager.loadKDString("需求合并", "Tips_125", "mmc-mrp-mservice");
    }

    public static String getYieldCal() {
        return ResManager.loadKDString("成品率计算", "Tips_126", "mmc-mrp-mservice");
    }

    public static String getCalQtySupplyorg() {
        return ResManager.loadKDString("供应网络拆分", "Tips_127", "mmc-mrp-mservice");
    }

    public static String getGetMaterialTableData() {
        return ResManager.loadKDString("确定计算物料范围", "Tips_128", "mmc-mrp-mservice");
    }

    public static String getNosupplymodel()
    {
        // Unlike the step names above, the texts from here to getErrorParseB2rFormula are whole
        // sentences that end in a full-width full stop, so they fit best as complete messages.
        // This one says the plan scheme has no supply model set.
        return ResManager.loadKDString("计划方案未设置供应模型。", "Tips_86", "mmc-mrp-mservice");
    }

    public static String getNorequiremodel()
    {
        return ResManager.loadKDString("计划方案未设置需求模型。", "Tips_87", "mmc-mrp-mservice");
    }

    public static String getNobommodel()
    {
        return ResManager.loadKDString("需求模型未设置BOM模型。", "Tips_88", "mmc-mrp-mservice");
    }

    /**
     * The text asks the user to check that the resource model is enabled, so it reads as advice
     * and not only as a step name.
     */
    public static String getModelDisabled()
    {
        return ResManager.loadKDString("资源模型未启用，请检查。", "Tips_94", "mmc-mrp-mservice");
    }

    public static String getEmptyOuttosupply()
    {
        return ResManager.loadKDString("计划方案对应的供应模型未设置输出转供应映射。", "Tips_95", "mmc-mrp-mservice");
    }

    public static String getErrorParseB2rFormula()
    {
        // Reports that the formula linking BOM and requirement fields could not be parsed.
        return ResManager.loadKDString("BOM、需求字段连线公式解析失败。", "Tips_131", "mmc-mrp-mservice");
    }

    /**
     * The getters from here on return step names again, with no closing punctuation, for
     * adjustment suggestions, reservations, requirement lists and order handling.
     */
    public static String getEdcAdjustsuggest() {
        return ResManager.loadKDString("生成调整建议", "Tips_100", "mmc-mrp-mservice");
    }

    public static String getReserveRecordData() {
        return ResManager.loadKDString("获取物料范围内的预留关系", "Tips_133", "mmc-mrp-mservice");
    }

    public static String getReleaseReserveRecord() {
        return ResManager.loadKDString("释放物料范围内的预留关系", "Tips_134", "mmc-mrp-mservice");
    }

    public static String getSaveReserveRelationDatas() {
        return ResManager.loadKDString("保存预留关系", "Tips_135", "mmc-mrp-mservice");
    }

    public static String getSelectBillRequireList() {
        return ResManager.loadKDString("获取选单需求清单", "Tips_136", "mmc-mrp-mservice");
    }

    public static String getSimulationRequireList() {
        return ResManager.loadKDString("获取模拟需求清单", "Tips_137", "mmc-mrp-mservice");
    }

    public static String getLongestPath() {
        return ResManager.loadKDString("计算最长路径", "Tips_138", "mmc-mrp-mservice");
    }

    public static String getInventoryQty() {
        return ResManager.loadKDString("库存可交数量计算", "Tips_139", "mmc-mrp-mservice");
    }

    public static String getSupply2Require() {
        // The text describes turning production work-order supply into requirements.
        return ResManager.loadKDString("生产工单供应转需求", "Tips_140", "mmc-mrp-mservice");
    }

    public static String getAutoAuditOrder() {
        return ResManager.loadKDString("自动审核投放计划订单", "Tips_141", "mmc-mrp-mservice");
    }

    public static String getRequireConfigList() {
        return ResManager.loadKDString("获取需求配置号", "Tips_142", "mmc-mrp-mservice");
    }

    public static String getSetUseratio()
    {
        return ResManager.loadKDString("设置订单物料分录使用比例", "Tips_143", "mmc-mrp-mservice");
    }
}
