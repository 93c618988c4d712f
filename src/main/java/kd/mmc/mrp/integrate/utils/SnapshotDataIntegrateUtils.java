package kd.mmc.mrp.integrate.utils;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads the run's data snapshot.
 */
public class SnapshotDataIntegrateUtils {

    /** The data version id of the run log, or null when it has none. */
    public static Long getVersionIdByRunLogNumber(String runLogNumber) {
        DynamicObject runlog = BusinessDataServiceHelper.loadSingle("mrp_caculate_log", "id, dataversion",
            new QFilter[] {new QFilter("number", "=", runLogNumber)});
        DynamicObject dataVersion = runlog == null ? null : runlog.getDynamicObject("dataversion");
        return dataVersion == null ? null : dataVersion.getLong("id");
    }

    /**
     * The snapshot visitor hands back the selected fields under their select names, as a live
     * query does, so the data set is used as it is.
     */
    public static DataSet wrap(DataSet ds) {
        return ds;
    }

    /**
     * Builds at most n objects of the entity from the rows. Each row's fields without a dot are
     * set on the object; dotted fields belong to references and entries and are left out. The
     * objects are made from the entity's design, so typeCache is not needed here.
     */
    public static DynamicObjectCollection wrap(DataSet ds, String entityName, Map<String, IDataEntityType> typeCache,
        int n) {
        DynamicObjectCollection objs = new DynamicObjectCollection();
        RowMeta meta = ds.getRowMeta();
        while (objs.size() < n && ds.hasNext()) {
            Row row = ds.next();
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entityName);
            for (int i = 0; i < meta.getFieldCount(); i++) {
                String field = meta.getFieldName(i);
                if (field.indexOf('.') < 0) {
                    obj.set(field, row.get(field));
                }
            }
            objs.add(obj);
        }
        return objs;
    }
}
