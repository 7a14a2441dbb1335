/* Stand-in for the database driver's CharacterSet (the real driver cannot be had): carries the
   character set id only; text is always handled as UTF-8. */
package oracle.sql;

public class CharacterSet {
    private final int id;

    private CharacterSet(int id) {
        this.id = id;
    }

    public static CharacterSet make(int id) {
        return new CharacterSet(id);
    }
}
