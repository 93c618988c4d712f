package kd.mmc.mrp.framework;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.mmc.mrp.model.wrapper.DynamicRowSet;

/**
 * Fetches the rows of a data source configuration.
 */
public interface IMRPDataFetcher {

    /** Fetches the rows of the data source, unfiltered. */
    DynamicRowSet fetchDatas(String modelId, Set<String> metaCols);

    /**
     * Queries the data source's rows, mapped and ordered.
     * @param modelId id of the data source configuration (mrp_resource_dataconfig)
     * @param metaCols the wanted columns; columns missing from the result are removed
     * @param filter a serialized filter, or null
     * @param isSelectFilter true applies the filter to the source bill's material field instead of building it into the query model
     */
    DataSet queryDatas(String modelId, Set<String> metaCols, String filter, boolean isSelectFilter);

    /** Fetches the rows of the data source as a row set. */
    DynamicRowSet fetchDatas(String modelId, Set<String> metaCols, String filter, boolean isSelectFilter);
}
