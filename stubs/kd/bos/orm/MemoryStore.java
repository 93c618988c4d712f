// Stand-in for the platform's data store (not a platform class): the one in-memory store of entity
// designs and records behind the ORM, query, load, save and delete stand-ins, loaded from the host
// data file named by the system property "mrp.hostdata". Raw SQL is handed on to an H2 in-memory
// database, with the entity tables it names mirrored from the records and written back after an
// update.
package kd.bos.orm;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.xdb.merge.resultset.ObjectConverter;

public class MemoryStore {

    private static MemoryStore instance;

    private final String source;

    private final JSONObject root;

    private final Map<String, MainEntityType> types = new HashMap<>();

    private final Map<String, Map<Object, DynamicObject>> records = new HashMap<>();

    private long sequence;

    private MemoryStore(String source) {
        this.source = source;
        this.root = source == null ? new JSONObject() : JSON.parseObject(read(source), Feature.OrderedField);
        this.sequence = maxId(section("records"));
    }

    /**
     * The store of the host data file that "mrp.hostdata" names now.
     */
    public static synchronized MemoryStore get() {
        String source = System.getProperty("mrp.hostdata");
        if (instance == null || !Objects.equals(source, instance.source)) {
            instance = new MemoryStore(source);
        }
        return instance;
    }

    /**
     * A top-level section of the host data file, empty when absent.
     */
    public JSONObject section(String name) {
        JSONObject section = root.getJSONObject(name);
        return section == null ? new JSONObject() : section;
    }

    public synchronized long nextId() {
        return ++sequence;
    }

    private static String read(String source) {
        try {
            Path path = Paths.get(source);
            if (Files.exists(path)) {
                return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
            }
            try (InputStream in = MemoryStore.class.getClassLoader().getResourceAsStream(source.replaceFirst("^/", ""))) {
                if (in == null) {
                    throw new IllegalArgumentException("Host data not found: " + source);
                }
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Host data not readable: " + source, e);
        }
    }

    private static long maxId(Object json) {
        long max = 0;
        if (json instanceof Map) {
            Object id = ((Map<?, ?>) json).get("id");
            if (id instanceof Number) {
                max = ((Number) id).longValue();
            }
            for (Object v : ((Map<?, ?>) json).values()) {
                max = Math.max(max, maxId(v));
            }
        } else if (json instanceof List) {
            for (Object v : (List<?>) json) {
                max = Math.max(max, maxId(v));
            }
        }
        return max;
    }

    // ---- designs

    /**
     * The design of the entity; an IllegalArgumentException when the host data has none.
     */
    public synchronized MainEntityType type(String entity) {
        MainEntityType type = types.get(entity);
        if (type == null) {
            JSONObject design = section("entities").getJSONObject(entity);
            if (design == null) {
                throw new IllegalArgumentException("Unknown entity: " + entity);
            }
            type = new MainEntityType(entity, design.getString("table"), design.getString("dbroute"));
            addProperties(type, design);
            types.put(entity, type);
        }
        return type;
    }

    private static void addProperties(EntityType type, JSONObject design) {
        JSONObject fields = design.getJSONObject("fields");
        fields = fields == null ? new JSONObject() : fields;
        type.getProperties().add(new DynamicProperty("id", fields.containsKey("id") ? javaType(kind(fields.get("id"))) : Long.class));
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String name = field.getKey();
            String kind = kind(field.getValue());
            if (name.equals("id")) {
                continue;
            }
            if (kind.startsWith("ref:")) {
                type.getProperties().add(new BasedataProp(name, kind.substring(4)));
            } else if (kind.startsWith("mulref:")) {
                EntityType item = new EntityType(type.getName() + "." + name);
                item.getProperties().add(new BasedataProp("fbasedataid", kind.substring(7)));
                type.getProperties().add(new DynamicCollectionProperty(name, item));
            } else {
                type.getProperties().add(new DynamicProperty(name, javaType(kind)));
            }
        }
        JSONObject entries = design.getJSONObject("entries");
        if (entries != null) {
            for (String name : entries.keySet()) {
                EntityType item = new EntityType(name);
                addProperties(item, entries.getJSONObject(name));
                type.getProperties().add(new EntryProp(name, item));
            }
        }
    }

    private static String kind(Object spec) {
        return spec instanceof JSONObject ? ((JSONObject) spec).getString("type") : String.valueOf(spec);
    }

    private static String column(String name, Object spec) {
        String column = spec instanceof JSONObject ? ((JSONObject) spec).getString("column") : null;
        return column != null ? column : "f" + name;
    }

    private static Class<?> javaType(String kind) {
        switch (kind) {
            case "string":
                return String.class;
            case "long":
                return Long.class;
            case "int":
                return Integer.class;
            case "decimal":
                return BigDecimal.class;
            case "boolean":
                return Boolean.class;
            case "date":
            case "datetime":
                return Date.class;
            default:
                throw new IllegalArgumentException("Unknown field type: " + kind);
        }
    }

    // ---- records

    private synchronized Map<Object, DynamicObject> records(String entity) {
        Map<Object, DynamicObject> map = records.get(entity);
        if (map == null) {
            MainEntityType type = type(entity);
            map = new LinkedHashMap<>();
            JSONArray array = section("records").getJSONArray(entity);
            if (array != null) {
                for (int i = 0; i < array.size(); i++) {
                    DynamicObject record = fromJson(type, array.getJSONObject(i));
                    map.put(record.getPkValue(), record);
                }
            }
            records.put(entity, map);
        }
        return map;
    }

    private static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            DynamicProperty p = type.getProperty(e.getKey());
            Object v = e.getValue();
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) p).getItemType();
                DynamicObjectCollection lines = new DynamicObjectCollection(itemType);
                for (Object item : (JSONArray) v) {
                    if (item instanceof JSONObject) {
                        lines.add(fromJson(itemType, (JSONObject) item));
                    } else {
                        DynamicObject line = new DynamicObject(itemType);
                        line.set("fbasedataid", item);
                        lines.add(line);
                    }
                }
                v = lines;
            } else if (p != null && !(p instanceof DynamicComplexProperty)) {
                v = ObjectConverter.convert(v, p.getPropertyType());
            }
            obj.set(e.getKey(), v);
        }
        return obj;
    }

    private static Object key(DynamicObjectType type, Object pk) {
        return ObjectConverter.convert(pk, type.getPrimaryKey().getPropertyType());
    }

    /**
     * A copy of the record, null when the store has none.
     */
    public DynamicObject find(String entity, Object pk) {
        MainEntityType type = type(entity);
        DynamicObject record = records(entity).get(key(type, pk));
        return record == null ? null : copy(record);
    }

    /**
     * Copies of the records for which all filters hold.
     */
    public List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject record : records(entity).values()) {
            if (test(filters, record, Collections.emptyMap())) {
                result.add(copy(record));
            }
        }
        return result;
    }

    /**
     * Stores a copy of the record; a zero id (of the record or an entry line) gets a new one.
     */
    public synchronized void save(DynamicObject obj) {
        String entity = obj.getDynamicObjectType().getName();
        assignIds(obj);
        records(entity).put(key(type(entity), obj.getPkValue()), copy(obj));
    }

    private void assignIds(DynamicObject obj) {
        Object id = obj.getPkValue();
        // New ids come from a counter that starts at the largest id found anywhere in the host
        // data, so they are small consecutive numbers rather than ids from the platform's
        // generator.
        if (id == null || "0".equals(id.toString()) || id.toString().isEmpty()) {
            long newId = nextId();
            obj.set("id", obj.getDynamicObjectType().getPrimaryKey().getPropertyType() == String.class ? (Object) String.valueOf(newId) : newId);
        }
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                for (DynamicObject line : obj.getDynamicObjectCollection(p.getName())) {
                    assignIds(line);
                }
            }
        }
    }

    public synchronized int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (Iterator<DynamicObject> it = records(entity).values().iterator(); it.hasNext();) {
            if (test(filters, it.next(), Collections.emptyMap())) {
                it.remove();
                count++;
            }
        }
        return count;
    }

    /**
     * A deep copy; references read already are kept as their ids.
     */
    public static DynamicObject copy(DynamicObject src) {
        DynamicObject copy = new DynamicObject(src.getDynamicObjectType());
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicProperty p = src.getDynamicObjectType().getProperty(e.getKey());
                DynamicObjectCollection lines = new DynamicObjectCollection(
                        p instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) p).getItemType() : null);
                for (DynamicObject line : (DynamicObjectCollection) v) {
                    lines.add(copy(line));
                }
                v = lines;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            }
            copy.set(e.getKey(), v);
        }
        return copy;
    }

    /**
     * A restore point: running it puts the records and plain tables back as they are now.
     */
    public synchronized Runnable restorePoint() {
        Map<String, Map<Object, DynamicObject>> saved = new HashMap<>();
        records.forEach((entity, map) -> {
            Map<Object, DynamicObject> copies = new LinkedHashMap<>();
            map.forEach((pk, record) -> copies.put(pk, copy(record)));
            saved.put(entity, copies);
        });
        JSONObject tables = section("tables");
        Map<String, List<Object>> savedTables = new HashMap<>();
        tables.forEach((table, rows) -> savedTables.put(table, new ArrayList<>((JSONArray) rows)));
        return () -> {
            synchronized (this) {
                records.clear();
                records.putAll(saved);
                savedTables.forEach((table, rows) -> {
                    tables.getJSONArray(table).clear();
                    tables.getJSONArray(table).addAll(rows);
                });
            }
        };
    }

    // ---- queries

    /**
     * The rows of a query: select items are "path [as] alias" with paths through references and
     * entries; each entry named in the select list gives one row per line.
     */
    public RowSet query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = type(entity);
        List<String[]> items = new ArrayList<>();
        List<String> expand = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            items.add(new String[] {words[0], words[words.length - 1]});
            collections(type, words[0], expand);
        }
        List<Object[]> matches = new ArrayList<>();
        for (DynamicObject record : records(entity).values()) {
            List<Map<String, DynamicObject>> contexts = new ArrayList<>();
            contexts.add(new HashMap<>());
            for (String path : expand) {
                List<Map<String, DynamicObject>> next = new ArrayList<>();
                for (Map<String, DynamicObject> ctx : contexts) {
                    Object lines = first(values(record, path, ctx));
                    if (!(lines instanceof DynamicObjectCollection) || ((DynamicObjectCollection) lines).isEmpty()) {
                        ctx.put(path, null);
                        next.add(ctx);
                        continue;
                    }
                    for (DynamicObject line : (DynamicObjectCollection) lines) {
                        Map<String, DynamicObject> lineCtx = new HashMap<>(ctx);
                        lineCtx.put(path, line);
                        next.add(lineCtx);
                    }
                }
                contexts = next;
            }
            for (Map<String, DynamicObject> ctx : contexts) {
                if (test(filters, record, ctx)) {
                    matches.add(new Object[] {record, ctx});
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<Object[]> order = null;
            for (String item : orderBy.split(",")) {
                String[] words = item.trim().split("\\s+");
                Comparator<Object[]> c = Comparator.comparing(m -> first(values((DynamicObject) m[0], words[0], ctx(m))),
                        Comparator.nullsFirst(MemoryStore::compare));
                if (words.length > 1 && words[1].equalsIgnoreCase("desc")) {
                    c = c.reversed();
                }
                order = order == null ? c : order.thenComparing(c);
            }
            matches.sort(order);
        }
        Field[] fields = new Field[items.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(items.get(i)[1]);
        }
        List<Object[]> rows = new ArrayList<>();
        for (Object[] m : matches) {
            if (top >= 0 && rows.size() >= top) {
                break;
            }
            Object[] row = new Object[fields.length];
            for (int i = 0; i < row.length; i++) {
                row[i] = first(values((DynamicObject) m[0], items.get(i)[0], ctx(m)));
            }
            rows.add(row);
        }
        return new RowSet(new RowMeta(fields), rows);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, DynamicObject> ctx(Object[] match) {
        return (Map<String, DynamicObject>) match[1];
    }

    private static boolean test(QFilter[] filters, DynamicObject record, Map<String, DynamicObject> ctx) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(path -> values(record, path, ctx))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Adds the entries (and multi-select references) that the path runs through. */
    private static void collections(DynamicObjectType type, String path, List<String> expand) {
        String prefix = "";
        for (String segment : path.split("\\.")) {
            DynamicProperty p = type == null ? null : type.getProperty(segment);
            prefix = prefix.isEmpty() ? segment : prefix + "." + segment;
            if (p instanceof DynamicCollectionProperty) {
                if (!expand.contains(prefix)) {
                    expand.add(prefix);
                }
                type = ((DynamicCollectionProperty) p).getItemType();
            } else if (p instanceof DynamicComplexProperty) {
                type = ((DynamicComplexProperty) p).getComplexType();
            } else {
                return;
            }
        }
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * The values at a dotted path: a reference at the end gives its id; an entry that the context
     * has no line of gives the values of all its lines.
     */
    private static List<Object> values(DynamicObject record, String path, Map<String, DynamicObject> ctx) {
        List<Object> out = new ArrayList<>();
        walk(record, path.split("\\."), 0, "", ctx, out);
        return out;
    }

    /**
     * The value at a dotted path of the record, as a query reads it: a reference at the end gives
     * its id; an entry on the way gives its first line's value.
     */
    public static Object value(DynamicObject record, String path) {
        return first(values(record, path, Collections.emptyMap()));
    }

    private static void walk(DynamicObject obj, String[] segments, int i, String prefix, Map<String, DynamicObject> ctx, List<Object> out) {
        String name = segments[i];
        String path = prefix.isEmpty() ? name : prefix + "." + name;
        DynamicProperty p = obj.getDynamicObjectType().getProperty(name);
        boolean last = i == segments.length - 1;
        if (p instanceof DynamicCollectionProperty) {
            if (last) {
                out.add(obj.getDynamicObjectCollection(name));
                return;
            }
            List<DynamicObject> lines = ctx.containsKey(path) ? Collections.singletonList(ctx.get(path)) : obj.getDynamicObjectCollection(name);
            if (lines.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject line : lines) {
                if (line == null) {
                    out.add(null);
                } else {
                    walk(line, segments, i + 1, path, ctx, out);
                }
            }
            return;
        }
        if (p instanceof DynamicComplexProperty && (last || i == segments.length - 2 && segments[i + 1].equals("id"))) {
            Object v = obj.values().get(name);
            out.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            return;
        }
        Object v = obj.get(name);
        if (last) {
            out.add(v);
        } else if (v instanceof DynamicObject) {
            walk((DynamicObject) v, segments, i + 1, path, ctx, out);
        } else {
            out.add(null);
        }
    }

    /**
     * Compares two non-null values: as booleans when one is, as numbers when both read as numbers,
     * as times when one is a date, else as texts.
     */
    public static int compare(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare((Boolean) ObjectConverter.convert(a, Boolean.class), (Boolean) ObjectConverter.convert(b, Boolean.class));
        }
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(((Date) ObjectConverter.convert(a, Date.class)).getTime(), ((Date) ObjectConverter.convert(b, Date.class)).getTime());
        }
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
            } catch (NumberFormatException e) {
                // not both numbers: compared as texts
            }
        }
        // Texts are ordered by String.compareTo, code unit by code unit with upper case before
        // lower case, which a database collation may not follow.
        return a.toString().compareTo(b.toString());
    }

    // ---- raw SQL

    /** Work on the H2 connection of one statement. */
    public interface SqlWork<T> {
        T run(Connection connection) throws Exception;
    }

    /**
     * Runs the work on an in-memory H2 database holding the entity, entry and plain tables that
     * the SQL names; after an update their rows are written back.
     */
    public synchronized <T> T sql(String sql, boolean update, SqlWork<T> work) {
        // Each call opens a new unnamed H2 in-memory database, which is dropped when the
        // connection closes. So the SQL runs in H2's dialect, over copies of the tables it names.
        // Any table it creates is gone after the call, and so is every change when update is
        // false, unlike a real database.
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:")) {
            List<Runnable> writeBacks = new ArrayList<>();
            JSONObject designs = section("entities");
            for (String entity : designs.keySet()) {
                JSONObject design = designs.getJSONObject(entity);
                mirrorEntity(c, sql, entity, design, design, null, writeBacks);
                JSONObject entries = design.getJSONObject("entries");
                if (entries != null) {
                    for (String entry : entries.keySet()) {
                        mirrorEntity(c, sql, entity, design, entries.getJSONObject(entry), entry, writeBacks);
                    }
                }
            }
            JSONObject tables = section("tables");
            for (String table : tables.keySet()) {
                if (names(sql, table)) {
                    mirrorTable(c, table, tables.getJSONArray(table), writeBacks);
                }
            }
            T result = work.run(c);
            if (update) {
                writeBacks.forEach(Runnable::run);
            }
            return result;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed: " + sql, e);
        }
    }

    private static boolean names(String sql, String table) {
        return table != null && Pattern.compile("\\b" + Pattern.quote(table) + "\\b", Pattern.CASE_INSENSITIVE).matcher(sql).find();
    }

    /** Mirrors the table of an entity (entry null: id column fid) or of an entry (fid the parent id, fentryid the line id). */
    private void mirrorEntity(Connection c, String sql, String entity, JSONObject design, JSONObject tableDesign, String entry,
            List<Runnable> writeBacks) throws Exception {
        String table = tableDesign.getString("table");
        // A table is mirrored only when its name occurs in the SQL as a whole word, in any case; a
        // statement naming a table that is neither in a design nor a plain table fails in H2 for
        // lack of it.
        if (!names(sql, table)) {
            return;
        }
        Map<String, String> columns = new LinkedHashMap<>();
        columns.put("fid", entry == null ? "id" : "");
        if (entry != null) {
            columns.put("fentryid", "id");
        }
        JSONObject fields = tableDesign.getJSONObject("fields");
        if (fields != null) {
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                // Multi-select references get no column, so SQL in this store can neither read nor
                // set them.
                if (!f.getKey().equals("id") && !kind(f.getValue()).startsWith("mulref:")) {
                    columns.put(column(f.getKey(), f.getValue()), f.getKey());
                }
            }
        }
        List<Object[]> rows = new ArrayList<>();
        List<DynamicObject> objects = new ArrayList<>();
        for (DynamicObject record : records(entity).values()) {
            for (DynamicObject obj : entry == null ? Collections.singletonList(record) : record.getDynamicObjectCollection(entry)) {
                List<Object> row = new ArrayList<>();
                for (String field : columns.values()) {
                    Object v = obj.values().get(field);
                    row.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
                if (entry != null) {
                    row.set(0, record.getPkValue());
                }
                rows.add(row.toArray());
                objects.add(obj);
            }
        }
        createTable(c, table, new ArrayList<>(columns.keySet()), rows);
        writeBacks.add(() -> {
            List<Map<String, Object>> dbRows = selectAll(c, table);
            MainEntityType type = type(entity);
            Map<Object, Map<String, Object>> byId = new LinkedHashMap<>();
            for (Map<String, Object> dbRow : dbRows) {
                byId.put(dbRow.get(entry == null ? "fid" : "fentryid"), dbRow);
            }
            for (DynamicObject obj : objects) {
                Map<String, Object> dbRow = byId.remove(key(obj.getDynamicObjectType(), obj.getPkValue()));
                // For entry tables, a deleted row leaves its line in the record and an inserted
                // row is not kept, unlike a real table; only the header table gains and loses
                // records here.
                if (dbRow == null) {
                    if (entry == null) {
                        records(entity).remove(obj.getPkValue());
                    }
                } else {
                    setColumns(obj, columns, dbRow);
                }
            }
            if (entry == null) {
                for (Map<String, Object> dbRow : byId.values()) {
                    DynamicObject obj = (DynamicObject) type.createInstance();
                    setColumns(obj, columns, dbRow);
                    records(entity).put(key(type, obj.getPkValue()), obj);
                }
            }
        });
    }

    private static void setColumns(DynamicObject obj, Map<String, String> columns, Map<String, Object> dbRow) {
        for (Map.Entry<String, String> column : columns.entrySet()) {
            if (column.getValue().isEmpty()) {
                continue;
            }
            DynamicProperty p = obj.getDynamicObjectType().getProperty(column.getValue());
            Object v = dbRow.get(column.getKey().toLowerCase());
            obj.set(column.getValue(), p == null || p instanceof DynamicComplexProperty ? v : ObjectConverter.convert(v, p.getPropertyType()));
        }
    }

    /** Mirrors a plain table: the columns declared in the section "columns", then those of its rows. */
    private void mirrorTable(Connection c, String table, JSONArray rows, List<Runnable> writeBacks) throws Exception {
        List<String> columns = new ArrayList<>();
        JSONArray declared = section("columns").getJSONArray(table);
        for (int i = 0; declared != null && i < declared.size(); i++) {
            columns.add(declared.getString(i).toLowerCase());
        }
        for (int i = 0; i < rows.size(); i++) {
            for (String column : rows.getJSONObject(i).keySet()) {
                if (!columns.contains(column.toLowerCase())) {
                    columns.add(column.toLowerCase());
                }
            }
        }
        List<Object[]> values = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> row = new HashMap<>();
            rows.getJSONObject(i).forEach((k, v) -> row.put(k.toLowerCase(), v));
            values.add(columns.stream().map(row::get).toArray());
        }
        createTable(c, table, columns, values);
        writeBacks.add(() -> {
            rows.clear();
            for (Map<String, Object> dbRow : selectAll(c, table)) {
                rows.add(new JSONObject(new LinkedHashMap<>(dbRow)));
            }
        });
    }

    /** Creates the table (column types taken from the values) and inserts the rows. */
    static void createTable(Connection c, String table, List<String> columns, List<Object[]> rows) throws Exception {
        // Column types come from the first non-null value in each column, so a column whose values
        // are all null becomes VARCHAR rather than the type a real table declares.
        StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(table).append(" (");
        for (int i = 0; i < columns.size(); i++) {
            String sqlType = "VARCHAR";
            for (Object[] row : rows) {
                if (row[i] != null) {
                    sqlType = sqlType(row[i]);
                    break;
                }
            }
            ddl.append(i > 0 ? ", " : "").append(columns.get(i)).append(' ').append(sqlType);
        }
        try (PreparedStatement ps = c.prepareStatement(ddl.append(')').toString())) {
            ps.execute();
        }
        if (rows.isEmpty()) {
            return;
        }
        String insert = "INSERT INTO " + table + " VALUES (" + String.join(",", Collections.nCopies(columns.size(), "?")) + ")";
        try (PreparedStatement ps = c.prepareStatement(insert)) {
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    ps.setObject(i + 1, jdbcValue(row[i]));
                }
                ps.addBatch();
            }
            ps.executeBatch();
        }
    }

    private static String sqlType(Object v) {
        if (v instanceof Integer || v instanceof Long || v instanceof Short) {
            return "BIGINT";
        }
        if (v instanceof Number) {
            return "DECFLOAT";
        }
        return v instanceof Date ? "TIMESTAMP" : "VARCHAR";
    }

    /**
     * A value as JDBC takes it: dates as timestamps, booleans as '1'/'0', references and JSON values
     * as their ids or texts.
     */
    public static Object jdbcValue(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v instanceof Map || v instanceof List ? JSON.toJSONString(v) : v;
    }

    private static List<Map<String, Object>> selectAll(Connection c, String table) {
        try (PreparedStatement ps = c.prepareStatement("SELECT * FROM " + table); ResultSet rs = ps.executeQuery()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toLowerCase(), value(rs, i));
                }
                rows.add(row);
            }
            return rows;
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed on " + table, e);
        }
    }

    private static Object value(ResultSet rs, int i) throws Exception {
        Object v = rs.getObject(i);
        return v instanceof Timestamp ? new Date(((Timestamp) v).getTime()) : v;
    }

    /**
     * The rows of an SQL result as a data set.
     */
    public static RowSet rowSet(ResultSet rs) throws Exception {
        ResultSetMetaData md = rs.getMetaData();
        Field[] fields = new Field[md.getColumnCount()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(md.getColumnLabel(i + 1).toLowerCase());
        }
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[fields.length];
            for (int i = 0; i < row.length; i++) {
                row[i] = value(rs, i + 1);
            }
            rows.add(row);
        }
        return new RowSet(new RowMeta(fields), rows);
    }

    // ---- data sets

    /**
     * A data set over rows in memory; where, filter and orderBy put the rows into an H2 table
     * (columns C0, C1, ... for the fields, I for the row index) and select their indexes.
     */
    public static class RowSet implements DataSet {

        private static final Pattern ALIAS = Pattern.compile("(?is)(.*\\S)\\s+as\\s+(\\S+)");

        private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*");

        private final RowMeta meta;

        private final List<Object[]> rows;

        private int position;

        public RowSet(RowMeta meta, List<Object[]> rows) {
            this.meta = meta;
            this.rows = rows;
        }

        @Override
        public boolean hasNext() {
            return position < rows.size();
        }

        @Override
        public Row next() {
            Object[] values = rows.get(position++);
            return new Row() {
                @Override
                public Object get(int index) {
                    return values[index];
                }

                @Override
                public Object get(String field) {
                    return values[meta.getFieldIndex(field)];
                }
            };
        }

        @Override
        public Iterator<Row> iterator() {
            return new Iterator<Row>() {
                @Override
                public boolean hasNext() {
                    return RowSet.this.hasNext();
                }

                @Override
                public Row next() {
                    return RowSet.this.next();
                }
            };
        }

        @Override
        public void close() {
            position = rows.size();
        }

        @Override
        public RowMeta getRowMeta() {
            return meta;
        }

        @Override
        public DataSet where(String expr) {
            return select(" WHERE " + columns(expr));
        }

        @Override
        public DataSet filter(String expr) {
            return where(expr);
        }

        @Override
        public DataSet orderBy(String[] fields) {
            return select(" ORDER BY " + columns(String.join(", ", fields)));
        }

        /** The expression with the field names (outside quoted texts) replaced by their columns. */
        private String columns(String expr) {
            String[] parts = expr.split("'", -1);
            for (int p = 0; p < parts.length; p += 2) {
                Matcher m = NAME.matcher(parts[p]);
                StringBuffer sb = new StringBuffer();
                while (m.find()) {
                    int index = meta.getFieldIndex(m.group(), false);
                    m.appendReplacement(sb, index < 0 ? Matcher.quoteReplacement(m.group()) : "C" + index);
                }
                parts[p] = m.appendTail(sb).toString();
            }
            return String.join("'", parts);
        }

        private DataSet select(String clause) {
            List<Object[]> rest = rows.subList(position, rows.size());
            List<Object[]> selected = new ArrayList<>();
            for (Object[] index : h2("SELECT I FROM T" + clause)) {
                selected.add(rest.get(((Number) index[0]).intValue()));
            }
            return new RowSet(meta, selected);
        }

        /** The rows of SQL expressions, each "expression [as alias]". */
        public DataSet select(String[] fields) {
            Field[] selected = new Field[fields.length];
            StringBuilder list = new StringBuilder();
            for (int i = 0; i < fields.length; i++) {
                Matcher m = ALIAS.matcher(fields[i].trim());
                String expr = m.matches() ? m.group(1) : fields[i].trim();
                selected[i] = new Field(m.matches() ? m.group(2) : expr);
                list.append(i > 0 ? ", " : "").append(columns(expr));
            }
            return new RowSet(new RowMeta(selected), h2("SELECT " + list + " FROM T ORDER BY I"));
        }

        /** Runs the query on the rest of the rows, put into table T. */
        private List<Object[]> h2(String sql) {
            List<Object[]> rest = rows.subList(position, rows.size());
            List<String> columns = new ArrayList<>();
            columns.add("I");
            for (int i = 0; i < meta.getFieldCount(); i++) {
                columns.add("C" + i);
            }
            List<Object[]> values = new ArrayList<>();
            for (int r = 0; r < rest.size(); r++) {
                Object[] row = new Object[columns.size()];
                row[0] = (long) r;
                for (int i = 0; i < meta.getFieldCount(); i++) {
                    row[i + 1] = jdbcValue(rest.get(r)[i]);
                }
                values.add(row);
            }
            try (Connection c = DriverManager.getConnection("jdbc:h2:mem:")) {
                createTable(c, "T", columns, values);
                try (PreparedStatement ps = c.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
                    List<Object[]> result = rowSet(rs).rows;
                    position = rows.size();
                    return result;
                }
            } catch (Exception e) {
                throw new IllegalArgumentException("Bad data set expression: " + sql, e);
            }
        }
    }
}
