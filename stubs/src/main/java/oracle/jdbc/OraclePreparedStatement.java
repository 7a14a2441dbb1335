/* Stand-in for the database driver's OraclePreparedStatement interface (the real driver cannot be
   had): a java.sql.PreparedStatement that also binds NUMBER values. */
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.sql.NUMBER;

public interface OraclePreparedStatement extends PreparedStatement {
    void setNUMBER(int parameterIndex, NUMBER value) throws SQLException;
}
