/* Stand-in for the database driver's OracleTypes constants (the real driver cannot be had):
   only the constant the project uses, equal to its java.sql.Types counterpart. */
package oracle.jdbc;

public class OracleTypes {
    public static final int STRUCT = java.sql.Types.STRUCT;
}
