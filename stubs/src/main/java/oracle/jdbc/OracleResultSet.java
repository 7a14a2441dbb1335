/* Stand-in for the database driver's OracleResultSet interface (the real driver cannot be had):
   a java.sql.ResultSet; the project uses no driver-specific member. */
package oracle.jdbc;

import java.sql.ResultSet;

public interface OracleResultSet extends ResultSet {
}
