/*
 * Converts Java 2D and JAI image descriptions into GeoRaster metadata, and GeoRaster colormap and
 * grayscale tables back into per-cell byte lookup arrays. The two lookup builders expand sparse
 * entries into dense arrays sized by the cell depth, holding each entry's value until the next
 * entry's cell value. create and createFromStream each build one init string from dimension, cell
 * depth, origin, compression, blocking and interleaving pieces. Along the way they clear and
 * refill the colormap sublayer of an indexed image, set the default red, green and blue bands, and
 * record the single- or multi-band raster type in a field. JGeoRasterMeta.init is called last,
 * after the layer and object info of the same metadata object have been changed.
 */
package oracle.spatial.georaster.rasterio;

import java.awt.image.ColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.SampleModel;
import java.util.Vector;
import javax.media.jai.RenderedOp;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.GeorColormap;
import oracle.spatial.georaster.GeorColormapEntry;
import oracle.spatial.georaster.GeorGrayscale;
import oracle.spatial.georaster.GeorGrayscaleEntry;
import oracle.spatial.georaster.JGeoRasterMeta;
import oracle.spatial.georaster.SubLayerInfo;

/**
 * Adapter that turns Java raster data (colormaps, grayscale tables, rendered
 * images and image streams) into GeoRaster metadata and cell-depth, blocking
 * and interleaving settings.
 */
public class JGeoRasterAdapter
{
  /**
   * internal raster type, determine if this is a single-band or multi-band
   * raster
   */
  private int rasterType;
  //~ Methods ----------------------------------------------------------------

  /**
   * Gets the java colormap.
   *
   * @param                georColormap the getor colormap
   * @param                celldepth the celldepth
   *
   * @return the java colormap
   */
  public Vector getJavaColormap(GeorColormap georColormap, String celldepth)
  {
    // Null is returned whenever no lookup can be built: no colormap, no entries, a null cell
    // depth, or a cell depth that is not one of the unsigned integer depths handled below.
    if ((georColormap == null) || (georColormap.getColormapEntries() == null) ||
          (georColormap.getColormapEntries().length == 0))
      return null;

    if (celldepth == null)
      return null;
    else
    {
      // The domain size is the number of distinct cell values, 2 to the power of the bit depth,
      // e.g. 4BIT gives 16; the output arrays get one slot per possible value, so any cell value
      // can index them directly.
      int    domainSize = 0;
      //
      // Compute the size of the data domain depending on the
      // cell depth of the incoming data
      //

      if (celldepth.equalsIgnoreCase("1BIT"))
      {
        domainSize = 2;
      }
      else if (celldepth.equalsIgnoreCase("2BIT"))
      {
        domainSize = 4;
      }
      else if (celldepth.equalsIgnoreCase("4BIT"))
      {
        domainSize = 16;
      }
      else if (celldepth.equalsIgnoreCase("8BIT_U"))
      {
        domainSize = 256;
      }
      else if (celldepth.equalsIgnoreCase("8BIT_S"))
      {
        //
        // can't map signed byte
        //
        return null;
      }
      else if (celldepth.equalsIgnoreCase("16BIT_U"))
      {
        // 16BIT_U yields arrays of 65536 entries for each of the four channels.
        domainSize = 65536;
      }
      else if (celldepth.equalsIgnoreCase("16BIT_S"))
        return null;
      else if (celldepth.equalsIgnoreCase("32BIT_U"))
        return null;
      else if (celldepth.equalsIgnoreCase("32BIT_S"))
        return null;
      else if (celldepth.equalsIgnoreCase("32BIT_REAL"))
        return null;
      else if (celldepth.equalsIgnoreCase("64BIT_REAL"))
        return null;
      else if (celldepth.equalsIgnoreCase("64BIT_COMPLEX"))
        return null;
      else
        return null;

      GeorColormapEntry[] entries = georColormap.getColormapEntries();

      byte[] red   = new byte[domainSize],
             green = new byte[domainSize],
             blue  = new byte[domainSize],
             alpha = new byte[domainSize];

      // k is the position of the entry whose colour is currently held, and mapIndex is the first
      // array slot not yet filled.
      int k       = 0,
          mapIndex = 0;

      int r = entries[k].getRed(), // current red value
      g = entries[k].getGreen(), // current green value
      b = entries[k].getBlue(); // current blue value

      // A missing alpha means fully opaque, 0xFF.
      int a = (entries[k].getAlpha() == null) ? 0xFF :
                                                ((int) (entries[k].getAlpha().doubleValue()) * 0xFF);

      mapIndex = 0;

      // Each pass fills the slots from mapIndex up to, but not including, this entry's cell value
      // with the held colour, then loads the next colour; for cell values 0, 1, 2 in a 2BIT map,
      // slot 0 gets entry 0, slot 1 gets entry 1, and the tail loop fills slots 2 and 3 with entry
      // 2.
      for (int i = 0; i < entries.length; i++)
      {
        int cellIndex = (int) entries[i].getCellValue();

        for (int j = mapIndex; j < cellIndex; j++)
        {
          // Narrowing to byte keeps the low 8 bits, so 200 is stored as -56 and reads back as 200
          // when masked with 0xFF.
          red[j]   = (byte) r;
          green[j] = (byte) g;
          blue[j]  = (byte) b;
          alpha[j] = (byte) a;
        }

        mapIndex = cellIndex;
        // The next colour is read from the entry at the position equal to the cell value, which is
        // entries[i] when every entry sits at the index of its own cell value; k also marks where
        // the tail fill starts.
        k        = mapIndex;

        r = entries[k].getRed();
        g = entries[k].getGreen();
        b = entries[k].getBlue();
        a = (entries[k].getAlpha() == null) ? 0xFF :
                                              ((int) (entries[k].getAlpha().doubleValue()) * 0xFF);
      }

      // Slots from the last cell value to the end of the domain all take the last colour, so cells
      // above the highest mapped value still get a colour.
      for (int j = k; j < red.length; j++)
      {
        red[j]   = (byte) r;
        green[j] = (byte) g;
        blue[j]  = (byte) b;
        alpha[j] = (byte) a;
      }

      // The four arrays are returned in the fixed order red, green, blue, alpha, each domainSize
      // long; callers pick a channel by its position.
      Vector arrayList = new Vector();
      arrayList.add(red);
      arrayList.add(green);
      arrayList.add(blue);
      arrayList.add(alpha);

      return arrayList;
    }
  }

  /**
   * Gets the java grayscale.
   *
   * @param                georGrayscale the getor grayscale
   * @param                celldepth the celldepth
   *
   * @return the java grayscale
   */
  public byte[] getJavaGrayscale(GeorGrayscale georGrayscale, String celldepth)
  {
    // Same rules as getJavaColormap: null for a missing or empty table and for any cell depth
    // other than 1BIT, 2BIT, 4BIT, 8BIT_U or 16BIT_U.
    if ((georGrayscale == null) || (georGrayscale.getGrayscale() == null) ||
          (georGrayscale.getGrayscale().length == 0))
      return null;

    if (celldepth == null)
      return null;
    else
    {
      // One output byte per possible cell value, e.g. 256 for 8BIT_U.
      int    domainSize = 0;
      //
      // Compute the size of the data domain depending on the
      // cell depth of the incoming data
      //

      if (celldepth.equalsIgnoreCase("1BIT"))
      {
        domainSize = 2;
      }
      else if (celldepth.equalsIgnoreCase("2BIT"))
      {
        domainSize = 4;
      }
      else if (celldepth.equalsIgnoreCase("4BIT"))
      {
        domainSize = 16;
      }
      else if (celldepth.equalsIgnoreCase("8BIT_U"))
      {
        domainSize = 256;
      }
      else if (celldepth.equalsIgnoreCase("8BIT_S"))
      {
        //
        // can't map signed byte
        //
        return null;
      }
      else if (celldepth.equalsIgnoreCase("16BIT_U"))
      {
        domainSize = 65536;
      }
      else if (celldepth.equalsIgnoreCase("16BIT_S"))
        return null;
      else if (celldepth.equalsIgnoreCase("32BIT_U"))
        return null;
      else if (celldepth.equalsIgnoreCase("32BIT_S"))
        return null;
      else if (celldepth.equalsIgnoreCase("32BIT_REAL"))
        return null;
      else if (celldepth.equalsIgnoreCase("64BIT_REAL"))
        return null;
      else if (celldepth.equalsIgnoreCase("64BIT_COMPLEX"))
        return null;
      else
        return null;

      GeorGrayscaleEntry[] entries = georGrayscale.getGrayscale();

      byte[] gray = new byte[domainSize];

      int k       = 0,
          mapIndex = 0;

      // The first entry's gray level is held until the loop reaches the second entry's cell value.
      int g = entries[k].getGray(); // current gray value

      mapIndex = 0;

      // Run-length expansion: each gray level fills every slot from its own cell value up to the
      // next entry's cell value; with entries at cell values 0, 1, 2, 3 in a 4BIT table, slots 0
      // to 2 get their own entry and slots 3 to 15 all take entry 3.
      for (int i = 0; i < entries.length; i++)
      {
        int cellIndex = (int) entries[i].getCellValue();

        for (int j = mapIndex; j < cellIndex; j++)
        {
          gray[j] = (byte) g;
        }

        mapIndex = cellIndex;
        // As in getJavaColormap, the next gray is read from the entry at the position equal to the
        // cell value, and k marks where the tail fill starts.
        k        = mapIndex;

        g = entries[k].getGray();
      }

      // Cells above the last mapped value repeat its gray level up to the end of the domain.
      for (int j = k; j < gray.length; j++)
      {
        gray[j] = (byte) g;
      }

      return gray;
    }
  }

  /**
   * Create meta-data and header section, depending on the info provided
   * on the java.awt.image.renderedImage.
   * @param metadata              meta-data
   * @param renderImage           the java.awt.image.renderedImage
   * @param blockingEnabled       true if blocking is enabled
   * @param blockWidth            block's width in pixels
   * @param blockHeight           block's height in pixels
   * @param blockBands            block's depth in bands
   * @exception GeoRasterException if a raster error has occured
   * @return true if the information was obtained successfully
   */
  public boolean create(JGeoRasterMeta  metadata, RenderedOp renderImage,
                        boolean         blockingEnabled, int blockWidth,
                        int             blockHeight, int blockBands) throws GeoRasterException
  {
    // A null image is the only case that returns false; every unsupported layout throws instead,
    // and all other paths end with init and true.
    if (renderImage == null)
      return false;

    //
    // These are the java2d renderedImage properties
    //
    SampleModel imgSampleModel = renderImage.getSampleModel();

    ColorModel imgColorModel = renderImage.getColorModel();

    //
    // This is the MDSys parameter that are going to be used to initialize
    // georaster.
    //
    String celldepth,        // celldepth
    dim, u_coord,        // dimension and uppper left coordinates
    interleaving;       // init GR parameter

    celldepth     = "";
    dim           = "";
    u_coord       = "";
    interleaving  = "";  //interleaving
    // GeoRaster sizes are given row first, then column, then band count, so an RGB image 512 wide
    // and 256 high gives dimSize=(256,512,3).
    dim           += "dimSize=(" + renderImage.getHeight() + "," +
    renderImage.getWidth() + "," + renderImage.getNumBands() + ") ";
    //
    // lets find the celldepth.
    //

    String impSampleModelClass = imgSampleModel.getClass().getName();

    // Packed models store several sub-byte pixels per data element, so the bit stride is the cell
    // depth itself, e.g. a stride of 1 gives cellDepth=1BIT; component models use their data
    // buffer type, and any other sample model raises -13461.
    if (impSampleModelClass.startsWith("java.awt.image.MultiPixelPackedSampleModel"))
    {
      int depth = ((MultiPixelPackedSampleModel) imgSampleModel).getPixelBitStride();
      celldepth = "cellDepth=" + String.valueOf(depth) + "BIT ";
    }
    else if (impSampleModelClass.startsWith(
               "java.awt.image.PixelInterleavedSampleModel") ||
               impSampleModelClass.startsWith("java.awt.image.BandedSampleModel") ||
               (imgSampleModel instanceof ComponentSampleModel))
    {
      // Each Java data buffer type maps to one GeoRaster cell depth, with TYPE_INT recorded as
      // unsigned 32 bit; any other type, such as TYPE_UNDEFINED, raises -13467.
      switch (imgSampleModel.getDataType())
      {
        case DataBuffer.TYPE_SHORT:
          celldepth = "cellDepth=16BIT_S ";
          break;

        case DataBuffer.TYPE_INT:
          celldepth = "cellDepth=32BIT_U ";
          break;

        case DataBuffer.TYPE_BYTE:
          celldepth = "cellDepth=8BIT_U ";
          break;

        case DataBuffer.TYPE_USHORT:
          celldepth = "cellDepth=16BIT_U ";
          break;

        case DataBuffer.TYPE_FLOAT:
          celldepth = "cellDepth=32BIT_REAL ";
          break;

        case DataBuffer.TYPE_DOUBLE:
          celldepth = "cellDepth=64BIT_REAL ";
          break;

        default:
          throw new GeoRasterException("-13467; The celldepth of the data is not supported for this operation.");
      }
    }
    else
      throw new GeoRasterException("-13461;");

    //
    // lets find the intial color map and if it has a color map, also convert it
    // into GetorColorMap in order to keep it in the GeoRaster.
    //
    GeorColormap getorColormap = new GeorColormap();

    // A missing colour model yields an empty class name, so such images skip the colormap branch
    // and keep their existing sublayers.
    String impColorModelClass = ((imgColorModel == null) ? ""  :
                             imgColorModel.getClass().getName());

    // Only an indexed colour model produces a colormap: each map index i becomes an entry with
    // cell value i and that index's RGBA colour.
    if (impColorModelClass.startsWith("java.awt.image.IndexColorModel"))
    {
      int      colorMapSize = ((IndexColorModel) imgColorModel).getMapSize();
      double[] index        = new double[colorMapSize];

      for (int i = 0; i < colorMapSize; i++)
      {
        index[i] = (double) i;
      }

      byte[]  blue   = new byte[colorMapSize],
              red    = new byte[colorMapSize],
              green  = new byte[colorMapSize],
              alpha  = new byte[colorMapSize];
      Double[] oAlpha = new Double[colorMapSize];

      ((IndexColorModel) imgColorModel).getBlues(blue);
      ((IndexColorModel) imgColorModel).getReds(red);
      ((IndexColorModel) imgColorModel).getGreens(green);
      ((IndexColorModel) imgColorModel).getAlphas(alpha);

      //
      // Normalize blue/red/green for 0-255 range.
      //
      int[] nRed      = new int[colorMapSize],
            nGreen   = new int[colorMapSize],
            nBlue    = new int[colorMapSize];

      for (int i = 0; i < colorMapSize; i++)
      {
        // Java bytes are signed, so adding 256 and taking the remainder turns them back into 0 to
        // 255, e.g. byte -1 gives 255 and byte 5 gives 5; alpha is kept on the same 0 to 255
        // scale.
        nRed[i]   = (0x0100 + (int) red[i]) % 0x0100;
        nBlue[i]  = (0x0100 + (int) blue[i]) % 0x0100;
        nGreen[i] = (0x0100 + (int) green[i]) % 0x0100;
        oAlpha[i] = new Double((0x0100 + (int) alpha[i]) % 0x0100);
      }


      // All five arrays passed here have the same length, colorMapSize.
      getorColormap.setColormapEntries(index, nRed, nGreen, nBlue, oAlpha);

      //
      // Initialize raster info.
      //
      metadata.getLayerInfo().getSubLayers().removeAllElements();

      if (getorColormap != null)
      {
        // The sublayers were emptied just above, so the layer info ends up with exactly one
        // sublayer, number 1 at ordinate 0 with id subLayer1, carrying the new colormap.
        SubLayerInfo sub = metadata.getLayerInfo().initSubLayer();
        sub.setLayerNumber(new Integer(1));
        sub.setLayerDimensionOrdinate(new Integer(0));
        sub.setLayerID("subLayer1");
        sub.setColormap(getorColormap);
      }
    }

    //
    // get the upper left corner
    //
    u_coord += "ultCoord=(" + renderImage.getMinY() + "," + renderImage.getMinX() + "," + (int) 0 + ") ";

    //
    // TODO veify the compression.
    //
    u_coord += "compression=NONE ";

    //
    //
    // Tiles of the image are computed as follows:
    //
    // Tile(0,0)                   Tile(1,0)             ...
    // (minTileX, minTileY)        (minTileX+1, minTileY)
    // (minX, minY)
    // -----------------------------------
    // |                         |                    ...
    // |                         |
    // |                         |
    // |                         |
    // |                         |
    // |                         |
    // |                         |
    // <------tileWidth------>
    // |  .                      |
    // |  .                      |
    // |  .                      |
    //MinY+tileHeight ------------------------------------
    //
    // Tile(0,1)                   Tile(1,1)             ...
    // (minTileX, minTileY+1)      (minTileX+1, minTileY+1)

    int yBlocks  = renderImage.getNumYTiles(),
                    xBlocks  = renderImage.getNumXTiles();
    int tileSizeX = renderImage.getTileWidth(),
                    tileSizeY = renderImage.getTileHeight();

    // Block sizes are written only when blocking is enabled; each falls back to the image's own
    // layout when its argument is -1, so a tiled 256 by 256 RGB image with all -1 gives
    // blocksize=(256,256,3).
    if (blockingEnabled)
    {
      u_coord += "blocking=true ";

      //
      // Let's adjust the values.
      //
      long blockSizeZ, blockSizeY, blockSizeX;

      blockSizeZ = (blockBands != -1) ? blockBands : renderImage.getNumBands();
      blockSizeY = (blockHeight != -1) ? blockHeight : renderImage.getTileHeight();
      blockSizeX = (blockWidth != -1) ? blockWidth : renderImage.getTileWidth();

      // The block size uses the same row, column, band order as dimSize.
      u_coord += "blocksize=(" + blockSizeY + "," +
      blockSizeX + "," + blockSizeZ + ") ";
    }

    //
    // Only pixel interleaved (BIP) layouts are supported.
    //
    if (impSampleModelClass.startsWith(
          "java.awt.image.PixelInterleavedSampleModel"))
      interleaving += "interleaving=BIP ";
    else if (impSampleModelClass.startsWith("java.awt.image.BandedSampleModel"))
      throw new GeoRasterException("-13461;");
    else if (impSampleModelClass.startsWith("java.awt.image.MultiPixelPackedSampleModel"))
      interleaving += "interleaving=BIP ";
    else if (imgSampleModel instanceof ComponentSampleModel)
    {
      // Any other component model counts as pixel interleaved only when each pixel's samples sit
      // next to each other, i.e. the pixel stride equals the band count: three bands with stride 3
      // give BIP, while any other stride raises -13461.
      ComponentSampleModel componentSampleModel = (ComponentSampleModel) imgSampleModel;
      int                  pixelStride          = componentSampleModel.getPixelStride();
      int                  scanlineStride       = componentSampleModel.getScanlineStride();
      int                  imageWidth           = imgSampleModel.getWidth();

      if (pixelStride == renderImage.getNumBands())
        // all bands of a pixel are stored next to each other
        interleaving += "interleaving=BIP ";
      else
        throw new GeoRasterException("-13461;");
    }
    else
      throw new GeoRasterException("-13461;");

    //
    // Only try to set the default bands if this is a multi-band image
    //
    if (renderImage.getNumBands() >= 3)
    {
      if (imgSampleModel == null)
      {
        metadata.getObjectInfo().setDefaultRed(new Long(1) );
        metadata.getObjectInfo().setDefaultGreen(new Long(2) );
        metadata.getObjectInfo().setDefaultBlue(new Long(3) );
      }
      else
      {
        // Band offsets give where each band's sample lies within a pixel; adding 1 turns them into
        // 1-based band numbers, so offsets {2,1,0} make red band 3, green band 2 and blue band 1.
        ComponentSampleModel csm        = (ComponentSampleModel) imgSampleModel;
        int[]                bandOffset = csm.getBandOffsets();

        metadata.getObjectInfo().setDefaultRed(new Long(bandOffset[0] + 1));
        metadata.getObjectInfo().setDefaultGreen(new Long(bandOffset[1] + 1));
        metadata.getObjectInfo().setDefaultBlue(new Long(bandOffset[2] + 1));
      }
    }
    else
    {
      // Images with one or two bands show band 1 in all three display channels.
      metadata.getObjectInfo().setDefaultRed(new Long(1) );
      metadata.getObjectInfo().setDefaultGreen(new Long(1) );
      metadata.getObjectInfo().setDefaultBlue(new Long(1) );
    }

    //
    // Initialize the raster
    //
    // Determine if this is a single-band (20001) or multi-band (21001) raster
    //
    if (renderImage.getNumBands() > 1)
      this.rasterType = 21001;
    else
      this.rasterType = 20001;

    // The pieces join in the order dimSize, cellDepth, ultCoord, compression, blocking, blocksize,
    // interleaving, each ending in a space, and init receives them together with the raster type
    // chosen just above.
    metadata.init(rasterType, dim+celldepth+u_coord+interleaving);

    return true;
  }

  /**
   * Create meta-data and header section, depending on the info provided on the
   * java.awt.image.renderedImage.
   *
   * @param                i_metadata meta-data
   * @param colorModel the color model
   * @param sampleModel the sample model
   * @param                i_col_num the col num
   * @param                i_row_num the row num
   * @param i_band_num the i band num
   * @param                i_row_block_num the row block num
   * @param                i_blocksize_x the blocksize x
   * @param                i_col_block_num the col block num
   * @param                i_blocksize_y the blocksize y
   * @param                i_band_block_num the band block num
   * @param                i_blocksize_z the i blocksize z
   * @param                i_datatype the i datatype
   * @param                i_compress_type the i compress type
   * @param                rgbFlag the rgb flag
   *
   * @throws GeoRasterException if a raster error has occured
   *
   * @return true if the information was obtained successfully
   */
  public boolean createFromStream(JGeoRasterMeta i_metadata,
                                  ColorModel     colorModel,
                                  SampleModel    sampleModel,
                                  long i_col_num, long i_row_num,
                                  long           i_band_num,
                                  long           i_row_block_num,
                                  long           i_blocksize_x,
                                  long           i_col_block_num,
                                  long           i_blocksize_y,
                                  long           i_band_block_num,
                                  long i_blocksize_z, int i_datatype,
                                  String i_compress_type, boolean rgbFlag) throws GeoRasterException
  {
    if (i_compress_type.compareTo("") == 0) i_compress_type = "NONE";

    //
    // This is the MDSys parameter that are going to be used to initialize
    // georaster.
    //
    String celldepth,        // celldepth
    dim, u_coord,        // dimension and uppper left coordinates
    interleaving;       // init GR parameter

    celldepth     = "";
    dim           = "";
    u_coord       = "";
    interleaving  = "";  //interleaving
    // Sizes come from the caller rather than from an image, rows first, so 1000 rows, 800 columns
    // and 3 bands give dimSize=(1000,800,3).
    dim           += "dimSize=(" + i_row_num + "," +
    i_col_num + "," + i_band_num + ") ";
    //
    // lets find the celldepth.
    //

    String impSampleModelClass = sampleModel.getClass().getName();

    // Cell depth is derived exactly as in create: bit stride for packed models, data type for
    // component models, -13467 for an unknown data type and -13461 for any other model.
    if (impSampleModelClass.startsWith("java.awt.image.MultiPixelPackedSampleModel"))
    {
      int depth = ((MultiPixelPackedSampleModel) sampleModel).getPixelBitStride();
      celldepth = "cellDepth=" + String.valueOf(depth) + "BIT ";
    }
    else if (impSampleModelClass.startsWith("java.awt.image.PixelInterleavedSampleModel") || impSampleModelClass.startsWith("java.awt.image.BandedSampleModel") || (sampleModel instanceof ComponentSampleModel))
    {
      switch (sampleModel.getDataType())
      {
        case DataBuffer.TYPE_BYTE:
          celldepth = "cellDepth=8BIT_U ";
          break;

        case DataBuffer.TYPE_USHORT:
          celldepth = "cellDepth=16BIT_U ";
          break;

        case DataBuffer.TYPE_SHORT:
          celldepth = "cellDepth=16BIT_S ";
          break;

        case DataBuffer.TYPE_INT:
          celldepth = "cellDepth=32BIT_U ";
          break;

        case DataBuffer.TYPE_FLOAT:
          celldepth = "cellDepth=32BIT_REAL ";
          break;

        case DataBuffer.TYPE_DOUBLE:
          celldepth = "cellDepth=64BIT_REAL ";
          break;

        default:
          throw new GeoRasterException("-13467; The celldepth of the data is not supported for this operation.");
      }
    }
    else
      throw new GeoRasterException("-13461;");

    //
    // lets find the intial color map and if it has a color map, also convert it
    // into GetorColorMap in order to keep it in the GeoRaster.
    //
    GeorColormap getorColormap = new GeorColormap();

    // An indexed colour model becomes a single colormap sublayer as in create, with its signed
    // bytes brought back to 0 to 255.
    if (colorModel.getClass().getName().startsWith("java.awt.image.IndexColorModel"))
    {
      int      colorMapSize = ((IndexColorModel) colorModel).getMapSize();
      double[] index        = new double[colorMapSize];

      for (int i = 0; i < colorMapSize; i++)
      {
        index[i] = (double) i;
      }

      byte[]  blue   = new byte[colorMapSize],
              red    = new byte[colorMapSize],
              green  = new byte[colorMapSize],
              alpha  = new byte[colorMapSize];
      Double[] oAlpha = new Double[colorMapSize];

      ((IndexColorModel) colorModel).getBlues(blue);
      ((IndexColorModel) colorModel).getReds(red);
      ((IndexColorModel) colorModel).getGreens(green);
      ((IndexColorModel) colorModel).getAlphas(alpha);

      //
      // Normalize blue/red/green for 0-255 range.
      //
      int[] nRed      = new int[colorMapSize],
            nGreen   = new int[colorMapSize],
            nBlue    = new int[colorMapSize];

      for (int i = 0; i < colorMapSize; i++)
      {
        nRed[i]   = (0x0100 + (int) red[i]) % 0x0100;
        nBlue[i]  = (0x0100 + (int) blue[i]) % 0x0100;
        nGreen[i] = (0x0100 + (int) green[i]) % 0x0100;
        oAlpha[i] = new Double((0x0100 + (int) alpha[i]) % 0x0100);
      }


      getorColormap.setColormapEntries(index, nRed, nGreen, nBlue, oAlpha);

      //
      // Initialize raster info.
      //
      i_metadata.getLayerInfo().getSubLayers().removeAllElements();

      if (getorColormap != null)
      {
        SubLayerInfo sub = i_metadata.getLayerInfo().initSubLayer();
        sub.setLayerNumber(new Integer(1));
        sub.setLayerDimensionOrdinate(new Integer(0));
        sub.setLayerID("subLayer1");
        sub.setColormap(getorColormap);
      }
    }

    //
    // get the upper left corner
    //
    u_coord += "ultCoord=(" + (long) 0 + "," + (long) 0 + "," + (long) 0 + ") ";

    //
    // TODO verify the compression.
    //
    u_coord += "compression=NONE ";
    // Unlike create, the origin is fixed at 0,0,0 and the block size is always written, whether or
    // not blocking is declared.
    u_coord += "blocksize=(" + (int) i_blocksize_y + "," +
    (int) i_blocksize_x + "," + i_blocksize_z  + ") ";

    // Blocking is declared only when some dimension is split into more than one block: 1 row
    // block, 2 column blocks and 1 band block turn it on, while 1, 1, 1 leave it off.
    if (i_row_block_num > (long) 1 || i_col_block_num > (long) 1 || i_band_block_num > (long)1)
                    u_coord += "blocking=TRUE ";
    //
    // Only pixel interleaved (BIP) layouts are supported.
    //
    if (impSampleModelClass.startsWith("java.awt.image.PixelInterleavedSampleModel"))
      interleaving += "interleaving=BIP ";
    else if (impSampleModelClass.startsWith("java.awt.image.BandedSampleModel"))
      throw new GeoRasterException("-13461;");
    else if (impSampleModelClass.startsWith("java.awt.image.MultiPixelPackedSampleModel"))
      interleaving += "interleaving=BIP ";
    else if (sampleModel instanceof ComponentSampleModel)
    {
      ComponentSampleModel componentSampleModel = (ComponentSampleModel) sampleModel;
      int                  pixelStride          = componentSampleModel.getPixelStride();
      int                  scanlineStride       = componentSampleModel.getScanlineStride();
      int                  imageWidth           = sampleModel.getWidth();

      // The pixel stride is compared with the caller's band count, not with the sample model's, so
      // a stride of 3 matches only when i_band_num is 3.
      if (pixelStride == i_band_num)
        // all bands of a pixel are stored next to each other
        interleaving += "interleaving=BIP ";
      else
        throw new GeoRasterException("-13461;");
    }
    else
      throw new GeoRasterException("-13461;");

    //
    // Only try to set the default bands if this is a multi-band image
    //
    if (i_band_num >= (long) 3)
    {
      if (sampleModel == null)
      {
        i_metadata.getObjectInfo().setDefaultRed(new Long(1) );
        i_metadata.getObjectInfo().setDefaultGreen(new Long(2) );
        i_metadata.getObjectInfo().setDefaultBlue(new Long(3) );
      }
      else
      {
        // The compression type is read from the metadata as it stands now, before init runs at the
        // end of this method; when it is JPEG-F and rgbFlag is set, red and blue swap, so offsets
        // {0,1,2} give red band 3, green band 2 and blue band 1.
        ComponentSampleModel csm        = (ComponentSampleModel) sampleModel;
        int[]                bandOffset = csm.getBandOffsets();
        //
        // When rgbFlag = true: JAVA byte array to JPEG, raster generated from
        // JPEG stream. this is a specila flag to hold this case.
        //
        if (rgbFlag && i_metadata.getRasterInfo().getCompressionType().equalsIgnoreCase("JPEG-F"))
        {
          //
          // when rgbFlag = true, and the raster is generated from JPEG stream,
          // the band order is reversed
          //
          i_metadata.getObjectInfo().setDefaultRed(new Long(bandOffset[2] + 1));
          i_metadata.getObjectInfo().setDefaultGreen(new Long(bandOffset[1] + 1));
          i_metadata.getObjectInfo().setDefaultBlue(new Long(bandOffset[0] + 1));
        }
        else
        {
          i_metadata.getObjectInfo().setDefaultRed(new Long(bandOffset[0] + 1));
          i_metadata.getObjectInfo().setDefaultGreen(new Long(bandOffset[1] + 1));
          i_metadata.getObjectInfo().setDefaultBlue(new Long(bandOffset[2] + 1));
        }
      }
    }
    else
    {
      // With fewer than three bands, band 1 is shown in every display channel.
      i_metadata.getObjectInfo().setDefaultRed(new Long(1) );
      i_metadata.getObjectInfo().setDefaultGreen(new Long(1) );
      i_metadata.getObjectInfo().setDefaultBlue(new Long(1) );
    }

    //
    // Initialize the raster
    //
    // Determine if this is a single-band (20001) or multi-band (21001) raster
    //
    if (i_band_num > (long)1)
      this.rasterType = 21001;
    else
      this.rasterType = 20001;

    // As in create, init comes last and receives 21001 for more than one band and 20001 otherwise,
    // the same value kept in rasterType.
    i_metadata.init(rasterType, dim+celldepth+u_coord+interleaving);

    return true;
  }
}
