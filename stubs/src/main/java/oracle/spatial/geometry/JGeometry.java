/* Stand-in for the spatial library's JGeometry (the real library cannot be had): a geometry held
 * as SDO_GEOMETRY parts (gtype, srid, point, element info, ordinates), converted to and from the
 * driver's MDSYS.SDO_GEOMETRY STRUCT. */
package oracle.spatial.geometry;

import java.sql.Connection;
import java.sql.SQLException;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

public class JGeometry {

    private final int gtype;
    private final int srid;
    private final double[] point;
    private final int[] elemInfo;
    private final double[] ordinates;

    /** An axis-aligned rectangle (gtype 2003, element info {1, 1003, 3}). */
    public JGeometry(double minX, double minY, double maxX, double maxY, int srid) {
        this(2003, srid, null, new int[] {1, 1003, 3}, new double[] {minX, minY, maxX, maxY});
    }

    /** Any geometry; point, elemInfo and ordinates may be null. The arrays are kept, not copied. */
    public JGeometry(int gtype, int srid, double[] point, int[] elemInfo, double[] ordinates) {
        this.gtype = gtype;
        this.srid = srid;
        this.point = point;
        this.elemInfo = elemInfo;
        this.ordinates = ordinates;
    }

    public int getType() {
        return gtype;
    }

    public int getSRID() {
        return srid;
    }

    /** {x, y} or {x, y, z}, or null. */
    public double[] getPoint() {
        return point;
    }

    public int[] getElemInfo() {
        return elemInfo;
    }

    public double[] getOrdinatesArray() {
        return ordinates;
    }

    /** The dimension digit of the gtype (gtype / 1000), at least 2. */
    public int getDimensions() {
        return Math.max(2, gtype / 1000);
    }

    /** {min ord0, min ord1, max ord0, max ord1} over the ordinates and the point; null if empty. */
    public double[] getMBR() {
        double[] mbr = null;
        if (point != null) {
            mbr = new double[] {point[0], point[1], point[0], point[1]};
        }
        if (ordinates != null) {
            int dims = getDimensions();
            for (int i = 0; i + 1 < ordinates.length; i += dims) {
                double a = ordinates[i];
                double b = ordinates[i + 1];
                if (mbr == null) {
                    mbr = new double[] {a, b, a, b};
                } else {
                    mbr[0] = Math.min(mbr[0], a);
                    mbr[1] = Math.min(mbr[1], b);
                    mbr[2] = Math.max(mbr[2], a);
                    mbr[3] = Math.max(mbr[3], b);
                }
            }
        }
        return mbr;
    }

    /**
     * Reads an SDO_GEOMETRY STRUCT; null gives null. Numbers may be NUMBER, java.lang.Number or
     * BigDecimal; arrays may be ARRAY or Object[].
     */
    public static JGeometry load(STRUCT struct) throws SQLException {
        if (struct == null) {
            return null;
        }
        Object[] attrs = struct.getAttributes();
        int gtype = (int) toDouble(attrs[0]);
        int srid = attrs[1] == null ? 0 : (int) toDouble(attrs[1]);
        double[] point = null;
        if (attrs[2] != null) {
            Object[] p = ((STRUCT) attrs[2]).getAttributes();
            if (p[0] != null && p[1] != null) {
                if (p.length > 2 && p[2] != null) {
                    point = new double[] {toDouble(p[0]), toDouble(p[1]), toDouble(p[2])};
                } else {
                    point = new double[] {toDouble(p[0]), toDouble(p[1])};
                }
            }
        }
        int[] elemInfo = null;
        Object[] e = elements(attrs[3]);
        if (e != null) {
            elemInfo = new int[e.length];
            for (int i = 0; i < e.length; i++) {
                elemInfo[i] = (int) toDouble(e[i]);
            }
        }
        double[] ordinates = null;
        Object[] o = elements(attrs[4]);
        if (o != null) {
            ordinates = new double[o.length];
            for (int i = 0; i < o.length; i++) {
                ordinates[i] = toDouble(o[i]);
            }
        }
        return new JGeometry(gtype, srid, point, elemInfo, ordinates);
    }

    /** Builds an MDSYS.SDO_GEOMETRY STRUCT; an srid of 0 is stored as null. Null gives null. */
    public static STRUCT store(JGeometry geom, Connection conn) throws SQLException {
        if (geom == null) {
            return null;
        }
        Object[] attrs = new Object[5];
        attrs[0] = new NUMBER(geom.gtype);
        attrs[1] = geom.srid == 0 ? null : new NUMBER(geom.srid);
        if (geom.point != null) {
            Object[] p = new Object[3];
            p[0] = new NUMBER(geom.point[0]);
            p[1] = new NUMBER(geom.point[1]);
            p[2] = geom.point.length > 2 ? new NUMBER(geom.point[2]) : null;
            attrs[2] = new STRUCT(StructDescriptor.createDescriptor("MDSYS.SDO_POINT_TYPE", conn), conn, p);
        }
        if (geom.elemInfo != null) {
            Object[] e = new Object[geom.elemInfo.length];
            for (int i = 0; i < e.length; i++) {
                e[i] = new NUMBER(geom.elemInfo[i]);
            }
            attrs[3] = new ARRAY(new ArrayDescriptor("MDSYS.SDO_ELEM_INFO_ARRAY", conn), conn, e);
        }
        if (geom.ordinates != null) {
            Object[] o = new Object[geom.ordinates.length];
            for (int i = 0; i < o.length; i++) {
                o[i] = new NUMBER(geom.ordinates[i]);
            }
            attrs[4] = new ARRAY(new ArrayDescriptor("MDSYS.SDO_ORDINATE_ARRAY", conn), conn, o);
        }
        return new STRUCT(StructDescriptor.createDescriptor("MDSYS.SDO_GEOMETRY", conn), conn, attrs);
    }

    private static double toDouble(Object value) throws SQLException {
        if (value instanceof Datum) {
            return ((Datum) value).doubleValue();
        }
        return ((Number) value).doubleValue();
    }

    private static Object[] elements(Object value) throws SQLException {
        if (value instanceof ARRAY) {
            return ((ARRAY) value).getOracleArray();
        }
        return (Object[]) value;
    }
}
