// Stand-in for the supply-chain common module's multi-language helper, through the platform's SQL (DB).
package kd.mpscmm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class LanguageUtil {

    /**
     * Copies the named columns of every row of table into langTable, keyed by langPkField = the row's
     * pkField; a row's earlier copy is replaced.
     */
    public static void updateNewMulLangTable(DBRoute route, String table, String pkField, List<String> fields,
                                             String langTable, String langPkField) {
        String columns = String.join(",", fields);
        List<Object[]> rows = DB.query(route, String.format("select %s,%s from %s", pkField, columns, table), new Object[0], rs -> {
            List<Object[]> list = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[fields.size() + 1];
                for (int i = 0; i < row.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                list.add(row);
            }
            return list;
        });
        if (rows.isEmpty()) {
            return;
        }
        List<Object[]> pks = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            pks.add(new Object[]{row[0]});
        }
        StringBuilder marks = new StringBuilder("?");
        for (int i = 0; i < fields.size(); i++) {
            marks.append(",?");
        }
        DB.executeBatch(route, String.format("delete from %s where %s = ?", langTable, langPkField), pks);
        DB.executeBatch(route, String.format("insert into %s (%s,%s) values (%s)", langTable, langPkField, columns, marks), rows);
    }
}
