// Stand-in for the platform's base-data service: the records of base data an organisation may use
// are taken to be those it created and those whose control strategy "5" shares them with every
// organisation.
package kd.bos.servicehelper.basedata;

import java.util.Collections;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return getBaseDataFilter(entityName, Collections.singletonList(orgId), true);
    }

    public static QFilter getBaseDataFilter(String entityName, List<Long> orgIds, boolean includeSelf) {
        return new QFilter("createorg", "in", orgIds).or(new QFilter("ctrlstrategy", "=", "5"));
    }
}
