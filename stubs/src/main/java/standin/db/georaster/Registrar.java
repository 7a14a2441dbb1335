/* Stand-in for the database server (the real one cannot be had): the SDO_GEOR functions that work
   on the stored cells and metadata of GeoRaster objects (Functions registers them through its
   REGISTRARS). Argument orders are the server's (docs/gaps-core.md (c)):
     getRasterSubset(gr, level, window, bands, lb [, oWin], [options [, bgValues]])
     getRasterData(gr, level, lb [, storageParam [, bgValues]])
     getRasterBlockLocator(gr, level, bandBlock, rowBlock, colBlock, lob [, exact [, forRead]])
     getCellValue(gr, level, row, col, band | 'options')   getCellValue(gr, level, point, band | 'options')
     changeCellValue(gr, window | geometry, bands, value [, bgValues])
     generatePyramid(gr, 'rLevels=n[,resampling=NN]' ...)   generateSpatialExtent(gr)
     generateBlockMBR(gr)   validateBlockMBR(gr)
     setBitmapMask(gr, layer, maskGr | NULL [, option])
     getBitmapMaskSubset(gr, level, layer, window, lb [, oWin], options)
     getBitmapMaskValue(gr, level, row, col, layer)   getBitmapMaskValue(gr, level, layer, point)
     reproject(gr, level, window, srsName, 'resampling=..', options, nodata, lb, oArea, oWin [, bgValues])
   Windows are sdo_number_array(startRow, startCol, endRow, endCol), inclusive, absolute (ULT
   included) at the level; bands are 0-based ("0,2", "0-2"), NULL for all; layers are 1-based
   (0 the object layer); options are 'key=value' pairs separated by commas (compression NONE,
   DEFLATE, JPEG-B or JPEG-F, cellDepth, interleaving, quality). See Geor for the block layout. */
package standin.db.georaster;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.RasterInfo;
import oracle.spatial.georaster.SubLayerInfo;
import oracle.sql.ARRAY;
import oracle.sql.BLOB;
import oracle.sql.Datum;
import oracle.sql.STRUCT;
import standin.db.Functions;
import standin.db.Ref;
import standin.db.Session;
import standin.db.Values;

public final class Registrar {
    private Registrar() {
    }

    public static void register() {
        Functions.register("sdo_geor.getRasterSubset", Registrar::getRasterSubset);
        Functions.register("sdo_geor.getRasterData", Registrar::getRasterData);
        Functions.register("sdo_geor.getRasterBlockLocator", Registrar::getRasterBlockLocator);
        Functions.register("sdo_geor.getCellValue", Registrar::getCellValue);
        Functions.register("sdo_geor.changeCellValue", Registrar::changeCellValue);
        Functions.register("sdo_geor.generatePyramid", Registrar::generatePyramid);
        Functions.register("sdo_geor.generateSpatialExtent", Registrar::generateSpatialExtent);
        Functions.register("sdo_geor.generateBlockMBR", Registrar::generateBlockMBR);
        Functions.register("sdo_geor.validateBlockMBR", Registrar::validateBlockMBR);
        Functions.register("sdo_geor.setBitmapMask", Registrar::setBitmapMask);
        Functions.register("sdo_geor.getBitmapMaskSubset", Registrar::getBitmapMaskSubset);
        Functions.register("sdo_geor.getBitmapMaskValue", Registrar::getBitmapMaskValue);
        Functions.register("sdo_geor.reproject", Registrar::reproject);
    }

    // ---- arguments ----

    private static void count(Ref[] a, String name, int min, int max) throws SQLException {
        if (a.length < min || a.length > max) {
            throw new SQLException("PLS-00306: wrong number or types of arguments in call to '" + name + "'");
        }
    }

    private static long number(Ref a, String what) throws SQLException {
        BigDecimal b = Values.num(a.get());
        if (b == null) {
            throw new SQLException("ORA-13415: " + what + " is null");
        }
        return b.longValue();
    }

    private static boolean isNumber(Object v) {
        if (v instanceof String) {
            try {
                new BigDecimal(((String) v).trim());
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return v instanceof Number || v instanceof oracle.sql.NUMBER;
    }

    private static String text(Ref a) throws SQLException {
        Object v = a.get();
        return v == null ? null : Values.str(v);
    }

    private static boolean flag(Ref[] a, int i, boolean otherwise) throws SQLException {
        if (a.length <= i || a[i].get() == null) {
            return otherwise;
        }
        Object v = a[i].get();
        return v instanceof Boolean ? (Boolean) v : Values.str(v).trim().equalsIgnoreCase("TRUE");
    }

    /** Numbers of an sdo_number_array (null for NULL). */
    private static double[] numbers(Object v) throws SQLException {
        if (v == null) {
            return null;
        }
        if (!(v instanceof ARRAY)) {
            throw new SQLException("PLS-00306: expected an SDO_NUMBER_ARRAY, got " + v.getClass().getSimpleName());
        }
        Datum[] e = Values.elements(v);
        double[] d = new double[e.length];
        for (int i = 0; i < e.length; i++) {
            d[i] = e[i] == null ? 0 : Values.num(e[i]).doubleValue();
        }
        return d;
    }

    /** key=value pairs separated by commas or blanks; a piece without '=' continues the value before. */
    static Map<String, String> options(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null) {
            return m;
        }
        String last = null;
        for (String p : s.replace("'", "").split("[,\\s]+")) {
            if (p.isEmpty()) {
                continue;
            }
            int eq = p.indexOf('=');
            if (eq > 0) {
                last = p.substring(0, eq).trim().toUpperCase();
                m.put(last, p.substring(eq + 1).trim());
            } else if (last != null) {
                m.put(last, m.get(last) + "," + p.trim());
            }
        }
        return m;
    }

    /** 0-based band numbers of a list such as "0,2" or "0-2" (parentheses and quotes ignored); null: all. */
    static int[] bandList(String s, int bands, int base) throws SQLException {
        String t = s == null ? "" : s.replaceAll("[()'\\s]", "");
        if (t.isEmpty() || t.equalsIgnoreCase("null")) {
            int[] all = new int[bands];
            for (int i = 0; i < bands; i++) {
                all[i] = i;
            }
            return all;
        }
        List<Integer> list = new ArrayList<>();
        try {
            for (String p : t.split(",")) {
                if (p.isEmpty()) {
                    continue;
                }
                int dash = p.indexOf('-', 1);
                int from = Integer.parseInt(dash < 0 ? p : p.substring(0, dash)) - base;
                int to = dash < 0 ? from : Integer.parseInt(p.substring(dash + 1)) - base;
                for (int b = from; b <= to; b++) {
                    if (b < 0 || b >= bands) {
                        throw new SQLException("ORA-13415: band " + (b + base) + " does not exist (" + bands + " bands)");
                    }
                    list.add(b);
                }
            }
        } catch (NumberFormatException e) {
            throw new SQLException("ORA-13415: invalid band or layer numbers: " + s);
        }
        int[] r = new int[list.size()];
        for (int i = 0; i < r.length; i++) {
            r[i] = list.get(i);
        }
        return r;
    }

    /** The bands an options string names (layerNumbers 1-based, bandNumbers 0-based), else all. */
    private static int[] bandsOf(Map<String, String> o, int bands) throws SQLException {
        if (o.containsKey("LAYERNUMBERS")) {
            return bandList(o.get("LAYERNUMBERS"), bands, 1);
        }
        return bandList(o.get("BANDNUMBERS"), bands, 0);
    }

    /**
     * A window argument clipped to the grid: relative {r0, c0, r1, c1}. An sdo_number_array is
     * absolute cells at the level; a geometry is taken as a point set in its own space (see
     * Geor.toCell); NULL is the whole level.
     */
    private static long[] window(Object w, Geor g, Geor.Grid grid, int level) throws SQLException {
        long r0, c0, r1, c1;
        if (w == null) {
            return new long[] {0, 0, grid.rows - 1, grid.cols - 1};
        } else if (w instanceof STRUCT) {
            long[] cells = cells(JGeometry.load((STRUCT) w), g, level);
            r0 = cells[0];
            c0 = cells[1];
            r1 = cells[2];
            c1 = cells[3];
        } else {
            double[] d = numbers(w);
            if (d.length < 4) {
                throw new SQLException("ORA-13415: invalid window: " + d.length + " numbers");
            }
            r0 = (long) d[0] - g.ultRow;
            c0 = (long) d[1] - g.ultCol;
            r1 = (long) d[2] - g.ultRow;
            c1 = (long) d[3] - g.ultCol;
        }
        if (r0 > r1 || c0 > c1) {
            throw new SQLException("ORA-13415: invalid window (" + r0 + "," + c0 + "," + r1 + "," + c1 + ")");
        }
        long[] clip = {Math.max(0, r0), Math.max(0, c0), Math.min(grid.rows - 1, r1), Math.min(grid.cols - 1, c1)};
        if (clip[0] > clip[2] || clip[1] > clip[3]) {
            throw new SQLException("ORA-13415: the window is outside the raster");
        }
        return clip;
    }

    /**
     * Relative {r0, c0, r1, c1} at a level of the cells a geometry's MBR covers (unclipped): in
     * model space the cells it overlaps (an edge on a cell border does not take the next cell),
     * in cell space the inclusive rows and columns of its ordinates.
     */
    private static long[] cells(JGeometry geom, Geor g, int level) throws SQLException {
        double[] mbr = geom.getMBR();
        if (mbr == null) {
            throw new SQLException("ORA-13415: empty geometry");
        }
        if (mbr[0] == mbr[2] && mbr[1] == mbr[3]) {
            long[] p = point(geom, g, level);
            return new long[] {p[0], p[1], p[0], p[1]};
        }
        double rMin = Double.POSITIVE_INFINITY, cMin = Double.POSITIVE_INFINITY;
        double rMax = Double.NEGATIVE_INFINITY, cMax = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < 4; i++) {
            double[] p = g.toCell(mbr[i < 2 ? 0 : 2], mbr[i % 2 == 0 ? 1 : 3], geom.getSRID());
            rMin = Math.min(rMin, p[0]);
            rMax = Math.max(rMax, p[0]);
            cMin = Math.min(cMin, p[1]);
            cMax = Math.max(cMax, p[1]);
        }
        if (geom.getSRID() != 0 && g.referenced()) {
            rMax = Math.max(rMin, Math.ceil(rMax) - 1);
            cMax = Math.max(cMin, Math.ceil(cMax) - 1);
        }
        return new long[] {Geor.atLevel(rMin, g.ultRow, level), Geor.atLevel(cMin, g.ultCol, level),
            Geor.atLevel(rMax, g.ultRow, level), Geor.atLevel(cMax, g.ultCol, level)};
    }

    /** Relative {row, col} at a level of a point geometry. */
    private static long[] point(JGeometry geom, Geor g, int level) throws SQLException {
        double[] p = geom.getPoint();
        if (p == null) {
            double[] o = geom.getOrdinatesArray();
            if (o == null || o.length < 2) {
                throw new SQLException("ORA-13415: the geometry is not a point");
            }
            p = o;
        }
        double[] c = g.toCell(p[0], p[1], geom.getSRID());
        return new long[] {Geor.atLevel(c[0], g.ultRow, level), Geor.atLevel(c[1], g.ultCol, level)};
    }

    private static void inside(Geor.Grid grid, long r, long c) throws SQLException {
        if (r < 0 || c < 0 || r >= grid.rows || c >= grid.cols) {
            throw new SQLException("ORA-13415: the cell is outside the raster");
        }
    }

    /** Puts the bytes into the BLOB of an argument (its content replaced), or a new temporary one. */
    private static void setBlob(Ref a, byte[] bytes) throws SQLException {
        Object cur = a.get();
        if (cur instanceof BLOB) {
            ((BLOB) cur).setContent(bytes);
            if (a.isAssignable()) {
                a.set(cur);
            }
        } else {
            BLOB b = new BLOB(bytes);
            b.setTemporary(true);
            a.set(b);
        }
    }

    private static void setWindow(Ref a, Session s, Geor g, long[] w) throws SQLException {
        a.set(Values.numberArray(s.connection(), g.ultRow + w[0], g.ultCol + w[1], g.ultRow + w[2], g.ultCol + w[3]));
    }

    /** Values as bytes of the layout (rows x cols x values.length cells), compressed as asked. */
    private static byte[] encode(double[][] values, long rows, long cols, String cellDepth, String interleaving,
            String compression, int quality) throws SQLException {
        Codec.Layout l = new Codec.Layout(rows, cols, values.length, cellDepth, interleaving);
        byte[] out = new byte[l.size()];
        for (int b = 0; b < values.length; b++) {
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    Cells.put(out, l.index(r, c, b), l.cellDepth, l.bits, values[b][(int) (r * cols + c)]);
                }
            }
        }
        return Codec.encode(out, l, compression, quality);
    }

    private static byte[] encode(double[][] values, long rows, long cols, Map<String, String> o, Geor g)
            throws SQLException {
        String cd = o.getOrDefault("CELLDEPTH", g.cellDepth);
        String il = o.getOrDefault("INTERLEAVING", g.interleaving);
        String comp = o.getOrDefault("COMPRESSION", "NONE");
        int q = o.containsKey("QUALITY") ? (int) Double.parseDouble(o.get("QUALITY")) : 75;
        return encode(values, rows, cols, cd, il, comp, q);
    }

    // ---- raster data ----

    /** getRasterSubset(gr, level, window, bands, lb [, oWin], [options [, bgValues]]) */
    private static Object getRasterSubset(Session s, Ref[] a) throws SQLException {
        count(a, "GETRASTERSUBSET", 5, 8);
        Geor g = Geor.of(s, a[0].get(), false);
        int level = (int) number(a[1], "pyramid level");
        Geor.Grid grid = g.grid(level);
        long[] w = window(a[2].get(), g, grid, level);
        int[] bands = bandList(text(a[3]), g.bands, 0);
        Ref oWin = a.length >= 7 ? a[5] : null;
        String opts = a.length == 6 ? text(a[5]) : a.length >= 7 ? text(a[6]) : null;
        double[] bg = a.length == 8 ? numbers(a[7].get()) : null;
        double[][] v = g.read(grid, w[0], w[1], w[2], w[3], bands, bg);
        setBlob(a[4], encode(v, w[2] - w[0] + 1, w[3] - w[1] + 1, options(opts), g));
        if (oWin != null) {
            setWindow(oWin, s, g, w);
        }
        return null;
    }

    /** getRasterData(gr, level, lb [, storageParam [, bgValues]]): a whole level, stored cell depth and interleaving. */
    private static Object getRasterData(Session s, Ref[] a) throws SQLException {
        count(a, "GETRASTERDATA", 3, 5);
        Geor g = Geor.of(s, a[0].get(), false);
        int level = (int) number(a[1], "pyramid level");
        Geor.Grid grid = g.grid(level);
        int[] bands = bandList(null, g.bands, 0);
        double[] bg = a.length == 5 ? numbers(a[4].get()) : null;
        double[][] v = g.read(grid, 0, 0, grid.rows - 1, grid.cols - 1, bands, bg);
        Object p = a.length >= 4 ? a[3].get() : null;
        setBlob(a[2], encode(v, grid.rows, grid.cols, options(p instanceof String ? (String) p : null), g));
        return null;
    }

    /** getRasterBlockLocator(gr, level, bandBlock, rowBlock, colBlock, lob [, exact [, forRead]]) */
    private static Object getRasterBlockLocator(Session s, Ref[] a) throws SQLException {
        count(a, "GETRASTERBLOCKLOCATOR", 6, 8);
        boolean exact = flag(a, 6, false);
        boolean forRead = flag(a, 7, true);
        Geor g = Geor.of(s, a[0].get(), !forRead);
        long level = number(a[1], "pyramid level");
        Object[] row = g.row((int) level, number(a[2], "band block number"), number(a[3], "row block number"),
            number(a[4], "column block number"));
        if (row == null && exact) {
            throw new SQLException("ORA-13418: the raster block (" + level + "," + text(a[2]) + "," + text(a[3]) + ","
                + text(a[4]) + ") does not exist");
        }
        a[5].set(row == null ? null : g.blob(row));
        return null;
    }

    /**
     * getCellValue(gr, level, row, col, band) and (gr, level, point, band): NUMBER; with an
     * options string ('layerNumbers=1-3', 'bandNumbers=0,2', or empty for all) instead of the band:
     * an SDO_NUMBER_ARRAY.
     */
    private static Object getCellValue(Session s, Ref[] a) throws SQLException {
        count(a, "GETCELLVALUE", 4, 5);
        Geor g = Geor.of(s, a[0].get(), false);
        int level = (int) number(a[1], "pyramid level");
        Geor.Grid grid = g.grid(level);
        long[] cell;
        Ref last = a[a.length - 1];
        if (a.length == 5) {
            cell = new long[] {number(a[2], "row") - g.ultRow, number(a[3], "column") - g.ultCol};
        } else {
            Object p = a[2].get();
            if (!(p instanceof STRUCT)) {
                throw new SQLException("PLS-00306: wrong number or types of arguments in call to 'GETCELLVALUE'");
            }
            cell = point(JGeometry.load((STRUCT) p), g, level);
        }
        inside(grid, cell[0], cell[1]);
        Object lv = last.get();
        if (isNumber(lv)) {
            int band = (int) number(last, "band");
            if (band < 0 || band >= g.bands) {
                throw new SQLException("ORA-13415: band " + band + " does not exist");
            }
            return Values.number(g.read(grid, cell[0], cell[1], cell[0], cell[1], new int[] {band}, null)[0][0]);
        }
        int[] bands = bandsOf(options(text(last)), g.bands);
        double[][] v = g.read(grid, cell[0], cell[1], cell[0], cell[1], bands, null);
        Number[] n = new Number[bands.length];
        for (int i = 0; i < n.length; i++) {
            n[i] = v[i][0];
        }
        return Values.numberArray(s.connection(), n);
    }

    /**
     * changeCellValue(gr, window | geometry, bands, value [, bgValues]): sets the cells of level 0
     * in the window (absolute, inclusive) or the geometry's MBR to the value, for the bands
     * ('0,2', '0-2', 'bandNumbers=..', 'layerNumbers=..'; NULL for all). Blocks not stored yet
     * are created, their other cells set to bgValues.
     */
    private static Object changeCellValue(Session s, Ref[] a) throws SQLException {
        count(a, "CHANGECELLVALUE", 4, 5);
        Geor g = Geor.of(s, a[0].get(), true);
        Geor.Grid grid = g.data(0);
        long[] w = window(a[1].get(), g, grid, 0);
        String b = text(a[2]);
        int[] bands = b != null && b.contains("=") ? bandsOf(options(b), g.bands) : bandList(b, g.bands, 0);
        BigDecimal value = Values.num(a[3].get());
        if (value == null) {
            throw new SQLException("ORA-13415: the new cell value is null");
        }
        double v = value.doubleValue();
        double[] bg = a.length == 5 ? numbers(a[4].get()) : null;
        g.write(grid, w[0], w[1], w[2], w[3], bands, bg, (r, c, i) -> v);
        return null;
    }

    // ---- pyramids, extent, block MBRs ----

    /** generatePyramid(gr, 'rLevels=n[,resampling=NN]' ...): levels 1..n by nearest neighbour. */
    private static Object generatePyramid(Session s, Ref[] a) throws SQLException {
        count(a, "GENERATEPYRAMID", 1, 5);
        Geor g = Geor.of(s, a[0].get(), true);
        Map<String, String> o = options(a.length > 1 ? text(a[1]) : null);
        int top = 0;
        while ((g.rows >> top) > 1 || (g.cols >> top) > 1) {
            top++;
        }
        int n;
        if (o.containsKey("RLEVELS")) {
            n = Integer.parseInt(o.get("RLEVELS"));
        } else {
            long br = g.blocked ? g.blockRows : 512;
            long bc = g.blocked ? g.blockCols : 512;
            n = 1;
            while (n < top && (g.rows(n) > br || g.cols(n) > bc)) {
                n++;
            }
        }
        if (n < 0 || n > top) {
            throw new SQLException("ORA-13407: invalid rLevels " + n + " (at most " + top + ")");
        }
        g.delete(r -> {
            try {
                int l = g.levelOf(r);
                return l >= 1 || l <= -2;
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        });
        for (int level = 1; level <= n; level++) {
            halve(g, g.data(level - 1), g.data(level));
        }
        for (int layer : maskLayers(g)) {
            for (int level = 1; level <= n; level++) {
                halve(g, g.mask(layer, level - 1), g.mask(layer, level));
            }
        }
        RasterInfo ri = g.meta.getRasterInfo();
        ri.setPyramidType(n == 0 ? RasterInfo.PYRAMID_NONE : RasterInfo.PYRAMID_DECREASE);
        ri.setPyramidMaxLevel(Long.valueOf(n));
        a[0].set(g.withMetadata());
        return null;
    }

    /** Writes every block of dst (one level up) from src by nearest neighbour: cell (r, c) from (2r, 2c). */
    private static void halve(Geor g, Geor.Grid src, Geor.Grid dst) throws SQLException {
        Codec.Layout l = dst.block;
        for (long bb = 0; bb < dst.blockBands(); bb++) {
            int b0 = (int) (bb * l.bands);
            int nb = (int) Math.min(l.bands, dst.bands - b0);
            int[] bands = new int[nb];
            for (int i = 0; i < nb; i++) {
                bands[i] = b0 + i;
            }
            for (long rb = 0; rb < dst.blockRows(); rb++) {
                for (long cb = 0; cb < dst.blockCols(); cb++) {
                    long r0 = rb * l.rows;
                    long c0 = cb * l.cols;
                    long r1 = Math.min(dst.rows - 1, r0 + l.rows - 1);
                    long c1 = Math.min(dst.cols - 1, c0 + l.cols - 1);
                    long sr1 = Math.min(src.rows - 1, 2 * r1);
                    long sc1 = Math.min(src.cols - 1, 2 * c1);
                    double[][] v = g.read(src, 2 * r0, 2 * c0, sr1, sc1, bands, src.storedLevel < 0 ? new double[] {0} : null);
                    long sw = sc1 - 2 * c0 + 1;
                    byte[] cells = new byte[l.size()];
                    for (int i = 0; i < nb; i++) {
                        for (long r = r0; r <= r1; r++) {
                            for (long c = c0; c <= c1; c++) {
                                long sr = Math.min(sr1, 2 * r) - 2 * r0;
                                long sc = Math.min(sc1, 2 * c) - 2 * c0;
                                Cells.put(cells, l.index(r - r0, c - c0, i), l.cellDepth, l.bits, v[i][(int) (sr * sw + sc)]);
                            }
                        }
                    }
                    g.store(dst, bb, rb, cb, cells);
                }
            }
        }
    }

    /** Layers (0 the object layer, k band k) whose bitmap mask the metadata records. */
    private static List<Integer> maskLayers(Geor g) {
        List<Integer> layers = new ArrayList<>();
        for (int k = 0; k <= g.bands; k++) {
            if (g.meta.hasBitmapMask(k)) {
                layers.add(k);
            }
        }
        return layers;
    }

    /**
     * generateSpatialExtent(gr): the footprint of level 0; a polygon in model coordinates (model
     * SRID) when georeferenced, else the cell-space rectangle (rows as x, columns as y).
     */
    private static Object generateSpatialExtent(Session s, Ref[] a) throws SQLException {
        count(a, "GENERATESPATIALEXTENT", 1, 1);
        Geor g = Geor.of(s, a[0].get(), false);
        if (!g.referenced()) {
            return JGeometry.store(new JGeometry(g.ultRow, g.ultCol, g.ultRow + g.rows - 1, g.ultCol + g.cols - 1, 0),
                s.connection());
        }
        double[][] corners = {{g.ultRow, g.ultCol}, {g.ultRow + g.rows, g.ultCol}, {g.ultRow + g.rows, g.ultCol + g.cols},
            {g.ultRow, g.ultCol + g.cols}};
        double[] xy = new double[10];
        for (int i = 0; i < 4; i++) {
            double[] m = g.cellToModel(corners[i][0], corners[i][1]);
            xy[2 * i] = m[0];
            xy[2 * i + 1] = m[1];
        }
        double area = 0;
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            area += xy[2 * i] * xy[2 * j + 1] - xy[2 * j] * xy[2 * i + 1];
        }
        if (area < 0) {
            // counter-clockwise outer ring: swap the second and fourth corners
            for (int k = 0; k < 2; k++) {
                double t = xy[2 + k];
                xy[2 + k] = xy[6 + k];
                xy[6 + k] = t;
            }
        }
        xy[8] = xy[0];
        xy[9] = xy[1];
        return JGeometry.store(new JGeometry(2003, g.modelSRID(), null, new int[] {1, 1003, 1}, xy), s.connection());
    }

    /** The grid of a stored row (data level, or mask level -1-L with its layer). */
    private static Geor.Grid gridOf(Geor g, Object[] row) throws SQLException {
        int level = g.levelOf(row);
        return level >= 0 ? g.data(level) : g.mask(g.bandOf(row), -1 - level);
    }

    /** generateBlockMBR(gr): each block row's blockmbr becomes its cell-space rectangle at its level. */
    private static Object generateBlockMBR(Session s, Ref[] a) throws SQLException {
        count(a, "GENERATEBLOCKMBR", 1, 1);
        Geor g = Geor.of(s, a[0].get(), true);
        for (Object[] row : g.rows()) {
            g.setMbr(row, gridOf(g, row).mbr(g.rowOf(row), g.colOf(row)));
        }
        return null;
    }

    /** validateBlockMBR(gr): 'TRUE' when every block row's blockmbr is its cell-space rectangle. */
    private static Object validateBlockMBR(Session s, Ref[] a) throws SQLException {
        count(a, "VALIDATEBLOCKMBR", 1, 1);
        Geor g = Geor.of(s, a[0].get(), false);
        for (Object[] row : g.rows()) {
            Object m = g.mbrOf(row);
            if (!(m instanceof STRUCT)) {
                return "FALSE";
            }
            double[] have = JGeometry.load((STRUCT) m).getMBR();
            double[] want = gridOf(g, row).mbr(g.rowOf(row), g.colOf(row)).getMBR();
            if (have == null || !java.util.Arrays.equals(have, want)) {
                return "FALSE";
            }
        }
        return "TRUE";
    }

    // ---- bitmap masks ----

    /**
     * setBitmapMask(gr, layer, maskGr [, option]): the mask raster (same rows and columns; a cell
     * is 1 where its first band is not 0) becomes the bitmap mask of the layer, at every pyramid
     * level of gr; a NULL mask removes the layer's mask. The layer's metadata is updated in gr.
     */
    private static Object setBitmapMask(Session s, Ref[] a) throws SQLException {
        count(a, "SETBITMAPMASK", 3, 4);
        Geor g = Geor.of(s, a[0].get(), true);
        int layer = (int) number(a[1], "layer number");
        if (layer < 0 || layer > g.bands) {
            throw new SQLException("ORA-13415: layer " + layer + " does not exist");
        }
        g.delete(r -> {
            try {
                return g.levelOf(r) < 0 && g.bandOf(r) == layer;
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        });
        Object src = a[2].get();
        SubLayerInfo info = layerInfo(g, layer, src != null);
        if (src != null) {
            Geor m = Geor.of(s, src, false);
            if (m.rows != g.rows || m.cols != g.cols) {
                throw new SQLException("ORA-13470: the bitmap mask is " + m.rows + "x" + m.cols + ", the raster "
                    + g.rows + "x" + g.cols);
            }
            Geor.Grid from = m.data(0);
            Geor.Grid to = g.mask(layer, 0);
            Codec.Layout l = to.block;
            for (long rb = 0; rb < to.blockRows(); rb++) {
                for (long cb = 0; cb < to.blockCols(); cb++) {
                    long r0 = rb * l.rows;
                    long c0 = cb * l.cols;
                    long r1 = Math.min(to.rows - 1, r0 + l.rows - 1);
                    long c1 = Math.min(to.cols - 1, c0 + l.cols - 1);
                    double[] v = m.read(from, r0, c0, r1, c1, new int[] {0}, null)[0];
                    byte[] cells = new byte[l.size()];
                    long w = c1 - c0 + 1;
                    for (long r = r0; r <= r1; r++) {
                        for (long c = c0; c <= c1; c++) {
                            Cells.put(cells, l.index(r - r0, c - c0, 0), "1BIT", 1, v[(int) ((r - r0) * w + c - c0)] != 0 ? 1 : 0);
                        }
                    }
                    g.store(to, 0, rb, cb, cells);
                }
            }
            for (int level = 1; level <= g.maxLevel(); level++) {
                halve(g, g.mask(layer, level - 1), g.mask(layer, level));
            }
        }
        if (info != null) {
            info.setBitmapMask(src != null);
        }
        a[0].set(g.withMetadata());
        return null;
    }

    /** The metadata of a layer (0 the object layer), created when asked and missing. */
    private static SubLayerInfo layerInfo(Geor g, int layer, boolean create) {
        if (layer == 0) {
            SubLayerInfo o = g.meta.getLayerInfo().getObjectLayer();
            if (o == null && create) {
                o = new SubLayerInfo();
                o.setLayerNumber(Integer.valueOf(0));
                o.setLayerDimensionOrdinate(Integer.valueOf(0));
                o.setLayerID("objectLayer");
                g.meta.getLayerInfo().setObjectLayer(o);
            }
            return o;
        }
        SubLayerInfo sub = g.meta.getLayerInfo().getSubLayer(layer);
        if (sub == null && create) {
            sub = g.meta.getLayerInfo().initSubLayer();
            sub.setLayerNumber(Integer.valueOf(layer));
            sub.setLayerDimensionOrdinate(Integer.valueOf(layer - 1));
            sub.setLayerID("subLayer" + layer);
        }
        return sub;
    }

    private static Geor.Grid maskGrid(Geor g, int layer, int level) throws SQLException {
        if (!g.meta.hasBitmapMask(layer)) {
            throw new SQLException("ORA-13470: layer " + layer + " has no bitmap mask");
        }
        g.grid(level);
        return g.mask(layer, level);
    }

    /** getBitmapMaskSubset(gr, level, layer, window, lb [, oWin], options): cellDepth 1BIT (default) or wider; NONE or DEFLATE. */
    private static Object getBitmapMaskSubset(Session s, Ref[] a) throws SQLException {
        count(a, "GETBITMAPMASKSUBSET", 5, 7);
        Geor g = Geor.of(s, a[0].get(), false);
        int level = (int) number(a[1], "pyramid level");
        Geor.Grid grid = maskGrid(g, (int) number(a[2], "layer number"), level);
        long[] w = window(a[3].get(), g, grid, level);
        Ref oWin = a.length == 7 ? a[5] : null;
        Map<String, String> o = options(a.length == 6 ? text(a[5]) : a.length == 7 ? text(a[6]) : null);
        String comp = o.getOrDefault("COMPRESSION", "NONE").toUpperCase();
        if (!comp.equals("NONE") && !comp.equals("DEFLATE")) {
            throw new SQLException("ORA-13464: compression " + comp + " is not supported for bitmap masks");
        }
        double[][] v = g.read(grid, w[0], w[1], w[2], w[3], new int[] {0}, new double[] {0});
        setBlob(a[4], encode(v, w[2] - w[0] + 1, w[3] - w[1] + 1, o.getOrDefault("CELLDEPTH", "1BIT"), "BSQ", comp, 75));
        if (oWin != null) {
            setWindow(oWin, s, g, w);
        }
        return null;
    }

    /** getBitmapMaskValue(gr, level, row, col, layer) and (gr, level, layer, point): 0 or 1. */
    private static Object getBitmapMaskValue(Session s, Ref[] a) throws SQLException {
        count(a, "GETBITMAPMASKVALUE", 4, 5);
        Geor g = Geor.of(s, a[0].get(), false);
        int level = (int) number(a[1], "pyramid level");
        int layer;
        long[] cell;
        if (a.length == 5) {
            layer = (int) number(a[4], "layer number");
            cell = new long[] {number(a[2], "row") - g.ultRow, number(a[3], "column") - g.ultCol};
        } else {
            layer = (int) number(a[2], "layer number");
            Object p = a[3].get();
            if (!(p instanceof STRUCT)) {
                throw new SQLException("PLS-00306: wrong number or types of arguments in call to 'GETBITMAPMASKVALUE'");
            }
            cell = point(JGeometry.load((STRUCT) p), g, level);
        }
        Geor.Grid grid = maskGrid(g, layer, level);
        inside(grid, cell[0], cell[1]);
        return Values.number(g.read(grid, cell[0], cell[1], cell[0], cell[1], new int[] {0}, new double[] {0})[0][0]);
    }

    // ---- reprojection ----

    /** An EPSG code in text such as "EPSG:4326", "srid=4326" or "4326" (a known code), else 0. */
    private static int srid(String t) {
        if (t == null) {
            return 0;
        }
        String u = t.trim().toUpperCase();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:EPSG:|SRID=)\\s*(\\d+)").matcher(u);
        if (m.find()) {
            return Integer.parseInt(m.group(1));
        }
        if (u.matches("\\d{4,6}") && Reproject.known(Integer.parseInt(u))) {
            return Integer.parseInt(u);
        }
        return 0;
    }

    /**
     * reproject(gr, level, window, srsName, 'resampling=..', options, nodata, lb, oArea, oWin [,
     * bgValues]): the target SRS is the srsName ('EPSG:n' or n), else srid=n in the options, else
     * an EPSG code given in the resampling parameter or the nodata argument (callers that pass
     * their arguments shifted); the bands are all, unless the srsName argument holds a band list.
     * Resampling is nearest neighbour (see Reproject).
     */
    private static Object reproject(Session s, Ref[] a) throws SQLException {
        count(a, "REPROJECT", 10, 11);
        Geor g = Geor.of(s, a[0].get(), false);
        int level = (int) number(a[1], "pyramid level");
        Geor.Grid grid = g.grid(level);
        long[] w = window(a[2].get(), g, grid, level);
        String srsName = text(a[3]);
        Map<String, String> params = options(text(a[4]));
        Map<String, String> o = options(text(a[5]));
        int target = srid(srsName);
        int[] bands = bandList(null, g.bands, 0);
        if (target == 0 && o.containsKey("SRID")) {
            target = srid("srid=" + o.get("SRID"));
        }
        if (target == 0) {
            target = srid(params.get("RESAMPLING"));
            if (target == 0 && isNumber(a[6].get()) && a[6].get() != null) {
                target = srid(String.valueOf(number(a[6], "nodata")));
            }
            if (srsName != null && srsName.replaceAll("[\\s']", "").matches("\\d+(-\\d+)?(,\\d+(-\\d+)?)*")) {
                bands = bandList(srsName, g.bands, 0);
            }
        }
        if (target == 0) {
            throw new SQLException("ORA-13199: no target SRS in reproject (srsName " + srsName + ")");
        }
        Reproject.Result r = Reproject.run(g, grid, level, w[0], w[1], w[2], w[3], bands, target, numbers(
            a.length == 11 ? a[10].get() : null));
        setBlob(a[7], encode(r.values, r.rows, r.cols, o, g));
        a[8].set(JGeometry.store(r.area, s.connection()));
        a[9].set(Values.numberArray(s.connection(), 0, 0, r.rows - 1, r.cols - 1));
        return null;
    }
}
