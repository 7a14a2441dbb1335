/* Stand-in for the database server (the real one cannot be had): the SQL types it knows and the
   conversions, comparisons and constructors of its values. Value representation, used everywhere
   in the server and by registered functions: null; oracle.sql.NUMBER for every number;
   java.lang.String for character values (a client-built STRUCT may hold oracle.sql.CHAR: read
   any text with str()); oracle.sql.STRUCT for objects; oracle.sql.ARRAY for collections (numbers
   as NUMBER); oracle.sql.BLOB; oracle.sql.CLOB; oracle.xdb.XMLType; Boolean for the PL/SQL
   literals TRUE and FALSE. */
package standin.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.BLOB;
import oracle.sql.CHAR;
import oracle.sql.CLOB;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.OPAQUE;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;
import oracle.xdb.XMLType;

public final class Values {
    public static final String GEORASTER = "MDSYS.SDO_GEORASTER";
    public static final String RASTER = "MDSYS.SDO_RASTER";
    public static final String GEOMETRY = "MDSYS.SDO_GEOMETRY";
    public static final String NUMBER_ARRAY = "MDSYS.SDO_NUMBER_ARRAY";
    public static final String XMLTYPE = "SYS.XMLTYPE";

    /** Object types: attribute names and types, in order. */
    private static final Map<String, String[][]> OBJECTS = new HashMap<>();
    /** Collection types: element type. */
    private static final Map<String, String> COLLECTIONS = new HashMap<>();

    static {
        OBJECTS.put(GEORASTER, new String[][] {{"RASTERTYPE", "NUMBER"}, {"SPATIALEXTENT", GEOMETRY},
            {"RASTERDATATABLE", "VARCHAR2"}, {"RASTERID", "NUMBER"}, {"METADATA", XMLTYPE}});
        OBJECTS.put(RASTER, new String[][] {{"RASTERID", "NUMBER"}, {"PYRAMIDLEVEL", "NUMBER"},
            {"BANDBLOCKNUMBER", "NUMBER"}, {"ROWBLOCKNUMBER", "NUMBER"}, {"COLUMNBLOCKNUMBER", "NUMBER"},
            {"BLOCKMBR", GEOMETRY}, {"RASTERBLOCK", "BLOB"}});
        OBJECTS.put(GEOMETRY, new String[][] {{"SDO_GTYPE", "NUMBER"}, {"SDO_SRID", "NUMBER"},
            {"SDO_POINT", "MDSYS.SDO_POINT_TYPE"}, {"SDO_ELEM_INFO", "MDSYS.SDO_ELEM_INFO_ARRAY"},
            {"SDO_ORDINATES", "MDSYS.SDO_ORDINATE_ARRAY"}});
        OBJECTS.put("MDSYS.SDO_POINT_TYPE", new String[][] {{"X", "NUMBER"}, {"Y", "NUMBER"}, {"Z", "NUMBER"}});
        OBJECTS.put("MDSYS.EPSG_PARAM", new String[][] {{"ID", "NUMBER"}, {"VAL", "NUMBER"}, {"UOM", "NUMBER"}});
        COLLECTIONS.put(NUMBER_ARRAY, "NUMBER");
        COLLECTIONS.put("MDSYS.SDO_ELEM_INFO_ARRAY", "NUMBER");
        COLLECTIONS.put("MDSYS.SDO_ORDINATE_ARRAY", "NUMBER");
        COLLECTIONS.put("MDSYS.EPSG_PARAMS", "MDSYS.EPSG_PARAM");
    }

    private Values() {
    }

    /** The canonical name of a type as written in SQL: NUMBER, VARCHAR2, BLOB, CLOB, SYS.XMLTYPE or MDSYS.<object type>. */
    public static String typeName(String t) throws SQLException {
        String u = t.trim().toUpperCase();
        switch (u) {
            case "NUMBER": case "INTEGER": case "INT": case "FLOAT":
                return "NUMBER";
            case "VARCHAR2": case "VARCHAR": case "CHAR": case "NVARCHAR2":
                return "VARCHAR2";
            case "BLOB": case "CLOB":
                return u;
            case "XMLTYPE": case "SYS.XMLTYPE":
                return XMLTYPE;
            default:
                break;
        }
        String q = u.indexOf('.') < 0 ? "MDSYS." + u : u;
        if (OBJECTS.containsKey(q) || COLLECTIONS.containsKey(q)) {
            return q;
        }
        throw new SQLException("ORA-00902: invalid datatype " + t);
    }

    public static boolean isObjectType(String type) {
        return OBJECTS.containsKey(type);
    }

    public static boolean isCollectionType(String type) {
        return COLLECTIONS.containsKey(type);
    }

    /** Attribute names of an object type (e.g. RASTERID ... RASTERBLOCK for MDSYS.SDO_RASTER). */
    public static List<String> attributes(String type) throws SQLException {
        String[][] a = OBJECTS.get(type);
        if (a == null) {
            throw new SQLException("ORA-04043: object " + type + " does not exist");
        }
        List<String> names = new ArrayList<>();
        for (String[] x : a) {
            names.add(x[0]);
        }
        return names;
    }

    /** Attribute types of an object type, in order. */
    static List<String> attributeTypes(String type) throws SQLException {
        attributes(type);
        List<String> types = new ArrayList<>();
        for (String[] x : OBJECTS.get(type)) {
            types.add(x[1]);
        }
        return types;
    }

    /** The number of a value (NUMBER, java Number, or numeric text), or null. */
    public static BigDecimal num(Object v) throws SQLException {
        if (v == null) {
            return null;
        }
        if (v instanceof NUMBER) {
            return ((NUMBER) v).bigDecimalValue();
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof String || v instanceof CHAR) {
            try {
                return new BigDecimal(str(v).trim());
            } catch (NumberFormatException e) {
                throw new SQLException("ORA-01722: invalid number: " + str(v));
            }
        }
        throw new SQLException("ORA-00932: inconsistent datatypes: expected NUMBER got " + kind(v));
    }

    /** A NUMBER for a number-like value, or null. */
    public static NUMBER number(Object v) throws SQLException {
        BigDecimal b = num(v);
        return b == null ? null : new NUMBER(b);
    }

    /** The text of a value (String, CHAR, NUMBER, XMLType, CLOB, Boolean), or null. */
    public static String str(Object v) throws SQLException {
        if (v == null || v instanceof String) {
            return (String) v;
        }
        if (v instanceof Datum && !(v instanceof STRUCT) && !(v instanceof ARRAY) && !(v instanceof BLOB)
                && !(v instanceof CLOB) && !(v instanceof OPAQUE)) {
            return ((Datum) v).stringValue();
        }
        if (v instanceof XMLType) {
            return ((XMLType) v).getStringVal();
        }
        if (v instanceof CLOB) {
            CLOB c = (CLOB) v;
            return c.getSubString(1, (int) c.length());
        }
        if (v instanceof Boolean || v instanceof Number) {
            return v.toString();
        }
        throw new SQLException("ORA-00932: inconsistent datatypes: expected CHAR got " + kind(v));
    }

    static String kind(Object v) {
        if (v instanceof STRUCT) {
            return ((STRUCT) v).getSQLTypeName();
        }
        if (v instanceof ARRAY) {
            return ((ARRAY) v).getSQLTypeName();
        }
        return v.getClass().getSimpleName();
    }

    /** The value converted to a column, attribute or variable type (see typeName). */
    public static Object coerce(Object v, String type, Connection conn) throws SQLException {
        if (v == null) {
            return null;
        }
        switch (type) {
            case "NUMBER":
                return number(v);
            case "VARCHAR2":
                return str(v);
            case XMLTYPE:
                if (v instanceof XMLType) {
                    return v;
                }
                if (v instanceof OPAQUE) {
                    return XMLType.createXML((OPAQUE) v);
                }
                return XMLType.createXML(conn, str(v));
            default:
                return v;
        }
    }

    /**
     * SQL comparison: negative, 0 or positive; null when either side is null. A number compared
     * with text converts the text to a number.
     */
    public static Integer compare(Object a, Object b) throws SQLException {
        if (a == null || b == null) {
            return null;
        }
        if (isNumber(a) || isNumber(b)) {
            return num(a).compareTo(num(b));
        }
        return str(a).compareTo(str(b));
    }

    static boolean isNumber(Object v) {
        return v instanceof NUMBER || v instanceof Number;
    }

    /** A STRUCT of the given object type (qualified name, e.g. Values.GEORASTER). */
    public static STRUCT struct(Connection conn, String type, Object... attributes) throws SQLException {
        return new STRUCT(StructDescriptor.createDescriptor(type, conn), conn, attributes);
    }

    /** A collection value of the given type (e.g. Values.NUMBER_ARRAY) holding the elements. */
    public static ARRAY array(Connection conn, String type, Object... elements) throws SQLException {
        return new ARRAY(new ArrayDescriptor(type, conn), conn, elements);
    }

    /** An MDSYS.SDO_NUMBER_ARRAY of the numbers. */
    public static ARRAY numberArray(Connection conn, Number... numbers) throws SQLException {
        Object[] e = new Object[numbers.length];
        for (int i = 0; i < e.length; i++) {
            e[i] = number(numbers[i]);
        }
        return array(conn, NUMBER_ARRAY, e);
    }

    /** The elements of a collection value (numbers as NUMBER, text as CHAR), or null. */
    public static Datum[] elements(Object array) throws SQLException {
        return array == null ? null : ((ARRAY) array).getOracleArray();
    }

    /** The attribute of an object by name (e.g. "RASTERDATATABLE"). */
    public static Object attribute(STRUCT s, String name) throws SQLException {
        int i = attributes(s.getSQLTypeName()).indexOf(name.toUpperCase());
        if (i < 0) {
            throw new SQLException("ORA-00904: invalid identifier " + name);
        }
        return s.getAttributes()[i];
    }

    /** A copy of the object with one attribute replaced (converted to the attribute type). */
    public static STRUCT withAttribute(STRUCT s, String name, Object value, Connection conn) throws SQLException {
        String type = s.getSQLTypeName();
        int i = attributes(type).indexOf(name.toUpperCase());
        if (i < 0) {
            throw new SQLException("ORA-00904: invalid identifier " + name);
        }
        Object[] a = s.getAttributes();
        a[i] = coerce(value, attributeTypes(type).get(i), conn);
        return struct(conn == null ? s.getJavaSqlConnection() : conn, type, a);
    }

    /** The value as handed to a client of the connection: objects carry that connection. */
    static Object forClient(Object v, Connection conn) throws SQLException {
        if (!(v instanceof STRUCT)) {
            return v;
        }
        STRUCT s = (STRUCT) v;
        Object[] a = s.getAttributes();
        for (int i = 0; i < a.length; i++) {
            a[i] = forClient(a[i], conn);
        }
        return new STRUCT(s.getDescriptor(), conn, a);
    }

    /** A copy that shares no mutable content (LOB contents are copied). */
    static Object copy(Object v) throws SQLException {
        if (v instanceof BLOB) {
            return new BLOB(((BLOB) v).getContent());
        }
        if (v instanceof CLOB) {
            return new CLOB(str(v));
        }
        if (v instanceof STRUCT) {
            STRUCT s = (STRUCT) v;
            Object[] a = s.getAttributes();
            for (int i = 0; i < a.length; i++) {
                a[i] = copy(a[i]);
            }
            return new STRUCT(s.getDescriptor(), s.getJavaSqlConnection(), a);
        }
        return v;
    }

    /** A key that is equal for equal SQL values (used by unique). */
    static String key(Object v) throws SQLException {
        if (v == null) {
            return "null";
        }
        if (isNumber(v)) {
            BigDecimal b = num(v);
            return "N" + (b.signum() == 0 ? "0" : b.stripTrailingZeros().toPlainString());
        }
        if (v instanceof String || v instanceof CHAR) {
            return "S" + str(v);
        }
        return "O" + System.identityHashCode(v);
    }
}
