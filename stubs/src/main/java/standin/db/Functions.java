/* Stand-in for the database server (the real one cannot be had): the registry of its SQL
   functions, PL/SQL procedures and read-only views, and the built-in ones.

   How to add functions (other parts of the stand-in do this without touching the parser):
   1. Write a class with   public static void register()   that calls
          Functions.register("sdo_geor.getCellValue", (session, args) -> { ...; return value; });
          Functions.registerView("SDO_UNITS_OF_MEASURE", List.of("UOM_ID", ...), session -> rows);
   2. Name it in REGISTRARS below (standin.db.georaster.Registrar and standin.db.geotiff.Registrar
      are already listed); a listed class that is absent is skipped.
   Names are case-insensitive and a leading MDSYS., SYS. or PUBLIC. is optional, so
   sdo_geor.getRasterSubset, SDO_GEOR.GETRASTERSUBSET and MDSYS.SDO_GEOR.getRasterSubset are one
   function. One DbFunction serves all overloads of a name: it looks at args.length and the value
   types. A procedure returns null. View rows are Object[] in the column order given.

   Values (see Values for helpers): null; oracle.sql.NUMBER for every number (Values.num gives a
   BigDecimal, Values.number makes a NUMBER); String for text (a CHAR may come inside client
   STRUCTs: read text with Values.str); oracle.sql.STRUCT for objects (Values.struct(conn, type,
   attributes...), Values.attribute, Values.withAttribute); oracle.sql.ARRAY for collections
   (Values.numberArray, Values.elements); oracle.sql.BLOB (a stored block is the BLOB object in the
   row: writing to it changes the row); oracle.sql.CLOB; oracle.xdb.XMLType for metadata; Boolean
   for the PL/SQL literals TRUE and FALSE. Arguments are Refs: args[i].get() reads, args[i].set(v)
   writes an OUT or IN OUT argument (a variable such as lb, oWin or gr, or a ? OUT parameter).
   Errors: throw SQLException with the server's message, e.g. "ORA-13415: invalid window". */
package standin.db;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sql.BLOB;
import oracle.sql.STRUCT;

public final class Functions {
    /** A read-only view: its rows as the session sees the data. */
    public interface View {
        List<Object[]> rows(Session session) throws SQLException;
    }

    /** Classes whose static register() adds functions and views; absent ones are skipped. */
    private static final String[] REGISTRARS = {"standin.db.georaster.Registrar", "standin.db.geotiff.Registrar"};

    private static final Map<String, DbFunction> FUNCTIONS = new HashMap<>();
    private static final Map<String, List<String>> VIEW_COLUMNS = new HashMap<>();
    private static final Map<String, View> VIEWS = new HashMap<>();

    private static final String NAME = "(?:[A-Za-z][A-Za-z0-9_$#]*|\"(?:[^\"]|\"\")+\")";

    static {
        builtins();
        for (String c : REGISTRARS) {
            try {
                Class.forName(c).getMethod("register").invoke(null);
            } catch (ClassNotFoundException e) {
                // that part of the stand-in is not there
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot register the functions of " + c, e);
            }
        }
    }

    private Functions() {
    }

    private static String key(String name) {
        String k = name.replaceAll("\\s", "").toUpperCase();
        for (String p : new String[] {"MDSYS.", "SYS.", "PUBLIC."}) {
            if (k.startsWith(p) && k.length() > p.length()) {
                return k.substring(p.length());
            }
        }
        return k;
    }

    /** Registers (or replaces) a function or procedure under a dotted name such as "sdo_geor.init". */
    public static synchronized void register(String qualifiedName, DbFunction f) {
        FUNCTIONS.put(key(qualifiedName), f);
    }

    /** Registers (or replaces) a read-only view, e.g. "SDO_UNITS_OF_MEASURE". */
    public static synchronized void registerView(String name, List<String> columns, View v) {
        List<String> cols = new ArrayList<>();
        for (String c : columns) {
            cols.add(c.toUpperCase());
        }
        VIEW_COLUMNS.put(key(name), cols);
        VIEWS.put(key(name), v);
    }

    /** The function registered under the name, or null (e.g. to wrap it and register the wrapper). */
    public static synchronized DbFunction find(String name) {
        return FUNCTIONS.get(key(name));
    }

    /** The view's rows as a table, or null when there is no such view. */
    static Table view(String name, Session s) throws SQLException {
        View v;
        List<String> cols;
        synchronized (Functions.class) {
            v = VIEWS.get(key(name));
            cols = VIEW_COLUMNS.get(key(name));
        }
        if (v == null) {
            return null;
        }
        Table t = new Table("SYS", key(name), null, cols, new ArrayList<>(java.util.Collections.nCopies(cols.size(), "VIEW")));
        t.rows().addAll(v.rows(s));
        return t;
    }

    /**
     * Rows of ALL_SDO_GEOR_SYSDATA (OWNER, TABLE_NAME, COLUMN_NAME, RDT_TABLE_NAME, RASTER_ID): one
     * per non-null GeoRaster value in any table of any schema, as the session sees them.
     */
    public static List<Object[]> sysdata(Session s) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        for (Table t : s.tables()) {
            for (int c = 0; c < t.columns().size(); c++) {
                if (!Values.GEORASTER.equals(t.type(c))) {
                    continue;
                }
                for (Object[] r : t.rows()) {
                    if (r[c] instanceof STRUCT) {
                        String rdt = Values.str(Values.attribute((STRUCT) r[c], "RASTERDATATABLE"));
                        rows.add(new Object[] {t.owner(), t.name(), t.columns().get(c),
                            rdt == null ? null : rdt.trim().toUpperCase(), Values.attribute((STRUCT) r[c], "RASTERID")});
                    }
                }
            }
        }
        return rows;
    }

    private static void builtins() {
        register("UPPER", (s, a) -> {
            String v = Values.str(one(a, "UPPER").get());
            return v == null ? null : v.toUpperCase();
        });
        register("EMPTY_BLOB", (s, a) -> new BLOB());
        register("SDO_VERSION", (s, a) -> "11.2.0.4.0");
        register("DBMS_ASSERT.SIMPLE_SQL_NAME", (s, a) -> {
            String v = Values.str(one(a, "SIMPLE_SQL_NAME").get());
            if (v == null || !v.trim().matches(NAME)) {
                throw new SQLException("ORA-44003: invalid SQL name");
            }
            return v;
        });
        register("DBMS_ASSERT.QUALIFIED_SQL_NAME", (s, a) -> {
            String v = Values.str(one(a, "QUALIFIED_SQL_NAME").get());
            String q = NAME + "(?:\\s*\\.\\s*" + NAME + ")*";
            if (v == null || !v.trim().matches(q + "(?:@" + q + ")?")) {
                throw new SQLException("ORA-44004: invalid qualified SQL name");
            }
            return v;
        });
        register("DBMS_LOB.CREATETEMPORARY", (s, a) -> {
            if (a.length < 2 || a.length > 3) {
                throw new SQLException("PLS-00306: wrong number or types of arguments in call to 'CREATETEMPORARY'");
            }
            BLOB b = new BLOB();
            b.setTemporary(true);
            a[0].set(b);
            return null;
        });
        register("DBMS_LOB.FREETEMPORARY", (s, a) -> {
            Object b = one(a, "FREETEMPORARY").get();
            if (b instanceof BLOB) {
                ((BLOB) b).freeTemporary();
            }
            return null;
        });
        register("SDO_GEOR.INIT", Functions::init);
        register("SDO_GEOR.GETID", (s, a) -> {
            Object g = one(a, "GETID").get();
            if (g == null) {
                return null;
            }
            String xml = Values.str(Values.attribute((STRUCT) g, "METADATA"));
            if (xml == null) {
                return null;
            }
            Matcher m = Pattern.compile("<(?:\\w+:)?objectInfo\\b[^>]*>.*?<(?:\\w+:)?ID>([^<]*)</(?:\\w+:)?ID>",
                Pattern.DOTALL).matcher(xml);
            return m.find() ? m.group(1) : null;
        });
        for (String type : Arrays.asList(Values.GEORASTER, Values.RASTER, Values.GEOMETRY, "MDSYS.SDO_POINT_TYPE",
                "MDSYS.EPSG_PARAM")) {
            register(type, (s, a) -> {
                List<String> types = Values.attributeTypes(type);
                if (a.length != types.size()) {
                    throw new SQLException("PLS-00306: wrong number or types of arguments in call to '" + type + "'");
                }
                Object[] v = new Object[a.length];
                for (int i = 0; i < v.length; i++) {
                    v[i] = Values.coerce(a[i].get(), types.get(i), s.connection());
                }
                return Values.struct(s.connection(), type, v);
            });
        }
        for (String type : Arrays.asList(Values.NUMBER_ARRAY, "MDSYS.SDO_ELEM_INFO_ARRAY", "MDSYS.SDO_ORDINATE_ARRAY",
                "MDSYS.EPSG_PARAMS")) {
            register(type, (s, a) -> {
                Object[] v = new Object[a.length];
                for (int i = 0; i < v.length; i++) {
                    v[i] = type.equals("MDSYS.EPSG_PARAMS") ? a[i].get() : Values.number(a[i].get());
                }
                return Values.array(s.connection(), type, v);
            });
        }
        registerView("DUAL", List.of("DUMMY"), s -> List.<Object[]>of(new Object[] {"X"}));
        registerView("ALL_SDO_GEOR_SYSDATA", List.of("OWNER", "TABLE_NAME", "COLUMN_NAME", "RDT_TABLE_NAME", "RASTER_ID"),
            Functions::sysdata);
        registerView("ALL_SDO_INDEX_INFO", List.of("INDEX_OWNER", "INDEX_NAME", "TABLE_OWNER", "TABLE_NAME",
            "COLUMN_NAME", "SDO_INDEX_TYPE"), s -> new ArrayList<>());
        registerView("ALL_SDO_GEOM_METADATA", List.of("OWNER", "TABLE_NAME", "COLUMN_NAME", "DIMINFO", "SRID"),
            s -> new ArrayList<>());
    }

    private static Ref one(Ref[] a, String name) throws SQLException {
        if (a.length != 1) {
            throw new SQLException("PLS-00306: wrong number or types of arguments in call to '" + name + "'");
        }
        return a[0];
    }

    /**
     * sdo_geor.init(rdt [, rid]): a new GeoRaster object of that raster data table (upper-cased)
     * and raster id, with no raster type, spatial extent or metadata. Without a raster id, the
     * next one not used with that table.
     */
    private static Object init(Session s, Ref[] a) throws SQLException {
        if (a.length < 1 || a.length > 2) {
            throw new SQLException("PLS-00306: wrong number or types of arguments in call to 'INIT'");
        }
        String rdt = Values.str(a[0].get());
        if (rdt == null || rdt.trim().isEmpty()) {
            throw new SQLException("ORA-13403: invalid raster data table specification: " + rdt);
        }
        rdt = rdt.trim().toUpperCase();
        BigDecimal rid = a.length == 2 ? Values.num(a[1].get()) : null;
        if (rid == null) {
            rid = BigDecimal.ZERO;
            for (Object[] r : sysdata(s)) {
                if (rdt.equals(r[3]) && r[4] != null && Values.num(r[4]).compareTo(rid) > 0) {
                    rid = Values.num(r[4]);
                }
            }
            rid = rid.add(BigDecimal.ONE);
        }
        return Values.struct(s.connection(), Values.GEORASTER, null, null,
            new oracle.sql.CHAR(rdt, oracle.sql.CharacterSet.make(-1)), Values.number(rid), null);
    }
}
