/* Stand-in for the database driver's ArrayDescriptor (the real driver cannot be had): names a
   collection type. The name is not looked up; an empty name is refused. */
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class ArrayDescriptor {
    private final String name;

    public ArrayDescriptor(String name, Connection conn) throws SQLException {
        if (name == null || name.isEmpty()) {
            throw new SQLException("empty type name");
        }
        this.name = name.toUpperCase();
    }

    public String getName() {
        return name;
    }
}
