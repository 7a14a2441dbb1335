/* Stand-in for the database driver's OracleCallableStatement interface (the real driver cannot be
   had): a java.sql.CallableStatement that also binds and fetches ARRAY values. */
package oracle.jdbc;

import java.sql.CallableStatement;
import java.sql.SQLException;

import oracle.sql.ARRAY;

public interface OracleCallableStatement extends CallableStatement, OraclePreparedStatement {
    ARRAY getARRAY(int parameterIndex) throws SQLException;

    void setARRAY(int parameterIndex, ARRAY value) throws SQLException;
}
