/* Stand-in for the database driver's OracleDataSource (the real driver cannot be had): keeps the
   connection fields and opens a connection to the in-process database stand-in (standin.db) named
   by the database name, or by SERVICE_NAME (or SID) in a setURL descriptor. Host and port are
   kept but not dialled. */
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.db.Session;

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
        String name = databaseName;
        if ((name == null || name.trim().isEmpty()) && url != null) {
            Matcher m = Pattern.compile("(?i)\\((?:SERVICE_NAME|SID)\\s*=\\s*([^)\\s]+)\\s*\\)").matcher(url);
            if (m.find()) {
                name = m.group(1);
            } else {
                m = Pattern.compile("@(?://)?[^:/]*(?::\\d+)?[:/]([^:/?]+)$").matcher(url.trim());
                name = m.find() ? m.group(1) : null;
            }
        }
        return Session.connect(name, user, password);
    }
}
