/* Stand-in for the database server (the real one cannot be had): the client side of a session,
   the JDBC objects the driver stand-in hands out. Each is a java.lang.reflect.Proxy of the driver
   interfaces (OracleConnection; OracleCallableStatement, which is also an OraclePreparedStatement,
   for prepareStatement and prepareCall; OracleResultSet; DatabaseMetaData) that forwards a call to
   the public method of the same name and parameter types in the classes below; a method they do
   not have raises SQLFeatureNotSupportedException. */
package standin.db;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleResultSet;
import oracle.sql.ARRAY;
import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;

/**
 * Gives a session its client objects: Conn hands out statements over the shared Session, and Stmt
 * keeps binds and OUT values in maps. A run parses the text once and runs it through Exec under
 * the session lock, undoes the session to its mark when that fails, and commits when autocommit is
 * on. Rows and Labels then serve the captured labels and rows to the caller.
 */
final class Jdbc {
    private Jdbc() {
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Object target) {
        return (T) Proxy.newProxyInstance(Jdbc.class.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            switch (m.getName()) {
                case "equals":
                    if (m.getParameterCount() == 1) {
                        return p == a[0];
                    }
                    break;
                case "hashCode":
                    if (m.getParameterCount() == 0) {
                        return System.identityHashCode(p);
                    }
                    break;
                case "unwrap":
                    if (((Class<?>) a[0]).isInstance(p)) {
                        return p;
                    }
                    throw new SQLException("not a wrapper for " + a[0]);
                case "isWrapperFor":
                    return ((Class<?>) a[0]).isInstance(p);
                default:
                    break;
            }
            Method t;
            try {
                t = target.getClass().getMethod(m.getName(), m.getParameterTypes());
            } catch (NoSuchMethodException e) {
                throw new SQLFeatureNotSupportedException(m.getDeclaringClass().getSimpleName() + "." + m.getName()
                    + " is not supported by the database stand-in");
            }
            try {
                return t.invoke(target, a);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    static Connection connection(Session s) {
        return proxy(OracleConnection.class, new Conn(s));
    }

    /** Bind and column values: java numbers become NUMBER. */
    private static Object in(Object v) throws SQLException {
        if (v instanceof Number && !(v instanceof NUMBER)) {
            return Values.number(v);
        }
        return v;
    }

    public static final class Conn {
        private final Session s;

        Conn(Session s) {
            this.s = s;
        }

        private void open() throws SQLException {
            if (s.closed) {
                throw new SQLException("Closed Connection");
            }
        }

        public PreparedStatement prepareStatement(String sql) throws SQLException {
            return prepareCall(sql);
        }

        public CallableStatement prepareCall(String sql) throws SQLException {
            open();
            return proxy(OracleCallableStatement.class, new Stmt(s, sql));
        }

        public Statement createStatement() throws SQLException {
            return prepareCall(null);
        }

        public void setAutoCommit(boolean on) throws SQLException {
            open();
            if (on && !s.autoCommit) {
                s.commit();
            }
            s.autoCommit = on;
        }

        public boolean getAutoCommit() throws SQLException {
            open();
            return s.autoCommit;
        }

        public void commit() throws SQLException {
            open();
            s.commit();
        }

        public void rollback() throws SQLException {
            open();
            s.rollback();
        }

        /** Closing rolls back what is not committed. */
        public void close() {
            // Unlike the Oracle driver, which commits pending work when a connection is closed
            // with autocommit off, this stub discards it.
            if (!s.closed) {
                s.rollback();
                s.closed = true;
            }
        }

        public boolean isClosed() {
            return s.closed;
        }

        /**
         * The timeout is ignored, and a negative one is accepted here, while JDBC requires an
         * SQLException for a timeout below zero.
         */
        public boolean isValid(int timeout) {
            return !s.closed;
        }

        public DatabaseMetaData getMetaData() throws SQLException {
            open();
            return proxy(DatabaseMetaData.class, new Meta(s));
        }

        public String getSchema() {
            return s.schema();
        }

        public int getTransactionIsolation() {
            return Connection.TRANSACTION_READ_COMMITTED;
        }

        public SQLWarning getWarnings() {
            return null;
        }

        public void clearWarnings() {
        }

        @Override
        public String toString() {
            return "standin.db connection " + s.user() + "@" + s.schema();
        }
    }

    public static final class Meta {
        private final Session s;

        Meta(Session s) {
            this.s = s;
        }

        /**
         * The stub always reports 11.2 (11.2.0.4.0), whereas the driver reports the release of the
         * server it is connected to.
         */
        public int getDatabaseMajorVersion() {
            return 11;
        }

        public int getDatabaseMinorVersion() {
            return 2;
        }

        public String getDatabaseProductVersion() {
            return "11.2.0.4.0";
        }

        public String getUserName() {
            return s.user().toUpperCase();
        }

        public Connection getConnection() {
            return s.connection();
        }
    }

    /** The getters shared by statements (OUT parameters) and result sets (columns). */
    public abstract static class Getters {
        final Session s;
        private boolean lastNull;

        Getters(Session s) {
            this.s = s;
        }

        abstract Object value(int i) throws SQLException;

        private Object v(int i) throws SQLException {
            Object x = value(i);
            lastNull = x == null;
            return x;
        }

        private BigDecimal n(int i) throws SQLException {
            BigDecimal b = Values.num(v(i));
            return b == null ? BigDecimal.ZERO : b;
        }

        public boolean wasNull() {
            return lastNull;
        }

        public int getInt(int i) throws SQLException {
            return n(i).intValue();
        }

        public long getLong(int i) throws SQLException {
            return n(i).longValue();
        }

        public short getShort(int i) throws SQLException {
            return n(i).shortValue();
        }

        public byte getByte(int i) throws SQLException {
            return n(i).byteValue();
        }

        public float getFloat(int i) throws SQLException {
            return n(i).floatValue();
        }

        public double getDouble(int i) throws SQLException {
            return n(i).doubleValue();
        }

        public BigDecimal getBigDecimal(int i) throws SQLException {
            return Values.num(v(i));
        }

        public boolean getBoolean(int i) throws SQLException {
            Object x = v(i);
            return x instanceof Boolean ? (Boolean) x : x != null && n(i).signum() != 0;
        }

        public String getString(int i) throws SQLException {
            Object x = v(i);
            return x instanceof STRUCT || x instanceof ARRAY || x instanceof BLOB ? x.toString() : Values.str(x);
        }

        /** Numbers as BigDecimal, objects as STRUCT carrying this connection, others as they are. */
        public Object getObject(int i) throws SQLException {
            Object x = v(i);
            if (x instanceof NUMBER) {
                return ((NUMBER) x).bigDecimalValue();
            }
            return Values.forClient(x, s.connection());
        }

        public Blob getBlob(int i) throws SQLException {
            Object x = v(i);
            if (x != null && !(x instanceof BLOB)) {
                throw new SQLException("ORA-00932: inconsistent datatypes: expected BLOB got " + Values.kind(x));
            }
            return (BLOB) x;
        }

        public Clob getClob(int i) throws SQLException {
            Object x = v(i);
            return x == null || x instanceof CLOB ? (CLOB) x : new CLOB(Values.str(x));
        }

        public Array getArray(int i) throws SQLException {
            return getARRAY(i);
        }

        public ARRAY getARRAY(int i) throws SQLException {
            Object x = v(i);
            if (x != null && !(x instanceof ARRAY)) {
                throw new SQLException("ORA-00932: inconsistent datatypes: expected ARRAY got " + Values.kind(x));
            }
            return (ARRAY) x;
        }
    }

    public static final class Stmt extends Getters {
        private final String sql;
        private Sql.Node parsed;
        private final Map<Integer, Object> in = new HashMap<>();
        private final Map<Integer, Object> out = new HashMap<>();
        private final Map<Integer, Integer> outTypes = new HashMap<>();
        private ResultSet result;
        private int updateCount = -1;
        private boolean closed;

        Stmt(Session s, String sql) {
            super(s);
            this.sql = sql;
        }

        @Override
        Object value(int i) throws SQLException {
            if (!outTypes.containsKey(i)) {
                throw new SQLException("Invalid column index: parameter " + i + " is not an OUT parameter");
            }
            return out.get(i);
        }

        private void set(int i, Object v) throws SQLException {
            if (closed) {
                throw new SQLException("Closed Statement");
            }
            in.put(i, in(v));
        }

        public void setInt(int i, int v) throws SQLException {
            set(i, v);
        }

        public void setLong(int i, long v) throws SQLException {
            set(i, v);
        }

        public void setShort(int i, short v) throws SQLException {
            set(i, v);
        }

        public void setByte(int i, byte v) throws SQLException {
            set(i, v);
        }

        public void setDouble(int i, double v) throws SQLException {
            set(i, v);
        }

        public void setFloat(int i, float v) throws SQLException {
            set(i, v);
        }

        public void setBigDecimal(int i, BigDecimal v) throws SQLException {
            set(i, v);
        }

        public void setBoolean(int i, boolean v) throws SQLException {
            set(i, v ? 1 : 0);
        }

        public void setString(int i, String v) throws SQLException {
            set(i, v);
        }

        public void setNUMBER(int i, NUMBER v) throws SQLException {
            set(i, v);
        }

        public void setARRAY(int i, ARRAY v) throws SQLException {
            set(i, v);
        }

        public void setBlob(int i, Blob v) throws SQLException {
            set(i, v);
        }

        public void setClob(int i, Clob v) throws SQLException {
            set(i, v);
        }

        public void setArray(int i, Array v) throws SQLException {
            set(i, v);
        }

        public void setObject(int i, Object v) throws SQLException {
            set(i, v);
        }

        /**
         * The sqlType is ignored and the value is stored as given, whereas the driver converts it
         * to that SQL type before binding.
         */
        public void setObject(int i, Object v, int sqlType) throws SQLException {
            set(i, v);
        }

        public void setNull(int i, int sqlType) throws SQLException {
            set(i, null);
        }

        public void setNull(int i, int sqlType, String typeName) throws SQLException {
            set(i, null);
        }

        public void clearParameters() {
            in.clear();
        }

        public void registerOutParameter(int i, int sqlType) {
            outTypes.put(i, sqlType);
        }

        public void registerOutParameter(int i, int sqlType, String typeName) {
            outTypes.put(i, sqlType);
        }

        /**
         * The scale, like the type name in the overload above, is dropped: only the SQL type is
         * kept, and it serves just to mark the index as an OUT parameter.
         */
        public void registerOutParameter(int i, int sqlType, int scale) {
            outTypes.put(i, sqlType);
        }

        /** Runs the statement; true when it is a query. */
        public boolean execute() throws SQLException {
            return run(sql);
        }

        public ResultSet executeQuery() throws SQLException {
            run(sql);
            return result != null ? result : rows(new ArrayList<>(), new ArrayList<>());
        }

        public int executeUpdate() throws SQLException {
            run(sql);
            return Math.max(updateCount, 0);
        }

        public boolean execute(String text) throws SQLException {
            return run(text);
        }

        public ResultSet executeQuery(String text) throws SQLException {
            run(text);
            return result != null ? result : rows(new ArrayList<>(), new ArrayList<>());
        }

        public int executeUpdate(String text) throws SQLException {
            run(text);
            return Math.max(updateCount, 0);
        }

        public ResultSet getResultSet() {
            return result;
        }

        public int getUpdateCount() {
            return result != null ? -1 : updateCount;
        }

        public boolean getMoreResults() {
            result = null;
            updateCount = -1;
            return false;
        }

        public Connection getConnection() {
            return s.connection();
        }

        /**
         * Only the flag is set: the current result set stays usable, while JDBC closes a
         * statement's open ResultSet together with the statement.
         */
        public void close() {
            closed = true;
        }

        public boolean isClosed() {
            return closed;
        }

        public SQLWarning getWarnings() {
            return null;
        }

        public void clearWarnings() {
        }

        private boolean run(String text) throws SQLException {
            if (closed) {
                throw new SQLException("Closed Statement");
            }
            if (s.closed) {
                throw new SQLException("Closed Connection");
            }
            result = null;
            updateCount = -1;
            out.clear();
            Exec e = new Exec(s, in, out);
            synchronized (s) {
                int mark = s.begin();
                try {
                    Sql.Node n = text == sql && parsed != null ? parsed : Sql.parse(text == null ? "" : text);
                    if (text == sql) {
                        parsed = n;
                    }
                    e.run(n);
                    if (s.autoCommit) {
                        s.commit();
                    }
                } catch (SQLException | RuntimeException x) {
                    s.undo(mark);
                    throw named(x, text);
                }
            }
            updateCount = e.updateCount;
            if (e.rows != null) {
                result = rows(e.labels, e.rows);
                return true;
            }
            return false;
        }

        /** The error, naming the statement. */
        private static SQLException named(Exception x, String text) {
            String m = String.valueOf(x.getMessage());
            if (x instanceof SQLException && text != null && m.contains("\"" + text + "\"")) {
                return (SQLException) x;
            }
            return new SQLException(m + " [statement: \"" + text + "\"]",
                x instanceof SQLException ? ((SQLException) x).getSQLState() : null,
                x instanceof SQLException ? ((SQLException) x).getErrorCode() : 0, x);
        }

        private ResultSet rows(List<String> labels, List<Object[]> rows) {
            return proxy(OracleResultSet.class, new Rows(s, labels, rows));
        }
    }

    public static final class Rows extends Getters {
        private final List<String> labels;
        private final List<Object[]> rows;
        private int at = -1;
        private boolean closed;

        Rows(Session s, List<String> labels, List<Object[]> rows) {
            super(s);
            this.labels = labels;
            this.rows = rows;
        }

        @Override
        Object value(int i) throws SQLException {
            if (closed) {
                throw new SQLException("Closed Resultset");
            }
            if (at < 0 || at >= rows.size()) {
                throw new SQLException(at < 0 ? "ResultSet.next was not called" : "Exhausted Resultset");
            }
            if (i < 1 || i > labels.size()) {
                throw new SQLException("Invalid column index: " + i);
            }
            return rows.get(at)[i - 1];
        }

        public boolean next() throws SQLException {
            if (closed) {
                throw new SQLException("Closed Resultset");
            }
            if (at < rows.size()) {
                at++;
            }
            return at < rows.size();
        }

        public void close() {
            closed = true;
        }

        public boolean isClosed() {
            return closed;
        }

        public int findColumn(String label) throws SQLException {
            int i = labels.indexOf(label.toUpperCase());
            if (i < 0) {
                i = labels.indexOf(label);
            }
            if (i < 0) {
                throw new SQLException("Invalid column name: " + label);
            }
            return i + 1;
        }

        public ResultSetMetaData getMetaData() {
            return proxy(ResultSetMetaData.class, new Labels(labels));
        }

        public int getInt(String c) throws SQLException {
            return getInt(findColumn(c));
        }

        public long getLong(String c) throws SQLException {
            return getLong(findColumn(c));
        }

        public short getShort(String c) throws SQLException {
            return getShort(findColumn(c));
        }

        public byte getByte(String c) throws SQLException {
            return getByte(findColumn(c));
        }

        public float getFloat(String c) throws SQLException {
            return getFloat(findColumn(c));
        }

        public double getDouble(String c) throws SQLException {
            return getDouble(findColumn(c));
        }

        public BigDecimal getBigDecimal(String c) throws SQLException {
            return getBigDecimal(findColumn(c));
        }

        public String getString(String c) throws SQLException {
            return getString(findColumn(c));
        }

        public Object getObject(String c) throws SQLException {
            return getObject(findColumn(c));
        }

        public Blob getBlob(String c) throws SQLException {
            return getBlob(findColumn(c));
        }

        public Clob getClob(String c) throws SQLException {
            return getClob(findColumn(c));
        }

        public Array getArray(String c) throws SQLException {
            return getArray(findColumn(c));
        }
    }

    public static final class Labels {
        private final List<String> labels;

        Labels(List<String> labels) {
            this.labels = labels;
        }

        public int getColumnCount() {
            return labels.size();
        }

        public String getColumnName(int i) {
            // An index outside 1 to getColumnCount() raises IndexOutOfBoundsException from the
            // list here, where the driver reports an SQLException for an invalid column index.
            return labels.get(i - 1);
        }

        public String getColumnLabel(int i) {
            return labels.get(i - 1);
        }
    }
}
