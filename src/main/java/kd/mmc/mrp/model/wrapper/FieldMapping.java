/*
 * Describes how one field maps to another, with a conversion type, an optional dimension value,
 * the formula text and its parsed expression, and a flag that lets empty values match.
 * DataBalanceUtil reads from on the requirement side and to on the supply side, and with the flag
 * set an empty supply value matches any requirement value.
 */
package kd.mmc.mrp.model.wrapper;

import kd.mmc.mrp.framework.fomula.Expr;

/**
 * 字段映射：来源字段 -> 目标字段，可带取值公式
 */
public class FieldMapping {

    private String from;
    private String to;
    /** 转换类型 */
    private String converttype;
    /** 字段匹配时取值为空也匹配 */
    private boolean nullValueMatch;
    /** 维度值（转换类型5） */
    private String flexMetricValue;
    /** 公式或取值原文 */
    private String formulaValue;
    /** 解析后的公式 */
    private Expr valueFormula;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getConverttype() {
        return converttype;
    }

    public void setConverttype(String converttype) {
        this.converttype = converttype;
    }

    public boolean isNullValueMatch() {
        return nullValueMatch;
    }

    public void setNullValueMatch(boolean nullValueMatch) {
        this.nullValueMatch = nullValueMatch;
    }

    public String getFlexMetricValue() {
        return flexMetricValue;
    }

    public void setFlexMetricValue(String flexMetricValue) {
        this.flexMetricValue = flexMetricValue;
    }

    public void setFormulaValue(String formulaValue) {
        this.formulaValue = formulaValue;
    }

    /**
     * When this is non-null, DataBalanceUtil.isMatch leaves the mapping out of requirement
     * matching.
     */
    public Expr getValueFormula() {
        return valueFormula;
    }

    public void setValueFormula(Expr valueFormula) {
        this.valueFormula = valueFormula;
    }
}
