/* Stand-in for the imaging API's TiledImage (the real library cannot be had): a writable image
 * whose tiles have the size of the given sample model. */
package javax.media.jai;

import java.awt.Point;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;

public class TiledImage extends PlanarImage {

    /**
     * A zero-filled image. The tile size is the sample model's size; the color model may be null.
     */
    public TiledImage(int minX, int minY, int width, int height, int tileGridXOffset,
            int tileGridYOffset, SampleModel tileSampleModel, ColorModel colorModel) {
        super(Raster.createWritableRaster(tileSampleModel.createCompatibleSampleModel(width, height),
                new Point(minX, minY)), colorModel, tileGridXOffset, tileGridYOffset,
                tileSampleModel.getWidth(), tileSampleModel.getHeight());
        this.sampleModel = tileSampleModel;
    }

    /** Copies the part of r that overlaps the image, at r's own coordinates. */
    public void setData(Raster r) {
        copyRect(r, 0, 0, raster);
    }
}
