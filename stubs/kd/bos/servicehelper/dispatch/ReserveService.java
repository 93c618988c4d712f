// Stand-in for the reservation service (ReserveService) of the common module: keeps its reservation
// records (entity msmod_reserve_record) in the store.
package kd.bos.servicehelper.dispatch;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ReserveService {

    /** params[0] is the msmod_reserve_record objects to save. */
    @SuppressWarnings("unchecked")
    public static Object createReserveRecord(Object[] params) {
        Collection<DynamicObject> records = (Collection<DynamicObject>) params[0];
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
        return null;
    }

    /** params[0] is the ids of the records to remove. */
    public static Object removeReserveRecordByRecordId(Object[] params) {
        List<?> ids = (List<?>) params[0];
        DeleteServiceHelper.delete("msmod_reserve_record", new QFilter[]{new QFilter("id", "in", ids)});
        return null;
    }
}
