package kd.mmc.mrp.model.struct;

/**
 * 组织间协同参数
 */
public class MRPCooperateParamStruct {
}
