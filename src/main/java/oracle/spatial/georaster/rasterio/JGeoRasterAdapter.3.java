/*
 * Turns GeoRaster metadata and raw cell bytes into Java imaging objects: color models, sample
 * models, typed data buffers and banded RGB images. Each model method reads the layout and data
 * type from metaObj (cell depth text, interleaving, band count, colormap or grayscale layer). It
 * caches its result in colorModel or sampleModel, and later calls reuse the cached object when it
 * still fits. The viewer flag and the 1-based default red, green and blue band numbers decide how
 * many bands are exposed and in what order. isMPP switches to packed or byte-scaled layouts. Set
 * these fields before calling the model and buffer methods, which read them on every call.
 */
package oracle.spatial.georaster.rasterio;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BandedSampleModel;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;
import javax.media.jai.ComponentSampleModelJAI;
import javax.media.jai.DataBufferDouble;
import javax.media.jai.DataBufferFloat;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.JGeoRasterMeta;

/**
 * The caches and flags are plain instance fields with no locking, so calls that change them and
 * calls that build models must not overlap on one instance.
 */
public class JGeoRasterAdapter {

  /**
   * The block sizes start at -1 and are only stored and returned here; nothing in this class reads
   * them when it builds models.
   */
  private int blockSizeX = -1;
  private int blockSizeY = -1;
  private int blockSizeB = -1;
  /**
   * Starts true and is only stored and returned by its accessor pair.
   */
  private boolean mustBlock = true;
  /**
   * When true, getColorModel takes the display path and getSampleModel and buildDataBuffer cut the
   * exposed bands to one or three.
   */
  private boolean viewer = false;
  /**
   * When true, one-band rasters get a MultiPixelPackedSampleModel, other layouts get strides
   * scaled by cell depth in bytes, and buildDataBuffer keeps sub-byte depths.
   */
  private boolean isMPP = false;
  /**
   * The defaults are 1-based band numbers, because getSampleModel compares them with i + 1. At the
   * initial -1 the three are equal, so the display paths treat the raster as a single band.
   */
  private int defaultRed = -1;
  private int defaultGreen = -1;
  private int defaultBlue = -1;
  /**
   * The source of dimensions, interleaving, cell depth and object-layer colormap or grayscale;
   * every model method dereferences it.
   */
  private JGeoRasterMeta metaObj = null;
  /**
   * The last built sample model, reused by getSampleModel when width, height and band offsets
   * still match.
   */
  private SampleModel sampleModel = null;
  /**
   * The last color model stored by getIndexColorModel or getColorModelForDisplay;
   * getIndexColorModel returns it unchanged whenever it is non-null.
   */
  private ColorModel colorModel = null;

  // public methods ******************************************************


  /**
   * Build a Java IndexColorModel from GeoRaster colormap
   * @param colorTables - array of red, green, blue and alpha byte bands
   * @param javaGrayScale - grayscale lookup table from
   * getJavaGrayscale. The array is indexed by pixel value and
   * contains the assocaited red, green, and blue color values
   * @return ColorModel object
   */

  public ColorModel getIndexColorModel(Vector colorTables,
                                       byte[] javaGrayScale) {

    // Any cached model wins, even one built from other tables, so a caller must have cleared
    // colorModel before it can get a new indexed model.
    if (colorModel != null)
      return colorModel;

    ColorModel colorModelObj = null;

    // the grayscale table takes precedence over the colormap

    if (javaGrayScale != null) {
      // Every entry gets the same alpha, the table length minus one cut to a byte; for a 256-entry
      // table that is 255, fully opaque.
      byte[] alpha = new byte[javaGrayScale.length];
      for (int i = 0; i < javaGrayScale.length; i++) {
        alpha[i] = new Integer(javaGrayScale.length - 1).byteValue();
      }

      // The same table goes in as red, green and blue, so each index maps to a gray whose level is
      // the table entry.
      colorModelObj = new IndexColorModel
        (getPixelBitStride(), javaGrayScale.length, javaGrayScale, javaGrayScale, javaGrayScale, alpha);
    }

    else {
      if (colorTables != null) {
        // The colormap needs 2^bits entries, e.g. 256 for a bit stride of 8, in four arrays in the
        // order red, green, blue, alpha at Vector positions 0 to 3.
        colorModelObj = new IndexColorModel
          (getPixelBitStride(),
           (int)Math.pow(2, getPixelBitStride()),
           (byte[])colorTables.elementAt(0),
           (byte[])colorTables.elementAt(1),
           (byte[])colorTables.elementAt(2),
           (byte[])colorTables.elementAt(3));
      }
    }

    colorModel = colorModelObj;
    return colorModelObj;
  }


  /**
   * Returns color model either for display or for export
   * @return ColorModel object
   */

  public ColorModel getColorModel() throws GeoRasterException {

    // Display adds the colormap, grayscale and default-band logic; export goes through
    // getColorModelForExport.
    if (viewer)
      return getColorModelForDisplay();
    else
      return getColorModelForExport();
  }


  /**
   * Get a color model for display
   * @return a Java ColorModel object
   */

  public ColorModel getColorModelForDisplay() throws GeoRasterException {

    int bands = getNumBands();
    ColorModel colorModelObj = null;
    boolean isTrueColor = isTrueColor();

    // Stays TYPE_UNDEFINED only for 32-bit text other than 32BIT_U or 32BIT_REAL. That case is
    // 32BIT_S, which the check below rejects.
    int type = DataBuffer.TYPE_UNDEFINED;
    boolean isCellDepthFloat = false;

    int cellDepth = getCellDepth();

    switch (cellDepth) {
    case 8:
      type = DataBuffer.TYPE_BYTE;
      break;
    case 16:
      if (getCellDepthText().compareTo("16BIT_U") == 0)
        type = DataBuffer.TYPE_USHORT;
      else
        type = DataBuffer.TYPE_SHORT;
      break;
    case 32:
      if (getCellDepthText().compareTo("32BIT_U") == 0)
        type = DataBuffer.TYPE_INT;
      else {
        if (getCellDepthText().compareTo("32BIT_REAL") == 0) {
          isCellDepthFloat = true;
          type = DataBuffer.TYPE_FLOAT;
        }
      }
      break;
    case 64:
      isCellDepthFloat = true;
      type = DataBuffer.TYPE_DOUBLE;
      break;
    default:
      // Depths under 8 bits are held in bytes; whether they stay packed is settled later by
      // get8BITExpandedColorModel or isMPP.
      if (cellDepth < 8) {
        type = DataBuffer.TYPE_BYTE;
      }
      else {
        throw new GeoRasterException("-13467; The celldepth \"" +
                                     getCellDepthText() + "\" is not " +
                                     "supported for this operation.");
      }
    }

    // Signed 8- and 32-bit data pass the depth switch, so they are rejected here by their text.
    if (getCellDepthText().compareTo("8BIT_S") == 0 ||
        getCellDepthText().compareTo("32BIT_S") == 0) {
      throw new GeoRasterException("-13467; The celldepth \"" +
                                   getCellDepthText() + "\" is not " +
                                   "supported for this operation.");
    }

    // If there is a color map then use it
    boolean haveColorMap = false;
    boolean haveGrayscale = false;
    byte[] javaGrayscale;

    // A colormap is looked up only when an object layer exists; without a layer both tables count
    // as absent.
    Vector colormap =
      metaObj.getLayerInfo().getObjectLayer() == null ? null :
      getJavaColormap(metaObj.getLayerInfo().getObjectLayer().getColormap(),
                      metaObj.getRasterInfo().getCellDepth());
    if (colormap != null)
      haveColorMap = true;
    else {
      if (metaObj.getLayerInfo().getObjectLayer() != null) {
        javaGrayscale =
          getJavaGrayscale
          (metaObj.getLayerInfo().getObjectLayer().getGrayscale(),
           metaObj.getRasterInfo().getCellDepth());
        if (javaGrayscale != null)
          haveGrayscale = true;
      }
    }

    // A model is built here only when there is neither a colormap nor a grayscale table. Otherwise
    // null is stored and returned, which leaves the colorModel cache empty so getIndexColorModel
    // can build the indexed model later.
    if (!haveColorMap && !haveGrayscale) {
      if (cellDepth < 8)
        colorModelObj = get8BITExpandedColorModel();
      else {
        // Equal defaults, including all three still at -1, mean one gray band. Two bands or more
        // than three are shown as RGB, so 5 bands with distinct defaults become 3.
        if (defaultRed == defaultGreen && defaultBlue == defaultGreen)
          bands = 1;
        if ((bands > 3) || (bands == 2))
          bands = 3;
        colorModelObj = getComponentColorModel
          (isCellDepthFloat, bands, type);
      }
    }

    // The result is cached even when it is null.
    colorModel = colorModelObj;
    return colorModelObj;
  }


  /**
   * Get a sample model
   * @return a Java SampleModel object
   */

  public SampleModel getSampleModel() throws GeoRasterException {

    // Dimension 1 is the column count and dimension 0 the row count, so width comes from index 1.
    int width = metaObj.getRasterInfo().getDimensionSize(1).intValue();
    int height = metaObj.getRasterInfo().getDimensionSize(0).intValue();

    return (getSampleModel(width, height));
  }


  /**
   * Get a sample model
   * @return a Java SampleModel object
   */

  public SampleModel getSampleModel(int width, int height)
    throws GeoRasterException {

    SampleModel sampleModelObj = null;

    // Interleaving is coded the same way as getInterleaving; any text other than BIP or BIL is
    // treated as BSQ.
    String interleaving = metaObj.getRasterInfo().getInterleaving();
    int iInterleaving;

    // 3 = BIP, 2 = BIL, 1 = BSQ
    if (interleaving.equals("BIP"))
      iInterleaving = 3;
    else if (interleaving.equals("BIL"))
      iInterleaving = 2;
    else
      iInterleaving = 1;

    int cellDepth = getCellDepth();
    int type = DataBuffer.TYPE_BYTE;

    switch (cellDepth) {
    case 8:
      type = DataBuffer.TYPE_BYTE;
      break;
    case 16:
      if (getCellDepthText().compareTo("16BIT_U") == 0)
        type = DataBuffer.TYPE_USHORT;
      else
        type = DataBuffer.TYPE_SHORT;
      break;
    case 32:
      if (getCellDepthText().compareTo("32BIT_U") == 0)
        type = DataBuffer.TYPE_INT;
      else
        type = DataBuffer.TYPE_FLOAT;
      break;
    case 64:
      type = DataBuffer.TYPE_DOUBLE;
      break;
    default:
      if (cellDepth < 8) {
        type = DataBuffer.TYPE_BYTE;
      }
      else {
        throw new GeoRasterException("-13467; The celldepth \"" +
                                     getCellDepthText() + "\" is not " +
                                     "supported for this operation.");
      }
    }

    if (getCellDepthText().compareTo("8BIT_S") == 0 ||
        getCellDepthText().compareTo("32BIT_S") == 0) {
      throw new GeoRasterException("-13467; The celldepth \"" +
                                   getCellDepthText() + "\" is not " +
                                   "supported for this operation.");
    }

    int nBands = getNumBands();

    // Only the viewer narrows the band count; an export keeps every band.
    if ((nBands > 3) || (nBands == 2)) {
      // The viewer shows either a single band or RGB
      if (viewer) {
        if (defaultRed == defaultGreen && defaultBlue == defaultGreen)
          nBands = 1;
        else
          nBands = 3;
      }
    }

    // This also covers 1 or 3 bands, so with all defaults at -1 the viewer always gets a single
    // band.
    if (defaultRed == defaultGreen && defaultBlue == defaultGreen && viewer)
      nBands = 1;

    int[] bands = null;

    // Non-true-color rasters expose one band, which is looked up through a color table.
    if (isTrueColor())
      bands = new int[nBands];
    else
      bands = new int[1];

    // Set the default bands
    // Here's the mapping ...
    // red      green      blue
    //  0         1         2
    //  1         2         0
    //  2         0         1
    //  0         2         1
    //  2         1         0
    //  1         0         2

    boolean redSet = false;
    boolean greenSet = false;
    boolean blueSet = false;
    int j = 0;
    int redBand = 0;
    int greenBand = 1;
    int blueBand = 2;

    // These branches give each default its rank among the three, lowest number first. E.g. red 3,
    // green 1, blue 2 gives greenBand 0, blueBand 1, redBand 2.
    if (defaultRed <= defaultGreen && defaultRed <= defaultBlue) {
      redBand = 0;
      if (defaultGreen <= defaultBlue) {
        greenBand = 1;
        blueBand = 2;
      }
      else if (defaultGreen > defaultBlue) {
        blueBand = 1;
        greenBand = 2;
      }
    }
    else if (defaultGreen <= defaultRed && defaultGreen <= defaultBlue) {
      greenBand = 0;
      if (defaultRed <= defaultBlue) {
        redBand = 1;
        blueBand = 2;
      }
      else if (defaultRed > defaultBlue) {
        blueBand = 1;
        redBand = 2;
      }
    }
    else if (defaultBlue <= defaultRed && defaultBlue <= defaultGreen) {
      blueBand = 0;
      if (defaultRed <= defaultGreen) {
        redBand = 1;
        greenBand = 2;
      }
      else if (defaultRed > defaultGreen) {
        greenBand = 1;
        redBand = 2;
      }
    }

    // The loop ends when j reaches bands.length or the source bands run out. Outside viewer mode
    // each slot holds its own band index.
    for (int i = 0; j < bands.length && i < getNumBands(); i++) {
      if (!viewer) {
        bands[i] = i;
      }
      else {
        // Ranks are stored in ascending source-band order, so distinct defaults 3, 1, 2 fill bands
        // with 0 (green at i 0), 1 (blue at i 1), 2 (red at i 2).
        if (i == defaultRed - 1 && !redSet) {
          bands[j] = redBand;
          redSet = true;
          j++;
          // Each break stops once the array is full; with a single gray band only the first
          // default found is stored.
          if (j >= bands.length)
            break;
        }
        if (i == defaultGreen - 1 && !greenSet) {
          bands[j] = greenBand;
          greenSet = true;
          j++;
          if (j >= bands.length)
            break;
        }

        if (i == defaultBlue - 1 && !blueSet) {
          bands[j] = blueBand;
          blueSet = true;
          j++;
          if (j >= bands.length)
            break;
        }
      }
    }

    // reuse sample models when possible
    if (sampleModel != null &&
        sampleModel.getWidth() == width &&
        sampleModel.getHeight() == height) {

      // A packed model has no band offsets, so size alone decides reuse.
      if (isMPP)
        return sampleModel;

      // Reuse requires the cached band offsets to equal the freshly built band array element for
      // element, and the lengths must match.
      int[] bandOffs =
        ((ComponentSampleModel)sampleModel).getBandOffsets();

      // assume we can reuse
      boolean reuse = true;
      if (bandOffs.length == bands.length) {
        for (int i = 0; i < bandOffs.length; i++) {
          if (bandOffs[i] != bands[i]) {
            reuse = false;
            break;
          }
        }
      }
      else
        reuse = false;

      if (reuse)
        return sampleModel;
    }

    switch (iInterleaving) {
    case 1: {
      // BSQ
      if (nBands == 1 && !isBlank() && isMPP) {
        int numberOfBits = getPixelBitStride();
        int totalBits = numberOfBits * width;
        int scanlineStride;

        if (numberOfBits <= 8)
          scanlineStride = totalBits / 8;
        else if (numberOfBits <= 16) {
          // 9 to 16-bit and 17 to 32-bit packing is allowed only for unsigned depths, whose text
          // ends in _U; anything over 32 bits is rejected.
          if (!getCellDepthText().endsWith("_U"))
            throw new GeoRasterException("-13467; The celldepth \"" +
                                         getCellDepthText() + "\" is not " +
                                         "supported for this operation.");
          scanlineStride = totalBits / 16;
        }
        else {
          if (numberOfBits > 32)
            throw new GeoRasterException("-13467; The celldepth \"" +
                                         getCellDepthText() + "\" is not " +
                                         "supported for this operation.");
          if (!getCellDepthText().endsWith("_U"))
            throw new GeoRasterException("-13467; The celldepth \"" +
                                         getCellDepthText() + "\" is not " +
                                         "supported for this operation.");
          scanlineStride = totalBits / 32;
        }

        sampleModelObj = new MultiPixelPackedSampleModel
          (type, width, height, numberOfBits, scanlineStride, 0);
        break;
      }

      int pixelStride = 1;
      int scanlineStride = width;

      // With isMPP, strides count bytes instead of samples. E.g. 16-bit cells turn pixel stride 1
      // into 2 and width 256 into a scanline stride of 512.
      if (isMPP) {
        pixelStride = pixelStride * getCellDepth() / 8;
        scanlineStride = scanlineStride * getCellDepth() / 8;
      }

      // each band starts after the full plane of the previous one
      for (int i = 0; i < bands.length; i++) {
        // For width 256 and height 256, band 2 starts at 2 * 256 * 256 = 131072, right after two
        // full planes.
        bands[i] = bands[i] * scanlineStride * height;
      }

      sampleModelObj = new ComponentSampleModelJAI
        (type, width, height, pixelStride, scanlineStride, bands);
      break;
    }
    case 2: {
      // BIL
      if (nBands == 1 && isMPP) {
        int numberOfBits = getPixelBitStride();
        int totalBits = numberOfBits * width;
        int scanlineStride;

        if (numberOfBits <= 8)
          scanlineStride = totalBits / 8;
        else if (numberOfBits <= 16) {
          if (!getCellDepthText().endsWith("_U"))
            throw new GeoRasterException("-13467; The celldepth \"" +
                                         getCellDepthText() + "\" is not " +
                                         "supported for this operation.");
          scanlineStride = totalBits / 16;
        }
        else {
          if (numberOfBits > 32)
            throw new GeoRasterException("-13467; The celldepth \"" +
                                         getCellDepthText() + "\" is not " +
                                         "supported for this operation.");
          if (!getCellDepthText().endsWith("_U"))
            throw new GeoRasterException("-13467; The celldepth \"" +
                                         getCellDepthText() + "\" is not " +
                                         "supported for this operation.");
          scanlineStride = totalBits / 32;
        }

        sampleModelObj = new MultiPixelPackedSampleModel
          (type, width, height, numberOfBits, scanlineStride, 0);
        break;
      }

      int pixelStride = 1;
      // One scanline holds a full row of every band, one after another.
      int scanlineStride = nBands * width;

      if (isMPP) {
        pixelStride = pixelStride * getCellDepth() / 8;
        scanlineStride = scanlineStride * getCellDepth() / 8;
      }

      // each band occupies one line segment within a scanline
      for (int i = 0; i < bands.length; i++) {
        // The offset works out to band times width. E.g. 3 bands at width 100 give stride 300, and
        // band 2 starts at 200.
        bands[i] = bands[i] * scanlineStride / nBands;
      }

      sampleModelObj = new ComponentSampleModelJAI
        (type, width, height, pixelStride, scanlineStride, bands);
      break;
    }
    case 3: {
      // BIP
      if (nBands == 1 && isMPP) {
        int numberOfBits = getPixelBitStride();
        int totalBits = numberOfBits * width;
        int scanlineStride;

        if (numberOfBits <= 8)
          scanlineStride = totalBits / 8;
        else if (numberOfBits <= 16) {
          if (!getCellDepthText().endsWith("_U"))
            throw new GeoRasterException("-13467; The celldepth \"" +
                                         getCellDepthText() + "\" is not " +
                                         "supported for this operation.");
          scanlineStride = totalBits / 16;
        }
        else {
          if (numberOfBits > 32)
            throw new GeoRasterException("-13467; The celldepth \"" +
                                         getCellDepthText() + "\" is not " +
                                         "supported for this operation.");
          if (!getCellDepthText().endsWith("_U"))
            throw new GeoRasterException("-13467; The celldepth \"" +
                                         getCellDepthText() + "\" is not " +
                                         "supported for this operation.");
          scanlineStride = totalBits / 32;
        }

        sampleModelObj = new MultiPixelPackedSampleModel
          (type, width, height, numberOfBits, scanlineStride, 0);
        break;
      }

      // Samples of one pixel sit next to each other. E.g. 3 bands at width 100 give pixel stride 3
      // and scanline stride 300, and bands holds each band's position within the pixel.
      int pixelStride = nBands;
      int scanlineStride = pixelStride * width;

      if (isMPP) {
        // Unlike BSQ and BIL, the band offsets are not scaled to bytes here, only the two strides.
        sampleModelObj = new ComponentSampleModelJAI
          (type, width, height, pixelStride * getCellDepth() / 8,
           scanlineStride * getCellDepth() / 8, bands);
        break;
      }

      sampleModelObj = new PixelInterleavedSampleModel
        (type, width, height, pixelStride, scanlineStride, bands);
      break;
    }
    default: {
      int pixelStride = nBands;
      sampleModelObj = new PixelInterleavedSampleModel
        (type, width, height, pixelStride, pixelStride * width, bands);
      break;
    }
    }

    // Stored so the next call with the same size and offsets can reuse it.
    sampleModel = sampleModelObj;
    return (sampleModelObj);
  }


  /**
   * Get the pixel bit stride
   * @return pixel bit stride
   */

  private int getPixelBitStride() {
    // The bit stride is the number of bits per index or cell; getIndexColorModel and the packed
    // sample models use it.
    int returnBitStride;

    // For grayscale the stride is log2 of the table length, e.g. 256 entries give 8. This path
    // uses the object layer without a null check, so isGrayScale must only be true when that layer
    // exists.
    if (isGrayScale()) {
      byte[] javaGrayscale =
        getJavaGrayscale
        (metaObj.getLayerInfo().getObjectLayer().getGrayscale(),
         metaObj.getRasterInfo().getCellDepth());

      returnBitStride = (int)(Math.log(javaGrayscale.length) /
                              Math.log(2));
    }
    else {
      if (isTrueColor())
        returnBitStride = getCellDepth();
      else {
        // Without an object layer or a colormap the stride is just the cell depth.
        if (metaObj.getLayerInfo().getObjectLayer() == null) {
          returnBitStride = getCellDepth();
        }
        else {
          Vector javaColormap =
            getJavaColormap(metaObj.getLayerInfo().getObjectLayer().getColormap(),
                            metaObj.getRasterInfo().getCellDepth());
          if (javaColormap == null)
            returnBitStride = getCellDepth();
          else {
            // Despite its name, this holds the colormap length.
            int numberOfBands = ((byte[])javaColormap.elementAt(0)).length;

            // The larger of log2 of the colormap length and the cell depth, e.g. 256 entries at
            // cell depth 4 give 8.
            returnBitStride =
              (int)(Math.max(Math.log(numberOfBands) / Math.log(2),
                             getCellDepth()));
          }
        }
      }
    }

    return returnBitStride;
  }


  /**
   * @param bytes GeoRaster data
   * @param xDimension x dimension of each buffer data block
   * @param yDimension y dimension of each buffer data block
   */

  public DataBuffer buildDataBuffer(byte[] bytes, int xDimension,
                                    int yDimension)
    throws GeoRasterException, IOException {

    int cellDepth = getCellDepth();
    int numBands = getNumBands();

    // The viewer never takes more than three bands' worth of data.
    if ((numBands > 3) && viewer)
      numBands = 3;

    if (cellDepth <= 8) {
      // Without packing, sub-byte cells are sized as one byte each, so the length is x * y * bands
      // bytes.
      if (!isMPP)
        cellDepth = 8;

      // With isMPP at 4 bits, a 256 by 256 single-band block gives 256 * 256 * 4 / 8 = 32768
      // bytes.
      return new DataBufferByte
        (bytes, (int)
         ((long)xDimension*yDimension*numBands*cellDepth) / 8);
    }
    else {
      // Deeper cells are decoded from bytes into a typed array first; the buffer type then follows
      // the exact depth text.
      Object convertedBytes =
        convertToCellDepthBIP(cellDepth, bytes,
                              getCellDepthText());

      String cellDepthText = getCellDepthText();

      // The element count is x * y * bands, so the decoded array must hold at least that many
      // values.
      if (cellDepthText.compareTo("16BIT_U") == 0)
        return new DataBufferUShort
          ((short[])convertedBytes, xDimension*yDimension*numBands);
      else if (cellDepthText.compareTo("16BIT_S") == 0)
        return new DataBufferShort
          ((short[])convertedBytes, xDimension*yDimension*numBands);
      else if (cellDepthText.compareTo("32BIT_U") == 0)
        return new DataBufferInt
          ((int[])convertedBytes, xDimension*yDimension*numBands);
      else if (cellDepthText.compareTo("32BIT_REAL") == 0)
        return new DataBufferFloat
          ((float[])convertedBytes, xDimension*yDimension*numBands);
      else if (cellDepthText.compareTo("64BIT_REAL") == 0)
        return new DataBufferDouble
          ((double[])convertedBytes, xDimension*yDimension*numBands);
      else {
        throw new GeoRasterException("-13467; The celldepth \"" +
                                     getCellDepthText() + "\" is not " +
                                     "supported for this operation.");
      }
    }
  }


  /**
   * Convert the byte array into the correct data type
   * @param cellDepth
   * @param bytes
   * @param cellDepthText - cell depth as a string
   */

  private Object convertToCellDepthBIP(int cellDepth,
                                       byte[] bytes,
                                       String cellDepthText)
    throws GeoRasterException, IOException {

    // DataInputStream reads big-endian, so the bytes are expected most significant first.
    ByteArrayInputStream byteBuf = new ByteArrayInputStream(bytes);
    DataInputStream dataStream = new DataInputStream(byteBuf);

    // This is computed but never read; the element counts below come from bytes.length.
    int bytes_per_value = cellDepth / 8;

    Object array = null;

    if (getCellDepthText().compareTo("8BIT_S") == 0 ||
        getCellDepthText().compareTo("32BIT_S") == 0) {
      throw new GeoRasterException("-13467; The celldepth \"" +
                                   getCellDepthText() + "\" is not " +
                                   "supported for this operation.");
    }

    switch (cellDepth) {
    case 8:
      // don't have to convert this data
      // just return what we received
      array = bytes;
      break;
    case 16:
      // Leftover bytes that do not fill a whole value are ignored, e.g. 9 bytes give 4 shorts.
      short[] shortArray = new short[bytes.length / 2];
      for (int i = 0; i < shortArray.length; i++) {
        shortArray[i] = dataStream.readShort();
      }

      dataStream.close();
      byteBuf.close();
      array = shortArray;
      break;
    case 32:
      // Only 32BIT_REAL is decoded as float; 32BIT_U becomes int, since signed 32-bit was rejected
      // above.
      if (cellDepthText.startsWith("32BIT_REAL")) {
        float[] f = new float[bytes.length / 4];
        for (int i = 0; i < f.length; i++) {
          f[i] = dataStream.readFloat();
        }

        dataStream.close();
        byteBuf.close();
        array = f;
      }
      else {
        int[] i = new int[bytes.length / 4];
        for (int j = 0; j < i.length; j++) {
          i[j] = dataStream.readInt();
        }

        dataStream.close();
        byteBuf.close();
        array = i;
      }
      break;
    case 64:
      double[] d = new double[bytes.length / 8];
      for (int i = 0; i < d.length; i++) {
        d[i] = dataStream.readDouble();
      }

      dataStream.close();
      byteBuf.close();
      array = d;
      break;
    default:
      // Both streams are closed before the exception leaves this method.
      dataStream.close();
      byteBuf.close();
      throw new GeoRasterException("-13467; The celldepth \"" +
                                   getCellDepthText() +
                                   "\" is not supported for " +
                                   "this operation.");
    }

    return (array);
  }


  /**
   * Get a raster image
   * @param conn - database connection
   * @param resolutionLevel
   * @return a Java RenderedImage object
   */

  public RenderedImage getRasterImage(Connection conn, int resolutionLevel)
    throws SQLException, GeoRasterException, IOException, Exception {

    int row =0;
    int column = 0;
    // Takes the full geometric extent from row 0, column 0 and hands it to the six-argument
    // overload.
    int width = (int)getGeometricDimension().getWidth();
    int height = (int)getGeometricDimension().getHeight();

    return(getRasterImage(conn, resolutionLevel, row, column,
                          width, height));
  }


  /**
   * Return a BufferedImage of specified band Data
   * @param w - width of raster
   * @param h - height of raster
   * @param b - bits per band
   * @param bandData - raster dataBand (always RGB)
   * @param hasTransparency - whether an alpha band is present
   * @return a Buffered Image
   */

  public BufferedImage createBandedRGBImage(int w, int h, int b,
                                            byte[][] bandData,
                                            boolean hasTransparency) {
    BufferedImage bufferedImage = null;

    ColorModel colorModel;
    int nBands;

    // The alpha band is a fourth bank, read only when hasTransparency is set.
    if (hasTransparency)
      nBands = 4;
    else
      nBands = 3;

    int[] nBits = new int[nBands];
    int[] off = new int[nBands];
    int[] bandTypes = new int[nBands];

    // Band i reads bank i with scanline stride w and starts at element i of that bank; every band
    // gets the same bit count b.
    for (int i = 0; i < nBands; i++ ) {
      nBits[i] = b;
      off[i] = i;
      bandTypes[i] = i;
    }

    // Samples are not premultiplied; the alpha flag follows hasTransparency.
    colorModel = new ComponentColorModel
      (ColorSpace.getInstance(ColorSpace.CS_sRGB),
       nBits, hasTransparency, false, Transparency.OPAQUE,
       DataBuffer.TYPE_BYTE);

    // Each bank is declared w * h bytes long, and the raster starts at origin 0, 0.
    WritableRaster bandedRaster =
      Raster.createWritableRaster
      (new BandedSampleModel
       (DataBuffer.TYPE_BYTE, w, h, w, bandTypes, off),
       new DataBufferByte(bandData, w*h),
       new Point(0,0));

    bufferedImage = new BufferedImage(colorModel, bandedRaster,
                                      false, null);

    return(bufferedImage);
  }

  // set/get methods *****************************************************


  /**
   * Set the block size x of the image
   * @param blockSizeX
   */

  public void setBlockSizeX(int blockSizeX) {
    this.blockSizeX = blockSizeX;
  }


  /**
   * Set the block size y of the image
   * @param blockSizeY
   */

  public void setBlockSizeY(int blockSizeY) {
    this.blockSizeY = blockSizeY;
  }


  /**
   * Set the block size b of the image
   * @param blockSizeB
   */

  public void setBlockSizeB(int blockSizeB) {
    this.blockSizeB = blockSizeB;
  }


  /**
   * Set the flag that specifies if this georaster data must
   * be blocked (tiled)
   * @param true/false
   */

  public void setMustBlock(boolean mustBlock) {
    this.mustBlock = mustBlock;
  }


  /**
   * Get the flag that specifies if this georaster data must
   * be blocked (tiled)
   * @return true/false
   */

  public boolean getMustBlock() {
    return (mustBlock);
  }


  /**
   * Get the block size x
   * @return blockSizeX
   */

  public int getBlockSizeX() {
    return (blockSizeX);
  }


  /**
   * Get the block size y
   * @return blockSizeY
   */

  public int getBlockSizeY() {
    return (blockSizeY);
  }


  /**
   * Get the block size b
   * @return blockSizeB
   */

  public int getBlockSizeB() {
    return (blockSizeB);
  }


  /**
   * Set the default red band
   * @param defaultRed
   */

  public void setDefaultRed(int defaultRed) {
    this.defaultRed = defaultRed;
  }


  /**
   * Set the default green band
   * @param defaultGreen
   */

  public void setDefaultGreen(int defaultGreen) {
    this.defaultGreen = defaultGreen;
  }


  /**
   * Set the default blue band
   * @param defaultBlue
   */

  public void setDefaultBlue(int defaultBlue) {
    this.defaultBlue = defaultBlue;
  }


  /**
   * Get the default red band
   * @return defaultRed
   */

  public int getDefaultRed() {
    return (defaultRed);
  }


  /**
   * Get the default green band
   * @return defaultGreen
   */

  public int getDefaultGreen() {
    return (defaultGreen);
  }


  /**
   * Get the default blue band
   * @return defaultBlue
   */

  public int getDefaultBlue() {
    return (defaultBlue);
  }


  /**
   * Break the getRaster method in to regular exports or viewer use.
   * This is required because of the need for different color model
   * and sample model interpretations.
   * @param viewer
   */

  public void setViewerUse(boolean viewer) {
    // Must be set before getColorModel, getSampleModel or buildDataBuffer, which read it on every
    // call.
    this.viewer = viewer;
  }


  /**
   * Get the viewer flag for this georaster.
   * @return viewer flag
   */

  public boolean getViewerUse() {
    return(viewer);
  }


  /**
   * Get the interleaving value for this raster
   * @return interleaving (3 = BIP, 2 = BIL, 1 = BSQ)
   */

  public int getInterleaving() {
    // Any interleaving text other than BIP or BIL returns 1, the BSQ code.
    String interleaving = metaObj.getRasterInfo().getInterleaving();

    if (interleaving.equals("BIP"))
      return (3);
    else if (interleaving.equals("BIL"))
      return (2);
    else
      return (1);
  }


  public long getBandBlockSize() {
    return getBandBlockSize();
  }


}
