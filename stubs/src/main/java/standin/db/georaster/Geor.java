/* Stand-in for the database server (the real one cannot be had): one GeoRaster object as the
   SDO_GEOR functions see it: its metadata (read and written with the project's JGeoRasterMeta)
   and its blocks in the raster data table.

   Block layout. A row (rasterid, pyramidlevel, bandblocknumber, rowblocknumber,
   columnblocknumber, blockmbr, rasterblock) holds one block of blockRows x blockCols x
   blockBands cells of its level, in the raster's interleaving and cell depth, compressed as the
   metadata says; edge blocks are full-size (cells past the raster's edge are padding). Block
   (0, 0) starts at the upper-left coordinate (ULT), which is the origin at every level: cell
   index i of level L is absolute coordinate ULT + i. Level L has floor(size / 2^L) rows and
   columns (at least 1); a blocked raster keeps its block size at every level, an unblocked one
   has one block per level of the level's size.

   Bitmap masks are stored in the same table: the mask of layer k (0 the object layer, k band k)
   at level L has pyramidlevel -1-L and bandblocknumber k, one band of 1BIT cells, uncompressed,
   with the raster's row and column blocking; the metadata layer gets bitmapMask true. */
package standin.db.georaster;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.JGeoRasterMeta;
import oracle.spatial.georaster.RasterInfo;
import oracle.spatial.georaster.SpatialReferenceInfo;
import oracle.sql.BLOB;
import oracle.sql.STRUCT;
import oracle.xdb.XMLType;
import standin.db.Session;
import standin.db.Table;
import standin.db.Values;

final class Geor {
    /** Sets the values of the cells of a window (see write). */
    interface CellValue {
        double at(long row, long col, int bandIndex) throws SQLException;
    }

    /** One level of the raster data or of a mask, and how its blocks are stored. */
    final class Grid {
        final int storedLevel;
        final int bandBase;
        final long rows;
        final long cols;
        final int bands;
        final Codec.Layout block;
        final String compression;

        Grid(int storedLevel, int bandBase, long rows, long cols, int bands, Codec.Layout block, String compression) {
            this.storedLevel = storedLevel;
            this.bandBase = bandBase;
            this.rows = rows;
            this.cols = cols;
            this.bands = bands;
            this.block = block;
            this.compression = compression;
        }

        long blockRows() {
            return (rows + block.rows - 1) / block.rows;
        }

        long blockCols() {
            return (cols + block.cols - 1) / block.cols;
        }

        int blockBands() {
            return (bands + block.bands - 1) / block.bands;
        }

        /** The cell-space rectangle of a block: absolute rows and columns, full block size. */
        JGeometry mbr(long rowBlock, long colBlock) {
            double r = ultRow + rowBlock * block.rows;
            double c = ultCol + colBlock * block.cols;
            return new JGeometry(r, c, r + block.rows - 1, c + block.cols - 1, 0);
        }
    }

    final Session session;
    final Connection conn;
    STRUCT gr;
    final JGeoRasterMeta meta;
    final BigDecimal rid;
    final long rows;
    final long cols;
    final int bands;
    final long ultRow;
    final long ultCol;
    final boolean blocked;
    final long blockRows;
    final long blockCols;
    final int blockBands;
    final String cellDepth;
    final String interleaving;
    final String compression;
    final int quality;

    private final boolean forWrite;
    private Table table;
    private int cRid, cLevel, cBand, cRow, cCol, cMbr, cBlock;
    private Map<String, Object[]> rowIndex;
    private final Map<String, byte[]> cache = new HashMap<>();

    private Geor(Session session, STRUCT gr, boolean forWrite) throws SQLException {
        this.session = session;
        this.conn = session.connection();
        this.gr = gr;
        this.forWrite = forWrite;
        String xml = Values.str(Values.attribute(gr, "METADATA"));
        if (xml == null) {
            throw new SQLException("ORA-13454: GeoRaster metadata is invalid: the object has no metadata");
        }
        try {
            meta = new JGeoRasterMeta(xml, null);
        } catch (GeoRasterException e) {
            throw new SQLException("ORA-13454: GeoRaster metadata is invalid: " + e.getMessage(), e);
        }
        rid = Values.num(Values.attribute(gr, "RASTERID"));
        RasterInfo ri = meta.getRasterInfo();
        rows = value(ri.getDimensionSize(0), 1);
        cols = value(ri.getDimensionSize(1), 1);
        Integer dims = ri.getTotalDimensions();
        bands = dims != null && dims.intValue() < 3 ? 1 : (int) value(ri.getDimensionSize(2), 1);
        ultRow = value(ri.getULTCoordinate(0), 0);
        ultCol = value(ri.getULTCoordinate(1), 0);
        blocked = "REGULAR".equalsIgnoreCase(ri.getBlockingType());
        blockRows = blocked ? value(ri.getBlockSize(0), rows) : rows;
        blockCols = blocked ? value(ri.getBlockSize(1), cols) : cols;
        blockBands = blocked && dims != null && dims.intValue() >= 3 ? (int) value(ri.getBlockSize(2), bands) : bands;
        cellDepth = ri.getCellDepth() == null ? "8BIT_U" : ri.getCellDepth().trim().toUpperCase();
        Cells.bits(cellDepth);
        interleaving = ri.getInterleaving() == null ? "BSQ" : ri.getInterleaving().trim().toUpperCase();
        compression = ri.getCompressionType() == null ? "NONE" : ri.getCompressionType().trim().toUpperCase();
        quality = ri.getCompressionQuality() == null ? 75 : ri.getCompressionQuality().intValue();
    }

    private static long value(Long v, long otherwise) {
        return v == null || v.longValue() < 1 && otherwise > 0 ? otherwise : v.longValue();
    }

    /** The GeoRaster object of an argument; forWrite gives blocks that can be changed. */
    static Geor of(Session s, Object gr, boolean forWrite) throws SQLException {
        if (!(gr instanceof STRUCT) || !Values.GEORASTER.equals(((STRUCT) gr).getSQLTypeName())) {
            throw new SQLException("ORA-13442: GeoRaster object is null or not an SDO_GEORASTER");
        }
        return new Geor(s, (STRUCT) gr, forWrite);
    }

    int maxLevel() {
        Long l = meta.getRasterInfo().getPyramidMaxLevel();
        String type = meta.getRasterInfo().getPyramidType();
        return l == null || type == null || type.equalsIgnoreCase("NONE") ? 0 : l.intValue();
    }

    long rows(int level) {
        return Math.max(1, rows >> level);
    }

    long cols(int level) {
        return Math.max(1, cols >> level);
    }

    /** The raster data at a pyramid level. */
    Grid grid(int level) throws SQLException {
        if (level < 0 || level > maxLevel()) {
            throw new SQLException("ORA-13406: pyramid level " + level + " does not exist (maximum level " + maxLevel() + ")");
        }
        return data(level);
    }

    /** The raster data at a level, whether or not the metadata has it yet. */
    Grid data(int level) throws SQLException {
        long br = blocked ? blockRows : rows(level);
        long bc = blocked ? blockCols : cols(level);
        return new Grid(level, 0, rows(level), cols(level), bands,
            new Codec.Layout(br, bc, blockBands, cellDepth, interleaving), compression);
    }

    /** The bitmap mask of a layer at a level. */
    Grid mask(int layer, int level) throws SQLException {
        long br = blocked ? blockRows : rows(level);
        long bc = blocked ? blockCols : cols(level);
        return new Grid(-1 - level, layer, rows(level), cols(level), 1, new Codec.Layout(br, bc, 1, "1BIT", "BSQ"), "NONE");
    }

    /** The value of cells where no block is stored. */
    double background() {
        return meta.getObjectInfo().isBlank() ? meta.getObjectInfo().getBlankCellValue() : 0;
    }

    // ---- the raster data table ----

    private Table table() throws SQLException {
        if (table == null) {
            table = session.rdt(gr, forWrite);
            cRid = table.column("RASTERID");
            cLevel = table.column("PYRAMIDLEVEL");
            cBand = table.column("BANDBLOCKNUMBER");
            cRow = table.column("ROWBLOCKNUMBER");
            cCol = table.column("COLUMNBLOCKNUMBER");
            cMbr = table.column("BLOCKMBR");
            cBlock = table.column("RASTERBLOCK");
            if (cRid < 0 || cLevel < 0 || cBand < 0 || cRow < 0 || cCol < 0 || cBlock < 0) {
                throw new SQLException("ORA-13403: invalid raster data table " + table.qualifiedName());
            }
        }
        return table;
    }

    private static String key(long level, long band, long row, long col) {
        return level + "/" + band + "/" + row + "/" + col;
    }

    private boolean mine(Object[] r) throws SQLException {
        Object id = r[cRid];
        return id != null && Values.num(id).compareTo(rid) == 0;
    }

    private static long num(Object v) throws SQLException {
        BigDecimal b = Values.num(v);
        return b == null ? 0 : b.longValue();
    }

    private Map<String, Object[]> index() throws SQLException {
        if (rowIndex == null) {
            rowIndex = new HashMap<>();
            for (Object[] r : table().rows()) {
                if (mine(r)) {
                    rowIndex.put(key(num(r[cLevel]), num(r[cBand]), num(r[cRow]), num(r[cCol])), r);
                }
            }
        }
        return rowIndex;
    }

    /** The rows of this raster, as stored (live). */
    List<Object[]> rows() throws SQLException {
        return new ArrayList<>(index().values());
    }

    int levelOf(Object[] row) throws SQLException {
        return (int) num(row[cLevel]);
    }

    int bandOf(Object[] row) throws SQLException {
        return (int) num(row[cBand]);
    }

    long rowOf(Object[] row) throws SQLException {
        return num(row[cRow]);
    }

    long colOf(Object[] row) throws SQLException {
        return num(row[cCol]);
    }

    Object mbrOf(Object[] row) {
        return cMbr < 0 ? null : row[cMbr];
    }

    void setMbr(Object[] row, JGeometry mbr) throws SQLException {
        if (cMbr >= 0) {
            table().set(row, "BLOCKMBR", JGeometry.store(mbr, conn), conn);
        }
    }

    /** The stored row of a block, or null. */
    Object[] row(int storedLevel, long bandBlock, long rowBlock, long colBlock) throws SQLException {
        return index().get(key(storedLevel, bandBlock, rowBlock, colBlock));
    }

    BLOB blob(Object[] row) {
        return (BLOB) row[cBlock];
    }

    /** Removes the rows of this raster that the test accepts. */
    void delete(java.util.function.Predicate<Object[]> test) throws SQLException {
        Iterator<Object[]> it = table().rows().iterator();
        while (it.hasNext()) {
            Object[] r = it.next();
            if (mine(r) && test.test(r)) {
                it.remove();
            }
        }
        rowIndex = null;
        cache.clear();
    }

    /** The cells of a block (decoded), or null when the block is not stored or empty. */
    byte[] cells(Grid g, long bandBlock, long rowBlock, long colBlock) throws SQLException {
        String k = key(g.storedLevel, g.bandBase + bandBlock, rowBlock, colBlock);
        if (cache.containsKey(k)) {
            return cache.get(k);
        }
        Object[] r = index().get(k);
        byte[] data = r == null || r[cBlock] == null ? null : blob(r).getContent();
        byte[] cells = data == null || data.length == 0 ? null : Codec.decode(data, g.block, g.compression, quality);
        cache.put(k, cells);
        return cells;
    }

    /** Stores the cells of a block (encoded as the grid says), adding its row when missing. */
    void store(Grid g, long bandBlock, long rowBlock, long colBlock, byte[] cells) throws SQLException {
        if (!forWrite) {
            throw new IllegalStateException("raster opened for reading");
        }
        byte[] data = Codec.encode(cells, g.block, g.compression, quality);
        String k = key(g.storedLevel, g.bandBase + bandBlock, rowBlock, colBlock);
        Object[] r = index().get(k);
        if (r == null) {
            Object[] v = new Object[table().columns().size()];
            v[cRid] = Values.number(rid);
            v[cLevel] = Values.number(g.storedLevel);
            v[cBand] = Values.number(g.bandBase + bandBlock);
            v[cRow] = Values.number(rowBlock);
            v[cCol] = Values.number(colBlock);
            if (cMbr >= 0) {
                v[cMbr] = JGeometry.store(g.mbr(rowBlock, colBlock), conn);
            }
            v[cBlock] = new BLOB(data);
            r = table().insert(v, conn);
            index().put(k, r);
        } else if (r[cBlock] == null) {
            r[cBlock] = new BLOB(data);
        } else {
            blob(r).setContent(data);
        }
        cache.put(k, cells);
    }

    // ---- cells ----

    /**
     * The cells of a window of a grid (indexes relative to the level's origin, inside the level)
     * for the bands given: result[i][row * width + col] for bands[i]. bg gives the value of
     * cells of blocks that are not stored (one value, or one per band in the list).
     */
    double[][] read(Grid g, long r0, long c0, long r1, long c1, int[] bandList, double[] bg) throws SQLException {
        int w = (int) (c1 - c0 + 1);
        int h = (int) (r1 - r0 + 1);
        double[][] out = new double[bandList.length][w * h];
        Codec.Layout l = g.block;
        for (int i = 0; i < bandList.length; i++) {
            int band = bandList[i];
            double fill = bg == null || bg.length == 0 ? background() : bg[Math.min(i, bg.length - 1)];
            long bb = band / l.bands;
            long inBand = band % l.bands;
            for (long rb = r0 / l.rows; rb <= r1 / l.rows; rb++) {
                for (long cb = c0 / l.cols; cb <= c1 / l.cols; cb++) {
                    byte[] cells = cells(g, bb, rb, cb);
                    long ra = Math.max(r0, rb * l.rows);
                    long rz = Math.min(r1, rb * l.rows + l.rows - 1);
                    long ca = Math.max(c0, cb * l.cols);
                    long cz = Math.min(c1, cb * l.cols + l.cols - 1);
                    for (long r = ra; r <= rz; r++) {
                        int o = (int) ((r - r0) * w - c0);
                        for (long c = ca; c <= cz; c++) {
                            out[i][(int) (o + c)] = cells == null ? fill
                                : Cells.get(cells, l.index(r - rb * l.rows, c - cb * l.cols, inBand), l.cellDepth, l.bits);
                        }
                    }
                }
            }
        }
        return out;
    }

    /**
     * Sets the cells of a window of a grid (relative indexes, inside the level) for the bands
     * given to f's values; blocks not stored yet are created, their other cells set to bg.
     */
    void write(Grid g, long r0, long c0, long r1, long c1, int[] bandList, double[] bg, CellValue f) throws SQLException {
        Codec.Layout l = g.block;
        Map<String, byte[]> changed = new HashMap<>();
        for (int i = 0; i < bandList.length; i++) {
            int band = bandList[i];
            long bb = band / l.bands;
            long inBand = band % l.bands;
            for (long rb = r0 / l.rows; rb <= r1 / l.rows; rb++) {
                for (long cb = c0 / l.cols; cb <= c1 / l.cols; cb++) {
                    String k = bb + "/" + rb + "/" + cb;
                    byte[] cells = changed.get(k);
                    if (cells == null) {
                        byte[] stored = cells(g, bb, rb, cb);
                        cells = stored == null ? filled(l, bg) : stored.clone();
                        changed.put(k, cells);
                    }
                    long ra = Math.max(r0, rb * l.rows);
                    long rz = Math.min(r1, rb * l.rows + l.rows - 1);
                    long ca = Math.max(c0, cb * l.cols);
                    long cz = Math.min(c1, cb * l.cols + l.cols - 1);
                    for (long r = ra; r <= rz; r++) {
                        for (long c = ca; c <= cz; c++) {
                            Cells.put(cells, l.index(r - rb * l.rows, c - cb * l.cols, inBand), l.cellDepth, l.bits,
                                f.at(r, c, i));
                        }
                    }
                }
            }
        }
        for (Map.Entry<String, byte[]> e : changed.entrySet()) {
            String[] k = e.getKey().split("/");
            store(g, Long.parseLong(k[0]), Long.parseLong(k[1]), Long.parseLong(k[2]), e.getValue());
        }
    }

    private byte[] filled(Codec.Layout l, double[] bg) {
        byte[] cells = new byte[l.size()];
        for (int b = 0; b < l.bands; b++) {
            double v = bg == null || bg.length == 0 ? background() : bg[Math.min(b, bg.length - 1)];
            if (v != 0) {
                for (int r = 0; r < l.rows; r++) {
                    for (int c = 0; c < l.cols; c++) {
                        Cells.put(cells, l.index(r, c, b), l.cellDepth, l.bits, v);
                    }
                }
            }
        }
        return cells;
    }

    // ---- coordinates ----

    /** {row, col} of level-0 absolute cell space for a point in model space (x, y). */
    double[] modelToCell(double x, double y) throws SQLException {
        SpatialReferenceInfo sr = meta.getSpatialReferenceInfo();
        double[] w = sr.getWorldFile();
        if (w == null) {
            throw new SQLException("ORA-13463: the GeoRaster object is not georeferenced");
        }
        double det = w[0] * w[4] - w[1] * w[3];
        double dx = x - w[2];
        double dy = y - w[5];
        double col = (w[4] * dx - w[1] * dy) / det;
        double row = (w[0] * dy - w[3] * dx) / det;
        if (center()) {
            row += 0.5;
            col += 0.5;
        }
        return new double[] {row, col};
    }

    /** {x, y} in model space of a level-0 absolute cell-space position (cell edges at integers). */
    double[] cellToModel(double row, double col) throws SQLException {
        double[] w = meta.getSpatialReferenceInfo().getWorldFile();
        if (w == null) {
            throw new SQLException("ORA-13463: the GeoRaster object is not georeferenced");
        }
        if (center()) {
            row -= 0.5;
            col -= 0.5;
        }
        return new double[] {w[0] * col + w[1] * row + w[2], w[3] * col + w[4] * row + w[5]};
    }

    boolean referenced() {
        Boolean r = meta.getSpatialReferenceInfo().isReferenced();
        return r != null && r.booleanValue() && meta.getSpatialReferenceInfo().getWorldFile() != null;
    }

    int modelSRID() {
        Integer s = meta.getSpatialReferenceInfo().getModelSRID();
        return s == null ? 0 : s.intValue();
    }

    private boolean center() {
        String l = meta.getSpatialReferenceInfo().getModelCoordinateLocation();
        return l != null && l.trim().equalsIgnoreCase("CENTER");
    }

    /**
     * The level-0 absolute cell-space position of a point given in a geometry's space: model
     * space when the geometry has an SRID and the raster is georeferenced (an SRID other than the
     * model's is transformed), else cell space with x the row and y the column.
     */
    double[] toCell(double x, double y, int srid) throws SQLException {
        if (srid == 0 || !referenced()) {
            return new double[] {x, y};
        }
        if (modelSRID() != 0 && srid != modelSRID()) {
            double[] p = Reproject.transform(srid, modelSRID(), x, y);
            x = p[0];
            y = p[1];
        }
        return modelToCell(x, y);
    }

    /** Level-relative index of a level-0 absolute row (or column, with the column ULT). */
    static long atLevel(double abs0, long ult, int level) {
        return (long) Math.floor((Math.floor(abs0) - ult) / (double) (1L << level));
    }

    /** The object with the metadata as it is now. */
    STRUCT withMetadata() throws SQLException {
        try {
            gr = Values.withAttribute(gr, "METADATA", XMLType.createXML(conn, meta.getXMLString()), conn);
        } catch (GeoRasterException e) {
            throw new SQLException("ORA-13454: GeoRaster metadata is invalid: " + e.getMessage(), e);
        }
        return gr;
    }
}
