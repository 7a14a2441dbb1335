/* Stand-in for the database server (the real one cannot be had): the coordinate-system parts that
   GeoTIFF reading (geotiff/GeorGtfParser) needs: the views SDO_UNITS_OF_MEASURE and
   SDO_PRIME_MERIDIANS and the functions sdo_cs.find_srid and sdo_cs.transform_to_base_unit, over
   the data files in standin/db/geotiff/. Functions registers them through its REGISTRARS. */
package standin.db.geotiff;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.sql.NUMBER;
import standin.db.Functions;
import standin.db.Ref;
import standin.db.Session;
import standin.db.Values;

public final class Registrar {
    // columns of coordinate_systems.txt
    private static final int SRID = 0, KIND = 1, GEOG_CRS = 3, DATUM = 4, ELLIPSOID = 5, PRIME_MERIDIAN = 6,
        SEMI_MAJOR = 7, INV_FLATTENING = 8, PROJ_METHOD = 9, PROJECTION = 10;

    private static List<Object[]> units;
    private static List<Object[]> coordinateSystems;

    private Registrar() {
    }

    public static void register() throws IOException {
        List<String> unitColumns = new ArrayList<>();
        units = load("sdo_units_of_measure.txt", unitColumns);
        Functions.registerView("SDO_UNITS_OF_MEASURE", unitColumns, s -> units);

        List<String> meridianColumns = new ArrayList<>();
        List<Object[]> meridians = load("sdo_prime_meridians.txt", meridianColumns);
        Functions.registerView("SDO_PRIME_MERIDIANS", meridianColumns, s -> meridians);

        coordinateSystems = load("coordinate_systems.txt", new ArrayList<>());
        for (Object[] crs : coordinateSystems) {
            if (crs[DATUM] == null && crs[GEOG_CRS] != null) {
                // a projected system: datum, ellipsoid, prime meridian and axes of its geographic system
                for (Object[] geog : coordinateSystems) {
                    if (crs[GEOG_CRS].equals(geog[SRID])) {
                        System.arraycopy(geog, DATUM, crs, DATUM, INV_FLATTENING - DATUM + 1);
                    }
                }
            }
        }

        Functions.register("sdo_cs.find_srid", Registrar::findSrid);
        Functions.register("sdo_cs.transform_to_base_unit", Registrar::transformToBaseUnit);
    }

    /**
     * The rows of a data file: '#' lines are comments, the first other line names the columns,
     * values are separated by '|'; a number becomes a NUMBER, an empty value null.
     */
    private static List<Object[]> load(String file, List<String> columns) throws IOException {
        List<Object[]> rows = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                Registrar.class.getResourceAsStream("/standin/db/geotiff/" + file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.startsWith("#") || line.trim().isEmpty()) {
                    continue;
                }
                String[] fields = line.split("\\|", -1);
                if (columns.isEmpty()) {
                    columns.addAll(Arrays.asList(fields));
                    continue;
                }
                Object[] row = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    try {
                        row[i] = fields[i].isEmpty() ? null : new NUMBER(new BigDecimal(fields[i]));
                    } catch (NumberFormatException e) {
                        row[i] = fields[i];
                    }
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * sdo_cs.find_srid(srid OUT, geographic CRS, (not used), datum, ellipsoid, prime meridian,
     * projection method, projection, kind, semi-major axis, semi-minor axis, inverse flattening,
     * projection parameters): sets srid to the first known coordinate system that agrees with
     * every element given (not null), or to null. A kind of NULL (or '', which the database takes
     * as NULL) allows every kind. The axes are in metres and agree within 1e-9 of their size. The
     * projection parameters are not compared: the systems known here differ in their projection.
     */
    private static Object findSrid(Session s, Ref[] a) throws SQLException {
        if (a.length != 13) {
            throw new SQLException("PLS-00306: wrong number or types of arguments in call to 'FIND_SRID'");
        }
        String kind = Values.str(a[8].get());
        BigDecimal sma = Values.num(a[9].get());
        BigDecimal smi = Values.num(a[10].get());
        BigDecimal invf = Values.num(a[11].get());
        // the arguments compared with the columns below
        int[] args = {1, 3, 4, 5, 6, 7};
        int[] cols = {GEOG_CRS, DATUM, ELLIPSOID, PRIME_MERIDIAN, PROJ_METHOD, PROJECTION};
        for (Object[] crs : coordinateSystems) {
            boolean match = kind == null || kind.trim().isEmpty() || kind.trim().equalsIgnoreCase((String) crs[KIND]);
            for (int i = 0; match && i < args.length; i++) {
                BigDecimal given = Values.num(a[args[i]].get());
                match = given == null || (crs[cols[i]] != null && given.compareTo(Values.num(crs[cols[i]])) == 0);
            }
            if (match) {
                double major = Values.num(crs[SEMI_MAJOR]).doubleValue();
                double flattening = Values.num(crs[INV_FLATTENING]).doubleValue();
                match = near(sma, major) && near(smi, major * (1 - 1 / flattening)) && near(invf, flattening);
            }
            if (match) {
                a[0].set(crs[SRID]);
                return null;
            }
        }
        a[0].set(null);
        return null;
    }

    private static boolean near(BigDecimal given, double have) {
        return given == null || Math.abs(given.doubleValue() - have) <= 1e-9 * Math.abs(have);
    }

    /**
     * sdo_cs.transform_to_base_unit(value, uom_id): the value in the unit's target unit of
     * SDO_UNITS_OF_MEASURE (metre, radian or unity), value * FACTOR_B / FACTOR_C; null for null.
     */
    private static Object transformToBaseUnit(Session s, Ref[] a) throws SQLException {
        if (a.length != 2) {
            throw new SQLException("PLS-00306: wrong number or types of arguments in call to 'TRANSFORM_TO_BASE_UNIT'");
        }
        BigDecimal value = Values.num(a[0].get());
        BigDecimal uom = Values.num(a[1].get());
        if (value == null || uom == null) {
            return null;
        }
        for (Object[] u : units) {
            if (uom.compareTo(Values.num(u[0])) == 0) {
                return Values.number(value.doubleValue() * Values.num(u[4]).doubleValue() / Values.num(u[5]).doubleValue());
            }
        }
        throw new SQLException("unknown unit of measure " + uom);
    }
}
