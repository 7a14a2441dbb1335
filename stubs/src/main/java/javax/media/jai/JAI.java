/* Stand-in for the imaging API's JAI class (the real library cannot be had): the static entry
 * point that runs an operation by name, and the image-layout rendering hint. Each operation is
 * computed at once over the whole image; the result is a RenderedOp holding its pixels. */
package javax.media.jai;

import com.sun.media.jai.codec.SeekableStream;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.Locale;
import javax.media.jai.operator.CompositeDescriptor;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import org.w3c.dom.Node;

public final class JAI {

    /** Hint whose value is an ImageLayout. */
    public static final RenderingHints.Key KEY_IMAGE_LAYOUT = new LayoutKey();

    private static final JAI DEFAULT_INSTANCE = new JAI();

    /** The native metadata tree of javax.imageio's TIFF reader. */
    private static final String TIFF_METADATA = "javax_imageio_tiff_image_1.0";

    /** Bins of "histogram": 256 bins of width 1 over [0, 256). */
    private static final int HISTOGRAM_BINS = 256;

    private JAI() {
    }

    public static JAI getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static RenderedOp create(String opName, ParameterBlock args) {
        return create(opName, args, null);
    }

    /** One source and one parameter. */
    public static RenderedOp create(String opName, RenderedImage source, Object param) {
        ParameterBlock pb = new ParameterBlock();
        pb.addSource(source);
        pb.add(param);
        return create(opName, pb, null);
    }

    /**
     * Runs the named operation (the name is case-insensitive); hints may be null. The only hint
     * read is KEY_IMAGE_LAYOUT, by "format" (tile size) and "bandcombine" (sample model).
     */
    public static RenderedOp create(String opName, ParameterBlock args, RenderingHints hints) {
        String name = opName.toLowerCase(Locale.ROOT);
        ImageLayout layout = hints == null ? null : (ImageLayout) hints.get(KEY_IMAGE_LAYOUT);
        switch (name) {
            case "stream":
                return stream((SeekableStream) args.getObjectParameter(0));
            case "format":
                return format(args.getRenderedSource(0), args.getIntParameter(0), layout);
            case "bandcombine":
                return bandCombine(args.getRenderedSource(0), (double[][]) args.getObjectParameter(0), layout);
            case "composite":
                return composite(args);
            case "extrema":
                return extrema(args.getRenderedSource(0), period(args, 1), period(args, 2));
            case "rescale":
                return rescale(args.getRenderedSource(0), args.getObjectParameter(0), args.getObjectParameter(1));
            case "histogram":
                return histogram(args.getRenderedSource(0), period(args, 1), period(args, 2));
            case "matchcdf":
                return matchCdf(args.getRenderedSource(0), (float[][]) args.getObjectParameter(0));
            case "piecewise":
                return piecewise(args.getRenderedSource(0), (float[][][]) args.getObjectParameter(0));
            case "lookup":
                return lookup(args.getRenderedSource(0), (LookupTableJAI) args.getObjectParameter(0));
            case "threshold":
                return threshold(args.getRenderedSource(0), (double[]) args.getObjectParameter(0),
                        (double[]) args.getObjectParameter(1), (double[]) args.getObjectParameter(2));
            default:
                throw new IllegalArgumentException("Operation not supported: " + opName);
        }
    }

    /**
     * Decodes the image file read from the stream (any format javax.imageio reads: TIFF, PNG,
     * JPEG, BMP, GIF) with the sample and color model the reader gives. The tiles are the file's:
     * TileWidth x TileLength for a tiled TIFF, image width x RowsPerStrip for a striped TIFF, the
     * whole image for any other file. The stream is read from its current position and left open.
     */
    private static RenderedOp stream(SeekableStream in) {
        try {
            ImageInputStream iis = ImageIO.createImageInputStream(in);
            if (iis == null) {
                throw new IOException("The stream cannot be read as an image");
            }
            try {
                Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
                if (!readers.hasNext()) {
                    throw new IOException("No image reader knows the format of the stream");
                }
                ImageReader reader = readers.next();
                try {
                    reader.setInput(iis, true, false);
                    BufferedImage bi = reader.read(0);
                    int tileWidth = bi.getWidth();
                    int tileHeight = bi.getHeight();
                    IIOMetadata md = reader.getImageMetadata(0);
                    if (md != null && TIFF_METADATA.equals(md.getNativeMetadataFormatName())) {
                        Node root = md.getAsTree(TIFF_METADATA);
                        long tw = tiffField(root, 322);
                        long tl = tiffField(root, 323);
                        long rows = tiffField(root, 278);
                        if (tw > 0 && tl > 0) {
                            tileWidth = (int) tw;
                            tileHeight = (int) tl;
                        } else if (rows > 0 && rows < tileHeight) {
                            tileHeight = (int) rows;
                        }
                    }
                    return new RenderedOp("stream", bi.getRaster(), bi.getColorModel(), 0, 0,
                            tileWidth, tileHeight);
                } finally {
                    reader.dispose();
                }
            } finally {
                iis.close();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The first value of TIFF field `number` in the native TIFF metadata tree, or -1. */
    private static long tiffField(Node root, int number) {
        for (Node ifd = root.getFirstChild(); ifd != null; ifd = ifd.getNextSibling()) {
            if (!"TIFFIFD".equals(ifd.getNodeName())) {
                continue;
            }
            for (Node field = ifd.getFirstChild(); field != null; field = field.getNextSibling()) {
                if (!"TIFFField".equals(field.getNodeName())
                        || !String.valueOf(number).equals(attribute(field, "number"))) {
                    continue;
                }
                Node values = field.getFirstChild();
                Node value = values == null ? null : values.getFirstChild();
                String text = value == null ? null : attribute(value, "value");
                return text == null ? -1 : Long.parseLong(text.trim());
            }
        }
        return -1;
    }

    private static String attribute(Node node, String name) {
        Node a = node.getAttributes() == null ? null : node.getAttributes().getNamedItem(name);
        return a == null ? null : a.getNodeValue();
    }

    /**
     * Casts the samples to dataType: integral types round to nearest and clamp to the type's range.
     * An ImageLayout gives the tile size (and the sample model, used when it has this data type and
     * band count); without one the source's tiles are kept.
     */
    private static RenderedOp format(RenderedImage src, int dataType, ImageLayout layout) {
        Raster in = src.getData();
        int bands = in.getNumBands();
        SampleModel sm = null;
        if (layout != null && layout.getSampleModel() != null
                && layout.getSampleModel().getDataType() == dataType
                && layout.getSampleModel().getNumBands() == bands) {
            sm = layout.getSampleModel();
        } else if (in.getSampleModel().getDataType() == dataType) {
            sm = in.getSampleModel();
        } else {
            sm = interleaved(dataType, in.getWidth(), in.getHeight(), bands);
        }
        WritableRaster out = createRaster(sm, in);
        for (int b = 0; b < bands; b++) {
            double[] range = range(out.getSampleModel(), b);
            mapBand(in, b, out, b, v -> convert(v, range));
        }
        int tw = layout != null && layout.getTileWidth() > 0 ? layout.getTileWidth() : src.getTileWidth();
        int th = layout != null && layout.getTileHeight() > 0 ? layout.getTileHeight() : src.getTileHeight();
        return new RenderedOp("format", out, colorModel(src.getColorModel(), out.getSampleModel()),
                src.getTileGridXOffset(), src.getTileGridYOffset(), tw, th);
    }

    /**
     * Output band i = sum over k of matrix[i][k] * source band k, plus matrix[i][sourceBands] when
     * the row has that extra constant column; the source data type is kept (rounded and clamped).
     * The ImageLayout's sample model is used when it has the same data type and the output's band
     * count, otherwise a pixel-interleaved one.
     */
    private static RenderedOp bandCombine(RenderedImage src, double[][] matrix, ImageLayout layout) {
        Raster in = src.getData();
        int srcBands = in.getNumBands();
        int bands = matrix.length;
        int dataType = in.getSampleModel().getDataType();
        SampleModel sm;
        if (layout != null && layout.getSampleModel() != null
                && layout.getSampleModel().getDataType() == dataType
                && layout.getSampleModel().getNumBands() == bands) {
            sm = layout.getSampleModel();
        } else if (bands == srcBands && in.getSampleModel() instanceof ComponentSampleModel) {
            sm = in.getSampleModel();
        } else {
            sm = interleaved(dataType, in.getWidth(), in.getHeight(), bands);
        }
        WritableRaster out = createRaster(sm, in);
        int w = in.getWidth();
        double[][] rows = new double[srcBands][w];
        double[] row = new double[w];
        for (int y = in.getMinY(); y < in.getMinY() + in.getHeight(); y++) {
            for (int k = 0; k < srcBands; k++) {
                in.getSamples(in.getMinX(), y, w, 1, k, rows[k]);
            }
            for (int i = 0; i < bands; i++) {
                double[] range = range(out.getSampleModel(), i);
                for (int x = 0; x < w; x++) {
                    double v = matrix[i].length > srcBands ? matrix[i][srcBands] : 0;
                    for (int k = 0; k < srcBands; k++) {
                        v += matrix[i][k] * rows[k][x];
                    }
                    row[x] = convert(v, range);
                }
                out.setSamples(in.getMinX(), y, w, 1, i, row);
            }
        }
        return new RenderedOp("bandcombine", out, colorModel(src.getColorModel(), out.getSampleModel()),
                src.getTileGridXOffset(), src.getTileGridYOffset(), src.getTileWidth(), src.getTileHeight());
    }

    /**
     * Sources: the image twice; parameters: its alpha twice, alpha premultiplied (false), and the
     * alpha position (DESTINATION_ALPHA_LAST). Only that form is done, which gives the image's bands
     * unchanged with the alpha appended as the last band. The alpha of a pixel is the gray level the
     * mask's IndexColorModel maps the mask value to (times the palette entry's own alpha); a mask
     * without an IndexColorModel gives its value scaled from its bit depth to 0..255 (so a 1-bit mask
     * gives 0 or 255). Pixels the mask does not cover are opaque. An indexed source is first turned
     * into RGB through its palette. Alpha is scaled to the output type: 255 is opaque for bytes,
     * 65535 for unsigned shorts, 1.0 for float and double.
     */
    private static RenderedOp composite(ParameterBlock args) {
        RenderedImage src = args.getRenderedSource(0);
        Object alpha1 = args.getObjectParameter(0);
        if (args.getSource(1) != src || args.getObjectParameter(1) != alpha1
                || Boolean.TRUE.equals(args.getObjectParameter(2))
                || !CompositeDescriptor.DESTINATION_ALPHA_LAST.equals(args.getObjectParameter(3))) {
            throw new IllegalArgumentException("composite: only the same image twice with the same alpha"
                    + " twice, not premultiplied, alpha last, is supported");
        }
        RenderedImage mask = (RenderedImage) alpha1;
        Raster in = src.getData();
        ColorModel cm = src.getColorModel();
        int w = in.getWidth();
        int h = in.getHeight();
        int x0 = in.getMinX();
        int y0 = in.getMinY();

        int colorBands;
        int dataType;
        if (cm instanceof IndexColorModel) {
            colorBands = 3;
            dataType = DataBuffer.TYPE_BYTE;
        } else {
            colorBands = in.getNumBands();
            dataType = in.getSampleModel() instanceof ComponentSampleModel
                    ? in.getSampleModel().getDataType() : DataBuffer.TYPE_BYTE;
        }
        SampleModel sm = interleaved(dataType, w, h, colorBands + 1);
        WritableRaster out = Raster.createWritableRaster(sm, new Point(x0, y0));
        if (cm instanceof IndexColorModel) {
            IndexColorModel icm = (IndexColorModel) cm;
            int[] idx = new int[w];
            int[][] rgb = new int[3][w];
            for (int y = y0; y < y0 + h; y++) {
                in.getSamples(x0, y, w, 1, 0, idx);
                for (int x = 0; x < w; x++) {
                    rgb[0][x] = icm.getRed(idx[x]);
                    rgb[1][x] = icm.getGreen(idx[x]);
                    rgb[2][x] = icm.getBlue(idx[x]);
                }
                for (int b = 0; b < 3; b++) {
                    out.setSamples(x0, y, w, 1, b, rgb[b]);
                }
            }
        } else {
            for (int b = 0; b < colorBands; b++) {
                double[] range = range(sm, b);
                mapBand(in, b, out, b, v -> convert(v, range));
            }
        }

        Raster m = mask.getData();
        ColorModel mcm = mask.getColorModel();
        int bits = m.getSampleModel().getSampleSize(0);
        double[] row = new double[w];
        for (int y = y0; y < y0 + h; y++) {
            int my = y - y0 + m.getMinY();
            for (int x = 0; x < w; x++) {
                int mx = x + m.getMinX();
                int a = 255;
                if (mx < m.getMinX() + m.getWidth() && my < m.getMinY() + m.getHeight()) {
                    int s = m.getSample(mx, my, 0);
                    if (mcm instanceof IndexColorModel) {
                        IndexColorModel icm = (IndexColorModel) mcm;
                        int gray = (icm.getRed(s) + icm.getGreen(s) + icm.getBlue(s) + 1) / 3;
                        a = (gray * icm.getAlpha(s) + 127) / 255;
                    } else {
                        long v = Math.round(s * 255.0 / ((1L << bits) - 1));
                        a = (int) Math.min(255, Math.max(0, v));
                    }
                }
                row[x] = alphaValue(a, dataType);
            }
            out.setSamples(x0, y, w, 1, colorBands, row);
        }
        return new RenderedOp("composite", out, PlanarImage.createDefaultColorModel(sm),
                src.getTileGridXOffset(), src.getTileGridYOffset(), src.getTileWidth(), src.getTileHeight());
    }

    /** Alpha a (0..255) in the scale of dataType: 255 is the type's full scale, 1.0 for floats. */
    private static double alphaValue(int a, int dataType) {
        switch (dataType) {
            case DataBuffer.TYPE_BYTE:
                return a;
            case DataBuffer.TYPE_USHORT:
                return a * 257;
            case DataBuffer.TYPE_SHORT:
                return Math.round(a * 32767 / 255.0);
            case DataBuffer.TYPE_INT:
                return (int) (a * 0x01010101L);
            default:
                return a / 255.0;
        }
    }

    /**
     * The source unchanged, with the property "extrema": a double[2][bands] holding the per-band
     * minimum ([0]) and maximum ([1]) over the pixels sampled every xPeriod / yPeriod.
     */
    private static RenderedOp extrema(RenderedImage src, int xPeriod, int yPeriod) {
        Raster in = src.getData();
        int bands = in.getNumBands();
        double[][] ext = new double[2][bands];
        double[] row = new double[in.getWidth()];
        for (int b = 0; b < bands; b++) {
            double min = Double.POSITIVE_INFINITY;
            double max = Double.NEGATIVE_INFINITY;
            for (int y = 0; y < in.getHeight(); y += yPeriod) {
                in.getSamples(in.getMinX(), in.getMinY() + y, in.getWidth(), 1, b, row);
                for (int x = 0; x < row.length; x += xPeriod) {
                    min = Math.min(min, row[x]);
                    max = Math.max(max, row[x]);
                }
            }
            ext[0][b] = min;
            ext[1][b] = max;
        }
        RenderedOp op = copy("extrema", src, in);
        op.setProperty("extrema", ext);
        return op;
    }

    /**
     * v * constant + offset per band; constants and offsets are a double[] (one per band, or one
     * for all) or a single Number. The data type is kept (integral types rounded and clamped).
     */
    private static RenderedOp rescale(RenderedImage src, Object constants, Object offsets) {
        Raster in = src.getData();
        WritableRaster out = in.createCompatibleWritableRaster();
        for (int b = 0; b < in.getNumBands(); b++) {
            double c = perBand(constants, b);
            double o = perBand(offsets, b);
            double[] range = range(out.getSampleModel(), b);
            mapBand(in, b, out, b, v -> convert(v * c + o, range));
        }
        return result("rescale", src, out);
    }

    /**
     * The source unchanged, with the property "histogram": an int[bands][256] counting the samples
     * of each band in bins of width 1 over [0, 256) (samples outside are not counted). Only
     * "matchcdf" reads it.
     */
    private static RenderedOp histogram(RenderedImage src, int xPeriod, int yPeriod) {
        Raster in = src.getData();
        RenderedOp op = copy("histogram", src, in);
        op.setProperty("histogram", countBins(in, xPeriod, yPeriod));
        return op;
    }

    private static int[][] countBins(Raster in, int xPeriod, int yPeriod) {
        int[][] bins = new int[in.getNumBands()][HISTOGRAM_BINS];
        double[] row = new double[in.getWidth()];
        for (int b = 0; b < bins.length; b++) {
            for (int y = 0; y < in.getHeight(); y += yPeriod) {
                in.getSamples(in.getMinX(), in.getMinY() + y, in.getWidth(), 1, b, row);
                for (int x = 0; x < row.length; x += xPeriod) {
                    double v = row[x];
                    if (v >= 0 && v < HISTOGRAM_BINS) {
                        bins[b][(int) v]++;
                    }
                }
            }
        }
        return bins;
    }

    /**
     * Histogram matching. The source is the result of "histogram" (its property is used; any
     * other image is binned here). cdf[band] has one entry per bin (256), the wanted cumulative
     * share of the samples up to that bin, ending at 1; a single row serves all bands. A sample in
     * bin i becomes the first level j whose cdf[j] reaches the source's cumulative share of bin i.
     * Samples below 0 count as bin 0 and those from 256 up as bin 255. The data type is kept.
     */
    private static RenderedOp matchCdf(RenderedImage src, float[][] cdf) {
        Raster in = src.getData();
        Object p = src.getProperty("histogram");
        int[][] bins = p instanceof int[][] ? (int[][]) p : countBins(in, 1, 1);
        WritableRaster out = in.createCompatibleWritableRaster();
        for (int b = 0; b < in.getNumBands(); b++) {
            float[] target = cdf[b < cdf.length ? b : 0];
            if (target.length != HISTOGRAM_BINS) {
                throw new IllegalArgumentException("matchcdf: the CDF needs " + HISTOGRAM_BINS + " entries");
            }
            long total = 0;
            for (int n : bins[b]) {
                total += n;
            }
            double[] map = new double[HISTOGRAM_BINS];
            long sum = 0;
            int j = 0;
            for (int i = 0; i < HISTOGRAM_BINS; i++) {
                sum += bins[b][i];
                double share = total == 0 ? 0 : (double) sum / total;
                while (j < HISTOGRAM_BINS - 1 && target[j] < share - 1e-6) {
                    j++;
                }
                map[i] = j;
            }
            double[] range = range(out.getSampleModel(), b);
            mapBand(in, b, out, b, v -> {
                int i = v < 0 ? 0 : (v >= HISTOGRAM_BINS ? HISTOGRAM_BINS - 1 : (int) v);
                return convert(map[i], range);
            });
        }
        return result("matchcdf", src, out);
    }

    /**
     * Piecewise-linear mapping: breakpoints[band][0] are increasing input levels and
     * breakpoints[band][1] their output levels (one set serves all bands when there is only one).
     * Inputs below the first or above the last level take the end outputs. The data type is kept.
     */
    private static RenderedOp piecewise(RenderedImage src, float[][][] breakpoints) {
        Raster in = src.getData();
        WritableRaster out = in.createCompatibleWritableRaster();
        for (int b = 0; b < in.getNumBands(); b++) {
            float[] xs = breakpoints[b < breakpoints.length ? b : 0][0];
            float[] ys = breakpoints[b < breakpoints.length ? b : 0][1];
            double[] range = range(out.getSampleModel(), b);
            mapBand(in, b, out, b, v -> {
                double r;
                if (v <= xs[0]) {
                    r = ys[0];
                } else if (v >= xs[xs.length - 1]) {
                    r = ys[ys.length - 1];
                } else {
                    int i = 0;
                    while (v >= xs[i + 1]) {
                        i++;
                    }
                    r = ys[i] + (v - xs[i]) * (ys[i + 1] - ys[i]) / (xs[i + 1] - xs[i]);
                }
                return convert(r, range);
            });
        }
        return result("piecewise", src, out);
    }

    /**
     * Byte table lookup: the output is a byte image. A sample indexes its band's table by value
     * (16-bit samples by their unsigned value; indexes past the table end take the last entry).
     * A one-band source with several tables gives one band per table; a one-table lookup serves
     * every band; source bands beyond the tables are copied, clamped to 0..255.
     */
    private static RenderedOp lookup(RenderedImage src, LookupTableJAI table) {
        Raster in = src.getData();
        byte[][] data = table.getByteData();
        int srcBands = in.getNumBands();
        int bands = srcBands == 1 ? data.length : srcBands;
        SampleModel inSm = in.getSampleModel();
        SampleModel sm = inSm instanceof ComponentSampleModel && inSm.getDataType() == DataBuffer.TYPE_BYTE
                && bands == srcBands ? inSm : interleaved(DataBuffer.TYPE_BYTE, in.getWidth(), in.getHeight(), bands);
        WritableRaster out = createRaster(sm, in);
        boolean signed16 = inSm.getDataType() == DataBuffer.TYPE_SHORT;
        for (int b = 0; b < bands; b++) {
            int srcBand = srcBands == 1 ? 0 : b;
            byte[] t = data.length == 1 ? data[0] : (b < data.length ? data[b] : null);
            double[] range = range(sm, b);
            mapBand(in, srcBand, out, b, v -> {
                if (t == null) {
                    return convert(v, range);
                }
                int i = signed16 ? ((int) v) & 0xFFFF : (int) v;
                i = i < 0 ? 0 : Math.min(i, t.length - 1);
                return t[i] & 0xFF;
            });
        }
        return result("lookup", src, out);
    }

    /**
     * Samples within [low, high] (inclusive) become the constant; low, high and constants have one
     * entry per band or one for all. The data type is kept.
     */
    private static RenderedOp threshold(RenderedImage src, double[] low, double[] high, double[] constants) {
        Raster in = src.getData();
        WritableRaster out = in.createCompatibleWritableRaster();
        for (int b = 0; b < in.getNumBands(); b++) {
            double lo = low[b < low.length ? b : 0];
            double hi = high[b < high.length ? b : 0];
            double[] range = range(out.getSampleModel(), b);
            double c = convert(constants[b < constants.length ? b : 0], range);
            mapBand(in, b, out, b, v -> v >= lo && v <= hi ? c : v);
        }
        return result("threshold", src, out);
    }

    private interface SampleMap {
        double apply(double v);
    }

    /** out[outBand] = f(in[inBand]) for every pixel; the rasters have the same bounds. */
    private static void mapBand(Raster in, int inBand, WritableRaster out, int outBand, SampleMap f) {
        int w = in.getWidth();
        double[] row = new double[w];
        for (int y = in.getMinY(); y < in.getMinY() + in.getHeight(); y++) {
            in.getSamples(in.getMinX(), y, w, 1, inBand, row);
            for (int x = 0; x < w; x++) {
                row[x] = f.apply(row[x]);
            }
            out.setSamples(in.getMinX(), y, w, 1, outBand, row);
        }
    }

    /** A zero-filled raster with the bounds of in, laid out like sm. */
    private static WritableRaster createRaster(SampleModel sm, Raster in) {
        return Raster.createWritableRaster(sm.createCompatibleSampleModel(in.getWidth(), in.getHeight()),
                new Point(in.getMinX(), in.getMinY()));
    }

    private static SampleModel interleaved(int dataType, int w, int h, int bands) {
        int[] offsets = new int[bands];
        for (int i = 0; i < bands; i++) {
            offsets[i] = i;
        }
        return new PixelInterleavedSampleModel(dataType, w, h, bands, w * bands, offsets);
    }

    /** {min, max} of the samples band b of sm can hold, or null for float and double. */
    private static double[] range(SampleModel sm, int b) {
        int type = sm.getDataType();
        if (type == DataBuffer.TYPE_FLOAT || type == DataBuffer.TYPE_DOUBLE) {
            return null;
        }
        if (!(sm instanceof ComponentSampleModel)) {
            return new double[] {0, (1L << sm.getSampleSize(b)) - 1};
        }
        switch (type) {
            case DataBuffer.TYPE_BYTE:
                return new double[] {0, 255};
            case DataBuffer.TYPE_USHORT:
                return new double[] {0, 65535};
            case DataBuffer.TYPE_SHORT:
                return new double[] {Short.MIN_VALUE, Short.MAX_VALUE};
            default:
                return new double[] {Integer.MIN_VALUE, Integer.MAX_VALUE};
        }
    }

    /** Rounds to nearest and clamps into range; unchanged when range is null (float, double). */
    private static double convert(double v, double[] range) {
        if (range == null) {
            return v;
        }
        if (Double.isNaN(v)) {
            return 0;
        }
        double r = Math.floor(v + 0.5);
        return r < range[0] ? range[0] : (r > range[1] ? range[1] : r);
    }

    private static double perBand(Object values, int band) {
        if (values instanceof double[]) {
            double[] d = (double[]) values;
            return d[band < d.length ? band : 0];
        }
        return ((Number) values).doubleValue();
    }

    private static int period(ParameterBlock args, int index) {
        Object p = args.getNumParameters() > index ? args.getObjectParameter(index) : null;
        return p instanceof Number && ((Number) p).intValue() > 0 ? ((Number) p).intValue() : 1;
    }

    /** The source's color model when it fits the sample model, otherwise a default one (or null). */
    private static ColorModel colorModel(ColorModel srcCm, SampleModel sm) {
        if (srcCm != null && srcCm.isCompatibleSampleModel(sm)) {
            return srcCm;
        }
        return PlanarImage.createDefaultColorModel(sm);
    }

    /** A result with the source's tile grid and, when it fits, color model. */
    private static RenderedOp result(String name, RenderedImage src, WritableRaster out) {
        return new RenderedOp(name, out, colorModel(src.getColorModel(), out.getSampleModel()),
                src.getTileGridXOffset(), src.getTileGridYOffset(), src.getTileWidth(), src.getTileHeight());
    }

    /** The source's pixels, color model and tile grid, for the operations that only measure. */
    private static RenderedOp copy(String name, RenderedImage src, Raster in) {
        WritableRaster out = in.createCompatibleWritableRaster();
        PlanarImage.copyRect(in, 0, 0, out);
        return result(name, src, out);
    }

    private static final class LayoutKey extends RenderingHints.Key {
        LayoutKey() {
            super(1);
        }

        public boolean isCompatibleValue(Object value) {
            return value instanceof ImageLayout;
        }
    }
}
