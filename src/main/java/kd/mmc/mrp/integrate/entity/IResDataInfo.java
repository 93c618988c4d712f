/*
 * Gives the ids of the resource models a plan uses: requirement, supply, BOM, and
 * requirement-to-supply mapping.
 */
package kd.mmc.mrp.integrate.entity;

/**
 * 计划方案使用的资源模型（需求、供应、BOM）及需求转供应映射
 */
public interface IResDataInfo {

    long getRequireResId();

    /** 需求转供应字段映射，未设置时为null */
    Long getR2STransId();

    long getSupplyResId();

    /** 未设置BOM资源模型时为0 */
    long getBomResId();
}
