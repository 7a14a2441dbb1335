/* Stand-in for the XTIFF plug-in's XTIFFField (the plug-in cannot be had): one GeoKey of a
   GeoTIFF directory with its key number, TIFF type and values (char[] for SHORT, double[] for
   DOUBLE, String for ASCII). GeorGtfParser reads TIFF_SHORT, TIFF_DOUBLE, getTag, getAsInt and
   getAsDouble by reflection; GeoTIFFDirectory writes the fields into the file. */
package org.libtiff.jai.codec;

public class XTIFFField {
    public static final int TIFF_ASCII = 2;
    public static final int TIFF_SHORT = 3;
    public static final int TIFF_DOUBLE = 12;

    private final int tag;
    private final int type;
    private final Object data;

    public XTIFFField(int tag, int type, Object data) {
        this.tag = tag;
        this.type = type;
        this.data = data;
    }

    public int getTag() {
        return tag;
    }

    public int getType() {
        return type;
    }

    /** The number of values (for ASCII, of characters). */
    public int getCount() {
        if (data instanceof char[]) {
            return ((char[]) data).length;
        }
        if (data instanceof double[]) {
            return ((double[]) data).length;
        }
        return ((String) data).length();
    }

    public int getAsInt(int index) {
        if (data instanceof char[]) {
            return ((char[]) data)[index];
        }
        return (int) ((double[]) data)[index];
    }

    public double getAsDouble(int index) {
        if (data instanceof char[]) {
            return ((char[]) data)[index];
        }
        return ((double[]) data)[index];
    }

    public String getAsString() {
        return (String) data;
    }
}
