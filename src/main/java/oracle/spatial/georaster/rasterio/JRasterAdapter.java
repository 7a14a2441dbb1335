package oracle.spatial.georaster.rasterio;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.compress.jp2.JP2Compressor;
import oracle.sql.BLOB;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;

/**
 * One block of a raster data table, that is one SDO_RASTER row: raster id, pyramid level, band,
 * row and column block numbers, block MBR and the block's bytes.
 * <p>
 * JGeoRasterAdapter reads blocks through load(ResultSet) and getRasterBlock, and writes them by
 * loading the freshly inserted row with loadStruct and then one of the store methods, which fill
 * the row's BLOB.
 * <p>
 * Cells are written in pixel-interleaved order (BIP), samples big-endian, the bands of a pixel in
 * the order of their position in the source's pixel (band offsets), which is the band order
 * JGeoRasterAdapter.create records as the default red, green and blue bands. Cells narrower than
 * a byte are packed most significant bit first, with no padding at the end of a row.
 */
public class JRasterAdapter {

    private NUMBER rasterId = null;
    private int pyramidLevel = 0;
    private int bandBlockNumber = 0;
    private int rowBlockNumber = 0;
    private int columnBlockNumber = 0;
    private JGeometry blockMBR = null;
    private BLOB rasterBlock = null;
    private byte[] data = null;
    private Raster raster = null;
    private JGeoRasterAdapter adapter = null;

    public JRasterAdapter() {
    }

    /**
     * Loads the block from the current row of a query over a raster data table and reads its
     * bytes at once. Returns this block.
     */
    public JRasterAdapter load(ResultSet rset) throws SQLException {
        BigDecimal id = rset.getBigDecimal("RASTERID");
        rasterId = (id == null) ? null : new NUMBER(id);
        pyramidLevel = rset.getInt("PYRAMIDLEVEL");
        bandBlockNumber = rset.getInt("BANDBLOCKNUMBER");
        rowBlockNumber = rset.getInt("ROWBLOCKNUMBER");
        columnBlockNumber = rset.getInt("COLUMNBLOCKNUMBER");
        Object mbr = rset.getObject("BLOCKMBR");
        blockMBR = (mbr instanceof STRUCT) ? JGeometry.load((STRUCT) mbr) : null;
        Blob blob = rset.getBlob("RASTERBLOCK");
        rasterBlock = (BLOB) blob;
        data = (blob == null) ? null : blob.getBytes(1, (int) blob.length());
        return this;
    }

    /**
     * Loads the block from an MDSYS.SDO_RASTER STRUCT, keeping its BLOB for the store methods.
     * Returns this block.
     */
    public JRasterAdapter loadStruct(STRUCT sdoRaster) throws SQLException {
        Datum[] af = sdoRaster.getOracleAttributes();
        rasterId = (NUMBER) af[0];
        pyramidLevel = (af[1] == null) ? 0 : af[1].intValue();
        bandBlockNumber = (af[2] == null) ? 0 : af[2].intValue();
        rowBlockNumber = (af[3] == null) ? 0 : af[3].intValue();
        columnBlockNumber = (af[4] == null) ? 0 : af[4].intValue();
        blockMBR = JGeometry.load((STRUCT) af[5]);
        rasterBlock = (BLOB) af[6];
        data = null;
        return this;
    }

    public NUMBER getRasterId() {
        return rasterId;
    }

    public int getPyramidLevel() {
        return pyramidLevel;
    }

    /** The band block number. */
    public int getLayerNumber() {
        return bandBlockNumber;
    }

    public int getRowNumber() {
        return rowBlockNumber;
    }

    public int getColumnNumber() {
        return columnBlockNumber;
    }

    public JGeometry getBlockMBR() {
        return blockMBR;
    }

    /**
     * The block's cells. A block stored as a JPEG or JPEG 2000 stream (as storeFromStream keeps a
     * tile) is decoded, its bands in the order of the decoded image's bands (red, green, blue for
     * a color JPEG); any other content is returned as stored.
     */
    public byte[] getRasterBlock() throws IOException {
        if (data == null && rasterBlock != null) {
            try {
                data = rasterBlock.getBytes(1, (int) rasterBlock.length());
            } catch (SQLException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
        if (data == null) {
            return null;
        }
        ImageReader reader = null;
        if (isJPEG(data)) {
            reader = ImageIO.getImageReadersByFormatName("jpeg").next();
        } else if (isJPEG2000(data)) {
            reader = new JP2Compressor().getImageReader(null);
        }
        if (reader == null) {
            return data;
        }
        try {
            reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(data)));
            Raster r = reader.read(0).getRaster();
            return cellBytes(r, r.getMinX(), r.getMinY(), r.getWidth(), r.getHeight(), 0,
                             r.getNumBands(), false);
        } catch (IOException | RuntimeException e) {
            // not a stream after all: the stored bytes are the cells
            return data;
        } finally {
            reader.dispose();
        }
    }

    /**
     * Attaches the adapter that stores through this block; null detaches it. The block reads
     * nothing from it: the block MBR and the arguments of the store methods say what to write.
     */
    public void setJGeoRasterAdapter(JGeoRasterAdapter adapter) {
        this.adapter = adapter;
    }

    /** The raster whose cells storeRasterData writes. */
    public void setRasterBlock(Raster raster) {
        this.raster = raster;
    }

    /**
     * Writes the cells of the raster set by setRasterBlock into this block. The block covers its
     * MBR (rows minX..maxX, columns minY..maxY, in the order JGeoRasterAdapter.storeTile builds it),
     * or the raster's bounds when the block has no MBR; cells outside the raster are 0.
     */
    public void storeRasterData() throws SQLException, IOException {
        int x0 = raster.getMinX();
        int y0 = raster.getMinY();
        int w = raster.getWidth();
        int h = raster.getHeight();
        double[] mbr = (blockMBR == null) ? null : blockMBR.getMBR();
        if (mbr != null) {
            y0 = (int) mbr[0];
            x0 = (int) mbr[1];
            h = (int) mbr[2] - y0 + 1;
            w = (int) mbr[3] - x0 + 1;
        }
        write(cellBytes(raster, x0, y0, w, h, 0, raster.getNumBands(), true));
    }

    /** Copies the whole stream iis, as it is, into this block. */
    public void storeRasterDataNoDecomp(ImageInputStream iis) throws SQLException, IOException {
        iis.seek(0);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[32768];
        int n;
        while ((n = iis.read(buf)) > 0) {
            bytes.write(buf, 0, n);
        }
        write(bytes.toByteArray());
    }

    /**
     * Decodes one block of the image of reader ir and writes its cells into this block: columns
     * xStart.. and rows yStart.. of the image, bands bandStart..bandStart+numBands-1 (in the
     * order of their position in the decoded pixel). The block is columns wide and rows high, as
     * JGeoRasterAdapter.storeTileStream passes them; cells outside the image are 0.
     */
    public void storeRasterDataStream(ImageInputStream iis, ImageReader ir, long xStart, long yStart,
                                      long bandStart, long columns, long rows, long numBands, int level,
                                      String decompressionType, Connection conn)
        throws SQLException, IOException {
        Rectangle block = new Rectangle((int) xStart, (int) yStart, (int) columns, (int) rows);
        Rectangle region = block.intersection(new Rectangle(0, 0, ir.getWidth(0), ir.getHeight(0)));
        ImageReadParam param = ir.getDefaultReadParam();
        param.setSourceRegion(region);
        BufferedImage image = ir.read(0, param);
        // the decoded image starts at 0,0: move it to the block's region
        Raster r = image.getRaster().createTranslatedChild(region.x, region.y);
        write(cellBytes(r, block.x, block.y, block.width, block.height, (int) bandStart,
                        (int) numBands, true));
    }

    private void write(byte[] bytes) throws SQLException, IOException {
        OutputStream out = rasterBlock.setBinaryStream(1);
        out.write(bytes);
        out.close();
        data = bytes;
    }

    /**
     * The cells of r in the window x0, y0, w, h as block bytes (see the class comment), for the
     * bands bandStart..bandStart+nb-1 (fewer if r has fewer), counted by their position in the
     * pixel when byOffset is set, else by band index.
     */
    static byte[] cellBytes(Raster r, int x0, int y0, int w, int h, int bandStart, int nb,
                            boolean byOffset) {
        SampleModel sm = r.getSampleModel();
        int[] order = bandOrder(sm, byOffset);
        nb = Math.max(0, Math.min(nb, order.length - bandStart));
        Rectangle bounds = r.getBounds();
        if (sm instanceof MultiPixelPackedSampleModel) {
            int bits = ((MultiPixelPackedSampleModel) sm).getPixelBitStride();
            byte[] out = new byte[(int) (((long) w * h * bits + 7) / 8)];
            long bit = 0;
            for (int y = y0; y < y0 + h; y++) {
                for (int x = x0; x < x0 + w; x++, bit += bits) {
                    int v = bounds.contains(x, y) ? r.getSample(x, y, 0) : 0;
                    int shift = 8 - bits - (int) (bit % 8);
                    out[(int) (bit / 8)] |= (byte) ((v & ((1 << bits) - 1)) << shift);
                }
            }
            return out;
        }
        int type = sm.getDataType();
        int size = DataBuffer.getDataTypeSize(type) / 8;
        byte[] out = new byte[w * h * nb * size];
        int pos = 0;
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                boolean inside = bounds.contains(x, y);
                for (int j = 0; j < nb; j++, pos += size) {
                    if (!inside) {
                        continue;
                    }
                    int b = order[bandStart + j];
                    long v;
                    if (type == DataBuffer.TYPE_FLOAT) {
                        v = Float.floatToIntBits(r.getSampleFloat(x, y, b));
                    } else if (type == DataBuffer.TYPE_DOUBLE) {
                        v = Double.doubleToLongBits(r.getSampleDouble(x, y, b));
                    } else {
                        v = r.getSample(x, y, b);
                    }
                    for (int k = 0; k < size; k++) {
                        out[pos + k] = (byte) (v >> (8 * (size - 1 - k)));
                    }
                }
            }
        }
        return out;
    }

    /** The raster's bands; in the order of their band offsets (position in the pixel) if byOffset. */
    private static int[] bandOrder(SampleModel sm, boolean byOffset) {
        int n = sm.getNumBands();
        int[] order = new int[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
        }
        if (byOffset && sm instanceof ComponentSampleModel) {
            int[] offsets = ((ComponentSampleModel) sm).getBandOffsets();
            for (int i = 1; i < n; i++) {
                for (int j = i; j > 0 && offsets[order[j]] < offsets[order[j - 1]]; j--) {
                    int t = order[j];
                    order[j] = order[j - 1];
                    order[j - 1] = t;
                }
            }
        }
        return order;
    }

    private static boolean isJPEG(byte[] b) {
        return b.length > 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8 && (b[2] & 0xFF) == 0xFF;
    }

    /** A JP2 file (signature box) or a bare JPEG 2000 codestream (SOC then SIZ marker). */
    private static boolean isJPEG2000(byte[] b) {
        if (b.length > 12 && b[0] == 0 && b[1] == 0 && b[2] == 0 && b[3] == 12
            && b[4] == 'j' && b[5] == 'P' && b[6] == ' ' && b[7] == ' ') {
            return true;
        }
        return b.length > 4 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0x4F
            && (b[2] & 0xFF) == 0xFF && (b[3] & 0xFF) == 0x51;
    }
}
