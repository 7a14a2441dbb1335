/* Stand-in for the database server (the real one cannot be had): an argument or target of a SQL
   or PL/SQL call. get() gives the value; set() assigns it when the argument is a PL/SQL variable,
   a bind marker (an OUT parameter of the client) or an attribute of one; on any other argument
   set() raises. */
package standin.db;

import java.sql.SQLException;

public class Ref {
    private Object value;

    public Ref(Object value) {
        this.value = value;
    }

    public Object get() throws SQLException {
        return value;
    }

    public void set(Object v) throws SQLException {
        throw new SQLException("ORA-06550: expression cannot be used as an assignment target");
    }

    public boolean isAssignable() {
        return false;
    }

    /** A variable: a Ref whose value can be set, converted to its declared type (null: any). */
    static class Var extends Ref {
        private final String type;
        private final Session session;
        private Object current;

        Var(String type, Session session) {
            super(null);
            this.type = type;
            this.session = session;
        }

        @Override
        public Object get() {
            return current;
        }

        @Override
        public void set(Object v) throws SQLException {
            current = type == null ? v : Values.coerce(v, type, session.connection());
        }

        @Override
        public boolean isAssignable() {
            return true;
        }
    }
}
