// Stand-in for the sister module's data-source query model: the source entity, its select fields and
// filters, and the select list that maps the queried rows onto the destination fields.
package kd.mpscmm.msplan.mservice.service.datafetch.model;

import kd.bos.orm.query.QFilter;

public class FetchDataQueryModule {

    private final String mt;
    private final String oql;
    private final QFilter[] qFilters;
    private final String[] mappingFields;

    public FetchDataQueryModule(String mt, String oql, QFilter[] qFilters, String[] mappingFields) {
        this.mt = mt;
        this.oql = oql;
        this.qFilters = qFilters;
        this.mappingFields = mappingFields;
    }

    /** The source entity. */
    public String getMt() {
        return mt;
    }

    /** The source fields to select, comma separated. */
    public String getOql() {
        return oql;
    }

    public QFilter[] getqFilters() {
        return qFilters;
    }

    /** One "expression as destination field" per mapped field. */
    public String[] getMappingFields() {
        return mappingFields;
    }
}
