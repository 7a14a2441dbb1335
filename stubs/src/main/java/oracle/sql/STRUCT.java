/* Stand-in for the database driver's STRUCT type (the real driver cannot be had): an object type
   value holding its type descriptor, connection and attributes in order. */
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.Map;

import oracle.jdbc.OracleConnection;

public class STRUCT extends Datum implements Struct {
    private final StructDescriptor descriptor;
    private final Connection connection;
    private final Object[] attributes;

    public STRUCT(StructDescriptor descriptor, Connection connection, Object[] attributes) throws SQLException {
        this.descriptor = descriptor;
        this.connection = connection;
        this.attributes = attributes == null ? new Object[0] : attributes.clone();
    }

    /** The attributes as Datum values: a Number becomes a NUMBER, a String a CHAR. */
    public Datum[] getOracleAttributes() throws SQLException {
        Datum[] result = new Datum[attributes.length];
        for (int i = 0; i < attributes.length; i++) {
            result[i] = toDatum(attributes[i]);
        }
        return result;
    }

    @Override
    public Object[] getAttributes() {
        return attributes.clone();
    }

    @Override
    public Object[] getAttributes(Map<String, Class<?>> map) {
        return getAttributes();
    }

    @Override
    public String getSQLTypeName() {
        return descriptor.getName();
    }

    public StructDescriptor getDescriptor() {
        return descriptor;
    }

    public Connection getConnection() {
        return connection;
    }

    public Connection getJavaSqlConnection() {
        return connection;
    }

    public OracleConnection getOracleConnection() {
        return connection instanceof OracleConnection ? (OracleConnection) connection : null;
    }
}
