/* Stand-in for the database server (the real one cannot be had): a table (or the rows of a view)
   with its columns, their types and its rows. Registered functions may read and change rows of a
   table obtained with Session.table(name, true): rows() is the live list (add, remove, set
   values in place); values follow the representation described in Values. */
package standin.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Table {
    private final String owner;
    private final String name;
    private final String ofType;
    private final List<String> columns;
    private final List<String> types;
    private final List<Object[]> rows = new ArrayList<>();

    /** ofType is the object type of an object table (e.g. Values.RASTER), else null. */
    Table(String owner, String name, String ofType, List<String> columns, List<String> types) {
        this.owner = owner;
        this.name = name;
        this.ofType = ofType;
        this.columns = new ArrayList<>(columns);
        this.types = new ArrayList<>(types);
    }

    public String owner() {
        return owner;
    }

    public String name() {
        return name;
    }

    /** OWNER.NAME */
    public String qualifiedName() {
        return owner == null ? name : owner + "." + name;
    }

    public String objectType() {
        return ofType;
    }

    public List<String> columns() {
        return Collections.unmodifiableList(columns);
    }

    public String type(int column) {
        return types.get(column);
    }

    /** Index of the column (case-insensitive), or -1. */
    public int column(String column) {
        return columns.indexOf(column.toUpperCase());
    }

    /** The live rows; each row has one value per column. */
    public List<Object[]> rows() {
        return rows;
    }

    public Object get(Object[] row, String column) throws SQLException {
        return row[index(column)];
    }

    /** Sets a value, converted to the column type. */
    public void set(Object[] row, String column, Object value, Connection conn) throws SQLException {
        int i = index(column);
        row[i] = Values.coerce(value, types.get(i), conn);
    }

    /** Adds a row of values given in column order, converted to the column types. */
    public Object[] insert(Object[] values, Connection conn) throws SQLException {
        if (values.length != columns.size()) {
            throw new SQLException(values.length < columns.size() ? "ORA-00947: not enough values"
                    : "ORA-00913: too many values");
        }
        Object[] row = new Object[values.length];
        for (int i = 0; i < row.length; i++) {
            row[i] = Values.coerce(values[i], types.get(i), conn);
        }
        rows.add(row);
        return row;
    }

    private int index(String column) throws SQLException {
        int i = column(column);
        if (i < 0) {
            throw new SQLException("ORA-00904: \"" + column.toUpperCase() + "\": invalid identifier");
        }
        return i;
    }

    /** A copy whose rows and LOB contents are the copy's own. */
    Table copy() throws SQLException {
        Table t = new Table(owner, name, ofType, columns, types);
        for (Object[] r : rows) {
            Object[] c = new Object[r.length];
            for (int i = 0; i < c.length; i++) {
                c[i] = Values.copy(r[i]);
            }
            t.rows.add(c);
        }
        return t;
    }
}
