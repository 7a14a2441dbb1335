/*
 * Turns raster cells read over a JDBC connection into java.awt RenderedImage objects for one
 * pyramid level and pixel window. The image methods clamp the window to the level's extent, shift
 * it by the upper-left cell coordinate and fetch the packed bytes. They then build a sample model,
 * data buffer and color model and wrap them in a BufferedImage, or in a JAI TiledImage when no
 * color model is available. Cells narrower than 8 bits are widened so each row ends on a byte
 * boundary, and padData1 and expandTo8BIT re-pack or spread those bits. getRasterImage picks the
 * display or export path from the viewer flag, and getRasterImageWithMask overlays the AND of the
 * requested bitmap masks as alpha.
 */
package oracle.spatial.georaster.rasterio;

import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Vector;
import javax.media.jai.JAI;
import javax.media.jai.TiledImage;
import javax.media.jai.operator.CompositeDescriptor;

import oracle.jdbc.OracleCallableStatement;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.JGeoRasterMeta;
import oracle.sql.BLOB;
import oracle.sql.NUMBER;

public class JGeoRasterAdapter
{
  /**
   * Used only to reach create in getRasterImageWithMask; JAI.create is static, so that call
   * resolves through the type rather than this field's value.
   */
  private static JAI jai;
  /**
   * The m_ fields record the window of the last fetch in cell coordinates, after the upper-left
   * offset is added and the right edge is widened to whole bytes; both getRasterImageForDisplay
   * and getRasterImageForExport write them.
   */
  public int m_startPixX = 0; /* left   */
  public int m_startPixY = 0; /* top    */
  public int m_endPixX = 0;   /* right  */
  public int m_endPixY = 0;   /* bottom */
  /**
   * Pyramid level of that last fetch.
   */
  public int m_pyramidLevel = 0;

  /**
   * Set to true by getRasterImageForDisplay and never set back here, so after one display call
   * getRasterImage keeps taking the display path and the export path's color model check becomes
   * strict.
   */
  private boolean viewer = false; /* true for display, false for export */
  /**
   * Reset to false at the start of the display path and set to true by the export path when cells
   * are narrower than 8 bits.
   */
  private boolean isMPP = false;
  /**
   * Table name that exportNodecomp places directly into its SQL text.
   */
  private String rasterDataTable;
  /**
   * Bound as the rasterid parameter in exportNodecomp.
   */
  private NUMBER rasterId;
  /**
   * Supplies layer info, cell depth and upper-left coordinates; the display and export paths
   * dereference it without a null check, so it must be set before they are called.
   */
  private JGeoRasterMeta metaObj = null;

  /**
   * Fetches every storage block that overlaps the window in one getRasterData call, lays them out
   * as one bitmap of whole blocks, and cuts the window out of that bitmap. Ends are clamped to
   * (extent - 1) / 2^level, and the result is end - start cells wide, not end - start + 1.
   * Example: extent 1000 at level 1 gives scale 2 and a limit of 999 / 2 = 499.
   */
  public RenderedImage getRasterImage_mergeblocks(Connection con,
          int pyramidLevel,
          int startX_mergeblocks, int startY_mergeblocks,
          int endX_mergeblocks, int endY_mergeblocks)
          throws IOException, GeoRasterException, SQLException, Exception
  {
    int startXB_mergeblocks = 0;
    int startYB_mergeblocks = 0;

  	int endXB_mergeblocks = 0;
  	int endYB_mergeblocks = 0;
  	// Each pyramid level halves the extent, so level 3 gives a scale of 8.
  	int scale_mergeblocks = (int)Math.pow(2.0, pyramidLevel);

  	if (endX_mergeblocks > ( (int)(this.getGeometricDimension().getWidth()) - 1) / scale_mergeblocks)
  	{
  		endX_mergeblocks = ( (int)(this.getGeometricDimension().getWidth()) - 1) / scale_mergeblocks;
  	}
  	if (endY_mergeblocks > ( (int)(this.getGeometricDimension().getHeight()) - 1) / scale_mergeblocks)
  	{
  		endY_mergeblocks = ( (int)(this.getGeometricDimension().getHeight()) - 1) / scale_mergeblocks;
  	}
  	if (startX_mergeblocks < 0)
    {
      startX_mergeblocks = 0;
    }

  	if (startY_mergeblocks < 0)
  	{
      startY_mergeblocks = 0;
    }

    // Block index is (pixel - 1) / block size: with 256-cell blocks, pixel 256 falls in block 0
    // and pixel 257 in block 1, and pixel 0 gives -1 / 256 = 0 because Java division truncates
    // toward zero.
    startXB_mergeblocks = (startX_mergeblocks - 1) / (int)getColumnBlockSizeA(pyramidLevel);
    startYB_mergeblocks = (startY_mergeblocks - 1) / (int)getRowBlockSizeA(pyramidLevel);

    endXB_mergeblocks = (endX_mergeblocks - 1) / (int)getColumnBlockSizeA(pyramidLevel);
    endYB_mergeblocks = (endY_mergeblocks - 1) / (int)getRowBlockSizeA(pyramidLevel);

    if (startXB_mergeblocks < 0)
    {
      startXB_mergeblocks = 0;
    }

    if (startYB_mergeblocks < 0)
    {
      startYB_mergeblocks = 0;
    }

    // End blocks are limited to the last block index reported by getTotalColumnBlocks and
    // getTotalRowBlocks.
    if (endXB_mergeblocks > (int)(this.getTotalColumnBlocks() - 1))
    {
      endXB_mergeblocks = (int)(this.getTotalColumnBlocks() - 1);
    }

    if (endYB_mergeblocks > (int)(this.getTotalRowBlocks() - 1))
    {
      endYB_mergeblocks = (int)(this.getTotalRowBlocks() - 1);
    }

    // Blocks are full size except a last block at the raster edge, which holds only the remainder.
    // Example: width 1000 with 256-cell blocks leaves 1000 % 256 = 232 columns, and width 1024
    // leaves 0, which is replaced by the full 256.
    int last_width_mergeblocks = getColumnBlockSizeA(pyramidLevel);
    int last_height_mergeblocks = getRowBlockSizeA(pyramidLevel);

    if (endXB_mergeblocks == (int)(getTotalColumnBlocks() - 1))
    {
      last_width_mergeblocks = (int)getGeometricDimension().getWidth() % getColumnBlockSize(pyramidLevel);
      if (last_width_mergeblocks == 0)
        last_width_mergeblocks = getColumnBlockSize(pyramidLevel);
    }

    if (endYB_mergeblocks == (int)(getTotalRowBlocks() - 1))
    {
      last_height_mergeblocks = (int)getGeometricDimension().getHeight() % getRowBlockSize(pyramidLevel);
      if (last_height_mergeblocks == 0)
        last_height_mergeblocks = getRowBlockSize(pyramidLevel);
    }

    // Bitmap size is the full blocks before the last plus the last block's extent: blocks 1 to 3
    // with size 256 and a last width of 232 give 2 * 256 + 232 = 744 columns.
    int bitmap_width = (endXB_mergeblocks - startXB_mergeblocks) * getColumnBlockSize(pyramidLevel) + last_width_mergeblocks;
    int bitmap_height = (endYB_mergeblocks - startYB_mergeblocks) * getRowBlockSize(pyramidLevel) + last_height_mergeblocks;

    byte[] bData = getRasterData(con, pyramidLevel, startXB_mergeblocks, startYB_mergeblocks, endXB_mergeblocks, endYB_mergeblocks);

    if (bData == null)
    {
      // sanity check
      throw new GeoRasterException("-13463;check specified parameters");
    }

    // Window size, used only when the TiledImage branch is taken.
    int width = endX_mergeblocks - startX_mergeblocks;
    int height = endY_mergeblocks - startY_mergeblocks;

    SampleModel sm = this.getSampleModel(bitmap_width, bitmap_height);

    if (sm == null)
    {
      // sanity check
      throw new GeoRasterException("-13463;error reconstructing sample model");
    }

    DataBuffer db = buildDataBuffer(bData, bitmap_width, bitmap_height);
    if (db == null)
    {
      // sanity check
      throw new GeoRasterException("-13463;error constructing data buffer");
    }

    Object r = null;

    ColorModel cm = getColorModel();

    // With fewer than four bands a color model is required; four or more bands may go on without
    // one and end in the TiledImage branch.
    if (getNumBands() < 4)
    {
      if (cm == null)
      {
        // sanity check
        throw new GeoRasterException("-13463;error reconstructing color model");
      }
    }

    // Raster spans the whole merged bitmap with its origin at 0,0.
    WritableRaster wr = Raster.createWritableRaster(sm, db, new Point(0,0));

    if (cm != null)
    {
      // Subimage origin is the window start relative to the first fetched block: start 300 with
      // 256-cell blocks lies in block (299) / 256 = 1, giving an offset of 300 - 256 = 44.
      r = (RenderedImage)(new BufferedImage(cm, wr, false, null)).getSubimage(
              startX_mergeblocks - startXB_mergeblocks * getColumnBlockSize(pyramidLevel),
              startY_mergeblocks - startYB_mergeblocks * getRowBlockSize(pyramidLevel),
              (endX_mergeblocks - startX_mergeblocks),
              (endY_mergeblocks - startY_mergeblocks));

    }
    else
    {
      // Sample model is rebuilt at the window size so the tiled image gets the requested
      // dimensions.
      sm = getSampleModel(width, height);
      WritableRaster wr1 = Raster.createWritableRaster(sm, db, new Point(0,0));

      // the tile layout comes from the requested window, the data from the merged blocks
      TiledImage timg = new TiledImage(wr1.getMinX(),
                                       wr1.getMinY(),
                                       wr1.getWidth(),
                                       wr1.getHeight(),
                                       wr1.getMinX(),
                                       wr1.getMinY(),
                                       sm, null);
      // setData copies only the part of wr that lies inside timg's bounds, which start at 0,0 and
      // are width by height cells.
      timg.setData(wr);
      r = timg;
    }
    return (RenderedImage)r;
  }


  /**
   * Re-packs a bit-packed buffer whose rows carry extra trailing bits, returning the input array
   * itself when padbits is 0 or 8. Each output byte is the current byte shifted left by leftShift
   * ORed with the next byte shifted right by rightShift. The counter top tracks how many bits of
   * the current row have been passed, and recordLength is cellDepth times the column count. When a
   * row boundary is reached the shifts are recomputed so the following bits realign. Output is the
   * same length as the input.
   */
  protected byte[] padData1(byte[] data, int padbits, int startX, int endX, int startY, int endY)
  {
    if (padbits == 0 || padbits == 8)
       return data;

    int rows = endY - startY + 1;
    int decBufSize = data.length;
    int recordLength = this.getCellDepth() * (endX - startX + 1);
    int paddingLength = decBufSize * 8 - recordLength * rows;

    byte[] d = new byte[decBufSize];

    int rightShift = 8;
    int leftShift = 0;

    byte tmp1, tmp2;

    /* these constants used to initialize the right and left shifts */
    int RIGHT1 = 8;
    int LEFT1 = 0;

    /* counters for the old and new segment */
    int top = 0;
    int index = 0;

    int rightShiftAdj = RIGHT1;
    int leftShiftAdj = LEFT1;

    // The next byte is read as 0 past the end, so the final output byte has zeros shifted in from
    // the right.
    for ( int i = 0; i < decBufSize; i++)
    {
      tmp1 = data[i];
      tmp2 = 0;

      if (i + 1 < decBufSize)
        tmp2 = data[i + 1];

      // first, we need to determine what combination of data bits can be saved
      // into the new buffer
      top += rightShift;
      // Stepping i back makes the same input byte be read again on the next pass with the new
      // shifts.
      if (top >= recordLength)
      {
        // this is done so the proper bits get right-shifted into the result
        // buffer
        rightShiftAdj = top - recordLength;
        // this is done so this value doesn't get left shifted into the result
        // buffer
        leftShiftAdj = 8 - rightShiftAdj;
        // decrement by 1 so it doesn't get incremented by the current loop
        i--;
        top = 0;
      }
      else
      {
        top += leftShift;
        // Row ends partway through the left-shifted bits, so the right shift grows by the
        // overshoot and the left shift takes the rest of the byte.
        if (top > recordLength ) // this set of data cannot be pieced
                                 // together
        {
          // see the comments above about readjusting the right-shift
          rightShiftAdj = rightShift + top - recordLength;
          leftShiftAdj = 8 - rightShiftAdj;
          top = 0;
        }
        if (top == recordLength) // the last set of bits of the buffer was read
          top = 0;
      }
      // now - process the buffer
      int n1 = (((tmp1 & 0xFF) << leftShift) & 0xFF);
      int n2 = (((tmp2 & 0xFF) >> rightShift) & 0xFF);
      int n = ( ( n1 | n2) & 0xFF);

      // store this value in the new segment
      Byte bb = new Integer(n).byteValue();

      // trying to write past the end of the segment
      if (index >= d.length)
         break;

      // Because i can step back, more output bytes than input bytes could be produced; the index
      // check above stops the loop once d is full.
      d[index] = bb.byteValue();
      index++;
      // move the counters for the next loop
      leftShift = leftShiftAdj;
      rightShift = rightShiftAdj;
    } // end for (int i = 0; i < decBufSize; i++)

    return d;
  }


  /**
   * Inserts row padding into a bit-packed buffer. For each row it copies the chunk_size whole
   * bytes, then the byte holding the row's trailing bits. It then rebuilds the rest of the input
   * shifted left by 8 - padbits so the next row begins at bit 0. The output array is padbits bytes
   * per row longer than the input, and unfilled bytes stay zero.
   */
  private byte[] padData(byte[] data, int padbits, int startX, int endX, int startY, int endY)
  {
     byte[] o = null;
     byte[] n = null;
     byte[] t = null;
     int pos_old = 0;
     int pos_new = 0;
     int i = 0;
     int k = 0;

     int rows = endY - startY + 1;
     int decBufSize = data.length;
     // Extra length is rows * padbits bytes; for example, 3 rows with padbits 4 add 12 bytes.
     n = new byte[data.length + rows*padbits];
     // The parameter "<bits per pixel> * <row length> / 8"
     // gives the number of whole bytes of data.
     int chunk_size = this.getCellDepth() * (endX - startX + 1) / 8;

     o = data;
     for( i = 0; i < rows; i++ )
     {
       // Copy over the whole bytes
       for (k = 0; k < chunk_size; k++)
       {
         n[pos_new] = o[pos_old];
         pos_new++;
         pos_old++;
         decBufSize--;
       }

       // if the old buffer doesn't have any extra data, this is it
       if (decBufSize <= 0) break;

       // Copy only bits needed
       n[pos_new] = o[pos_old];
       pos_new++;
       // Get the remaining data into a new buffer
       t = new byte[decBufSize + 1];

       // Each byte of t combines the low bits of o[j] shifted left by 8 - padbits with the high
       // bits of o[j + 1]; the two shifts add up to 8, so no bits are lost between bytes.
       for (int j = pos_old; j < o.length; j++)
       {
         // OR the two shifted bytes together
         byte tmp1 = o[j];
         byte tmp2 = (byte)0;
         if (j + 1 < o.length)
           tmp2 = o[j + 1];
         t[j - pos_old] = (new Integer(
                 ( (((tmp1 & 0xFF) << (8 - padbits)) & 0xFF) |
                   (((tmp2 & 0xFF) >> padbits) & 0xFF)
                 ) & 0xFF)).byteValue();
       }

       // o no longer points to the first buffer
       o = null;
       // Reallocate for a new new buffer
       o = new byte[t.length];
       // Move the new data into the old buffer
       o = t;
       // Reset for the beginning of the buffer
       pos_old = 0;
       // Throw away the extra so the garbage collector can kick in
       t = null;
     } // end for( i = 0; i < rows; i++ )

     return n;
   }

   /**
    * Spreads cells of getCellDepth() bits, most significant first, into one output byte per cell.
    * Each input byte yields up to 8 / cellDepth cells, and pixel_cnt counts cells in the current
    * row. Once pixel_cnt reaches width the rest of that byte is dropped, so every row starts on a
    * fresh input byte. Example: depth 2 and input byte 0xB4 (10 11 01 00) give the bytes 2, 3, 1,
    * 0. numBands only scales the output size.
    */
   private byte[] expandTo8BIT(byte[] data, int width, int height, int numBands)
   {
     byte[] outBuf = new byte[ width * height * numBands ]; /* max 8 bits */

     int cellDepth = getCellDepth();
     int cell_shift= 8 - cellDepth;
     int out_shift = cell_shift;
     int bit_mask = 255;
     int pixel_cnt = 0;
     int index = 0;
     int i = 0;

     for (i = 0; i < data.length; i++)
     {
       //the next byte from data buffer
       byte temp = data[i];
       out_shift= cell_shift;
       bit_mask = 255;
       // Masking with 255 turns the signed byte into 0..255 so right shifts bring in no sign bits.
       int work = (new Byte(temp)).intValue() & 255;
       for (int k = 0; k < 8; k += cellDepth)
       {
         // pixel_cnt equals width
         if (pixel_cnt >= width)
         {
           pixel_cnt = 0;
           break; // k loop
         }

         // shift the bits to the right-most position
         // mask it off against FF and create a byte
         byte b = (new Integer(((work >> out_shift) & 255))).byteValue();
         // update the number of pixels
         // this will tell us when we've filled a row
         pixel_cnt++;
         // store it in the output buffer
         outBuf[index] = b;
         // update the counter and all of the bit pointers
         index++;
         // Clearing the bits already emitted keeps them out of the next cell: after the first
         // 2-bit cell the mask is 63 and then 15.
         bit_mask = ((bit_mask >> cellDepth) & 255);
         work = work & bit_mask & 255;
         out_shift -= cellDepth;
      }
      // Also covers a row whose last cell ends exactly at a byte boundary, where the inner loop
      // finishes without taking the break.
      if (pixel_cnt >= width)
      {
        pixel_cnt = 0;
      }
    } // end for (i = 0; i < data.length; i++)

    return outBuf;
  }

  /**
   * Builds an image for on-screen use. Rasters with a usable colormap or grayscale, or with cells
   * of 8 bits or more, are passed to getRasterImageForExport. Narrower cells are fetched, widened
   * to whole bytes per row, spread to one byte per cell by expandTo8BIT and paired with
   * get8BITExpandedColorModel. Returns null when getRasterSubset returns null.
   */
  public RenderedImage getRasterImageForDisplay(Connection con, int pyramidLevel,
				int startX, int startY, int endX, int endY)
			throws SQLException, GeoRasterException, IOException, Exception
  {
    int skipByteCheck = 0;
    int bit_padding = 0;
    int pp = 0;

    // This flag stays set after the call, so later getRasterImage calls come back to this method.
    viewer = true;
    // MPP is the only "isMpp == true" type
    // but it needs to know this so it can get
    // displayed with an IndexColorModel:
    isMPP = false;

    //used for optimizing the display
    int display_flag = 0;

    // getJavaColormap and getJavaGrayscale returning non-null marks the layer as having its own
    // color mapping.
    if (metaObj.getLayerInfo().getObjectLayer() != null
        && getJavaColormap(metaObj.getLayerInfo().getObjectLayer().getColormap(),
                           metaObj.getRasterInfo().getCellDepth()) != null)
    {
      display_flag = 1;
    }
    else if (metaObj.getLayerInfo().getObjectLayer() != null
        && getJavaGrayscale(metaObj.getLayerInfo().getObjectLayer().getGrayscale(),
                            metaObj.getRasterInfo().getCellDepth()) != null)
    {
      display_flag = 1;
    }

    // images with a colormap or a grayscale go through the export path
    if (display_flag == 1)
    {
        return getRasterImageForExport(con, pyramidLevel,
                                   startX, startY, endX, endY);
    }


    int dataDepth = getCellDepth();
    int numBands = getNumBands();

    if(dataDepth >= 8)
    {
      return getRasterImageForExport(con, pyramidLevel,
                                     startX, startY, endX, endY);
    }

    // Extent per level is taken from the double dimension before truncation: width 1000 at level 2
    // gives 1000 / 4 = 250, so endX is at most 249.
    int scale = (int)Math.pow(2.0, (double)pyramidLevel);

    if(endX > (int)(getGeometricDimension().getWidth()/scale) - 1)
    {
      endX = (int)(getGeometricDimension().getWidth()/scale) - 1;
    }
    if(endY > (int)(getGeometricDimension().getHeight()/scale) - 1)
    {
      endY = (int)(getGeometricDimension().getHeight()/scale) - 1;
    }
    if(startX < 0)
    {
      startX = 0;
    }
    if(startY < 0)
    {
      startY = 0;
    }

    // ULT coordinate 1 offsets columns and coordinate 0 offsets rows, moving the window from
    // image-relative to cell coordinates.
    startX = startX + metaObj.getRasterInfo().getULTCoordinate(1).intValue();
    endX = endX + metaObj.getRasterInfo().getULTCoordinate(1).intValue();
    startY = startY + metaObj.getRasterInfo().getULTCoordinate(0).intValue();
    endY = endY + metaObj.getRasterInfo().getULTCoordinate(0).intValue();

    // right edge before the bit padding is applied
    int unpaddedEndX = endX;

    //pad the right-most pixels if needed for display
    int blockWidth = endX - startX + 1;

    int total_bits = 0;

    // Widens a row to whole bytes: 5 cells of 2 bits are 10 bits, pp = 2 and bit_padding = 6,
    // giving 16 bits and 8 cells, so endX moves 3 cells right.
    if (getCellDepth() < 8)
    {
      total_bits = blockWidth * getCellDepth();
      // bit-packed size
      pp = total_bits % 8;
      bit_padding = 8 - pp;
      if (bit_padding == 8)
        bit_padding = 0;
        total_bits = total_bits + bit_padding ;
        blockWidth = total_bits / getCellDepth();
        // When the widened row would pass the level's right edge, the width is recomputed from the
        // edge instead, and skipByteCheck makes the fetched rows go through padData1.
        if ((startX + blockWidth - 1) > (int)getGeometricDimension().getWidth()/scale - 1 )
        {
          blockWidth = (int)getGeometricDimension().getWidth() + metaObj.getRasterInfo().getULTCoordinate(1).intValue();
          blockWidth = blockWidth/scale;
          pp = blockWidth - startX;
          blockWidth = pp * getCellDepth();
          pp = blockWidth % 8;
          bit_padding = 8 - pp;
          if (bit_padding == 8)
            bit_padding = 0;
          total_bits = blockWidth + bit_padding ;
          blockWidth = total_bits/getCellDepth(); //possibly different than the previous blockWidth value
          skipByteCheck = 1;
        }

        endX = startX + blockWidth - 1;
    }

    // From here on, width and blockWidth both hold the padded row width.
    int width = endX - startX + 1;
    blockWidth = endX - startX + 1;
    int blockHeight = endY - startY + 1;

    // save the data window dimension variables
    this.m_startPixX = startX;
    this.m_startPixY = startY;
    this.m_endPixX = endX;
    this.m_endPixY = endY;
    this.m_pyramidLevel = pyramidLevel;

    // Fetch uses the padded, offset window stored in the m_ fields.
    byte[] bData = getRasterSubset(con, pyramidLevel, startX, startY, endX, endY);

    // if it's null, just return
    if (bData == null)
      return null;

    if (skipByteCheck == 1)
    {
      // padData1 is given the unpadded right edge, so its row bit count is the real width times
      // cell depth.
      bData = padData1(bData, bit_padding, startX, unpaddedEndX, startY, endY);
    }

    // expandTo8BIT emits one byte per cell with rows blockWidth cells long, which matches the
    // byte-per-cell sample model built next.
    byte[] gi = expandTo8BIT(bData, blockWidth, blockHeight,numBands);

    // Image dimension and format check
    SampleModel sm = this.getSampleModel(width, blockHeight);

    if (sm == null)
    {
      // sanity check
      throw new GeoRasterException("-13463;error reconstructing sample model");
    }

    DataBuffer db = this.buildDataBuffer(gi, width, blockHeight);

    if (db == null)
    {
      // sanity check
      throw new GeoRasterException("-13463;error constructing data buffer");
    }

    WritableRaster wr = (WritableRaster)Raster.createWritableRaster(sm, db, new Point(0,0));

    // the expanded data holds one byte per pixel
    ColorModel cm = get8BITExpandedColorModel();

    return (RenderedImage)(new BufferedImage(cm, wr, false, null)).getSubimage(0,
            0, endX - startX + 1, endY - startY + 1);
  }


  /**
   * Copies the stored rasterblock BLOB for one pyramid level straight to os without decoding it.
   * An anonymous PL/SQL block selects it by rasterid and pyramidLevel into an OUT parameter. A
   * SELECT INTO that matches no row or several rows raises an error, which surfaces as
   * SQLException. The table name is part of the statement text, while the id and level are bind
   * parameters.
   */
  public void exportNodecomp( Connection con, int pyramidLevel, OutputStream os) 
                 throws SQLException, IOException, GeoRasterException
  {
    CallableStatement stmt = null;
    stmt = con.prepareCall( "declare\n" +
                            "gr sdo_georaster;\n" +
                            "lb blob;\n" +
                            "begin\n" +
                            "select rasterblock into lb from " + this.rasterDataTable +" where " +
                            "rasterid = ? and "+
                            "pyramidLevel = ?;\n" +
                            "?:=lb;\n" +
                            "end;\n");
   ((OracleCallableStatement)stmt).setNUMBER(1,rasterId);
   stmt.setInt(2, pyramidLevel);
   stmt.registerOutParameter(3, java.sql.Types.BLOB);
   stmt.execute();

   // A null BLOB is reported as a GeoRasterException naming the raster id and data table.
   BLOB tempBLOB = (BLOB)stmt.getBlob(3);

   if (tempBLOB == null)
   {
    throw new GeoRasterException("-13463; The specified raster data was not found. " +"RasterID = " +rasterId+", RDT = " +rasterDataTable);
   }
   
   InputStream ins = tempBLOB.getBinaryStream();
   // Copies in chunks of the BLOB's buffer size until read returns -1; only the input stream is
   // closed, and os stays open for the caller.
   int bufferSize = tempBLOB.getBufferSize();
   byte[] buf = new byte[bufferSize];
   int bytesread = ins.read(buf,0,bufferSize);
   while (bytesread != -1)
   {
       os.write(buf, 0, bytesread);
       bytesread = ins.read(buf, 0, bufferSize);
   }
   ins.close();
  }

  /**
   * Builds an image that keeps the stored cell depth. The window is clamped and offset as in the
   * display path and widened to whole bytes, then fetched with getRasterSubset and re-packed by
   * padData1 when it was cut at the right edge. With a color model the result is a BufferedImage
   * of the padded width. Without one, a TiledImage of the unpadded width receives the data.
   * Returns null when no data comes back.
   */
  public RenderedImage getRasterImageForExport(Connection con, int pyramidLevel,
                int startX, int startY, int endX, int endY)
          throws GeoRasterException, SQLException, IOException, Exception
  {
    int skipByteCheck = 0;
    int bit_padding = 0;

    int scale = (int)Math.pow(2.0, (double)pyramidLevel);

    if(endX > (int)(getGeometricDimension().getWidth()/scale) - 1)
    {
      endX = (int)(getGeometricDimension().getWidth()/scale) - 1;
    }
    if(endY > (int)(getGeometricDimension().getHeight()/scale) - 1)
    {
      endY = (int)(getGeometricDimension().getHeight()/scale) - 1;
    }
    if(startX < 0)
    {
      startX = 0;
    }
    if(startY < 0)
    {
      startY = 0;
    }

    //margins
    int startX_off = startX;
    int endX_off  = endX;
    int startY_off = startY;
    int endY_off = endY;

    startX = startX + metaObj.getRasterInfo().getULTCoordinate(1).intValue();
    endX = endX + metaObj.getRasterInfo().getULTCoordinate(1).intValue();
    startY = startY + metaObj.getRasterInfo().getULTCoordinate(0).intValue();
    endY = endY + metaObj.getRasterInfo().getULTCoordinate(0).intValue();

    // right edge before the bit padding is applied
    int unpaddedEndX = endX;
    int width = endX - startX + 1;

    //pad the right-most pixels if needed
    if (getCellDepth() < 8)
    {
      int total_bits = width * getCellDepth();
      //bit-packed size
      bit_padding = 8 - (total_bits % 8);
      if (bit_padding == 8)
        bit_padding = 0;
      total_bits = total_bits + bit_padding ;
      width = total_bits / getCellDepth();
      // Same right-edge fallback as the display path: the width is recomputed from the raster edge
      // and padData1 is requested.
      if ((startX + width - 1 ) > (int)getGeometricDimension().getWidth()/scale - 1 )
      {
        width = (int)getGeometricDimension().getWidth() + metaObj.getRasterInfo().getULTCoordinate(1).intValue();
        width = width/scale;
        int pp = width - startX;
        width = pp * getCellDepth() ;
        pp = width % 8;
        bit_padding = 8 - pp;
        if (bit_padding == 8)
          bit_padding = 0;
        total_bits = width + bit_padding ;
        width = total_bits / getCellDepth(); //possibly different than the previous width value
        skipByteCheck = 1;
      }
      endX = startX + width - 1;
    }

    // endXs keeps the padded right edge, which the fetch and the subimage both use.
    int endXs = endX;
    width =  endX - startX + 1;
    this.m_startPixX = startX;
    this.m_startPixY = startY;
    this.m_endPixX = endX;
    this.m_endPixY = endY;
    this.m_pyramidLevel = pyramidLevel;

    byte[] bData = getRasterSubset(con, pyramidLevel, startX, startY, endXs, endY);

    // if it's null, just return
    if (bData == null)
      return null;

    if (skipByteCheck == 1)
    {
      bData = padData1(bData, bit_padding, startX, unpaddedEndX, startY, endY);
    }

    int block_length = bData.length;
    int height = endY - startY + 1;
    if (this.getCellDepth() < 8)
       isMPP = true;

    if (bData == null)
    {
      // sanity check
      throw new GeoRasterException("-13463;check specified parameters");
    }

    // Image dimension and format check
    SampleModel sm = this.getSampleModel(width, height);

    if (sm == null)
    {
      // sanity check
      throw new GeoRasterException("-13463;error reconstructing sample model");
    }

    DataBuffer db = this.buildDataBuffer(bData, width, height);

    if (db == null)
    {
      // sanity check
      throw new GeoRasterException("-13463;error constructing data buffer");
    }

    WritableRaster wr = (WritableRaster)Raster.createWritableRaster( sm, db, new Point(0,0) );

    ColorModel cm = getColorModel();

    // Two-band rasters are exempt even when viewer is set, and a missing color model otherwise
    // sends the data to the TiledImage branch.
    if(getNumBands() < 4)
    {
      // a missing color model is only an error when displaying
      if(cm == null && (viewer && getNumBands() != 2))
      {
        // sanity check
        throw new GeoRasterException("-13463;Error reconstructing " +
                                     "color model.");
      }
    }

    if(cm != null)
    {
      // Subimage covers the full padded width and all rows.
      return (RenderedImage)(new BufferedImage(cm, wr, false, null)).getSubimage
        ( 0, 0,
          endXs - startX + 1,
          endY - startY + 1 );
    }
    else
    {
      // the tile layout uses the unpadded width
      sm = getSampleModel(unpaddedEndX - startX + 1, endY - startY + 1);
      WritableRaster wr1 = (WritableRaster)Raster.createWritableRaster( sm, db, new Point(0,0) );
      // Only wr1's bounds are used; setData then copies the part of wr inside those bounds,
      // leaving out the padding columns on the right.
      TiledImage timg = new TiledImage( wr1.getMinX(),
                              wr1.getMinY(),
                              wr1.getWidth(), // width
                              wr1.getHeight(), // height
                              wr1.getMinX(),
                              wr1.getMinY(),
                              sm,
                              null );
      timg.setData(wr);
      return (RenderedImage)timg;
    }
  }


  /**
   * Dispatches on viewer, so once a display call has set it, every later call on this object goes
   * through the display path.
   */
  public RenderedImage getRasterImage(Connection con, int pyramidLevel,
		  int startX, int startY, int endX, int endY)
   throws IOException, GeoRasterException, SQLException,
   Exception
  {
    if (viewer)
      return getRasterImageForDisplay(con, pyramidLevel,
		  startX, startY, endX, endY);

    return getRasterImageForExport(con, pyramidLevel,
		  startX, startY, endX, endY);
  }

  /**
   * Method getMaskImage. Returns a composite image constructed from all masks in the search list
   * @param vMaskSearchList Vector containing the mask ids of the requested masks
   * @param nBackgroundValue Background value
   * @param nForegroundValue Foreground value
   * @return RenderedImage, the composite image.
   */

  public RenderedImage getMaskImage(Connection con, int pyramidLevel, int startX, int startY, int endX, int endY, Vector vMaskSearchList, int nBackgroundValue, int nForegroundValue) throws SQLException, IOException
  {
	  BufferedImage maskImage = null;
	  byte[] compositeDataBufferArray = null;


	  // An empty or null list yields null, which getRasterImageWithMask treats as no mask.
	  if (vMaskSearchList == null || vMaskSearchList.size() == 0) // if no mask requested, return null
		  return null;

	  int nImageWidth = endX - startX + 1;
	  int nImageHeight = endY - startY + 1;

	  for (int i=0; i < vMaskSearchList.size(); i++) // loop through the list of requested masks
	  {
		int nResultId = -1; // null
		try
		{
		  // A null or non-Integer entry throws here and is skipped.
		  nResultId = ((Integer)vMaskSearchList.elementAt(i)).intValue();
		}
		catch (Exception e)
		{
			continue; // just skip it
		}

		if (!metaObj.hasBitmapMask(nResultId))  // only bitmap masks are combined
			continue;


		byte[] bSubsetData = getMaskSubset(con, pyramidLevel, startX, startY, endX, endY, nResultId); // retrieve a subset of the mask image for the current resolution level

		if (bSubsetData == null) // mask is absent or intersect is null (mask is out of the original raster's extent)
			continue;

		if (compositeDataBufferArray == null) // this is the first mask in the list; initial assignment
		{
			// The first mask's array becomes the composite itself, so later ANDs write into the
			// array that getMaskSubset returned.
			compositeDataBufferArray = bSubsetData;

		}
		else
		{
			// not the first mask: update the composite image by performing logical AND (a pixel that is 0 in this mask becomes 0)


			for (int y=0; y < nImageHeight; y++)
			{
				for (int x=0; x < nImageWidth; x++)
				{
					// Indexing assumes one byte per pixel in rows nImageWidth long: pixel x = 3, y
					// = 2 in a 10-wide window is element 23.
					if (bSubsetData[y*nImageWidth+x] == 0)
					{
						compositeDataBufferArray[y*nImageWidth+x] = 0;
					}
				}
			}

		}
	  }

	  if (compositeDataBufferArray != null)
	  {
		  DataBuffer compositeDataBuffer = new DataBufferByte(compositeDataBufferArray, nImageWidth * nImageHeight);

		  WritableRaster raster = Raster.createBandedRaster(DataBuffer.TYPE_BYTE, nImageWidth, nImageHeight, nImageWidth, new int[] {0}, new int[] {0}, new Point(0,0));   // create a single-band raster using offset 0 for every band
		  raster.setDataElements(0, 0, nImageWidth, nImageHeight, compositeDataBufferArray);  // fill the raster with the data from the buffer

		  // create and assign the color model. do not use the mask's color model because it's a grayscale model, we need an indexed one

		  byte[] colorScheme = new byte[2]; // foreground and background values
		  // The byte casts keep only the low 8 bits, so 300 becomes 44.
		  colorScheme[0] = (byte)nBackgroundValue; // background
		  colorScheme[1] = (byte)nForegroundValue; // foreground



		  // Two-entry gray palette: pixel 0 shows as gray level nBackgroundValue and pixel 1 as
		  // nForegroundValue in all three channels.
		  IndexColorModel colorModel = new IndexColorModel(8, colorScheme.length, colorScheme, colorScheme, colorScheme);

		  maskImage = new BufferedImage(colorModel, raster, false, null); // create the image
	  }

	  return maskImage;

  }

  /**
   * Fetches the image and the combined mask for the same window and merges them with the JAI
   * composite operator. The mask serves as alpha for both sources, the alpha is not premultiplied,
   * and it is appended as the last band. The plain image is returned when no mask applies, and any
   * exception yields null.
   */
  public RenderedImage getRasterImageWithMask(Connection con, int pyramidLevel, int startX, int startY, int endX, int endY
		  , int nDefaultBackgroundValue, Vector vMaskSearchList, int nBackgroundValue, int nForegroundValue
		  )
  {
	try {
		// first, get the un-masked image
		RenderedImage image = this.getRasterImage(con, pyramidLevel, startX, startY, endX, endY);

		RenderedImage maskImage = this.getMaskImage(con, pyramidLevel, startX, startY, endX, endY, vMaskSearchList, nBackgroundValue, nForegroundValue);

		if (maskImage == null)  // mask is not available or does not intersect with the data window
			return image;

		ParameterBlock pb = new ParameterBlock();  // for mask application

		// alpha image is the same as regular image

		pb.addSource(image);
		// Both sources are the same image, so the composite only adds the mask as an alpha band.
		pb.addSource(image);

		pb.add(maskImage);
		pb.add(maskImage);

		pb.add(new Boolean(false));
		pb.add(CompositeDescriptor.DESTINATION_ALPHA_LAST);
		RenderedImage result = jai.create("composite", pb, null);

		return result;
	}
	catch (Exception e) {
		return null;
	}

  }

  public Image getBandImage(Connection con) {
	  // Always returns null.
	  return null;
  }

  public Image getBandImage(Connection con, int startX, int startY, int endX, int endY) {
	  // Always returns null, whatever window is passed.
	  return null;
  }

}
