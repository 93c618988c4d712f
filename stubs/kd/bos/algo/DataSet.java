// Stand-in for the platform's data set: the rows of a query, read once; where/filter/orderBy are
// handed on to the in-memory SQL database.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {

    boolean hasNext();

    Row next();

    @Override
    void close();

    RowMeta getRowMeta();

    /** The rows for which the SQL expression holds. */
    DataSet where(String expr);

    /** The rows for which the SQL expression holds. */
    DataSet filter(String expr);

    /** The values of SQL expressions, each "expression [as alias]". */
    DataSet select(String[] fields);

    /** The rows sorted by the fields, each optionally followed by asc or desc. */
    DataSet orderBy(String[] fields);
}
