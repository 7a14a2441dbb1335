/* Stand-in for the database driver's Datum base class (the real driver cannot be had): the common
   conversions of the SQL value types; a type without a meaning for one refuses it. */
package oracle.sql;

import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;

public abstract class Datum {

    public int intValue() throws SQLException {
        throw new SQLException("Conversion not supported");
    }

    /** Unchecked refusal: callers may use this without handling SQLException. */
    public long longValue() {
        throw new UnsupportedOperationException("Conversion not supported");
    }

    public double doubleValue() throws SQLException {
        throw new SQLException("Conversion not supported");
    }

    public byte[] getBytes() throws SQLException {
        throw new SQLException("Conversion not supported");
    }

    public Reader characterStreamValue() throws SQLException {
        throw new SQLException("Conversion not supported");
    }

    /** Unchecked refusal: callers may use this without handling SQLException. */
    public String stringValue() {
        throw new UnsupportedOperationException("Conversion not supported");
    }

    /** Converts a STRUCT attribute or ARRAY element to its Datum form. */
    static Datum toDatum(Object value) throws SQLException {
        if (value == null || value instanceof Datum) {
            return (Datum) value;
        }
        if (value instanceof BigDecimal) {
            return new NUMBER((BigDecimal) value);
        }
        if (value instanceof BigInteger) {
            return new NUMBER(new BigDecimal((BigInteger) value));
        }
        if (value instanceof Double || value instanceof Float) {
            return new NUMBER(((Number) value).doubleValue());
        }
        if (value instanceof Number) {
            return new NUMBER(((Number) value).longValue());
        }
        if (value instanceof String) {
            return new CHAR((String) value, CharacterSet.make(-1));
        }
        throw new SQLException("Cannot convert " + value.getClass().getName() + " to a SQL value");
    }
}
