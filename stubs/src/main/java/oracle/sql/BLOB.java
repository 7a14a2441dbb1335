/* Stand-in for the database driver's BLOB type (the real driver cannot be had): binary content
   held in memory by this object. A stored row keeps the same BLOB object, so every write through
   any reference to it lands in the row at once. */
package oracle.sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Objects;

public class BLOB extends Datum implements Blob {
    private byte[] data;
    private int length;
    private boolean temporary;

    public BLOB() {
        this(new byte[0]);
    }

    public BLOB(byte[] content) {
        setContent(content);
    }

    /** A copy of the whole content. */
    public synchronized byte[] getContent() {
        return Arrays.copyOf(data, length);
    }

    public synchronized void setContent(byte[] content) {
        data = content.clone();
        length = content.length;
    }

    public boolean isTemporary() {
        return temporary;
    }

    public void setTemporary(boolean temporary) {
        this.temporary = temporary;
    }

    /** Writes len bytes of b at 1-based position pos, growing the content (zero-filled) as needed. */
    private synchronized void put(long pos, byte[] b, int off, int len) {
        Objects.checkFromIndexSize(off, len, b.length);
        int start = (int) (pos - 1);
        int end = start + len;
        if (end > data.length) {
            data = Arrays.copyOf(data, Math.max(end, data.length * 2));
        }
        if (start > length) {
            Arrays.fill(data, length, start, (byte) 0);
        }
        System.arraycopy(b, off, data, start, len);
        length = Math.max(length, end);
    }

    private static void checkPos(long pos) throws SQLException {
        if (pos < 1 || pos > Integer.MAX_VALUE) {
            throw new SQLException("Invalid LOB position: " + pos);
        }
    }

    @Override
    public byte[] getBytes() {
        return getContent();
    }

    @Override
    public synchronized long length() {
        return length;
    }

    /** Up to len bytes from 1-based position pos; fewer at the end of the content. */
    @Override
    public synchronized byte[] getBytes(long pos, int len) throws SQLException {
        checkPos(pos);
        int start = (int) Math.min(pos - 1, length);
        return Arrays.copyOfRange(data, start, start + Math.max(0, Math.min(len, length - start)));
    }

    @Override
    public InputStream getBinaryStream() {
        return new ByteArrayInputStream(getContent());
    }

    @Override
    public InputStream getBinaryStream(long pos, long len) throws SQLException {
        if (len < 0 || pos - 1 + len > length()) {
            throw new SQLException("Invalid LOB range");
        }
        return new ByteArrayInputStream(getBytes(pos, (int) len));
    }

    public int getChunkSize() {
        return 8132;
    }

    public int getBufferSize() {
        return 32528;
    }

    /** A stream that writes into the content from 1-based position pos; each write lands at once. */
    @Override
    public OutputStream setBinaryStream(long pos) throws SQLException {
        checkPos(pos);
        return new OutputStream() {
            private long at = pos;

            @Override
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                put(at, b, off, len);
                at += len;
            }
        };
    }

    public OutputStream getBinaryOutputStream() throws SQLException {
        return setBinaryStream(1);
    }

    @Override
    public int setBytes(long pos, byte[] bytes) throws SQLException {
        return setBytes(pos, bytes, 0, bytes.length);
    }

    @Override
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        checkPos(pos);
        put(pos, bytes, offset, len);
        return len;
    }

    @Override
    public synchronized void truncate(long len) throws SQLException {
        if (len < 0 || len > length) {
            throw new SQLException("Invalid LOB length: " + len);
        }
        length = (int) len;
    }

    /** 1-based position of pattern at or after start, or -1. */
    @Override
    public synchronized long position(byte[] pattern, long start) throws SQLException {
        checkPos(start);
        for (int i = (int) start - 1; i + pattern.length <= length; i++) {
            if (Arrays.equals(data, i, i + pattern.length, pattern, 0, pattern.length)) {
                return i + 1;
            }
        }
        return -1;
    }

    @Override
    public long position(Blob pattern, long start) throws SQLException {
        return position(pattern.getBytes(1, (int) pattern.length()), start);
    }

    /** Frees a temporary BLOB (its content is released); a stored BLOB is left as it is. */
    @Override
    public synchronized void free() {
        if (temporary) {
            data = new byte[0];
            length = 0;
        }
    }

    public void freeTemporary() {
        free();
    }
}
