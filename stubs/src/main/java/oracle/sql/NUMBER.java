/* Stand-in for the database driver's NUMBER type (the real driver cannot be had): an exact decimal
   value backed by java.math.BigDecimal. */
package oracle.sql;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

public class NUMBER extends Datum {
    private final BigDecimal value;

    public NUMBER(int value) {
        this.value = BigDecimal.valueOf(value);
    }

    public NUMBER(short value) {
        this.value = BigDecimal.valueOf(value);
    }

    public NUMBER(long value) {
        this.value = BigDecimal.valueOf(value);
    }

    public NUMBER(double value) {
        this.value = BigDecimal.valueOf(value);
    }

    public NUMBER(String text) throws SQLException {
        try {
            this.value = new BigDecimal(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            throw new SQLException("Not a number: " + text);
        }
    }

    public NUMBER(BigDecimal value) {
        this.value = value;
    }

    @Override
    public int intValue() {
        return value.intValue();
    }

    @Override
    public long longValue() {
        return value.longValue();
    }

    @Override
    public double doubleValue() {
        return value.doubleValue();
    }

    public BigDecimal bigDecimalValue() {
        return value;
    }

    /** True when the value is a whole number. */
    public boolean isInt() {
        return value.signum() == 0 || value.stripTrailingZeros().scale() <= 0;
    }

    public int compareTo(NUMBER other) {
        return value.compareTo(other.value);
    }

    /** The UTF-8 bytes of the decimal text. */
    @Override
    public byte[] getBytes() {
        // The driver's NUMBER returns its internal binary number format from getBytes and decodes
        // that format in toString(byte[]), while this stub uses UTF-8 decimal text for both.
        return toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The decimal text held in bytes from getBytes(). */
    public static String toString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public String stringValue() {
        return toString();
    }

    @Override
    public String toString() {
        return value.signum() == 0 ? "0" : value.stripTrailingZeros().toPlainString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NUMBER && value.compareTo(((NUMBER) other).value) == 0;
    }

    @Override
    public int hashCode() {
        return value.signum() == 0 ? 0 : value.stripTrailingZeros().hashCode();
    }
}
