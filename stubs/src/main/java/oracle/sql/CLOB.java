/* Stand-in for the database driver's CLOB type (the real driver cannot be had): character content
   held in memory by this object. */
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

public class CLOB extends Datum implements Clob {
    private String value;

    public CLOB(String value) {
        this.value = value;
    }

    private void checkPos(long pos) throws SQLException {
        if (pos < 1 || pos > value.length() + 1) {
            throw new SQLException("Invalid LOB position: " + pos);
        }
    }

    @Override
    public synchronized long length() {
        return value.length();
    }

    /** Up to len characters from 1-based position pos; fewer at the end of the content. */
    @Override
    public synchronized String getSubString(long pos, int len) throws SQLException {
        checkPos(pos);
        int start = (int) pos - 1;
        return value.substring(start, start + Math.max(0, Math.min(len, value.length() - start)));
    }

    @Override
    public synchronized Reader getCharacterStream() {
        return new StringReader(value);
    }

    @Override
    public Reader getCharacterStream(long pos, long len) throws SQLException {
        return new StringReader(getSubString(pos, (int) len));
    }

    @Override
    public synchronized InputStream getAsciiStream() {
        return new ByteArrayInputStream(value.getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    public int setString(long pos, String str) throws SQLException {
        return setString(pos, str, 0, str.length());
    }

    /** Writes len characters of str from offset at 1-based position pos (at most one past the end). */
    @Override
    public synchronized int setString(long pos, String str, int offset, int len) throws SQLException {
        checkPos(pos);
        int start = (int) pos - 1;
        String part = str.substring(offset, offset + len);
        value = value.substring(0, start) + part + value.substring(Math.min(value.length(), start + len));
        return len;
    }

    /**
     * Here setAsciiStream and setCharacterStream throw SQLFeatureNotSupportedException, while the
     * driver's CLOB returns a stream that writes into the content.
     */
    @Override
    public OutputStream setAsciiStream(long pos) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public Writer setCharacterStream(long pos) throws SQLException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public synchronized void truncate(long len) throws SQLException {
        if (len < 0 || len > value.length()) {
            throw new SQLException("Invalid LOB length: " + len);
        }
        value = value.substring(0, (int) len);
    }

    @Override
    public synchronized long position(String pattern, long start) throws SQLException {
        checkPos(start);
        int i = value.indexOf(pattern, (int) start - 1);
        return i < 0 ? -1 : i + 1;
    }

    @Override
    public long position(Clob pattern, long start) throws SQLException {
        return position(pattern.getSubString(1, (int) pattern.length()), start);
    }

    @Override
    public void free() {
    }
}
