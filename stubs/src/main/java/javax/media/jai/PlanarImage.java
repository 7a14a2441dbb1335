/* Stand-in for the imaging API's PlanarImage (the real library cannot be had): an image held as
 * one WritableRaster covering the whole image, served in tiles of a fixed size. */
package javax.media.jai;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

/**
 * The pixels live in {@code raster}, whose bounds are the image bounds. Tiles are cut from it on
 * request: each tile is a fresh copy of full tile size with its own DataBuffer, zero outside the
 * image. The sample model reported is tile-sized.
 */
public abstract class PlanarImage implements RenderedImage {

    /** The whole image; its minX/minY are the image's. */
    protected WritableRaster raster;
    /** Tile-sized sample model. */
    protected SampleModel sampleModel;
    protected ColorModel colorModel;
    protected int tileGridXOffset;
    protected int tileGridYOffset;
    protected int tileWidth;
    protected int tileHeight;
    private final Map<String, Object> properties = new HashMap<>();

    /**
     * @param raster the whole image (its bounds are the image bounds); kept, not copied
     * @param colorModel may be null
     */
    protected PlanarImage(WritableRaster raster, ColorModel colorModel, int tileGridXOffset,
            int tileGridYOffset, int tileWidth, int tileHeight) {
        this.raster = raster;
        this.colorModel = colorModel;
        this.tileGridXOffset = tileGridXOffset;
        this.tileGridYOffset = tileGridYOffset;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.sampleModel = raster.getSampleModel().createCompatibleSampleModel(tileWidth, tileHeight);
    }

    /** Returns the image itself when it is a PlanarImage, otherwise a TiledImage copy of it. */
    public static PlanarImage wrapRenderedImage(RenderedImage image) {
        if (image instanceof PlanarImage) {
            return (PlanarImage) image;
        }
        TiledImage t = new TiledImage(image.getMinX(), image.getMinY(), image.getWidth(),
                image.getHeight(), image.getTileGridXOffset(), image.getTileGridYOffset(),
                image.getSampleModel(), image.getColorModel());
        t.setData(image.getData());
        return t;
    }

    public int getMinX() {
        return raster.getMinX();
    }

    public int getMinY() {
        return raster.getMinY();
    }

    public int getWidth() {
        return raster.getWidth();
    }

    public int getHeight() {
        return raster.getHeight();
    }

    public Rectangle getBounds() {
        return raster.getBounds();
    }

    public int getNumBands() {
        return sampleModel.getNumBands();
    }

    public SampleModel getSampleModel() {
        return sampleModel;
    }

    public ColorModel getColorModel() {
        return colorModel;
    }

    public int getTileWidth() {
        return tileWidth;
    }

    public int getTileHeight() {
        return tileHeight;
    }

    public int getTileGridXOffset() {
        return tileGridXOffset;
    }

    public int getTileGridYOffset() {
        return tileGridYOffset;
    }

    public int getMinTileX() {
        return Math.floorDiv(getMinX() - tileGridXOffset, tileWidth);
    }

    public int getMinTileY() {
        return Math.floorDiv(getMinY() - tileGridYOffset, tileHeight);
    }

    public int getNumXTiles() {
        return Math.floorDiv(getMinX() + getWidth() - 1 - tileGridXOffset, tileWidth) - getMinTileX() + 1;
    }

    public int getNumYTiles() {
        return Math.floorDiv(getMinY() + getHeight() - 1 - tileGridYOffset, tileHeight) - getMinTileY() + 1;
    }

    /** A copy of tile (tileX, tileY), full tile size; samples outside the image are 0. */
    public Raster getTile(int tileX, int tileY) {
        Point origin = new Point(tileGridXOffset + tileX * tileWidth, tileGridYOffset + tileY * tileHeight);
        WritableRaster tile = Raster.createWritableRaster(sampleModel, origin);
        copyInto(tile);
        return tile;
    }

    /** A copy of the whole image. */
    public Raster getData() {
        return getData(getBounds());
    }

    /** A copy of the given region, of exactly that size; samples outside the image are 0. */
    public Raster getData(Rectangle region) {
        SampleModel sm = raster.getSampleModel().createCompatibleSampleModel(region.width, region.height);
        WritableRaster out = Raster.createWritableRaster(sm, new Point(region.x, region.y));
        copyInto(out);
        return out;
    }

    public WritableRaster copyData(WritableRaster outRaster) {
        if (outRaster == null) {
            return (WritableRaster) getData();
        }
        copyInto(outRaster);
        return outRaster;
    }

    /** Copies the pixels of the image that fall inside dest. */
    private void copyInto(WritableRaster dest) {
        copyRect(raster, 0, 0, dest);
    }

    /**
     * Copies the part of src, moved by (dx, dy), that falls inside dest, one row of samples at a
     * time; the two have the same bands. (WritableRaster.setRect is not used: the JDK's
     * byte-interleaved raster copies from the wrong pixels when the band offsets are not in
     * increasing order, as in BGR images.)
     */
    static void copyRect(Raster src, int dx, int dy, WritableRaster dest) {
        Rectangle r = new Rectangle(src.getMinX() + dx, src.getMinY() + dy, src.getWidth(),
                src.getHeight()).intersection(dest.getBounds());
        if (r.isEmpty()) {
            return;
        }
        double[] row = null;
        for (int y = r.y; y < r.y + r.height; y++) {
            row = src.getPixels(r.x - dx, y - dy, r.width, 1, row);
            dest.setPixels(r.x, y, r.width, 1, row);
        }
    }

    /**
     * The image as a BufferedImage at origin (0, 0). Without a color model a default one is
     * chosen: gray, gray+alpha, RGB or RGBA for 1 to 4 component bands (samples of float and
     * double images taken as 0..1), gray for packed 1-band.
     */
    public BufferedImage getAsBufferedImage() {
        ColorModel cm = colorModel != null ? colorModel : createDefaultColorModel(sampleModel);
        if (cm == null) {
            throw new IllegalStateException("No color model fits a " + getNumBands() + "-band image");
        }
        SampleModel sm = raster.getSampleModel().createCompatibleSampleModel(getWidth(), getHeight());
        WritableRaster wr = Raster.createWritableRaster(sm, null);
        copyRect(raster, -getMinX(), -getMinY(), wr);
        return new BufferedImage(cm, wr, cm.isAlphaPremultiplied(), null);
    }

    static ColorModel createDefaultColorModel(SampleModel sm) {
        int bands = sm.getNumBands();
        if (sm instanceof ComponentSampleModel && bands >= 1 && bands <= 4) {
            ColorSpace cs = ColorSpace.getInstance(bands < 3 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB);
            boolean alpha = bands == 2 || bands == 4;
            int transparency = alpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE;
            int type = sm.getDataType();
            if (type == DataBuffer.TYPE_FLOAT || type == DataBuffer.TYPE_DOUBLE) {
                return new FloatDoubleColorModel(cs, alpha, false, transparency, type);
            }
            return new ComponentColorModel(cs, alpha, false, transparency, type);
        }
        if (sm instanceof MultiPixelPackedSampleModel && bands == 1) {
            int bits = sm.getSampleSize(0);
            int size = 1 << bits;
            byte[] gray = new byte[size];
            for (int i = 0; i < size; i++) {
                gray[i] = (byte) (i * 255 / (size - 1));
            }
            return new IndexColorModel(bits, size, gray, gray, gray);
        }
        return null;
    }

    /** Property names are case-insensitive. Returns Image.UndefinedProperty when not set. */
    public Object getProperty(String name) {
        Object value = properties.get(name.toLowerCase(Locale.ROOT));
        return value != null ? value : Image.UndefinedProperty;
    }

    public void setProperty(String name, Object value) {
        properties.put(name.toLowerCase(Locale.ROOT), value);
    }

    public String[] getPropertyNames() {
        return properties.isEmpty() ? null : properties.keySet().toArray(new String[0]);
    }

    public Vector<RenderedImage> getSources() {
        return null;
    }

    /** Nothing to release: the data is ordinary heap memory. The image stays usable. */
    public void dispose() {
    }
}
