package kd.mmc.mrp.framework.fomula.token;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 公式中的方法
 */
public class MethodToken {

    /**
     * 需求维度(msplan_flexmetricdefine)的源实体
     * @param materialFlexNos 收集源实体为物料的维度编码
     * @param types 维度编码
     * @return 这些维度的源实体编码
     */
    public static Set<String> loadSourceEntityTypes(Set<String> materialFlexNos, String[] types) {
        Set<String> sourceEntitys = new HashSet<>(types.length);
        for (DynamicObject define : QueryServiceHelper.query("msplan_flexmetricdefine", "number,sourceentity",
            new QFilter[] {new QFilter("number", "in", Arrays.asList(types))})) {
            String sourceEntity = define.getString("sourceentity");
            sourceEntitys.add(sourceEntity);
            if ("bd_material".equals(sourceEntity)) {
                materialFlexNos.add(define.getString("number"));
            }
        }
        return sourceEntitys;
    }
}
