/* Stand-in for the database server (the real one cannot be had): a SQL function or PL/SQL
   procedure of the server, registered with Functions.register (see Functions for how). */
package standin.db;

import java.sql.SQLException;

public interface DbFunction {
    /**
     * Runs the function on the arguments as written in the call (args[i].get() the value,
     * args[i].set(v) for OUT and IN OUT arguments). Returns the function value; procedures
     * return null. Overloads are told apart here, by args.length and the value types.
     */
    Object call(Session session, Ref[] args) throws SQLException;
}
