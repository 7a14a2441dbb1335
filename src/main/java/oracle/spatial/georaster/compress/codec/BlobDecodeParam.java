package oracle.spatial.georaster.compress.codec;

import com.sun.media.jai.codec.ImageDecodeParam;

import java.awt.image.ColorModel;
import java.awt.image.SampleModel;

/**
 * Describes a raw cell stream for BlobImage: the image and tile size, the sample and colour
 * model of a tile, the band count, the interleaving code (1 BSQ, 2 BIP, 3 BIL) and the cell
 * depth code of Compressor.getCellDepthVal.
 */
public class BlobDecodeParam implements ImageDecodeParam {

    private static final long serialVersionUID = 1L;

    private long width;
    private long height;
    private SampleModel sampleModel;
    private ColorModel colorModel;
    private int tileWidth;
    private int tileHeight;
    private int numBands;
    private int interleaving;
    private int cellDepth;

    public BlobDecodeParam(long width, long height, SampleModel sampleModel, ColorModel colorModel,
                           int tileWidth, int tileHeight, int numBands, int interleaving,
                           int cellDepth) {
        this.width = width;
        this.height = height;
        this.sampleModel = sampleModel;
        this.colorModel = colorModel;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.numBands = numBands;
        this.interleaving = interleaving;
        this.cellDepth = cellDepth;
    }

    public long getWidth() {
        return width;
    }

    public long getHeight() {
        return height;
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

    public int getNumBands() {
        return numBands;
    }

    /** 1 = band sequential (BSQ), 2 = interleaved by pixel (BIP), 3 = interleaved by line (BIL). */
    public int getInterleaving() {
        return interleaving;
    }

    /** The cell depth code, as listed at Compressor.getCellDepthVal. */
    public int getCellDepth() {
        return cellDepth;
    }
}
