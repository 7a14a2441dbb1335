/* Stand-in for the database driver's OPAQUE type (the real driver cannot be had): a value of a
   named opaque SQL type. */
package oracle.sql;

public class OPAQUE extends Datum {
    private final String typeName;
    private final Object value;

    protected OPAQUE(String typeName) {
        this(typeName, null);
    }

    public OPAQUE(String typeName, Object value) {
        this.typeName = typeName;
        this.value = value;
    }

    public String getSQLTypeName() {
        return typeName;
    }

    public Object getValue() {
        return value;
    }
}
