/* Stand-in for the imaging API's ImageLayout (the real library cannot be had): the wanted sample
 * model and tile size of an operation result. */
package javax.media.jai;

import java.awt.image.SampleModel;

public class ImageLayout {

    private SampleModel sampleModel;
    private int tileWidth;
    private int tileHeight;

    public ImageLayout() {
    }

    public ImageLayout setSampleModel(SampleModel sampleModel) {
        this.sampleModel = sampleModel;
        return this;
    }

    public ImageLayout setTileWidth(int tileWidth) {
        this.tileWidth = tileWidth;
        return this;
    }

    public ImageLayout setTileHeight(int tileHeight) {
        this.tileHeight = tileHeight;
        return this;
    }

    /** Null when not set. */
    public SampleModel getSampleModel() {
        return sampleModel;
    }

    /** 0 when not set. */
    public int getTileWidth() {
        return tileWidth;
    }

    /** 0 when not set. */
    public int getTileHeight() {
        return tileHeight;
    }
}
