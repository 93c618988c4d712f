package kd.mmc.mrp.model.struct;

import java.io.Serializable;
import java.util.Map;

import kd.mmc.mrp.model.table.RequireRowData;

/**
 * 替代物料组：物料及其替代料
 */
public class ReplaceMaterialStruct implements Serializable {

    private static final long serialVersionUID = 1L;

    private String material;
    private Long materialAuxproperty;
    /** 替代优先级 */
    private Integer priority;
    /** 物料（或 物料\u0001辅助属性） -> 需求行 */
    private Map<String, RequireRowData> repMaterials;

    public void setMaterial(String material) {
        this.material = material;
    }

    public void setMaterialAuxproperty(Long materialAuxproperty) {
        this.materialAuxproperty = materialAuxproperty;
    }

    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public void setRepMaterials(Map<String, RequireRowData> repMaterials) {
        this.repMaterials = repMaterials;
    }
}
