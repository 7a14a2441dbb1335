/* Stand-in for the database driver's OracleConnection interface (the real driver cannot be had):
   a java.sql.Connection; the project uses no driver-specific member. */
package oracle.jdbc;

import java.sql.Connection;

public interface OracleConnection extends Connection {
}
