/* Stand-in for the database server (the real one cannot be had): compression of GeoRaster cell
   data, for stored blocks and for results. DEFLATE is a zlib stream of the cells; JPEG-F is a
   whole JPEG file and JPEG-B an abbreviated JPEG stream without tables, decoded with the
   chrominance tables scaled by the quality (the tables image/GeoRasterImage supplies); both hold
   8-bit cells of one or three bands, image band b being cell band b. Stored blocks may also be
   JPEG 2000 (read through compress.jp2.JP2Compressor) and are recognised by their signature. */
package standin.db.georaster;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.jpeg.JPEGHuffmanTable;
import javax.imageio.plugins.jpeg.JPEGImageReadParam;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.plugins.jpeg.JPEGQTable;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import oracle.spatial.georaster.compress.jp2.JP2Compressor;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Converts raster cell bytes to and from stored form through a Layout, which fixes the cell count,
 * width and position of each cell. decode checks the data's signature for JPEG and then JPEG 2000
 * before it looks at the named compression, so JPEG or JPEG 2000 data is decoded whatever
 * compression is named. Image pixels are copied into cells with fromImage. The result is then
 * zero-padded or cut to the Layout size. encode goes the other way: DEFLATE output is read back by
 * inflate, and JPEG-B writes out the same scaled table that readJPEG supplies when decoding.
 */
final class Codec {
    private static final String JPEG_METADATA = "javax_imageio_jpeg_image_1.0";

    private Codec() {
    }

    /** Layout of a piece of cell data: rows x cols x bands cells. */
    static final class Layout {
        final int rows;
        final int cols;
        final int bands;
        final String cellDepth;
        final int bits;
        final String interleaving;

        Layout(long rows, long cols, long bands, String cellDepth, String interleaving) throws SQLException {
            this.rows = (int) rows;
            this.cols = (int) cols;
            this.bands = (int) bands;
            this.cellDepth = cellDepth.trim().toUpperCase();
            this.bits = Cells.bits(cellDepth);
            this.interleaving = interleaving == null ? "BSQ" : interleaving.trim().toUpperCase();
        }

        int size() {
            return Cells.size((long) rows * cols * bands, bits);
        }

        long index(long row, long col, long band) {
            return Cells.index(interleaving, row, col, band, rows, cols, bands);
        }
    }

    /** The cells of compressed (or plain) data, exactly l.size() bytes (missing cells are 0). */
    static byte[] decode(byte[] data, Layout l, String compression, int quality) throws SQLException {
        if (data == null) {
            return null;
        }
        String c = compression == null ? "NONE" : compression.trim().toUpperCase();
        byte[] cells;
        try {
            if (isJPEG(data)) {
                cells = fromImage(readJPEG(data, l.bands, quality), l);
            } else if (isJPEG2000(data)) {
                ImageReader r = new JP2Compressor().getImageReader(null);
                try {
                    r.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(data)));
                    cells = fromImage(r.read(0).getRaster(), l);
                } finally {
                    r.dispose();
                }
            } else if (c.equals("DEFLATE") && data.length > 1) {
                cells = inflate(data);
            } else {
                cells = data;
            }
        } catch (IOException | DataFormatException | RuntimeException e) {
            throw new SQLException("ORA-13462: cannot decode a raster block (" + c + "): " + e, e);
        }
        return cells.length == l.size() ? cells : java.util.Arrays.copyOf(cells, l.size());
    }

    /** The cells compressed as asked: NONE, DEFLATE, JPEG-B or JPEG-F. */
    static byte[] encode(byte[] cells, Layout l, String compression, int quality) throws SQLException {
        String c = compression == null ? "NONE" : compression.trim().toUpperCase();
        switch (c) {
            case "NONE":
                return cells;
            case "DEFLATE":
                return deflate(cells);
            case "JPEG-B":
            case "JPEG-F":
                if (l.bits != 8 || (l.bands != 1 && l.bands != 3)) {
                    throw new SQLException("ORA-13464: " + c + " compression needs 8-bit cells of 1 or 3 bands, not "
                        + l.bands + " bands of " + l.cellDepth);
                }
                try {
                    return writeJPEG(toImage(cells, l), quality, c.equals("JPEG-B"));
                } catch (IOException e) {
                    throw new SQLException("ORA-13464: JPEG compression failed: " + e, e);
                }
            default:
                throw new SQLException("ORA-13464: compression " + compression + " is not supported here");
        }
    }

    static byte[] deflate(byte[] data) {
        Deflater d = new Deflater();
        d.setInput(data);
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!d.finished()) {
            out.write(buf, 0, d.deflate(buf));
        }
        d.end();
        return out.toByteArray();
    }

    static byte[] inflate(byte[] data) throws DataFormatException {
        Inflater i = new Inflater();
        i.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!i.finished()) {
            int n = i.inflate(buf);
            if (n == 0 && (i.needsInput() || i.needsDictionary())) {
                break;
            }
            out.write(buf, 0, n);
        }
        i.end();
        return out.toByteArray();
    }

    private static boolean isJPEG(byte[] b) {
        return b.length > 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8 && (b[2] & 0xFF) == 0xFF;
    }

    /** A JP2 file (signature box) or a bare JPEG 2000 codestream (SOC then SIZ marker). */
    private static boolean isJPEG2000(byte[] b) {
        if (b.length > 12 && b[0] == 0 && b[1] == 0 && b[2] == 0 && b[3] == 12 && b[4] == 'j' && b[5] == 'P') {
            return true;
        }
        return b.length > 4 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0x4F && (b[2] & 0xFF) == 0xFF
            && (b[3] & 0xFF) == 0x51;
    }

    private static Raster readJPEG(byte[] data, int bands, int quality) throws IOException {
        ImageReader r = ImageIO.getImageReadersByFormatName("jpeg").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
            r.setInput(in, true);
            JPEGImageReadParam p = (JPEGImageReadParam) r.getDefaultReadParam();
            // tables for an abbreviated (JPEG-B) stream; a stream with its own tables uses those
            int n = Math.max(1, Math.min(bands, 4));
            JPEGQTable[] q = new JPEGQTable[n];
            JPEGHuffmanTable[] dc = new JPEGHuffmanTable[n];
            JPEGHuffmanTable[] ac = new JPEGHuffmanTable[n];
            for (int i = 0; i < n; i++) {
                q[i] = JPEGQTable.K2Chrominance.getScaledInstance(quality / 100f, true);
                dc[i] = JPEGHuffmanTable.StdDCChrominance;
                ac[i] = JPEGHuffmanTable.StdACChrominance;
            }
            p.setDecodeTables(q, dc, ac);
            return r.read(0, p).getRaster();
        } finally {
            r.dispose();
        }
    }

    private static byte[] fromImage(Raster r, Layout l) {
        byte[] cells = new byte[l.size()];
        int w = Math.min(r.getWidth(), l.cols);
        int h = Math.min(r.getHeight(), l.rows);
        int nb = Math.min(r.getNumBands(), l.bands);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                for (int b = 0; b < nb; b++) {
                    Cells.put(cells, l.index(y, x, b), l.cellDepth, l.bits,
                        r.getSampleDouble(r.getMinX() + x, r.getMinY() + y, b));
                }
            }
        }
        return cells;
    }

    private static BufferedImage toImage(byte[] cells, Layout l) {
        BufferedImage img = new BufferedImage(l.cols, l.rows,
            l.bands == 1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_3BYTE_BGR);
        WritableRaster r = img.getRaster();
        for (int y = 0; y < l.rows; y++) {
            for (int x = 0; x < l.cols; x++) {
                for (int b = 0; b < l.bands; b++) {
                    r.setSample(x, y, b, (int) Cells.get(cells, l.index(y, x, b), l.cellDepth, l.bits) & 0xFF);
                }
            }
        }
        return img;
    }

    /** A JPEG stream; abbreviated: no tables in it, every component on table 0 (see the header). */
    private static byte[] writeJPEG(BufferedImage img, int quality, boolean abbreviated) throws IOException {
        ImageWriter w = ImageIO.getImageWritersByFormatName("jpeg").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            w.setOutput(out);
            JPEGImageWriteParam p = (JPEGImageWriteParam) w.getDefaultWriteParam();
            IIOMetadata md = null;
            if (abbreviated) {
                p.setEncodeTables(new JPEGQTable[] {JPEGQTable.K2Chrominance.getScaledInstance(quality / 100f, true)},
                    new JPEGHuffmanTable[] {JPEGHuffmanTable.StdDCChrominance},
                    new JPEGHuffmanTable[] {JPEGHuffmanTable.StdACChrominance});
                md = w.getDefaultImageMetadata(new ImageTypeSpecifier(img), p);
                Element root = (Element) md.getAsTree(JPEG_METADATA);
                Node seq = root.getElementsByTagName("markerSequence").item(0);
                List<Node> tables = new ArrayList<>();
                for (Node n = seq.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n.getNodeName().equals("dqt") || n.getNodeName().equals("dht")) {
                        tables.add(n);
                    }
                }
                for (Node n : tables) {
                    seq.removeChild(n);
                }
                NodeList comps = root.getElementsByTagName("componentSpec");
                for (int i = 0; i < comps.getLength(); i++) {
                    ((Element) comps.item(i)).setAttribute("QtableSelector", "0");
                }
                NodeList scans = root.getElementsByTagName("scanComponentSpec");
                for (int i = 0; i < scans.getLength(); i++) {
                    ((Element) scans.item(i)).setAttribute("dcHuffTable", "0");
                    ((Element) scans.item(i)).setAttribute("acHuffTable", "0");
                }
                md.setFromTree(JPEG_METADATA, root);
            } else {
                p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                p.setCompressionQuality(Math.max(0, Math.min(100, quality)) / 100f);
            }
            w.write(null, new IIOImage(img, null, md), p);
        } finally {
            w.dispose();
        }
        return bytes.toByteArray();
    }
}
