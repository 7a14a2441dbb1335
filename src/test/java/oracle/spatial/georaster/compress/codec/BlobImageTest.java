/*
 * Tests BlobImageDecoder and BlobImage on raw cell streams, without a database. The Blob helper
 * fills each band with known bit patterns, packs them big-endian in BSQ, BIP or BIL order, and
 * builds the matching tile sample model and BlobDecodeParam. decode reads the bytes through
 * ByteSeekableStream, and check and checkTiles compare every decoded cell, clipped to the image,
 * with the pattern it was written from. The tests vary depth, interleaving and tile size, and
 * cover partial edge tiles, sub-byte rows, rectangle reads and rejected input.
 */
package oracle.spatial.georaster.compress.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.media.jai.codec.SeekableStream;

import java.awt.Rectangle;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/**
 * BlobImage over raw cell streams. Each test writes known cells into a stream in the given
 * interleaving and cell depth, decodes it and compares the tiles cell for cell.
 */
class BlobImageTest {

    // interleaving codes
    static final int BSQ = 1, BIP = 2, BIL = 3;
    // cell depth codes of Compressor.getCellDepthVal
    static final int D1 = 1, D2 = 2, D4 = 3, D8U = 4, D8S = 5, D16U = 6, D16S = 7,
                     D32U = 8, D32S = 9, D32R = 10, D64R = 11;
    /**
     * Bits per cell, indexed by depth code; index 0 is unused, so BITS[D16U] is BITS[6] = 16.
     */
    static final int[] BITS = {0, 1, 2, 4, 8, 8, 16, 16, 32, 32, 32, 64};

    /** A SeekableStream over a byte array. */
    static class ByteSeekableStream extends SeekableStream {
        final byte[] data;
        int pos;

        ByteSeekableStream(byte[] data) {
            this.data = data;
        }

        public int read() {
            // Bytes are returned as 0 to 255, and -1 once past the end.
            return pos < data.length ? data[pos++] & 0xff : -1;
        }

        public int read(byte[] b, int off, int len) {
            if (pos >= data.length) {
                return -1;
            }
            // Near the end fewer than len bytes are copied, and that count is returned.
            int n = Math.min(len, data.length - pos);
            System.arraycopy(data, pos, b, off, n);
            pos += n;
            return n;
        }

        public void seek(long p) {
            pos = (int) p;
        }

        public long getFilePointer() {
            return pos;
        }
    }

    /** A raw image: its cells as bit patterns [band][row][column] and its layout. */
    static class Blob {
        int w, h, bands, il, code, tw, th;
        long[][][] cells;

        Blob(int w, int h, int bands, int il, int code, int tw, int th) {
            this.w = w; this.h = h; this.bands = bands; this.il = il; this.code = code;
            this.tw = tw; this.th = th;
            int bits = BITS[code];
            cells = new long[bands][h][w];
            for (int b = 0; b < bands; b++) {
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        // Every band, row and column gives a different value: x = 2, y = 1, band 0
                        // gives 13.
                        long v = 1 + x + 10 * y + 100 * b;
                        if (code == D32R) {
                            // Subtracting 300 makes some floats negative, so the sign bit is
                            // exercised; the raw bits are masked to an unsigned 32-bit pattern.
                            v = Float.floatToRawIntBits(v + 0.25f - 300) & 0xffffffffL;
                        } else if (code == D64R) {
                            v = Double.doubleToRawLongBits(v + 0.125 - 300);
                        } else if (bits < 64) {
                            // spread the values over all bits, including the top (sign) bit
                            v = (v * 0x9E3779B97F4A7C15L >>> (64 - bits));
                        }
                        cells[b][y][x] = v;
                    }
                }
            }
        }

        /** The stream: cells in interleaving order, big-endian, packed with no row padding. */
        byte[] stream() {
            int bits = BITS[code];
            long[] order = new long[w * h * bands];
            int i = 0;
            if (il == BSQ) {
                for (int b = 0; b < bands; b++)
                    for (int y = 0; y < h; y++)
                        for (int x = 0; x < w; x++) order[i++] = cells[b][y][x];
            } else if (il == BIP) {
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++)
                        for (int b = 0; b < bands; b++) order[i++] = cells[b][y][x];
            } else {
                for (int y = 0; y < h; y++)
                    for (int b = 0; b < bands; b++)
                        for (int x = 0; x < w; x++) order[i++] = cells[b][y][x];
            }
            // Cells are packed across rows and bands with no padding, rounded up to whole bytes at
            // the end: two 4-bit cells 0xA and 0x5 make one byte 0xA5.
            byte[] out = new byte[(order.length * bits + 7) / 8];
            long bit = 0;
            for (long v : order) {
                for (int k = bits - 1; k >= 0; k--, bit++) {
                    if (((v >>> k) & 1) != 0) {
                        out[(int) (bit / 8)] |= (byte) (0x80 >>> (bit % 8));
                    }
                }
            }
            return out;
        }

        /** The sample model of one tile. */
        SampleModel sampleModel() {
            int bits = BITS[code];
            if (bits < 8) {
                // Depths under 8 bits use one band packed into bytes, which is why the sub-byte
                // tests have a single band.
                return new MultiPixelPackedSampleModel(DataBuffer.TYPE_BYTE, tw, th, bits);
            }
            // Both 8-bit depths map to TYPE_BYTE and both 32-bit integer depths to TYPE_INT;
            // cellOf masks samples so the signs do not matter.
            int type = code <= D8S ? DataBuffer.TYPE_BYTE : code == D16U ? DataBuffer.TYPE_USHORT
                     : code == D16S ? DataBuffer.TYPE_SHORT : code <= D32S ? DataBuffer.TYPE_INT
                     : code == D32R ? DataBuffer.TYPE_FLOAT : DataBuffer.TYPE_DOUBLE;
            int[] offsets = new int[bands];
            for (int b = 0; b < bands; b++) {
                // In a tile, BIP bands are adjacent, BIL bands are whole rows apart and BSQ bands
                // whole planes apart; with 2 x 2 tiles BSQ gives offsets 0, 4, 8.
                offsets[b] = il == BIP ? b : il == BIL ? b * tw : b * tw * th;
            }
            if (il == BIP) {
                return new PixelInterleavedSampleModel(type, tw, th, bands, tw * bands, offsets);
            }
            // BSQ and BIL step one element per pixel; a BIL scanline spans all bands' rows, tw *
            // bands elements.
            return new ComponentSampleModel(type, tw, th, 1, il == BIL ? tw * bands : tw, offsets);
        }

        RenderedImage decode() throws IOException {
            BlobDecodeParam param = new BlobDecodeParam(w, h, sampleModel(), null, tw, th, bands,
                                                        il, code);
            return new BlobImageDecoder(new ByteSeekableStream(stream()), param)
                .decodeAsRenderedImage(0);
        }

        /** The bit pattern of a cell of a raster, as written. */
        long cellOf(Raster r, int x, int y, int b) {
            int bits = BITS[code];
            if (code == D32R) {
                // Floats are compared by raw bits so each written pattern must come back exactly,
                // not just an equal value.
                return Float.floatToRawIntBits(r.getSampleFloat(x, y, b)) & 0xffffffffL;
            } else if (code == D64R) {
                return Double.doubleToRawLongBits(r.getSampleDouble(x, y, b));
            }
            // Masking to the depth undoes sign extension: an 8BIT_S pattern 0xF0 read as -16
            // becomes 240 again.
            return r.getSample(x, y, b) & ((1L << bits) - 1);
        }

        /** Compares the cells of r inside the image with the written cells. */
        void check(Raster r) {
            // Edge tiles reach past the image, so only the cells inside it are compared.
            int x1 = Math.min(r.getMinX() + r.getWidth(), w);
            int y1 = Math.min(r.getMinY() + r.getHeight(), h);
            for (int b = 0; b < bands; b++)
                for (int y = r.getMinY(); y < y1; y++)
                    for (int x = r.getMinX(); x < x1; x++)
                        assertEquals(cells[b][y][x], cellOf(r, x, y, b),
                                     "band " + b + " row " + y + " column " + x);
        }

        /** Checks every tile of the decoded image and returns the image. */
        RenderedImage checkTiles() throws IOException {
            RenderedImage img = decode();
            // Tile counts round up: 5 columns in tiles of 2 give 3 tile columns.
            assertEquals((w + tw - 1) / tw, img.getNumXTiles());
            assertEquals((h + th - 1) / th, img.getNumYTiles());
            for (int ty = 0; ty < img.getNumYTiles(); ty++) {
                for (int tx = 0; tx < img.getNumXTiles(); tx++) {
                    Raster t = img.getTile(tx, ty);
                    // Each tile must start at its grid position, tx * tw and ty * th.
                    assertEquals(tx * tw, t.getMinX());
                    assertEquals(ty * th, t.getMinY());
                    check(t);
                }
            }
            return img;
        }
    }

    @Test
    void bip8BitRgbStream() throws IOException {
        new Blob(4, 4, 3, BIP, D8U, 2, 2).checkTiles();
    }

    @Test
    void bsq16BitStream() throws IOException {
        new Blob(4, 4, 2, BSQ, D16U, 2, 2).checkTiles();
    }

    @Test
    void bil32BitStream() throws IOException {
        new Blob(4, 4, 3, BIL, D32U, 2, 2).checkTiles();
    }

    @Test
    void oneBitStream() throws IOException {
        // A 16-cell row of 1-bit cells makes two 8-cell tiles of one byte per row.
        new Blob(16, 4, 1, BSQ, D1, 8, 4).checkTiles();
    }

    @Test
    void fourBitStream() throws IOException {
        new Blob(4, 4, 1, BSQ, D4, 2, 2).checkTiles();
    }

    @Test
    void everyCellDepthReadsBack() throws IOException {
        for (int code : new int[] {D2, D8S, D16S, D32S, D32R, D64R}) {
            new Blob(4, 2, 1, BIP, code, 4, 2).checkTiles();
        }
    }

    @Test
    void edgeTilesAreFullSizeWithZerosOutside() throws IOException {
        for (int il : new int[] {BSQ, BIP, BIL}) {
            // A 5 x 3 image in 2 x 2 tiles gives 3 x 2 tiles; the corner tile (2, 1) covers
            // columns 4 to 5 and rows 2 to 3, of which only (4, 2) is inside.
            Blob blob = new Blob(5, 3, 2, il, D16U, 2, 2);
            RenderedImage img = blob.checkTiles();
            Raster corner = img.getTile(2, 1);
            assertEquals(2, corner.getWidth());
            assertEquals(2, corner.getHeight());
            for (int b = 0; b < 2; b++) {
                assertEquals(0, corner.getSample(5, 2, b));
                assertEquals(0, corner.getSample(4, 3, b));
                assertEquals(0, corner.getSample(5, 3, b));
            }
        }
    }

    @Test
    void subByteRowsNotOnByteBoundaries() throws IOException {
        // 1 and 2 bits: rows of 12 and 5 cells start inside a byte; 4 bits: an edge tile row is
        // shorter in bytes than a full tile row; the last tile column and row are partial
        new Blob(12, 3, 1, BSQ, D1, 8, 2).checkTiles();
        new Blob(5, 5, 1, BSQ, D2, 4, 3).checkTiles();
        new Blob(6, 3, 1, BSQ, D4, 4, 2).checkTiles();
    }

    @Test
    void rectanglesAndWholeImage() throws IOException {
        // Standard output is redirected only around the getData calls and restored in finally; the
        // last assertion requires that they printed nothing.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        for (Blob blob : new Blob[] {new Blob(5, 3, 3, BIL, D8U, 2, 2),
                                     new Blob(12, 3, 1, BSQ, D1, 8, 2)}) {
            BlobImage img = (BlobImage) blob.decode();
            System.setOut(new PrintStream(printed));
            try {
                blob.check(img.getData());                              // several tiles
                blob.check(img.getData(new Rectangle(1, 0, 1, 2)));     // inside one tile
            } finally {
                System.setOut(out);
            }
            blob.check(img.copyData(null));
            // For the 5-wide image the edge rectangle is 2 columns wide; the second rectangle is 5
            // or 8 columns of row 0.
            for (Rectangle rect : new Rectangle[] {new Rectangle(3, 1, blob.w - 3, 2), // at the edge
                                                   new Rectangle(0, 0, Math.min(8, blob.w), 1)}) {
                Raster r = img.getTile(rect);
                // getTile with a rectangle must return exactly that area, not the tiles around it.
                assertEquals(rect, r.getBounds());
                blob.check(r);
            }
        }
        assertEquals("", printed.toString());
    }

    @Test
    void rejectsUnknownDepthAndTilesOutsideTheGrid() throws IOException {
        Blob blob = new Blob(4, 4, 1, BSQ, D8U, 2, 2);
        RenderedImage img = blob.decode();
        // A 4 x 4 image in 2 x 2 tiles has tile columns 0 and 1 only.
        assertThrows(IllegalArgumentException.class, () -> img.getTile(2, 0));
        // Code 12 is past the last index of BITS, so BlobImage refuses it.
        BlobDecodeParam param = new BlobDecodeParam(4, 4, blob.sampleModel(), null, 2, 2, 1,
                                                    BSQ, 12);
        assertThrows(IllegalArgumentException.class,
                     () -> new BlobImage(new ByteSeekableStream(blob.stream()), param));
    }
}
