/* Stand-in for the database server (the real one cannot be had): one client session of a
   database. It holds the user, the current schema (the user, upper-cased, where unqualified table
   names resolve) and the open transaction: a table changed in the transaction is the session's
   own copy until commit makes it the committed one; rollback drops the copies. Registered
   functions get the session: connection() to build values, table(...) and tables() to read and
   change rows, rdt(...) for the raster data table of a GeoRaster object. */
package standin.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.sql.STRUCT;

public final class Session {
    private final Database db;
    private final String user;
    private final String schema;
    private Connection connection;
    boolean autoCommit = true;
    boolean closed;
    /** Tables changed or created in the open transaction, by OWNER.NAME. */
    private final Map<String, Table> changed = new HashMap<>();
    private final Set<String> dropped = new HashSet<>();
    /** The transaction as it was before the running statement: rows of the changed tables, the dropped ones. */
    private Map<String, List<Object[]>> savedRows;
    private Set<String> savedDropped;
    private int commits;

    private Session(Database db, String user) {
        this.db = db;
        this.user = user;
        this.schema = user.toUpperCase();
    }

    /** Opens a connection to the database of that name; any non-empty user and password are accepted. */
    public static Connection connect(String database, String user, String password) throws SQLException {
        if (database == null || database.trim().isEmpty()) {
            throw new SQLException("ORA-12514: listener does not currently know of the service (no database name given)");
        }
        if (user == null || user.trim().isEmpty() || password == null || password.isEmpty()) {
            throw new SQLException("ORA-01017: invalid username/password; logon denied");
        }
        Session s = new Session(Database.open(database), user.trim());
        s.connection = Jdbc.connection(s);
        return s.connection;
    }

    /** The client's connection (an oracle.jdbc.OracleConnection). */
    public Connection connection() {
        return connection;
    }

    public String user() {
        return user;
    }

    /** The current schema: the user, upper-cased. */
    public String schema() {
        return schema;
    }

    /** OWNER.NAME for a table name as written (unqualified: the current schema). */
    String qualify(String name) {
        String n = name.trim();
        return n.indexOf('.') < 0 ? schema + "." + n.toUpperCase() : n.toUpperCase();
    }

    private Table find(String key) throws SQLException {
        if (dropped.contains(key) && !changed.containsKey(key)) {
            return null;
        }
        Table t = changed.get(key);
        return t != null ? t : db.table(key);
    }

    /**
     * A table by name as written in SQL (unqualified: in the current schema). forWrite gives the
     * transaction's own copy, to change rows in; raises ORA-00942 when there is no such table.
     */
    public Table table(String name, boolean forWrite) throws SQLException {
        String key = qualify(name);
        Table t = find(key);
        if (t == null) {
            throw new SQLException("ORA-00942: table or view does not exist: " + name);
        }
        if (forWrite && !changed.containsKey(key)) {
            t = t.copy();
            changed.put(key, t);
        }
        return t;
    }

    /** A table or view to select from. */
    Table source(String name, boolean forUpdate) throws SQLException {
        String key = qualify(name);
        if (find(key) != null) {
            return table(name, forUpdate);
        }
        String[] parts = key.split("\\.");
        if (parts[0].equals(schema) && name.indexOf('.') < 0 || parts[0].equals("SYS") || parts[0].equals("MDSYS")
                || parts[0].equals("PUBLIC")) {
            Table v = Functions.view(parts[parts.length - 1], this);
            if (v != null) {
                return v;
            }
        }
        throw new SQLException("ORA-00942: table or view does not exist: " + name);
    }

    /** Every table of every schema, as this session sees them. */
    public List<Table> tables() throws SQLException {
        Map<String, Table> all = new HashMap<>();
        for (Table t : db.tables()) {
            all.put(t.qualifiedName(), t);
        }
        for (String k : dropped) {
            all.remove(k);
        }
        all.putAll(changed);
        List<Table> list = new ArrayList<>(all.values());
        list.sort((a, b) -> a.qualifiedName().compareTo(b.qualifiedName()));
        return list;
    }

    /**
     * The raster data table of a GeoRaster object (MDSYS.SDO_GEORASTER STRUCT): the table named by
     * its RASTERDATATABLE, in the schema of the table that holds the object (else the current
     * schema).
     */
    public Table rdt(STRUCT georaster, boolean forWrite) throws SQLException {
        String rdt = Values.str(Values.attribute(georaster, "RASTERDATATABLE"));
        Object rid = Values.attribute(georaster, "RASTERID");
        if (rdt == null) {
            throw new SQLException("ORA-13403: invalid raster data table specification: null");
        }
        rdt = rdt.trim().toUpperCase();
        if (rdt.indexOf('.') < 0) {
            for (Object[] r : Functions.sysdata(this)) {
                if (rdt.equals(r[3]) && Values.compare(rid, r[4]) != null && Values.compare(rid, r[4]) == 0
                        && find(r[0] + "." + rdt) != null) {
                    rdt = r[0] + "." + rdt;
                    break;
                }
            }
        }
        return table(rdt, forWrite);
    }

    /** Creates a table; like all DDL it commits the transaction before and after. */
    void create(String name, String ofType, List<String> columns, List<String> types) throws SQLException {
        commit();
        String key = qualify(name);
        if (find(key) != null) {
            throw new SQLException("ORA-00955: name is already used by an existing object: " + name);
        }
        String[] parts = key.split("\\.");
        changed.put(key, new Table(parts[0], parts[1], ofType, columns, types));
        commit();
    }

    /** Drops a table; like all DDL it commits the transaction before and after. */
    void drop(String name) throws SQLException {
        commit();
        String key = qualify(name);
        if (find(key) == null) {
            throw new SQLException("ORA-00942: table or view does not exist: " + name);
        }
        changed.remove(key);
        dropped.add(key);
        commit();
    }

    /** Marks the state before a statement (rows are kept shallowly: LOB contents are not). */
    int begin() {
        savedRows = new HashMap<>();
        for (Map.Entry<String, Table> e : changed.entrySet()) {
            List<Object[]> rows = new ArrayList<>();
            for (Object[] r : e.getValue().rows()) {
                rows.add(r.clone());
            }
            savedRows.put(e.getKey(), rows);
        }
        savedDropped = new HashSet<>(dropped);
        return commits;
    }

    /** Undoes the changes of a failed statement (statement-level rollback), unless it committed. */
    void undo(int mark) {
        if (mark != commits || savedRows == null) {
            return;
        }
        changed.keySet().retainAll(savedRows.keySet());
        for (Map.Entry<String, List<Object[]>> e : savedRows.entrySet()) {
            List<Object[]> rows = changed.get(e.getKey()).rows();
            rows.clear();
            rows.addAll(e.getValue());
        }
        dropped.clear();
        dropped.addAll(savedDropped);
    }

    void commit() throws SQLException {
        commits++;
        Set<String> gone = new HashSet<>(dropped);
        gone.removeAll(changed.keySet());
        db.commit(changed, gone);
        changed.clear();
        dropped.clear();
    }

    void rollback() {
        commits++;
        changed.clear();
        dropped.clear();
    }
}
