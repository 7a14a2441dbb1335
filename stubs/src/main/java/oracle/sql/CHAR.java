/* Stand-in for the database driver's CHAR type (the real driver cannot be had): a character
   string whose bytes are its UTF-8 encoding. */
package oracle.sql;

import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

public class CHAR extends Datum {
    private final String value;

    public CHAR(String value, CharacterSet charset) {
        this.value = value;
    }

    @Override
    public String stringValue() {
        return value;
    }

    @Override
    public byte[] getBytes() {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public Reader characterStreamValue() {
        return new StringReader(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
