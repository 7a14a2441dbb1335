/* Stand-in for the database driver's ARRAY type (the real driver cannot be had): a collection
   value holding its type descriptor and elements in order. */
package oracle.sql;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.Map;

public class ARRAY extends Datum implements Array {
    private final ArrayDescriptor descriptor;
    private final Object[] elements;

    /** elements is an array (of objects or primitives) or null for an empty collection. */
    public ARRAY(ArrayDescriptor descriptor, Connection connection, Object elements) throws SQLException {
        this.descriptor = descriptor;
        if (elements == null) {
            this.elements = new Object[0];
        } else if (elements.getClass().isArray()) {
            this.elements = new Object[java.lang.reflect.Array.getLength(elements)];
            for (int i = 0; i < this.elements.length; i++) {
                this.elements[i] = java.lang.reflect.Array.get(elements, i);
            }
        } else {
            throw new SQLException("ARRAY elements must be an array");
        }
    }

    /** The elements as Datum values: a Number becomes a NUMBER, a String a CHAR. */
    public Datum[] getOracleArray() throws SQLException {
        Datum[] result = new Datum[elements.length];
        for (int i = 0; i < elements.length; i++) {
            result[i] = toDatum(elements[i]);
        }
        return result;
    }

    /** A BigDecimal[] when every element is a number or null, otherwise an Object[] copy. */
    @Override
    public Object getArray() throws SQLException {
        if (!isNumeric()) {
            return elements.clone();
        }
        BigDecimal[] result = new BigDecimal[elements.length];
        for (int i = 0; i < elements.length; i++) {
            NUMBER n = (NUMBER) toDatum(elements[i]);
            result[i] = n == null ? null : n.bigDecimalValue();
        }
        return result;
    }

    private boolean isNumeric() {
        for (Object e : elements) {
            if (e != null && !(e instanceof Number) && !(e instanceof NUMBER)) {
                return false;
            }
        }
        return true;
    }

    public String getSQLTypeName() {
        return descriptor.getName();
    }

    @Override
    public int getBaseType() {
        // Here the base type is guessed from the elements, so an empty or all-null collection
        // reports NUMERIC, while the driver takes it from the collection type's descriptor.
        if (isNumeric()) {
            return Types.NUMERIC;
        }
        for (Object e : elements) {
            if (e instanceof STRUCT) {
                return Types.STRUCT;
            }
            if (e instanceof String || e instanceof CHAR) {
                return Types.VARCHAR;
            }
        }
        return Types.OTHER;
    }

    @Override
    public void free() {
    }

    /**
     * Here getBaseTypeName, the getArray forms that take an index, count or type map, and every
     * getResultSet form throw SQLFeatureNotSupportedException, while the driver's ARRAY implements
     * them.
     */
    @Override
    public String getBaseTypeName() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Object getArray(Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Object getArray(long index, int count) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getResultSet() throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getResultSet(long index, int count) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }
}
