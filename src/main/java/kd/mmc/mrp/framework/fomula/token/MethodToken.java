package kd.mmc.mrp.framework.fomula.token;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Methods of formulas.
 */
public class MethodToken {

    /**
     * The source entities of flex metric definitions (msplan_flexmetricdefine).
     * @param materialFlexNos receives the numbers of the definitions whose source entity is the material
     * @param types definition numbers
     * @return the source entity numbers of these definitions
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
