/* Stand-in for the database driver's OracleDataSource (the real driver cannot be had): keeps the
   connection fields; the in-process database stand-in reads them to open a connection. */
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;

public class OracleDataSource {
    private String driverType;
    private String serverName;
    private String databaseName;
    private int portNumber;
    private String url;
    private String user;
    private String password;

    public OracleDataSource() {
    }

    public void setDriverType(String driverType) {
        this.driverType = driverType;
    }

    public String getDriverType() {
        return driverType;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getServerName() {
        return serverName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setPortNumber(int portNumber) {
        this.portNumber = portNumber;
    }

    public int getPortNumber() {
        return portNumber;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getUser() {
        return user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public Connection getConnection() throws SQLException {
        // TODO(Database stand-in: driver surface, in-process server, setup script runner)
        throw new SQLException("No database stand-in yet");
    }
}
