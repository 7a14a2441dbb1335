/* Stand-in for the spatial library's Util (the real library cannot be had): the SQL name check
 * run before names are put into SQL text. */
package oracle.spatial.util;

public class Util {

    /**
     * Returns the name unchanged when it is a simple SQL name (a letter, then letters, digits, _, $
     * or #, at most maxLength characters) or a double-quoted name with no double quote inside
     * (at most maxLength characters between the quotes); throws otherwise.
     */
    public static String checkSQLName(String name, int maxLength) throws Exception {
        if (name != null) {
            if (name.matches("[A-Za-z][A-Za-z0-9_$#]*") && name.length() <= maxLength) {
                return name;
            }
            if (name.matches("\"[^\"]+\"") && name.length() - 2 <= maxLength) {
                return name;
            }
        }
        throw new Exception("Invalid SQL name: " + name);
    }
}
