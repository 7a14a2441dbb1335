/* Stand-in for the database server (the real one cannot be had): the coordinate transforms of the
   GeoRaster functions (EPSG codes through org.locationtech.proj4j) and sdo_geor.reproject.

   reproject resamples a window of a pyramid level into the target SRS by nearest neighbour: the
   output covers the bounding box of the window's outline in the target SRS, with square cells
   sized so that its diagonal has as many cells as the source window's; each output cell takes
   the source cell under its centre (background values, or 0, outside the source window). The
   output area is that box (target SRID), the output window (0, 0, rows - 1, columns - 1). */
package standin.db.georaster;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import oracle.spatial.geometry.JGeometry;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

final class Reproject {
    private static final CRSFactory CRS = new CRSFactory();
    private static final CoordinateTransformFactory TRANSFORMS = new CoordinateTransformFactory();
    private static final Map<String, CoordinateTransform> CACHE = new HashMap<>();

    private Reproject() {
    }

    /** Whether proj4j knows EPSG:srid. */
    static boolean known(int srid) {
        try {
            return srid > 0 && crs(srid) != null;
        } catch (SQLException e) {
            return false;
        }
    }

    private static CoordinateReferenceSystem crs(int srid) throws SQLException {
        try {
            return CRS.createFromName("EPSG:" + srid);
        } catch (RuntimeException e) {
            throw new SQLException("ORA-13199: unknown coordinate system SRID " + srid + ": " + e.getMessage(), e);
        }
    }

    static synchronized CoordinateTransform transform(int from, int to) throws SQLException {
        String k = from + ">" + to;
        CoordinateTransform t = CACHE.get(k);
        if (t == null) {
            t = TRANSFORMS.createTransform(crs(from), crs(to));
            CACHE.put(k, t);
        }
        return t;
    }

    /** {x, y} of a point transformed between two SRIDs (EPSG codes); NaN where it cannot be. */
    static double[] transform(int from, int to, double x, double y) throws SQLException {
        return apply(transform(from, to), x, y);
    }

    private static double[] apply(CoordinateTransform t, double x, double y) {
        try {
            ProjCoordinate out = new ProjCoordinate();
            t.transform(new ProjCoordinate(x, y), out);
            return new double[] {out.x, out.y};
        } catch (RuntimeException e) {
            return new double[] {Double.NaN, Double.NaN};
        }
    }

    /** The result of a reprojection. */
    static final class Result {
        double[][] values;
        long rows;
        long cols;
        JGeometry area;
    }

    /**
     * Reprojects the window (relative rows r0..r1, columns c0..c1 of the grid) of the bands given
     * into target SRID; bg gives the values outside the source.
     */
    static Result run(Geor g, Geor.Grid grid, int level, long r0, long c0, long r1, long c1, int[] bands,
            int target, double[] bg) throws SQLException {
        if (!g.referenced() || g.modelSRID() == 0) {
            throw new SQLException("ORA-13463: the GeoRaster object is not georeferenced (no model SRID)");
        }
        CoordinateTransform forward = transform(g.modelSRID(), target);
        CoordinateTransform inverse = transform(target, g.modelSRID());
        double f = 1L << level;
        long h = r1 - r0 + 1;
        long w = c1 - c0 + 1;

        // outline of the window (cell edges, level-0 absolute positions) in the target SRS
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        int steps = 32;
        for (int i = 0; i <= steps; i++) {
            double t = i / (double) steps;
            double[][] edge = {{r0 + t * h, c0}, {r0 + t * h, c1 + 1}, {r0, c0 + t * w}, {r1 + 1, c0 + t * w}};
            for (double[] e : edge) {
                double[] m = g.cellToModel(g.ultRow + e[0] * f, g.ultCol + e[1] * f);
                double[] p = apply(forward, m[0], m[1]);
                if (Double.isNaN(p[0]) || Double.isNaN(p[1]) || Double.isInfinite(p[0]) || Double.isInfinite(p[1])) {
                    continue;
                }
                minX = Math.min(minX, p[0]);
                maxX = Math.max(maxX, p[0]);
                minY = Math.min(minY, p[1]);
                maxY = Math.max(maxY, p[1]);
            }
        }
        if (!(minX < maxX) || !(minY < maxY)) {
            throw new SQLException("ORA-13199: the window cannot be transformed into SRID " + target);
        }
        double res = Math.hypot(maxX - minX, maxY - minY) / Math.hypot(h, w);
        long cols = Math.max(1, Math.round((maxX - minX) / res));
        long rows = Math.max(1, Math.round((maxY - minY) / res));
        if (rows * cols * bands.length > 50_000_000L) {
            throw new SQLException("ORA-13483: the reprojected raster is too large");
        }
        double resX = (maxX - minX) / cols;
        double resY = (maxY - minY) / rows;

        double[][] src = g.read(grid, r0, c0, r1, c1, bands, bg);
        Result out = new Result();
        out.rows = rows;
        out.cols = cols;
        out.values = new double[bands.length][(int) (rows * cols)];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                double[] m = apply(inverse, minX + (j + 0.5) * resX, maxY - (i + 0.5) * resY);
                long rr = -1;
                long cc = -1;
                if (!Double.isNaN(m[0]) && !Double.isNaN(m[1])) {
                    double[] cell = g.modelToCell(m[0], m[1]);
                    rr = Geor.atLevel(cell[0], g.ultRow, level) - r0;
                    cc = Geor.atLevel(cell[1], g.ultCol, level) - c0;
                }
                boolean inside = rr >= 0 && rr < h && cc >= 0 && cc < w;
                for (int b = 0; b < bands.length; b++) {
                    out.values[b][(int) (i * cols + j)] = inside ? src[b][(int) (rr * w + cc)]
                        : bg == null || bg.length == 0 ? 0 : bg[Math.min(b, bg.length - 1)];
                }
            }
        }
        out.area = new JGeometry(minX, minY, maxX, maxY, target);
        return out;
    }
}
