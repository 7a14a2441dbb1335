/* Stand-in for the database server (the real one cannot be had): the cell layout of GeoRaster
   data. Cells of one block or one result follow each other in the interleaving order (BSQ: band,
   row, column; BIL: row, band, column; BIP: row, column, band), each cellDepth bits wide with no
   padding at row ends; sub-byte cells are packed most significant bit first, wider ones are
   big-endian, 32BIT_REAL and 64BIT_REAL are IEEE floats. */
package standin.db.georaster;

import java.sql.SQLException;

final class Cells {
    private Cells() {
    }

    /** Bits of a cell depth; raises for an unknown or unsupported one. */
    static int bits(String cellDepth) throws SQLException {
        String d = cellDepth == null ? "" : cellDepth.trim().toUpperCase();
        switch (d) {
            case "1BIT":
                return 1;
            case "2BIT":
                return 2;
            case "4BIT":
                return 4;
            case "8BIT_U": case "8BIT_S":
                return 8;
            case "16BIT_U": case "16BIT_S":
                return 16;
            case "32BIT_U": case "32BIT_S": case "32BIT_REAL":
                return 32;
            case "64BIT_REAL":
                return 64;
            default:
                throw new SQLException("ORA-13464: cell depth " + cellDepth + " is not supported");
        }
    }

    /** Bytes holding n cells of the cell depth. */
    static int size(long n, int bits) {
        return (int) ((n * bits + 7) / 8);
    }

    /** Position of a cell in a layout of rows x cols x bands cells. */
    static long index(String interleaving, long row, long col, long band, long rows, long cols, long bands) {
        if ("BIP".equalsIgnoreCase(interleaving)) {
            return (row * cols + col) * bands + band;
        }
        if ("BIL".equalsIgnoreCase(interleaving)) {
            return (row * bands + band) * cols + col;
        }
        return (band * rows + row) * cols + col;
    }

    /** The value of cell number i (cellDepth upper case, bits its width). */
    static double get(byte[] data, long i, String cellDepth, int bits) {
        if (bits < 8) {
            long bit = i * bits;
            int b = data[(int) (bit / 8)] & 0xFF;
            int shift = 8 - bits - (int) (bit % 8);
            return (b >> shift) & ((1 << bits) - 1);
        }
        int n = bits / 8;
        int p = (int) (i * n);
        long v = 0;
        for (int k = 0; k < n; k++) {
            v = (v << 8) | (data[p + k] & 0xFF);
        }
        switch (cellDepth) {
            case "8BIT_S":
                return (byte) v;
            case "16BIT_S":
                return (short) v;
            case "32BIT_S":
                return (int) v;
            case "32BIT_REAL":
                return Float.intBitsToFloat((int) v);
            case "64BIT_REAL":
                return Double.longBitsToDouble(v);
            default:
                return v;
        }
    }

    /** Sets cell number i; integer depths round and clamp the value to their range. */
    static void put(byte[] data, long i, String cellDepth, int bits, double value) {
        String d = cellDepth;
        long v;
        if (d.equals("32BIT_REAL")) {
            v = Float.floatToIntBits((float) value) & 0xFFFFFFFFL;
        } else if (d.equals("64BIT_REAL")) {
            v = Double.doubleToLongBits(value);
        } else {
            double min = 0;
            double max = bits == 64 ? Long.MAX_VALUE : (1L << bits) - 1;
            if (d.endsWith("_S")) {
                min = -(1L << (bits - 1));
                max = (1L << (bits - 1)) - 1;
            }
            double r = Double.isNaN(value) ? 0 : Math.round(value);
            v = (long) Math.max(min, Math.min(max, r));
        }
        if (bits < 8) {
            long bit = i * bits;
            int shift = 8 - bits - (int) (bit % 8);
            int mask = ((1 << bits) - 1) << shift;
            int p = (int) (bit / 8);
            data[p] = (byte) ((data[p] & ~mask) | (((int) v << shift) & mask));
            return;
        }
        int n = bits / 8;
        int p = (int) (i * n);
        for (int k = n - 1; k >= 0; k--) {
            data[p + k] = (byte) v;
            v >>>= 8;
        }
    }
}
