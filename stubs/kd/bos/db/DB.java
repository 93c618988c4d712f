// Stand-in for the platform's raw SQL access: handed on to an H2 in-memory database holding the
// store's tables that the statement names (see MemoryStore.sql).
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.MemoryStore;

/**
 * The route and algoKey arguments are ignored here, so every call runs on the one in-memory H2
 * database, unlike the platform's DB, which picks the database from the route.
 */
public class DB {

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return MemoryStore.get().sql(sql, false, c -> {
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return MemoryStore.get().sql(sql, false, c -> {
            try (PreparedStatement ps = prepare(c, sql, params); ResultSet rs = ps.executeQuery()) {
                return MemoryStore.rowSet(rs);
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return MemoryStore.get().sql(sql, true, c -> {
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (Object[] row : params) {
                    for (int i = 0; i < row.length; i++) {
                        ps.setObject(i + 1, MemoryStore.jdbcValue(row[i]));
                    }
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    private static PreparedStatement prepare(Connection c, String sql, Object[] params) throws Exception {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, MemoryStore.jdbcValue(params[i]));
        }
        return ps;
    }
}
