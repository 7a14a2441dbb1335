/* Stand-in for the imaging API's RenderedOp (the real library cannot be had): the result of an
 * operation, held already computed as a PlanarImage, with its operation name and properties. */
package javax.media.jai;

import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;

public class RenderedOp extends PlanarImage {

    private final String operationName;

    /** An operation result with the given tile grid; the raster is the whole image and is kept. */
    public RenderedOp(String operationName, WritableRaster raster, ColorModel colorModel,
            int tileGridXOffset, int tileGridYOffset, int tileWidth, int tileHeight) {
        super(raster, colorModel, tileGridXOffset, tileGridYOffset, tileWidth, tileHeight);
        this.operationName = operationName;
    }

    /** An operation result made of a single tile covering the whole raster. */
    public RenderedOp(String operationName, WritableRaster raster, ColorModel colorModel) {
        this(operationName, raster, colorModel, raster.getMinX(), raster.getMinY(),
                raster.getWidth(), raster.getHeight());
    }

    public String getOperationName() {
        return operationName;
    }

    /** A TiledImage copy of this image, with the same layout, color model and properties. */
    public PlanarImage createInstance() {
        TiledImage copy = new TiledImage(getMinX(), getMinY(), getWidth(), getHeight(),
                tileGridXOffset, tileGridYOffset, sampleModel, colorModel);
        copy.setData(raster);
        String[] names = getPropertyNames();
        if (names != null) {
            for (String name : names) {
                copy.setProperty(name, getProperty(name));
            }
        }
        return copy;
    }
}
