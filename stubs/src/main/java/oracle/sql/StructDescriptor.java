/* Stand-in for the database driver's StructDescriptor (the real driver cannot be had): names an
   object type. The name is not looked up; an empty name is refused. */
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class StructDescriptor {
    private final String name;

    private StructDescriptor(String name) {
        this.name = name;
    }

    public static StructDescriptor createDescriptor(String name, Connection conn) throws SQLException {
        if (name == null || name.isEmpty()) {
            throw new SQLException("empty type name");
        }
        return new StructDescriptor(name.toUpperCase());
    }

    public String getName() {
        return name;
    }
}
