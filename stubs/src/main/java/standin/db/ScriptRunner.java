/* Stand-in for the database server (the real one cannot be had): runs a SQL script against the
   in-process database, as a user prepares any database. Arguments: host port database user
   password file. Statements end with ; at the end of a line; a PL/SQL block (declare/begin ...)
   ends with a line holding only /. Lines starting with -- outside a statement are comments. Each
   statement is executed and committed; a failing one is reported and the script goes on (as the
   usual command-line client does), e.g. the drop of a table that does not exist yet. */
package standin.db;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.pool.OracleDataSource;

public final class ScriptRunner {
    private ScriptRunner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 6) {
            throw new IllegalArgumentException("usage: ScriptRunner host port database user password file.sql");
        }
        OracleDataSource ds = new OracleDataSource();
        ds.setDriverType("thin");
        ds.setServerName(args[0]);
        ds.setPortNumber(Integer.parseInt(args[1]));
        ds.setDatabaseName(args[2]);
        ds.setUser(args[3]);
        ds.setPassword(args[4]);
        try (Connection conn = ds.getConnection()) {
            int failed = run(conn, new String(Files.readAllBytes(Paths.get(args[5])), StandardCharsets.UTF_8));
            System.out.println(failed == 0 ? "Script done." : "Script done, " + failed + " statement(s) failed.");
        }
    }

    /** Runs the statements of the script text, committing each; returns the number that failed. */
    public static int run(Connection conn, String script) throws SQLException {
        conn.setAutoCommit(false);
        int failed = 0;
        for (String sql : split(script)) {
            try (Statement st = conn.createStatement()) {
                st.execute(sql);
                conn.commit();
                System.out.println("OK: " + firstLine(sql));
            } catch (SQLException e) {
                conn.rollback();
                failed++;
                System.out.println("ERROR: " + firstLine(sql) + "\n  " + e.getMessage());
            }
        }
        return failed;
    }

    /** The statements of a script: ; at a line end closes a SQL statement, a / line a PL/SQL block. */
    static List<String> split(String script) {
        List<String> list = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean block = false;
        for (String line : script.split("\r?\n")) {
            String t = line.trim();
            if (cur.length() == 0) {
                if (t.isEmpty() || t.startsWith("--") || t.equals("/")) {
                    continue;
                }
                String u = t.toUpperCase();
                block = u.startsWith("DECLARE") || u.startsWith("BEGIN");
            }
            if (block) {
                if (t.equals("/")) {
                    list.add(cur.toString());
                    cur.setLength(0);
                } else {
                    cur.append(line).append('\n');
                }
            } else if (t.endsWith(";")) {
                cur.append(line, 0, line.lastIndexOf(';'));
                list.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(line).append('\n');
            }
        }
        if (cur.toString().trim().length() > 0) {
            list.add(cur.toString());
        }
        return list;
    }

    private static String firstLine(String sql) {
        String t = sql.trim();
        int nl = t.indexOf('\n');
        return nl < 0 ? t : t.substring(0, nl) + " ...";
    }
}
