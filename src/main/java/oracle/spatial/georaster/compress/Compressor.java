package oracle.spatial.georaster.compress;

import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.nio.ByteBuffer;

import javax.media.jai.DataBufferDouble;
import javax.media.jai.DataBufferFloat;

import oracle.spatial.georaster.GeoRasterException;

/**
 * Helpers shared by the raw-stream image (compress.codec.BlobImage) and the adapter.
 *
 * <p>Cell depth codes, in the order of RasterInfo's cell depths: 1 = 1BIT, 2 = 2BIT, 3 = 4BIT,
 * 4 = 8BIT_U, 5 = 8BIT_S, 6 = 16BIT_U, 7 = 16BIT_S, 8 = 32BIT_U, 9 = 32BIT_S, 10 = 32BIT_REAL,
 * 11 = 64BIT_REAL.
 */
public class Compressor {

    private static final int[] BITS = {0, 1, 2, 4, 8, 8, 16, 16, 32, 32, 32, 64};

    /** Bits per cell of a cell depth code. */
    public static int getCellDepthVal(int cellDepthCode) throws GeoRasterException {
        if (cellDepthCode < 1 || cellDepthCode >= BITS.length) {
            throw new GeoRasterException("-13467; The celldepth \"" + cellDepthCode
                                         + "\" is not supported for this operation.");
        }
        return BITS[cellDepthCode];
    }

    /**
     * A DataBuffer holding the cells of data, read big-endian. Sub-byte and 8-bit cells keep the
     * bytes as they are; wider cells give width * height * bands elements.
     */
    public static DataBuffer buildDataBuffer(byte[] data, int width, int height, int cellDepthCode,
                                             int bands) {
        int n = width * height * bands;
        ByteBuffer in = ByteBuffer.wrap(data);
        switch (cellDepthCode) {
        case 1: case 2: case 3: case 4: case 5:
            return new DataBufferByte(data, data.length);
        case 6: case 7: {
            short[] s = new short[n];
            in.asShortBuffer().get(s);
            return cellDepthCode == 6 ? new DataBufferUShort(s, n) : new DataBufferShort(s, n);
        }
        case 8: case 9: {
            int[] a = new int[n];
            in.asIntBuffer().get(a);
            return new DataBufferInt(a, n);
        }
        case 10: {
            float[] f = new float[n];
            in.asFloatBuffer().get(f);
            return new DataBufferFloat(f, n);
        }
        case 11: {
            double[] d = new double[n];
            in.asDoubleBuffer().get(d);
            return new DataBufferDouble(d, n);
        }
        default:
            return null;
        }
    }

    /** A JPEG ImageReader of javax.imageio with its input set to iis. */
    public static javax.imageio.ImageReader getJPEGImageReader(javax.imageio.stream.ImageInputStream iis) {
        javax.imageio.ImageReader reader = javax.imageio.ImageIO.getImageReadersByFormatName("jpeg").next();
        reader.setInput(iis);
        return reader;
    }
}
