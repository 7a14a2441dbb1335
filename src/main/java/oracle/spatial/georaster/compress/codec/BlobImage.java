package oracle.spatial.georaster.compress.codec;

import com.sun.media.jai.codec.SeekableStream;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.compress.Compressor;

/**
 * An implementation of RenderedImage that reads its data from a
 * SeekableStream and allows arbitrary tilings.
*/
public class BlobImage implements RenderedImage {

  /** The SeekableStream data source. */
  SeekableStream instr = null;

  /** The width of the image. */
  int w;
  /** The height of the image. */
  int h;

  /** The SampleModel of the image. */
  SampleModel sampleModel = null;
  /** The ColorModel of the image. */
  ColorModel colorModel = null;

  /** The width of each tile of the image. */
  int tileW;
  /** The height of each tile of the image. */
  int tileH;

  /** The number of tiles horizontally. */
  int tilesX;
  /** The number of tiles vertically. */
  int tilesY;

  /** The tile size. */
  int tileSize;

  /** The number of bands. */
  int bands;

  /** The data interleaving type. */
  int interleaving;

  /** The cell depth. */
  int cellDepth;

  /** The cell depth in bits. */
  int cellDepthVal;

  /** Properties hashtable. */
  protected Hashtable properties = new Hashtable();

  /** The global X-coordinate origin of the image. */
  protected int minX;

  /** The global Y-coordinate origin of the image. */
  protected int minY;

  /** The X offset of the tile grid relative to the origin. */
  protected int tileGridXOffset = 0;

  /** The Y offset of the tile grid relative to the origin. */
  protected int tileGridYOffset = 0;

  /** Constructor */
  public BlobImage() {
  }

  /** Constructor with source data and the decoding parameters describing it.
   * @param instr the input seekable stream of data
   * @param param the parameters describing the data in the stream
   * @throws IOException if there is a problem reading from the data source
   */
  public BlobImage( SeekableStream instr,
                    BlobDecodeParam param ) throws IOException {

    w = ( int )param.getWidth();
    h = ( int )param.getHeight();
    sampleModel = param.getSampleModel();
    colorModel = param.getColorModel();

    tileW = param.getTileWidth();
    tileH = param.getTileHeight();

    bands = param.getNumBands();
    interleaving = param.getInterleaving();

    cellDepth = param.getCellDepth();
    try {
      // The cell depth code is turned into bits per cell; a code Compressor does not accept
      // becomes an IllegalArgumentException.
      cellDepthVal = Compressor.getCellDepthVal( cellDepth );
    }
    catch ( GeoRasterException ge ) {
      throw new IllegalArgumentException( "Cell depth not supported " + 
                                          "for this operation." );
    }

    // The stream is shared with readRect, which seeks it for each read and sets it back to 0
    // afterwards.
    this.instr = instr;

    // Reset the stream.
    this.instr.seek( 0L );
  }

  /**
   * Gets the X-coordinate of the upper left pixel of this RenderedImage.
   */
  public int getMinX() {
    return minX;
  }

  /**
   * Returns the X coordinate one past the rightmost pixel of this image.
   */
  public final int getMaxX() {
    return getMinX() + getWidth();
  }

  /**
   * Gets the Y-coordinate of the upper left pixel of this
   * RenderedImage.
   */
  public int getMinY() {
    return minY;
  }

  /**
   * Returns the Y coordinate one past the bottom pixel of this image.
   */
  public final int getMaxY() {
    return getMinY() + getHeight();
  }

  /**
   * Gets the height of this RenderedImage.
   */
  public int getHeight() {
    return h;
  }

  /**
   * Gets the width of this RenderedImage.
   */
  public int getWidth() {
    return w;
  }

  /**
   * Returns the bounding box of the image.
   */
  public Rectangle getBounds() {
    return new Rectangle( getMinX(),
                          getMinY(),
                          getWidth(),
                          getHeight() );
  }

  /**
   * Gets the width in pixels of a tile of the image.
   */
  public int getTileWidth() {
    return tileW;
  }

  /**
   * Gets the height in pixels of a tile of the image.
   */
  public int getTileHeight() {
    return tileH;
  }

  /**
   * Gets the X offset of the tile grid (the X reference coordinate of the
   * tile (0,0)).
   * The X offset is the X Coordinate of the top-left (minimum X) pixel of
   * tile (0,0); because of partial tiles, this pixel is not necessarily part
   * of the tile.
   */
  public int getTileGridXOffset() {
    return tileGridXOffset;
  }

  /**
   * Gets the Y offset of the tile grid (the Y reference coordinate of the
   * tile (0,0)).
   * The Y offset is the Y Coordinate of the top-left (minimum Y) pixel of
   * tile (0,0); because of partial tiles, this pixel is not necessarily part
   * of the tile.
   */
  public int getTileGridYOffset() {
    return tileGridYOffset;
  }

  /** Gets the minimum X tile index. */
  public int getMinTileX() {
    return XToTileX( getMinX() );
  }

  /** Gets the maximum X tile index. */
  public int getMaxTileX() {
    return XToTileX( getMaxX() - 1 );
  }

  /** Gets the number of tiles in the X direction. */
  public int getNumXTiles() {
    return getMaxTileX() - getMinTileX() + 1;
  }

  /** Gets the minimum Y tile index. */
  public int getMinTileY() {
    return YToTileY( getMinY() );
  }

  /** Gets the maximum Y tile index. */
  public int getMaxTileY() {
    return YToTileY( getMaxY() - 1 );
  }

  /** Gets the number of tiles in the Y direction. */
  public int getNumYTiles() {
    return getMaxTileY() - getMinTileY() + 1;
  }

  /**
   * Returns the SampleModel associated with this image.
   */
  public SampleModel getSampleModel() {
    return sampleModel;
  }

  /**
   * Returns the ColorModel associated with this image.
   */
  public ColorModel getColorModel() {
    return colorModel;
  }

  /**
   * Returns the property with the given name, looked up
   * case-insensitively.  Properties are not checked.
   */
  public Object getProperty( String name ) {
    // Names are stored in lower case, so lookup does not depend on case.
    String lowerName = name.toLowerCase();
    return properties.get( lowerName );
  }

  /**
   * Sets the property with the given name, stored under the lower case
   * name.  Properties are not checked.
   */
  public void setProperty( String name, Object value ) {
    String lowerName = name.toLowerCase();
    properties.put( lowerName, value );
  }

  /**
   * Removes the property with the given name, looked up
   * case-insensitively.
   */
  public void removeProperty( String name ) {
    String lowerName = name.toLowerCase();
    properties.remove( lowerName );
  }

  /**
   * Returns the names of all properties of the image.
   */
  public String[] getPropertyNames() {
    String[] names = new String[ properties.size() ];
    int i = 0;
    Enumeration e = properties.keys();
    String name;

    while ( e.hasMoreElements() ) {
      name = ( String )e.nextElement();
      names[ i++ ] = name;
    }

    return names;
  }

  /**
   * Returns the names of all properties starting with the given prefix,
   * or null if there are none.
   */
  public String[] getPropertyNames( String prefix ) {
    String[] names = getPropertyNames();
    // getPropertyNames never returns null, so this branch is never taken.
    if ( names == null ) {
      return null;
    }

    // The prefix is lowered to match the stored names; a null prefix throws.
    String lowerPrefix = prefix.toLowerCase();
    Vector v = new Vector();
    for ( int i = 0; i < names.length; i++ ) {
      if ( names[ i ].startsWith( lowerPrefix ) ) {
        v.addElement( names[ i ] );
      }
    }

    // No match gives null, not an empty array.
    if ( v.size() == 0) {
      return null;
    }

    String[] list = new String[ v.size() ];
    int i = 0;
    for ( Iterator it = v.iterator() ; it.hasNext() ; ) {
      list[ i++ ] = (String) it.next();
    }

    return list;
  }

  /**
   * Returns the X tile index from a X coordinate.
   */
  public static int XToTileX(int x, int tileGridXOffset, int tileWidth) {
    // The coordinate is taken relative to the grid origin before dividing.
    x -= tileGridXOffset;
    if (x < 0) {
      // Java division rounds toward zero; this shift makes negative values round down, e.g. x =
      // -1, width 256 gives (-1 - 255)/256 = -1.
      x += 1 - tileWidth;        // Force round to -inf
    }
    return x / tileWidth;
  }

  /**
   * Returns the Y tile index from a Y coordinate.
   */
  public static int YToTileY(int y, int tileGridYOffset, int tileHeight) {
    y -= tileGridYOffset;
    if (y < 0) {
      // Same downward rounding for negative rows as in XToTileX.
      y += 1 - tileHeight;       // Force round to -inf
    }
    return y / tileHeight;
  }

  /**
   * Returns the X tile index from a X coordinate.
   */
  public int XToTileX(int x) {
    return XToTileX(x, getTileGridXOffset(), getTileWidth());
  }

  /**
   * Returns the Y tile index from a Y coordinate.
   */
  public int YToTileY(int y) {
    return YToTileY(y, getTileGridYOffset(), getTileHeight());
  }

  /**
   * Returns the minimum X (upper left) coordinate of the tile at the
   * specified position.
   */
  public static int tileXToX(int tx, int tileGridXOffset, int tileWidth) {
    return tx*tileWidth + tileGridXOffset;
  }

  /**
   * Returns the minimum Y (upper left) coordinate of the tile at the
   * specified position.
   */
  public static int tileYToY(int ty, int tileGridYOffset, int tileHeight) {
    return ty*tileHeight + tileGridYOffset;
  }

  /**
   * Returns the minimum X (upper left) coordinate of the tile at the
   * specified position.
   */
  public int tileXToX(int tx) {
    // Uses the tileW field directly rather than getTileWidth, so subclasses that override the
    // getter do not change this result.
    return tx*tileW + tileGridXOffset;
  }

  /**
   * Returns the minimum Y (upper left) coordinate of the tile at the
   * specified position.
   */
  public int tileYToY(int ty) {
    return ty*tileH + tileGridYOffset;
  }

  /**
   * Gets the sources from which this image is derived.
   */
  public Vector getSources() {
    return null;
  }

  /**
   * Returns the whole <CODE>BlobImage</CODE> as a <CODE>Raster</CODE>.
   *
   * @return a <CODE>Raster</CODE> covering the image.
   */
  public Raster getData() {
    // Return the largest rectangle spanned by the image.
    return getData( new Rectangle( getMinX(), getMinY(),
                                   getWidth(), getHeight() ) );
  }

  /**
   * Returns an arbitrary rectangular region of the
   * <CODE>BlobImage</CODE> as a <CODE>Raster</CODE>.
   *
   * @param rect the <CODE>Rectangle</CODE> to be returned
   *
   * @return a <CODE>Raster</CODE>.
   */
  public Raster getData(Rectangle rect) {

    // Find overlapping tiles.
    int startTileX = XToTileX(rect.x);
    // Tile indices of the corners of the request; both ends are inclusive.
    int startTileY = YToTileY(rect.y);
    int endTileX = XToTileX(rect.x + rect.width - 1);
    int endTileY = YToTileY(rect.y + rect.height - 1);

    // Check for fast path of only one tile.
    if(startTileX == endTileX && startTileY == endTileY) {
      // This reads the requested rectangle directly, not the enclosing tile.
      Raster tile = getTile(rect);
      return tile.createChild(rect.x, rect.y,
                                     rect.width, rect.height,
                                     rect.x, rect.y,
                                     null);
    }

    // Create a WritableRaster of the desired size.
    WritableRaster dest =
      Raster.createWritableRaster(sampleModel.createCompatibleSampleModel(
                                                                 rect.width, 
                                                                rect.height),
                                  rect.getLocation() );

    // Cycle through tiles.
    for(int j = startTileY; j <= endTileY; j++) {
      for(int i = startTileX; i <= endTileX; i++) {
        Raster tile = getTile(i, j);
        Rectangle subRegion = tile.getBounds();
        // Only the part of each tile inside the request is copied.
        subRegion = rect.intersection(tile.getBounds());
        dest.setDataElements( 0, 0, tile.createChild( subRegion.x,
                                      subRegion.y,
                                      subRegion.width,
                                      subRegion.height,
                                      subRegion.x,
                                      subRegion.y,
                                      null ) );
      }
    }

    return dest;
  }

  /**
   * Copies the image data covered by <CODE>outRas</CODE> into
   * <CODE>outRas</CODE> and returns a reference to
   * <CODE>outRas</CODE>.  If <CODE>outRas</CODE> is null a raster
   * covering the whole image is created.
   *
   * @param outRas a WritableRaster to hold the returned part
   *        of this image, or null.
   *
   * @return a reference to <CODE>outRas</CODE>.
   */
  public WritableRaster copyData(WritableRaster outRas) {

    Rectangle bounds;
    if ( outRas == null ) {
      // Create a WritableRaster of the desired size.
      bounds = getBounds();

      // A raster made here starts at the image origin and covers the whole image.
      Point origin = new Point( minX,
                                minY );

      outRas =
        Raster.createWritableRaster( sampleModel.createCompatibleSampleModel(
                                                                        w, 
                                                                        h ),
                                     origin );
    } else {
      // Use bounds of provided raster instead
      bounds = outRas.getBounds();
    }

    // Find overlapping tiles.
    int startTileX = XToTileX( bounds.x );
    int startTileY = YToTileY( bounds.y );
    int endTileX = XToTileX( bounds.x + bounds.width - 1 );
    int endTileY = YToTileY( bounds.y + bounds.height - 1 );

    // Cycle through tiles.
    for(int j = startTileY; j <= endTileY; j++) {
      for(int i = startTileX; i <= endTileX; i++) {
        Raster tile = getTile(i, j);
        Rectangle subRegion = tile.getBounds();
        // Only the part of each tile inside outRas is copied.
        subRegion = bounds.intersection(tile.getBounds());
        outRas.setDataElements( 0, 0, tile.createChild( subRegion.x,
                                      subRegion.y,
                                      subRegion.width,
                                      subRegion.height,
                                      subRegion.x,
                                      subRegion.y,
                                      null ) );
      }
    }

    return outRas;
  }

  /**
   * Returns a specified tile as a <CODE>Raster</CODE>.
   *
   * <p> The returned Raster always has the full tile size; for cell
   * depths of a byte or more the part of a right-most or bottom-most
   * tile lying outside the image is filled with zeros.
   *
   * <p> A tile whose index is outside the tile grid of the image
   * results in an <CODE>IllegalArgumentException</CODE>.
   *
   * @param tileX the X index of the desired tile.
   * @param tileY the Y index of the desired tile.
   *
   * @return a <CODE>Raster</CODE> tile.
   */
  public Raster getTile(int tileX, int tileY) {
      // Tile indices are checked against the tile count, not against getMinTileX and getMinTileY,
      // so the grid must start at tile 0.
      if (tileX < 0 || tileX >= getNumXTiles() ||
          tileY < 0 || tileY >= getNumYTiles()) {
         throw new IllegalArgumentException( "Illegal tile requested." );
      }

    // stuff our return object needs
    int samples = bands;

    long wide = w;
    long hi = h;
    long band = bands;

    // upper left pixel of the tile
    long startX = tileXToX( tileX );
    long startY = tileYToY( tileY );

    // part of the tile lying inside the image
    int connectedW = ( int ) Math.min( tileW,
                                w - startX );
    int connectedH = ( int ) Math.min( tileH,
                                h - startY );

    // Buffer for the part inside the image, rows rounded up to whole bytes, e.g. 10 by 6 cells,
    // 3 bands, 16 bits: 20*6*3 = 360 bytes; 5 by 3 cells, 1 band, 4 bits: 3*3 = 9 bytes.
    byte[] tileBuffer = new byte[
                           ( connectedW * cellDepthVal + 7 ) / 8 * connectedH * bands
                        ];

    byte[] tileS = null;
    try {
      byte[] tileSrc = readRect( 
                                 startX, 
                                 startY,
                                 0L,
                                 connectedW,
                                 connectedH,
                                 samples,
                                 wide,
                                 hi,
                                 band,
                                 interleaving,
                                 cellDepthVal,
                                 instr,
                                 tileBuffer
                               );
      // The data is padded out to the full tile: cell by cell for whole-byte cell depths, row by
      // row for packed sub-byte cells.
      if ( cellDepthVal >= 8 ) {
         // pad rows and missing bottom rows with zeros up to the tile size
         tileS = new byte[ 
                           ( int ) ( ( double ) ( tileW * bands ) * 
                           cellDepthVal / 8.0 *
                           tileH
                         )
                 ];
         int posX = 0;
         int posY = 0;
         int offsetl = 0;
         for ( int i = 0; i < tileSrc.length; i++ ) {
            if ( interleaving == 2 ) {
              // band interleaved by pixel: one row holds all bands
              if ( posX == 
                 ( int ) ( ( double ) ( connectedW * bands ) * 
                           cellDepthVal / 8.0
                         )
                 ) {
                  for ( int g = posX;
                        g < ( int ) (
                             ( double ) ( tileW * bands ) * 
                             cellDepthVal / 8.0
                                    ); 
                        g++ ) {
                          tileS[ offsetl ] = 0;
                          offsetl++;
                        }
                  posX = 0;
               }
            } else if ( interleaving == 3 ) {
               // band interleaved by line
               if ( posX == 
                    ( int ) ( ( double ) connectedW *
                              cellDepthVal / 8.0
                            )
                 ) {
                  for ( int g = posX;
                        g < ( int ) (
                             ( double ) tileW * cellDepthVal / 8.0
                                    ); 
                        g++ ) {
                          tileS[ offsetl ] = 0;
                          offsetl++;
                        }
                  posX = 0;
               }
            } else if ( interleaving == 1 &&
                        posX == ( int ) ( ( double ) connectedW *
                                          cellDepthVal / 8.0 ) ) {
               // band sequential: pad each row and, at the end of a band,
               // the missing rows of that band
               for ( int g = posX;
                     g < ( int ) (
                          ( double ) tileW * cellDepthVal / 8.0
                                 ); 
                     g++ ) {
                       tileS[ offsetl ] = 0;
                       offsetl++;
                     }
               posX = 0;
               if ( ++posY == connectedH ) {
                  for ( int g = 0;
                        g < ( int ) ( ( double ) tileW * cellDepthVal / 8.0 *
                                      ( tileH - connectedH ) );
                        g++ ) {
                          tileS[ offsetl ] = 0;
                          offsetl++;
                        }
                  posY = 0;
               }
            }
            // The source byte is copied after any padding for the row that just ended.
            tileS[ offsetl ] = tileSrc[ i ];
            offsetl++;
            posX++;
         }
      } else {
        int rowLen = ( connectedW * cellDepthVal + 7 ) / 8;
        int tileRowLen = ( tileW * cellDepthVal + 7 ) / 8;
        tileS = new byte[ tileRowLen * tileH ];
        for ( int r = 0; r < connectedH; r++ ) {
          System.arraycopy( tileSrc, r * rowLen, tileS, r * tileRowLen, rowLen );
        }
      }
    } catch( IOException ioe ) {
        throw new IllegalArgumentException( "Error reading source data." );
    }

    // The SampleModel and DataBuffer use the full tile size, so the raster covers the whole tile
    // even at the image edge.
    SampleModel sm = sampleModel.createCompatibleSampleModel(
                                      tileW,
                                      tileH );

    if ( sm == null ) {
       throw new IllegalArgumentException(
             "Could not build sample model from supplied parameters" );
    }

    DataBuffer bData = null;

    try {
       bData = Compressor.buildDataBuffer( tileS,
                                           tileW,
                                           tileH,
                                           cellDepth,
                                           this.bands );
    } catch( Exception e ) {
      throw new IllegalArgumentException(
             "Could not build data buffer from supplied parameters" );
    }

    if ( bData == null ) {
      throw new IllegalArgumentException(
             "Could not build data buffer from supplied parameters" );
    }

    // The raster origin is the tile's upper left pixel, so its coordinates match the image's.
    return Raster.createWritableRaster( sm,
                                        bData,
                                        new Point( ( int ) startX,
                                                   ( int ) startY ) );
  }

  /**
   * Pads data at the edges of an image block so all rows start
   * on a byte boundary.  Used when cell or sample size is < byte size.
   * @param pixelData the band/pixel data packed into bytes that need to be padded
   * @param bitPad the number of pad bits per row
   * @param rect the block
   */
  protected byte[] padData1( byte[] pixelData,
                              int bitPad,
                              Rectangle rect ) {
    int startX = rect.x;
    int endX = rect.x + rect.width - 1;
    int startY = rect.y;
    int endY = rect.y + rect.height - 1;
    // Padding of 0 or 8 bits means rows are already byte aligned, so the input array itself is
    // returned.
    if ( bitPad == 0 ||
         bitPad == 8 ) {
      return pixelData;
    }

    // block size
    int h = endY - startY + 1;
    int sz = pixelData.length;
    int rowWidth = cellDepthVal * ( endX - startX + 1 );
    int padBits = ( sz * 8 ) - ( rowWidth * h );
    byte[] newBuf = new byte[ sz ];
    // bits of the current row already accounted for
    int rowBitsUsed = 0;
    int rightShift = 8;
    int leftShift = 0;
    int outPos = 0;
    int nextRightShift = 8;
    int nextLeftShift = 0;
    for ( int i = 0; i < sz; i++ ) {
      byte tempValThisByte = pixelData[ i ];
      byte tempValNextByte = 0;
      if ( ( i + 1 ) < sz ) {
        tempValNextByte = pixelData[ i + 1 ];
      }

      // The position in the row after this byte's bits; at or past rowWidth, the shifts for the
      // next row are worked out and this byte is processed again.
      int bitsReached = rowBitsUsed + rightShift;
      if ( bitsReached >= rowWidth ) {
         // end of the row: realign and handle this byte again
         nextRightShift = bitsReached - rowWidth;
         nextLeftShift = 8 - nextRightShift;
         // Stepping i back makes the same input byte be read again with the new shifts.
         i--;
         rowBitsUsed = 0;
      } else {
         rowBitsUsed = bitsReached + leftShift;
         if ( rowBitsUsed > rowWidth ) {
            nextRightShift = rightShift + rowBitsUsed - rowWidth;
            nextLeftShift = 8 - nextRightShift;
            rowBitsUsed = 0;
         }
         if ( rowBitsUsed == rowWidth ) {
            rowBitsUsed = 0;
         }
      }
      // The output byte is made from this byte shifted left and the next byte shifted right, each
      // kept to 8 bits.
      int leftBits = ( ( tempValThisByte & 0xff ) ) << leftShift;
      int rightBits = ( ( tempValNextByte & 0xff ) ) >> rightShift;
      int theTotal = ( ( leftBits & 0xff ) ) | ( ( rightBits & 0xff ) );
      Integer temp = new Integer( theTotal & 0xff );
      byte theNewByte = temp.byteValue();
     // check before going in array, if full stop
      if ( outPos >= newBuf.length ) {
         break;
      }
      newBuf[ outPos ] = theNewByte;
      outPos++;
      rightShift = nextRightShift;
      leftShift = nextLeftShift;
    }
    return newBuf;
  }

  /**
   * Returns a tile as a <CODE>Raster</CODE> with an embedded
   * <CODE>SampleModel</CODE>.
   *
   * <p> The Raster has the size of the rectangle, which must lie inside
   * the image.
   *
   * @param rect the <CODE>Rectangle</CODE> representing the area to return.
   *
   * @return a <CODE>Raster</CODE> containing the data.
   */
  public Raster getTile( Rectangle rect ) {
    long startX = rect.x;
    long startY = rect.y;
    int rectWidth = rect.width;
    int rectHeight = rect.height;
    // The rectangle must lie fully inside the image, given in coordinates from 0.
    if ( startX < 0 || ( startX + rectWidth ) > getWidth() ||
         startY < 0 || ( startY + rectHeight ) > getHeight() ) {
      throw new IllegalArgumentException( "Illegal tile requested." );
    }

    // stuff our return object needs
    int samples = bands;

    long wide = w;
    long hi = h;
    long band = bands;

    // test dimensions with requested rectangle
    int connectedW = ( int ) Math.min( rectWidth,
                                w - startX );
    int connectedH = ( int ) Math.min( rectHeight,
                                                h - startY );

    int bandStart = 0;

    // Bytes needed for the cells, rows rounded up to whole bytes, e.g. 5 by 3 cells, 1 band,
    // 4 bits: 3 bytes a row, so 9 bytes.
    int size = ( connectedW * cellDepthVal + 7 ) / 8 * connectedH * bands;

    byte[] tileBuffer = new byte[ size ];

    byte[] tileS = null;
    // for cell depths of a byte or more pad each row to the raster width
    try {
      byte[] tileSrc = readRect( 
                                 startX, 
                                 startY,
                                 bandStart,
                                 connectedW,
                                 connectedH,
                                 samples,
                                 wide,
                                 hi,
                                 band,
                                 interleaving,
                                 cellDepthVal,
                                 instr,
                                 tileBuffer
                               );
      // Cell depths of a byte or more are padded row by row to rectWidth; rows are not added
      // below.
      if ( cellDepthVal >= 8 ) {
         tileS = new byte[ 
                           ( int ) ( ( double ) ( rectWidth * bands ) * 
                           ( double ) ( cellDepthVal ) / 8 *
                           rectHeight
                         )
                 ];
         int posX = 0;
         int offsetl = 0;
         for ( int i = 0; i < tileSrc.length; i++ ) {
            if ( interleaving == 2 ) {
              if ( posX == 
                 ( int ) ( ( double ) ( connectedW * bands ) * 
                           ( double ) ( cellDepthVal ) / 8
                         )
                 ) {
                  for ( int g = posX;
                        g < ( int ) (
                             ( double ) ( rectWidth * bands ) * 
                             ( double ) ( cellDepthVal ) / 8
                                    ); 
                        g++ ) {
                          tileS[ offsetl ] = 0;
                          offsetl++;
                        }
                  posX = 0;
               }
            } else if ( (interleaving == 3) ||
                        (interleaving == 1) ) {
               if ( posX == 
                    ( int ) ( ( double ) connectedW *
                              cellDepthVal / 8.0
                            )
                 ) {
                  for ( int g = posX;
                        g < ( int ) (
                             ( double ) rectWidth * cellDepthVal / 8.0
                                    ); 
                        g++ ) {
                          tileS[ offsetl ] = 0;
                          offsetl++;
                        }
               }
            }
            tileS[ offsetl ] = tileSrc[ i ];
            offsetl++;
            posX++;
         }
      } else {
        tileS = tileSrc;
      }
    } catch( IOException ioe ) {
        throw new IllegalArgumentException( "Error reading source data." );
    }

    // The raster has the requested size; a packed sample model rounds each row up to whole bytes
    // as readRect does.
    SampleModel sm = sampleModel.createCompatibleSampleModel(
                                      rectWidth,
                                      rectHeight );

    if ( sm == null ) {
       throw new IllegalArgumentException(
             "Could not build sample model from supplied parameters" );
    }

    DataBuffer bData = null;

    try {
       bData = Compressor.buildDataBuffer( tileS,
                                           rectWidth,
                                           rectHeight,
                                           cellDepth,
                                           this.bands );
    } catch( Exception e ) {
      throw new IllegalArgumentException(
             "Could not build data buffer from supplied parameters" );
    }

    if ( bData == null ) {
      throw new IllegalArgumentException(
             "Could not build data buffer from supplied parameters" );
    }

    return Raster.createWritableRaster( sm,
                                               bData,
                                               new Point( ( int ) startX,
                                                          ( int ) startY ) );
  }

  /**
   * Closes the data source, ignoring any error.
   */
  public void dispose() {
    try {
      // The stream is closed here, so tiles cannot be read after dispose.
      if ( instr != null ) {
        instr.close();
      }
    } catch ( Exception e ) {
    }
  }
 
  /**
   * Reads a requested region into a byte array correctly
   * sized for the requested dimensions, parses also by pixel
   * size, and does not include block padding.
   * @param xPixLoc the x pixel, left, to begin reading
   * @param yRowLoc the y row, top, to begin reading
   * @param bandStart not used; reading always starts at the first band
   * @param w the width of the intersected view
   * @param h the height of the intersected view
   * @param s not used
   * @param wide the total width of the blob
   * @param hi the total height of the blob
   * @param band the total number of bands in the blob
   * @param interLeaving the interleaving type
   * @param cellDepth the cell depth in bits
   * @param stream the input stream
   * @param out_raw_data the final byte array to return made from buffer
   */
  private static byte[] readRect(
                                 long xPixLoc, 
                                 long yRowLoc,
                                 long bandStart,
                                 int w,
                                 int h,
                                 int s,
                                 long wide,
                                 long hi,
                                 long band,
                                 int interLeaving,
                                 int cellDepth,
                                 SeekableStream stream,
                                 byte[] out_raw_data
                                 ) throws IOException {

    // buffers for holding intermediate data
    byte[] tempLine;

    int jj;
    int nread = 0;
    int total_read = 0;
    long jY = 0;
    int hToT = 0;
    // band currently read for line interleaved and band sequential data
    long bandNum = 0;
    int totalReads;

   // now cell depths less than a byte
   if ( cellDepth < 8 ) {
      // Bit offset of the first requested cell when rows are packed below a byte per cell, e.g.
      // row 2, column 3 of a 10-wide 4-bit image gives 2*10*4 + 3*4 = 92 bits, byte 11, bit offset
      // 4.
      long curByte = ( yRowLoc * wide * cellDepth ) +
                     ( xPixLoc * cellDepth );
      long bytePos = curByte / 8;
      int bitOffset = ( int ) ( curByte % 8 );
      // so seek to local position in data stream for reading
      stream.seek( bytePos );
      jY = yRowLoc + 1;   // next row to read
      hToT = 1;
      // number bits in row to read
      int rowBits = w * cellDepth;
      int rowLen = rowBits / 8;
      int remByte = rowBits % 8;
      if ( remByte > 0 ) {
         rowLen += 1;
      }
      // the bytes holding the row, from the one with its first cell
      tempLine = new byte[ ( bitOffset + rowBits + 7 ) / 8 ];
      // trying to fill line
      for ( int je = 0; je < tempLine.length; je += nread ) {
        nread = stream.read( tempLine,
                             je,
                             tempLine.length - je 
                           );
        if ( nread < 0 ) {
          break;
        }
      }
      total_read += rowLen;
      // Rows that do not start on a byte boundary are shifted left by the bit offset so the first
      // requested cell starts the byte.
      tempLine = shiftBytesPadded( tempLine,
                                   bitOffset
                                 );
      System.arraycopy( tempLine,
                        0,
                        out_raw_data,
                        0,
                        rowLen
                      );
   } else if ( interLeaving == 2 ) {
      // band interleaved by pixel: a row holds all bands
      stream.seek( ( long ) ( ( double ) ( yRowLoc * wide * band ) * cellDepth / 8.0 +
                              ( double ) ( xPixLoc * band ) * cellDepth / 8.0 ) );
      totalReads = ( int ) ( ( double ) ( w * band ) * cellDepth / 8.0 );
      for ( jj = 0; jj < totalReads; jj += nread ) {
          nread = stream.read( out_raw_data,
                               total_read + jj,
                               totalReads - jj 
                             );
          if ( nread < 0 ) {
            break;
          }
      } // end of read loop
      total_read += totalReads;
      jY = ( int ) yRowLoc + 1;
      hToT = 1;
   } else if ( interLeaving == 3 ) {
      // band interleaved by line: the bands of a row follow each other
      long bytePos = ( long ) ( ( double ) ( yRowLoc * wide * band ) * cellDepth / 8.0 +
                                ( double ) xPixLoc * cellDepth / 8.0 );
      jY = ( int ) yRowLoc;
      bandNum += 1;
      // With a single band, the first read already completes the row, so the next row starts at
      // once.
      if ( bandNum >= band ) {
         bandNum = 0;
         jY = ( int ) yRowLoc + 1;
         hToT = 1;
      }
      stream.seek( bytePos );
      totalReads = ( int ) ( ( double ) w * cellDepth / 8.0 );
      for ( jj = 0; jj < totalReads; jj += nread ) {
          nread = stream.read( out_raw_data,
                               total_read + jj,
                               totalReads - jj 
                             );
          if ( nread < 0 ) {
            break;
          }
      } // end of read loop
      total_read += totalReads;
   } else if ( interLeaving == 1 ) {
      // band sequential: all rows of a band follow each other
      long bytePos = yRowLoc * wide * cellDepth / 8L + xPixLoc * cellDepth / 8L;
      jY = yRowLoc + 1;
      hToT = 1;
      bandNum = 0;
      stream.seek( bytePos );
      totalReads = ( int ) ( ( double ) w * cellDepth / 8.0 );
      for ( jj = 0; jj < totalReads; jj += nread ) {
          nread = stream.read( out_raw_data,
                               total_read + jj,
                               totalReads - jj 
                             );
          if ( nread < 0 ) {
            break;
          }
      } // end of read loop
      total_read += totalReads;
   }

    // now go through row by row to avoid buffer overflow and gobble up
    //  bytes as they are needed
    while ( nread > 0 ) {
     if ( cellDepth < 8 ) {
           // hToT counts the rows already copied; the first row was read before the loop.
           if ( hToT >= h ) {
              break;
           }
           long curByte = ( jY * wide * cellDepth ) +
                          ( xPixLoc * cellDepth );
           long bytePos = curByte / 8;
           int bitOffset = ( int ) ( curByte % 8 );
           // so seek to local position in data stream for reading
           stream.seek( bytePos );
           jY += 1;
           hToT += 1;
           // number bits in row to read
           int rowBits = w * cellDepth;
           int rowLen = rowBits / 8;
           int remByte = rowBits % 8;
           if ( remByte > 0 ) {
              rowLen += 1;
           }
           tempLine = new byte[ ( bitOffset + rowBits + 7 ) / 8 ];
           // trying to fill line
           for ( int je = 0; je < tempLine.length; je += nread ) {
             nread = stream.read( tempLine,
                                  je,
                                  tempLine.length - je 
                                );
             if ( nread < 0 ) {
               break;
             }
           }
           tempLine = shiftBytesPadded( tempLine,
                                        bitOffset
                                      );
           System.arraycopy( tempLine,
                             0,
                             out_raw_data,
                             total_read,
                             rowLen
                           );
           total_read += rowLen;
     } else if ( interLeaving == 2 ) {
           if ( hToT >= h ) {
              break;
           }
           stream.seek( ( long ) ( ( double ) ( jY * wide * band ) * cellDepth / 8.0 +
                                   ( double ) ( xPixLoc * band ) * cellDepth / 8.0 ) );
           jY += 1;
           hToT += 1;
           totalReads = ( int ) ( ( double ) ( w * band ) * cellDepth / 8.0 );
           for ( jj = 0; jj < totalReads; jj += nread ) {
               nread = stream.read( out_raw_data,
                                    total_read + jj,
                                    totalReads - jj 
                                  );
               if ( nread < 0 ) {
                 break;
               }
           } // end of read loop
           total_read += totalReads;
     } else if ( interLeaving == 3 ) {
           if ( hToT >= h ) {
              break;
           }
           // Line interleaved offset: whole rows of all bands, then the bands of this row already
           // read, then the column, e.g. row 1, band 2, x 5 of a 100-wide, 3-band, 8-bit image
           // gives 300 + 200 + 5 = 505.
           long bytePos = jY * wide * band * cellDepth / 8L +
                          wide * bandNum * cellDepth / 8L +
                          xPixLoc * cellDepth / 8L;
           bandNum += 1;
           stream.seek( bytePos );
           totalReads = ( int ) ( ( double ) w * cellDepth / 8.0 );
           for ( jj = 0; jj < totalReads; jj += nread ) {
               nread = stream.read( out_raw_data,
                                    total_read + jj,
                                    totalReads - jj 
                                  );
               if ( nread < 0 ) {
                 break;
               }
           } // end of read loop
           total_read += totalReads;
           // all bands of the row read, go to the next row
           if ( bandNum >= band ) {
              bandNum = 0;
              jY += 1;
              hToT += 1;
           }
     } else if ( interLeaving == 1 ) {
           // all rows of the band read, go to the next band
           if ( hToT >= h ) {
              hToT = 0;
              jY = yRowLoc;
              bandNum += 1;
              if ( bandNum >= band ) {
                 break;
              }
           }
           // Band sequential offset: whole bands before this one (wide * hi cells each), then the
           // rows and the column inside the band.
           stream.seek( ( long ) ( ( double ) ( bandNum * wide ) * cellDepth / 8.0 * hi +
                                   jY * wide * cellDepth / 8L +
                                   ( double ) xPixLoc * cellDepth / 8.0 ) );
           totalReads = ( int ) ( ( double ) w * cellDepth / 8.0 );
           for ( jj = 0; jj < totalReads; jj += nread ) {
               nread = stream.read( out_raw_data,
                                    total_read + jj,
                                    totalReads - jj 
                                  );
               if ( nread < 0 ) {
                 break;
               }
           } // end of read loop
           total_read += totalReads;
           jY += 1;
           hToT += 1;
     }
  } // end of read loop
  
  // reset the stream
  stream.seek( 0L );

  return out_raw_data;
} // end of method readRect


/** 
 *  Shift the bytes in a buffer; used for rows not byte aligned
 * @param line the data buffer to shift
 * @param shift the amount to move the bit pattern
 */
	private static byte[] shiftBytesPadded( byte[] line, int shift ) {
	
	byte[] shifted=null;
	
	// first process the bit shift
    if(shift>0){
      shifted=new byte[line.length];
   
      byte tempVal=0;
      // Each output byte takes the low 8-shift bits of this byte, moved up, together with the top
      // shift bits of the next byte, e.g. shift 3 uses bits 4..0 of byte i and bits 7..5 of byte
      // i+1.
      int l8=8-shift;
      int j8=shift;
      int offsetIn=0;
      int tempInt=0;
   
      for(int i=0; i<line.length - 1 ; i++){
        tempInt = ( ( ( line[ i ] & 0xff ) << j8 ) ) & 0xff;
        offsetIn += l8;
        
        int leftTwo = ( ( line[ i + 1 ] & 0xff ) ) >> ( l8 ) & 0xff;
        
        tempVal = ( byte ) ( tempInt | leftTwo );
        offsetIn+=j8;
        shifted[ i ] = tempVal;
      }
      // The last byte has no next byte, so its low bits are filled with zeros.
      tempInt = new Integer( ( ( ( ( line[ line.length - 1 ] & 0xff ) << j8 ) ) & 0xff ) ).byteValue() & 0xff;
      shifted[ line.length - 1 ] = ( byte ) tempInt;
   } else {
      // With no shift the same array is returned, not a copy.
      shifted = line;
   }    
      return shifted;
}

private static void printArray( byte[] temp ) {
  for ( int e = 0; e < temp.length; e++ ) {
      System.out.print( Integer.toHexString( ( temp[ e ] & 0xff )  ) + "," );
  }
  System.out.println( "\n\n" );
}

} // end of class
