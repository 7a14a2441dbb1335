/* Stand-in for the database server (the real one cannot be had): one database, its committed
   tables, and the file that keeps them. The folder is the system property standin.db.dir
   (default: "db" in the working directory); database NAME is the file NAME.db there. Each commit
   rewrites the file, so separate runs share the data; a change of the file by another process
   is read again before the next statement. */
package standin.db;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.BLOB;
import oracle.sql.CHAR;
import oracle.sql.CLOB;
import oracle.sql.CharacterSet;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;
import oracle.xdb.XMLType;

final class Database {
    private static final Map<String, Database> OPEN = new HashMap<>();
    private static final int MAGIC = 0x53444231;

    private final File file;
    /** Committed tables by OWNER.NAME. */
    private Map<String, Table> tables = new TreeMap<>();
    private long stamp = -1;

    private Database(File file) {
        this.file = file;
    }

    /** The database of that name in the folder of standin.db.dir (one object per file in this JVM). */
    static synchronized Database open(String name) throws SQLException {
        File dir = new File(System.getProperty("standin.db.dir", "db"));
        File f = new File(dir, name.trim().toUpperCase() + ".db").getAbsoluteFile();
        Database db = OPEN.get(f.getPath());
        if (db == null) {
            db = new Database(f);
            OPEN.put(f.getPath(), db);
        }
        return db;
    }

    /** The committed table, or null. */
    synchronized Table table(String key) throws SQLException {
        refresh();
        return tables.get(key);
    }

    synchronized List<Table> tables() throws SQLException {
        refresh();
        return new ArrayList<>(tables.values());
    }

    /** Makes the changed tables (by key; null for a dropped one) the committed state and writes the file. */
    synchronized void commit(Map<String, Table> changed, Set<String> dropped) throws SQLException {
        if (changed.isEmpty() && dropped.isEmpty()) {
            return;
        }
        refresh();
        for (String k : dropped) {
            tables.remove(k);
        }
        tables.putAll(changed);
        save();
    }

    private long fileStamp() {
        return file.exists() ? file.lastModified() * 31 + file.length() : 0;
    }

    private void refresh() throws SQLException {
        long s = fileStamp();
        if (s == stamp) {
            return;
        }
        Map<String, Table> t = new TreeMap<>();
        if (file.exists()) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                if (in.readInt() != MAGIC) {
                    throw new IOException("not a database file");
                }
                int n = in.readInt();
                for (int i = 0; i < n; i++) {
                    Table table = readTable(in);
                    t.put(table.qualifiedName(), table);
                }
            } catch (IOException e) {
                throw new SQLException("ORA-01110: cannot read database file " + file + ": " + e.getMessage(), e);
            }
        }
        tables = t;
        stamp = s;
    }

    private void save() throws SQLException {
        try {
            file.getParentFile().mkdirs();
            File tmp = new File(file.getPath() + ".tmp");
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
                out.writeInt(MAGIC);
                out.writeInt(tables.size());
                for (Table t : tables.values()) {
                    writeTable(out, t);
                }
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            stamp = fileStamp();
        } catch (IOException e) {
            throw new SQLException("ORA-01114: cannot write database file " + file + ": " + e.getMessage(), e);
        }
    }

    private static void writeTable(DataOutputStream out, Table t) throws IOException, SQLException {
        writeText(out, t.owner());
        writeText(out, t.name());
        writeText(out, t.objectType());
        out.writeInt(t.columns().size());
        for (int i = 0; i < t.columns().size(); i++) {
            writeText(out, t.columns().get(i));
            writeText(out, t.type(i));
        }
        out.writeInt(t.rows().size());
        for (Object[] r : t.rows()) {
            for (Object v : r) {
                writeValue(out, v);
            }
        }
    }

    private static Table readTable(DataInputStream in) throws IOException, SQLException {
        String owner = readText(in);
        String name = readText(in);
        String ofType = readText(in);
        int nc = in.readInt();
        List<String> cols = new ArrayList<>();
        List<String> types = new ArrayList<>();
        for (int i = 0; i < nc; i++) {
            cols.add(readText(in));
            types.add(readText(in));
        }
        Table t = new Table(owner, name, ofType, cols, types);
        int nr = in.readInt();
        for (int i = 0; i < nr; i++) {
            Object[] r = new Object[nc];
            for (int j = 0; j < nc; j++) {
                r[j] = readValue(in);
            }
            t.rows().add(r);
        }
        return t;
    }

    private static void writeText(DataOutputStream out, String s) throws IOException {
        if (s == null) {
            out.writeInt(-1);
            return;
        }
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    private static String readText(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            return null;
        }
        byte[] b = new byte[n];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static void writeValue(DataOutputStream out, Object v) throws IOException, SQLException {
        if (v == null) {
            out.writeByte(0);
        } else if (v instanceof NUMBER || v instanceof Number) {
            out.writeByte(1);
            writeText(out, Values.number(v).toString());
        } else if (v instanceof String) {
            out.writeByte(2);
            writeText(out, (String) v);
        } else if (v instanceof CHAR) {
            out.writeByte(3);
            writeText(out, ((CHAR) v).stringValue());
        } else if (v instanceof STRUCT) {
            out.writeByte(4);
            writeText(out, ((STRUCT) v).getSQLTypeName());
            Object[] a = ((STRUCT) v).getAttributes();
            out.writeInt(a.length);
            for (Object x : a) {
                writeValue(out, x);
            }
        } else if (v instanceof ARRAY) {
            out.writeByte(5);
            writeText(out, ((ARRAY) v).getSQLTypeName());
            Object[] a = ((ARRAY) v).getOracleArray();
            out.writeInt(a.length);
            for (Object x : a) {
                writeValue(out, x);
            }
        } else if (v instanceof BLOB) {
            out.writeByte(6);
            byte[] b = ((BLOB) v).getContent();
            out.writeInt(b.length);
            out.write(b);
        } else if (v instanceof XMLType) {
            out.writeByte(7);
            writeText(out, ((XMLType) v).getStringVal());
        } else if (v instanceof CLOB) {
            out.writeByte(8);
            writeText(out, Values.str(v));
        } else if (v instanceof Boolean) {
            out.writeByte(9);
            out.writeBoolean((Boolean) v);
        } else {
            // Unlike the real server, which stores DATE and other column types, a value of any
            // class not handled above makes the commit fail with this SQLException, and nothing is
            // saved.
            throw new SQLException("cannot store a value of " + v.getClass().getName());
        }
    }

    private static Object readValue(DataInputStream in) throws IOException, SQLException {
        int tag = in.readByte();
        switch (tag) {
            case 0:
                return null;
            case 1:
                return new NUMBER(readText(in));
            case 2:
                return readText(in);
            case 3:
                // Only the text of a CHAR is written, so its character set is lost. Every CHAR
                // read back gets the same fixed set, whatever set it was committed with.
                return new CHAR(readText(in), CharacterSet.make(-1));
            case 4:
            case 5: {
                String type = readText(in);
                Object[] a = new Object[in.readInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = readValue(in);
                }
                // Objects and collections are rebuilt from just their SQL type name and element
                // values. Their descriptors are made with a null connection rather than one looked
                // up from the server's type definitions.
                return tag == 4 ? new STRUCT(StructDescriptor.createDescriptor(type, null), null, a)
                        : new ARRAY(new ArrayDescriptor(type, null), null, a);
            }
            case 6: {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                // The whole BLOB content is held in memory and written inline in the database
                // file. It is not kept as a separate locator.
                return new BLOB(b);
            }
            case 7:
                return XMLType.createXML(null, readText(in));
            case 8:
                return new CLOB(readText(in));
            case 9:
                return in.readBoolean();
            default:
                throw new IOException("bad value tag " + tag);
        }
    }
}
