/* Stand-in for the GeoTIFF plug-in's GeoTIFFDirectory (the plug-in cannot be had): the GeoTIFF
   tags of one TIFF image directory (ModelPixelScale 33550, ModelTiepoint 33922,
   ModelTransformation 34264 and the GeoKeys of GeoKeyDirectory 34735 with GeoDoubleParams 34736
   and GeoAsciiParams 34737), read from and written to a TIFF through javax.imageio's TIFF plug-in.
   GeorGtfParser calls setTransformationMatrix, addGeoKey, getTiepoints, getPixelScale,
   getTransformationMatrix, getGeoKeys and getGeoKey by reflection; GeoTIFFWriter makes one with
   the no-argument constructor and calls encode. */
package org.geotiff.image.jai;

import java.awt.image.RenderedImage;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.GeoTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.plugins.tiff.TIFFTagSet;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.libtiff.jai.codec.XTIFFField;

public class GeoTIFFDirectory {
    private static final int PIXEL_SCALE = 33550;
    private static final int TIEPOINT = 33922;
    private static final int TRANSFORMATION = 34264;
    private static final int KEY_DIRECTORY = 34735;
    private static final int DOUBLE_PARAMS = 34736;
    private static final int ASCII_PARAMS = 34737;

    private double[] pixelScale;
    private double[] tiepoints;
    private double[] transformation;
    /** The GeoKeys by key number, in ascending order as the GeoKeyDirectory keeps them. */
    private final TreeMap<Integer, XTIFFField> geoKeys = new TreeMap<>();

    /** An empty directory, to be filled and written. */
    public GeoTIFFDirectory() {
    }

    /** The GeoTIFF tags of a directory read through javax.imageio. */
    GeoTIFFDirectory(TIFFDirectory dir) {
        pixelScale = doubles(dir, PIXEL_SCALE);
        tiepoints = doubles(dir, TIEPOINT);
        transformation = doubles(dir, TRANSFORMATION);
        TIFFField keyField = dir.getTIFFField(KEY_DIRECTORY);
        if (keyField == null) {
            return;
        }
        char[] keys = keyField.getAsChars();
        double[] params = doubles(dir, DOUBLE_PARAMS);
        TIFFField asciiField = dir.getTIFFField(ASCII_PARAMS);
        // header: version, revision, minor revision, number of keys; then 4 shorts a key:
        // key number, tag holding the values (0: the value itself), count, value or index
        for (int i = 4; i < 4 + 4 * keys[3]; i += 4) {
            int tag = keys[i];
            int count = keys[i + 2];
            int at = keys[i + 3];
            switch (keys[i + 1]) {
            case 0:
                addGeoKey(tag, XTIFFField.TIFF_SHORT, 1, new char[] {keys[i + 3]});
                break;
            case KEY_DIRECTORY:
                addGeoKey(tag, XTIFFField.TIFF_SHORT, count, Arrays.copyOfRange(keys, at, at + count));
                break;
            case DOUBLE_PARAMS:
                addGeoKey(tag, XTIFFField.TIFF_DOUBLE, count, Arrays.copyOfRange(params, at, at + count));
                break;
            case ASCII_PARAMS:
                String s = asciiField.getAsString(0).substring(at, at + count);
                addGeoKey(tag, XTIFFField.TIFF_ASCII, count, s.endsWith("|") ? s.substring(0, count - 1) : s);
                break;
            default:
            }
        }
    }

    private static double[] doubles(TIFFDirectory dir, int tag) {
        TIFFField f = dir.getTIFFField(tag);
        return f == null ? null : f.getAsDoubles();
    }

    public double[] getPixelScale() {
        return pixelScale;
    }

    public double[] getTiepoints() {
        return tiepoints;
    }

    public double[] getTransformationMatrix() {
        return transformation;
    }

    /** The 4x4 ModelTransformation, row by row (16 values). */
    public void setTransformationMatrix(double[] matrix) {
        transformation = matrix.clone();
    }

    /**
     * Adds (or replaces) a GeoKey. data holds the values: char[] for TIFF_SHORT, double[] for
     * TIFF_DOUBLE, String for TIFF_ASCII; the count is that of data. A key given without values
     * stays in the directory but is not written (a GeoKey entry always has a value).
     */
    public void addGeoKey(int key, int type, int count, Object data) {
        geoKeys.put(key, new XTIFFField(key, type, data));
    }

    public XTIFFField[] getGeoKeys() {
        return geoKeys.values().toArray(new XTIFFField[0]);
    }

    /** The GeoKey, or null when the directory does not have it. */
    public XTIFFField getGeoKey(int key) {
        return geoKeys.get(key);
    }

    /** Writes the image as an uncompressed TIFF with these GeoTIFF tags. */
    public void encode(RenderedImage image, OutputStream out) throws IOException {
        TIFFTagSet geo = GeoTIFFTagSet.getInstance();
        TIFFDirectory dir = new TIFFDirectory(new TIFFTagSet[] {BaselineTIFFTagSet.getInstance(), geo}, null);
        if (pixelScale != null) {
            dir.addTIFFField(new TIFFField(geo.getTag(PIXEL_SCALE), TIFFTag.TIFF_DOUBLE, pixelScale.length, pixelScale));
        }
        if (tiepoints != null) {
            dir.addTIFFField(new TIFFField(geo.getTag(TIEPOINT), TIFFTag.TIFF_DOUBLE, tiepoints.length, tiepoints));
        }
        if (transformation != null) {
            dir.addTIFFField(new TIFFField(geo.getTag(TRANSFORMATION), TIFFTag.TIFF_DOUBLE,
                transformation.length, transformation));
        }

        List<XTIFFField> keys = new ArrayList<>();
        for (XTIFFField f : geoKeys.values()) {
            if (f.getCount() > 0) {
                keys.add(f);
            }
        }
        if (!keys.isEmpty()) {
            CharArrayWriter shorts = new CharArrayWriter();
            CharArrayWriter moreShorts = new CharArrayWriter();
            List<Double> params = new ArrayList<>();
            StringBuilder ascii = new StringBuilder();
            shorts.write(1);
            shorts.write(1);
            shorts.write(0);
            shorts.write(keys.size());
            for (XTIFFField f : keys) {
                int count = f.getCount();
                shorts.write(f.getTag());
                if (f.getType() == XTIFFField.TIFF_DOUBLE) {
                    shorts.write(DOUBLE_PARAMS);
                    shorts.write(count);
                    shorts.write(params.size());
                    for (int i = 0; i < count; i++) {
                        params.add(f.getAsDouble(i));
                    }
                } else if (f.getType() == XTIFFField.TIFF_ASCII) {
                    shorts.write(ASCII_PARAMS);
                    shorts.write(count + 1);
                    shorts.write(ascii.length());
                    ascii.append(f.getAsString()).append('|');
                } else if (count == 1) {
                    shorts.write(0);
                    shorts.write(1);
                    shorts.write(f.getAsInt(0));
                } else {
                    shorts.write(KEY_DIRECTORY);
                    shorts.write(count);
                    shorts.write(4 + 4 * keys.size() + moreShorts.size());
                    for (int i = 0; i < count; i++) {
                        moreShorts.write(f.getAsInt(i));
                    }
                }
            }
            shorts.write(moreShorts.toCharArray());
            char[] keyDir = shorts.toCharArray();
            dir.addTIFFField(new TIFFField(geo.getTag(KEY_DIRECTORY), TIFFTag.TIFF_SHORT, keyDir.length, keyDir));
            if (!params.isEmpty()) {
                double[] d = params.stream().mapToDouble(Double::doubleValue).toArray();
                dir.addTIFFField(new TIFFField(geo.getTag(DOUBLE_PARAMS), TIFFTag.TIFF_DOUBLE, d.length, d));
            }
            if (ascii.length() > 0) {
                dir.addTIFFField(new TIFFField(geo.getTag(ASCII_PARAMS), TIFFTag.TIFF_ASCII, 1,
                    new String[] {ascii.toString()}));
            }
        }

        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(out);
        try {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(image, null, dir.getAsMetadata()), null);
        } finally {
            ios.close();
            writer.dispose();
        }
    }
}
