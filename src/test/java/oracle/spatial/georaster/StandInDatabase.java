package oracle.spatial.georaster;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.pool.OracleDataSource;
import standin.db.ScriptRunner;

/** Test support: connections to the in-process stand-in databases, as scott/tiger. */
public final class StandInDatabase {
    private StandInDatabase() {
    }

    /** A new connection to the stand-in database of that name. */
    public static Connection connect(String databaseName) throws SQLException {
        OracleDataSource ds = new OracleDataSource();
        ds.setDriverType("thin");
        ds.setServerName("localhost");
        ds.setPortNumber(1521);
        ds.setDatabaseName(databaseName);
        ds.setUser("scott");
        ds.setPassword("tiger");
        return ds.getConnection();
    }

    /** Prepares the database as a user does: the setup script through the script runner (rows 1 to 3 of IMAGES). */
    public static void runSetupScript(String databaseName) throws Exception {
        File script = new File(System.getProperty("basedir", "../.."), "stubs/sql/setup.sql");
        ScriptRunner.main(new String[] {"localhost", "1521", databaseName, "scott", "tiger", script.getPath()});
    }
}
