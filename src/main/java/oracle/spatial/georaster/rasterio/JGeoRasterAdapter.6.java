/*
 * Stores a JPEG or JP2 image stream as GeoRaster blocks, and rebuilds fetched blocks into one
 * pixel-interleaved byte buffer. storeFromStream reads size, band count and bit depth from the
 * reader's metadata tree and works out the block grid. It fills metaObj through setMetadataStream,
 * prepares the three statements, then hands each block to storeTileStream and finishes with store.
 * mergeBlocks goes the other way: it places each block's bytes into per-block row arrays and then
 * concatenates them row by row. In viewer mode it keeps only the default red, green and blue
 * bands.
 */
package oracle.spatial.georaster.rasterio;

import com.sun.media.jai.codec.SeekableStream;
import java.awt.Point;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBufferByte;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import javax.media.jai.RenderedOp;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.JGeoRasterMeta;
import oracle.spatial.georaster.JRaster;
import oracle.spatial.georaster.compress.Compressor;
import oracle.spatial.georaster.compress.GeorJP2Interface;
import oracle.spatial.georaster.compress.jp2.JP2Compressor;
import oracle.spatial.util.Logger;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;

import org.w3c.dom.Node;

public class JGeoRasterAdapter {

  private final Logger log = Logger.getLogger("oracle.rasterviewer.JGeoRaster");
  /**
   * A value of -1 means no block size was requested, so storeFromStream uses the full image
   * dimension as one block.
   */
  private int blockSizeX = -1;
  private int blockSizeY = -1;
  private int blockSizeB = -1;
  /**
   * When false, storeFromStream keeps the whole image as a single block whatever sizes are set.
   */
  private boolean mustBlock = true;
  /**
   * In viewer mode mergeBlocks keeps only the default display bands and sizes its output for at
   * most three bands.
   */
  private boolean viewer = false;
  /**
   * Band numbers here are 1-based; mergeBlocks and testTile subtract 1 before comparing with
   * 0-based band indices, so -1 never matches a band.
   */
  private int defaultRed = -1;
  private int defaultGreen = -1;
  private int defaultBlue = -1;
  /**
   * An empty string means no compression; the setMetadata methods also check for "JP2-F" and
   * "JP2-C" to add pyramid settings.
   */
  private String compressType = "";
  /**
   * Written into the raster info only when compressType is not empty.
   */
  private int compQuality = 75;
  private int srid = 0;
  private int rasterType;
  private JGeometry spatialExtent = null;
  private NUMBER rasterId;
  private String metadata;
  private JGeoRasterMeta metaObj = null;
  /**
   * These three statements are prepared by the init methods in storeFromStream and closed there
   * once every block has been stored.
   */
  private CallableStatement insertReturn = null;
  private PreparedStatement insertAEmptyRasterBlock = null;
  private PreparedStatement queryARasterBlockUpdate = null;
  private boolean multiImJP2 = false;

  /**
   * Merges the blocks in al, which covers the inclusive block window loCol..hiCol by loRow..hiRow,
   * into one byte array. Each block is first written into a rowCount by rowLength array stored in
   * rowBlocks. The second pass copies row k of every block in a block row before moving to row
   * k+1. Example: loCol=2, hiCol=3 gives sizeX=2 blocks across.
   */
  private byte[] mergeBlocks(ArrayList al, int loCol, int loRow, int hiCol, int hiRow, int numBands) throws SQLException, IOException, GeoRasterException {
    byte[] merged = (byte[])null;
    // Bytes per cell. Example: a cell depth of 16 gives 2, while depths under 8 bits give 0 and
    // are raised to 1 byte.
    int multiplier = this.getCellDepth() / 8;
    if(multiplier == 0) {
      multiplier = 1;
    }

    int intNumBands = this.getNumBands();
    int newNumBands = intNumBands;
    // A two-band raster shown in the viewer is given room for three output bands.
    if(intNumBands == 2 && this.viewer) {
      newNumBands = 3;
    }

    // intNumBands caps the bands per pixel in each row array at three for viewer output; a
    // single-band raster keeps one.
    if((intNumBands > 3 || intNumBands == 2) && this.viewer) {
      intNumBands = 3;
    }

    int sizeX = hiCol - loCol + 1;
    int sizeY = hiRow - loRow + 1;
    int totColBlocks = this.getTotalColumnBlocks();
    int totRowBlocks = this.getTotalRowBlocks();
    int blockSizeX = this.getRowBlockSize(numBands);
    int blockSizeAX = this.getRowBlockSizeA(numBands);
    int blockSizeY = this.getColumnBlockSize(numBands);
    int blockSizeAY = this.getColumnBlockSizeA(numBands);
    JRasterAdapter tempBlock = null;

    // An empty block list raises a GeoRasterException instead of an index error.
    try {
      tempBlock = (JRasterAdapter)al.get(0);
    } catch (IndexOutOfBoundsException e) {
      throw new GeoRasterException("-13463;No data found for retrieval.");
    }

    // colDiv is the ratio of a full block area to the bytes of the first block. Example: 256 by
    // 256 with a 32768-byte block gives colDiv=2, so sizeAY and blockSizeY are halved. A block
    // larger than the area gives 0, which is raised to 1.
    int colDiv = blockSizeAY * blockSizeAX / tempBlock.getRasterBlock().length;
    if(colDiv == 0) {
      colDiv = 1;
    }

    int sizeAY = blockSizeAY / colDiv;
    blockSizeY /= colDiv;
    // The output size is the product of window blocks, block extents, output bands and the square
    // of multiplier.
    byte[] output = new byte[1 * sizeX * blockSizeAX * sizeY * sizeAY * newNumBands * multiplier * multiplier];
    int placeRead = 0;
    // one entry of row arrays per block in the requested window
    Vector rowBlocks = new Vector();
    // setSize fills the vector with nulls, so elementAt returns null for a block position not yet
    // written; the index is blockRow * sizeX + blockCol.
    rowBlocks.setSize(sizeX * sizeY);
    int counter = loRow;
    int cc = loCol;
    int colCount = 0;
    int rC = 0;
    int cC = 0;
    int lastRows = 0;
    int DBX = 0;
    int DBY = 0;
    int DBZ = 0;

    for(int blocksSize = 0; blocksSize < al.size(); ++blocksSize) {
      if(cC != 0) {
        cC = 0;
      }

      if(rC != 0) {
        rC = 0;
      }

      tempBlock = (JRasterAdapter)al.get(blocksSize);

      int blocknum = tempBlock.getLayerNumber();
      int totalLayerBlocks = this.getTotalBandBlocks();
      int layerBlockSize = (int)this.getBandBlockSize();

      // Missing band-block counts are derived from the other value. Example: 3 bands,
      // totalLayerBlocks 0 and layerBlockSize 2 gives ceil(1.5)=2 layer blocks.
      if(totalLayerBlocks == 0 && layerBlockSize == 0) {
        totalLayerBlocks = 1;
        layerBlockSize = newNumBands;
      } else if(layerBlockSize == 0) {
        layerBlockSize = (int) Math.ceil((double)newNumBands / totalLayerBlocks);
      } else if(totalLayerBlocks == 0) {
        totalLayerBlocks = (int) Math.ceil((double)newNumBands / layerBlockSize);
      }

      int X = layerBlockSize;
      // The last layer block holds only the leftover bands. Example: 3 bands in blocks of 2 gives
      // X=1 for block 1.
      if(blocknum == totalLayerBlocks - 1 && newNumBands % layerBlockSize != 0) {
        X = newNumBands % layerBlockSize;
      }

      int startDim = blocknum * layerBlockSize;
      int dim = 0;

      // count the display bands held by this layer block
      for(int cnt = 0; cnt < X; ++cnt) {
        if(startDim + cnt == this.defaultBlue - 1 || startDim + cnt == this.defaultGreen - 1 || startDim + cnt == this.defaultRed - 1) {
          ++dim;
        }
      }

      // A layer block holding none of the display bands is skipped entirely.
      if(dim != 0) {
        // Block positions are made relative to the window, and rC or cC flag the raster's last
        // block row or column.
        int blockRow = tempBlock.getRowNumber() - loRow;
        if(tempBlock.getRowNumber() == totRowBlocks - 1) {
          rC = 1;
        }

        int blockCol = tempBlock.getColumnNumber() - loCol;
        if(tempBlock.getColumnNumber() == totColBlocks - 1) {
          cC = 1;
        }

        byte[] data = tempBlock.getRasterBlock();
        // Interleaving 1 (only with several bands) and 2 are converted to pixel-interleaved order
        // first; any other value is used as it stands.
        switch(this.getInterleaving()) {
        case 1:
          if(this.getNumBands() > 1) {
            data = this.convertBSQToBIP(data, X, numBands, blockSizeY * sizeX, blockSizeX * sizeY);
          }
          break;
        case 2:
          data = this.convertBILToBIP(data, X, numBands, blockSizeY * sizeX);
          break;
        default:
          break;
        }

        // rowCount is the number of rows kept from this block; rowLength is the bytes per row,
        // that is bands times pixels times bytes per cell.
        int rowCount = blockSizeAX * multiplier;
        int bandCount = intNumBands;
        int rowLength = bandCount * sizeAY * multiplier;
        int yID = bandCount * sizeAY;
        if(rC != 0) {
          // last block row is only partly filled
          rowCount = (blockSizeAX - (blockSizeAX * totRowBlocks - this.metaObj.getRasterInfo().getDimensionSize(0).intValue())) * multiplier;
          lastRows = rowCount;
        }

        if(cC != 0) {
          // last block column is only partly filled
          rowLength = bandCount * (sizeAY - (sizeAY * totColBlocks - this.metaObj.getRasterInfo().getDimensionSize(1).intValue() / colDiv)) * multiplier;
          yID = bandCount * (sizeAY - (sizeAY * totColBlocks - this.metaObj.getRasterInfo().getDimensionSize(1).intValue() / colDiv));
        }

        int row = 0;
        // An existing array is reused so that several layer blocks of the same spatial block write
        // their bands into one row array.
        byte[][] block = (byte[][])rowBlocks.elementAt(blockRow * sizeX + blockCol);
        if(block == null) {
          block = new byte[rowCount][rowLength];
        }

        int col = 0;
        int pixel = 0;
        int bS = 0;
        int cnt = 0;
        int placed = 0;
        int redDone = 0;
        int greenDone = 0;
        int blueDone = 0;

        // col is the band within the layer block, pixel the pixel within the row and bS the byte
        // within the cell; they advance together as l walks the source bytes.
        for(int l = 0; l < data.length; ++l) {
          int band = col + layerBlockSize * blocknum;
          if(cnt == 0) {
            redDone = 0;
            greenDone = 0;
            blueDone = 0;
          }

          // cnt is set when one source band maps to a second display slot, for example when red
          // and green name the same band. The done flags are then kept rather than reset, so the
          // repeat pass fills the next slot.
          if(cnt != 0) {
            // read the same byte again for the next target band
            --l;
            cnt = 0;
          }

          int blockPos = -1;
          if(this.viewer) {
            // Non-display bands are skipped, but col, pixel and bS still advance so later bytes
            // line up.
            if(band != this.defaultBlue - 1 && band != this.defaultGreen - 1 && band != this.defaultRed - 1) {
              ++bS;
              if(bS == multiplier) {
                bS = 0;
                if(cnt == 0) {
                  ++col;
                }
              }

              if(col == layerBlockSize) {
                col = 0;
                ++pixel;
              }
              continue;
            }

            // Red goes to slot 0, green to slot 1 and blue to slot 2, capped at bandCount-1. With
            // one output band, every display band maps to slot 0.
            if(band == this.defaultRed - 1 && redDone == 0) {
              if(placed != 0) {
                cnt = 1;
              } else {
                blockPos = 0;
                placed = 1;
                redDone = 1;
              }
            }

            if(band == this.defaultGreen - 1 && greenDone == 0) {
              if(placed != 0) {
                cnt = 1;
              } else {
                blockPos = Math.min(1, bandCount - 1);
                placed = 1;
                greenDone = 1;
              }
            }

            if(band == this.defaultBlue - 1 && blueDone == 0) {
              if(placed != 0) {
                cnt = 1;
              } else {
                blockPos = Math.min(2, bandCount - 1);
                placed = 1;
                blueDone = 1;
              }
            }

            // placed is cleared so the next byte, or its repeat pass, may be placed again.
            placed = 0;
            if(blockPos < 0) {
              continue;
            }
          } else {
            // Outside viewer mode every band keeps its own index as its slot.
            blockPos = band;
          }

          // Example: multiplier 2, blockPos 1, pixel 3, bandCount 3 and bS 1 give 2+18+1=21.
          int pos = multiplier * blockPos + multiplier * pixel * bandCount + bS;
          // When a row fills, the code starts the next row and advances l by
          // layerBlockSize*multiplier*(sizeAY-yID/bandCount). This skips the padding pixels of a
          // partial last block column, and the skip is zero for full columns.
          if(pos >= rowLength) {
            pixel = 0;
            pos = blockPos + pixel * bandCount + bS;
            ++row;
            l += layerBlockSize * sizeAY * multiplier - layerBlockSize * yID * multiplier / bandCount;
          }

          // Rows past rowCount are padding of the last block row, so the block's remaining bytes
          // are ignored.
          if(row >= rowCount) {
            break;
          }

          try {
            block[row][pos] = data[l];
          } catch (ArrayIndexOutOfBoundsException e) {
            throw e;
          }

          ++bS;
          if(bS == multiplier) {
            bS = 0;
            if(cnt == 0) {
              ++col;
            }
          }

          if(col == layerBlockSize) {
            col = 0;
            ++pixel;
          }
        }

        rowBlocks.setElementAt(block, blockRow * sizeX + blockCol);
        block = (byte[][])null;
        data = (byte[])null;
      }
    }

    // hB is set once the last raster block row is reached; that row then copies only lastRows
    // rows.
    int hB = 0;
    int outPos = 0;
    int curRow = loRow;
    for(int r = 0; r < sizeY; ++r) {
      if(curRow == totRowBlocks - 1) {
        hB = 1;
      }

      int rowsToCopy = blockSizeX;
      if(hB != 0) {
        rowsToCopy = lastRows;
      }

      for(int k = 0; k < rowsToCopy; ++k) {
        // Blocks in the last column have shorter rows, so outPos advances by each row's own length
        // rather than a fixed stride.
        for(int idx = r * sizeX; idx < (r + 1) * sizeX && idx < rowBlocks.size(); ++idx) {
          byte[][] row1 = (byte[][])rowBlocks.get(idx);

          try {
            System.arraycopy(row1[k], 0, output, outPos, row1[k].length);
          } catch (ArrayIndexOutOfBoundsException e) {
            throw e;
          }

          outPos += row1[k].length;
          row1 = (byte[][])null;
        }
      }

      ++curRow;
    }

    merged = output;
    return merged;
  }

  private BufferedImage toImage(byte[] output) {
    return null;
  }

  public void setRasterType(int rType) {
    this.rasterType = rType;
  }

  public void setSpatialExtent(JGeometry geom) {
    this.spatialExtent = geom;
  }

  public void setMetadata(String xml) {
    this.metadata = xml;
  }

  public void setMetaObj(JGeoRasterMeta meta) {
    this.metaObj = meta;
  }

  /**
   * A nonzero srid overrides the model SRID in metaObj and in the adapter before metaObj is passed
   * to gSA.setSRS.
   */
  public void setSRS(GeoRasterSRSAdapter gSA) {
    if(this.srid != 0) {
      if(this.metaObj != null && this.metaObj.getSpatialReferenceInfo() != null) {
        this.metaObj.getSpatialReferenceInfo().setModelSRID(new Integer(this.srid));
      }

      gSA.setSRID(this.srid);
    }

    gSA.setSRS(this.metaObj);
  }

  /**
   * Builds metaObj from stream geometry through createFromStream. It sets the SRS only when
   * metaObj exists and adds quality and pyramid settings from compressType. It does not set the
   * compression type itself.
   */
  public void setMetadataStream(GeoRasterSRSAdapter gSA, Connection conn, ColorModel cm, SampleModel sm, long dimX, long dimY, long dimZ, long totalColBlocks, long blockDimX, long totalRowBlocks, long blockDimY, long totalBandBlocks, long bandBlockSize, int cellDepth, boolean isTile) throws GeoRasterException {

    this.createFromStream(this.metaObj, cm, sm, dimX, dimY, dimZ, totalColBlocks, blockDimX, totalRowBlocks, blockDimY, totalBandBlocks, bandBlockSize, cellDepth, this.compressType, isTile);

    if(this.metaObj != null) {
      setSRS(gSA);
    }

    if(compressType.compareTo("") != 0) {
      this.metaObj.getRasterInfo().setCompressionQuality(new Integer(this.compQuality));
    }

    // Both JP2 compression types get a DECREASE pyramid with a maximum level of 5.
    if(this.compressType.compareTo("JP2-F") == 0 || this.compressType.compareTo("JP2-C") == 0) {
      this.metaObj.getRasterInfo().setPyramidType("DECREASE");
      this.metaObj.getRasterInfo().setPyramidMaxLevel(new Long(5L));
    }

  }

  /**
   * Same as setMetadataStream, but it builds metaObj from a RenderedOp using the requested block
   * sizes and also records the compression type.
   */
  public void setMetadata(RenderedOp img, GeoRasterSRSAdapter gSA, Connection conn) throws GeoRasterException {
    this.create(this.metaObj, img, this.mustBlock, this.blockSizeX, this.blockSizeY, this.blockSizeB);

    if(this.metaObj != null && gSA != null) {
      setSRS(gSA);
    }

    if(this.compressType.compareTo("") != 0) {
      this.metaObj.getRasterInfo().setCompressionType(this.compressType);
      this.metaObj.getRasterInfo().setCompressionQuality(new Integer(this.compQuality));
    }

    if(this.compressType.compareTo("JP2-F") == 0 || this.compressType.compareTo("JP2-C") == 0) {
      this.metaObj.getRasterInfo().setPyramidType("DECREASE");
      this.metaObj.getRasterInfo().setPyramidMaxLevel(new Long(5L));
    }

  }

  public void storeRasterBlock(Connection conn, JRaster block_in) {
  }

  public void storeRasterBlock(Connection conn, JRaster[] blocks_out) {
  }

  /**
   * Wraps bout in a three-band pixel-interleaved raster whose band offsets come from the default
   * red, green and blue bands. The data buffer length uses getNumBands rather than 3.
   */
  private void testTile(byte[] bout, int sizeX, int sizeY) throws IOException, GeoRasterException, SQLException {
    int numBands = 3;
    int[] bandOffsets = new int[numBands];

    for(int red = 0; red < bandOffsets.length; ++red) {
      if(red == 0) {
        bandOffsets[red] = this.defaultRed - 1;
      } else if(red == 1) {
        bandOffsets[red] = this.defaultGreen - 1;
      } else if(red == 2) {
        bandOffsets[red] = this.defaultBlue - 1;
      }
    }

    PixelInterleavedSampleModel pix = new PixelInterleavedSampleModel(0, sizeX, sizeY, numBands, numBands * sizeX, bandOffsets);

    DataBufferByte db = new DataBufferByte(bout, sizeX * sizeY * this.getNumBands());
    int numbits = 3;
    int[] bits = new int[numbits];

    for(numbits = 0; numbits < bits.length; ++numbits) {
      bits[numbits] = 8;
    }

    // 1000 is ColorSpace.CS_sRGB, 1003 is ColorSpace.CS_GRAY
    numBands = 1000;
    if(numbits < 3) {
      numBands = 1003;
    }

    ColorSpace cs = ColorSpace.getInstance(numBands);
    ComponentColorModel ccm = new ComponentColorModel(cs, bits, false, false, 1, 0);
    WritableRaster cRaster = Raster.createWritableRaster(pix, db, new Point(0, 0));
    this.log.debug("created a buffered image");
    BufferedImage bi = new BufferedImage(ccm, cRaster, false, null);
  }

  /**
   * Returns width/spacing rounded up, taking the integer part from the decimal string. Example:
   * 10/4=2.5 gives "2.5", j=2 and a remainder of 0.5, so 3; 8/4 gives "2.0", so 2.
   */
  public int getNumTilesRB(double width, double spacing) {
    double blurb = width / spacing;
    String s = (new Double(blurb)).toString();

    int i;
    for(i = 0; i < s.length() && s.charAt(i) != '.'; ++i) {
      ;
    }

    int j = Integer.parseInt(s.substring(0, i));
    double numTile = blurb - (double)j;
    if(numTile == 0.0D) {
      return j;
    } else {
      ++j;
      return j;
    }
  }

  /**
   * Stores one image from ss. When is_tile is set, the image is one block with a single
   * storeTileStream call; otherwise it is cut into blocks of the requested sizes. It returns the
   * STRUCT from store, which creates a new object when geor is null and updates geor otherwise.
   */
  public STRUCT storeFromStream(Connection conn, SeekableStream ss, GeoRasterSRSAdapter gSA, STRUCT geor, String input, boolean is_tile) throws IOException, IllegalAccessException, GeoRasterException, SQLException, Exception {
    ImageReader im = null;
    ImageInputStream iis = null;

    try {
      iis = ImageIO.createImageInputStream(ss);
      JP2Compressor jp2 = null;
      String numBands = "";
      String cellDepth = "";
      // JPEG metadata gives band count and depth as numFrameComponents and samplePrecision; JP2
      // metadata uses NumComponents and BitDepth.
      if(input.compareTo("JPEG") == 0) {
        im = Compressor.getJPEGImageReader(iis);
        IIOMetadata tree = null;

        try {
          tree = im.getImageMetadata(0);
        } catch (NullPointerException npe) {
          throw new GeoRasterException("-13485; Error occurred while parsing JP2 image metadata.");
        }

        if(tree == null) {
          throw new GeoRasterException("-13485; Metadata could not be retrieved from JP2 image.");
        }

        // Only the first metadata format's tree is searched.
        Node s1 = tree.getAsTree(tree.getMetadataFormatNames()[0]);
        numBands = this.walkXMLtree(s1, "numFrameComponents");
        cellDepth = this.walkXMLtree(s1, "samplePrecision");
      } else if(input.compareTo("JP2") == 0) {
        jp2 = (JP2Compressor)GeorJP2Interface.getInstance(conn);
        // im is still null at this point, so the reader always comes from jp2.getImageReader.
        if(im != null && this.multiImJP2) {
          if(this.multiImJP2) {
            im.setInput(iis);
          } else {
            im = jp2.getImageReader(iis);
          }
        } else {
          im = jp2.getImageReader(iis);
        }

        IIOMetadata q = null;

        try {
          q = im.getImageMetadata(0);
        } catch (NullPointerException npe) {
          throw new GeoRasterException("-13485; Error occurred while parsing JP2 image metadata.");
        }

        if(q == null) {
          throw new GeoRasterException("-13485; Metadata could not be retrieved from JP2 image.");
        }

        Node metaTree = q.getAsTree(q.getMetadataFormatNames()[0]);
        numBands = this.walkXMLtree(metaTree, "NumComponents");
        cellDepth = this.walkXMLtree(metaTree, "BitDepth");
      }

      // The raw type may be null; in that case the first non-null entry from getImageTypes is used
      // further down.
      ImageTypeSpecifier imageType = im.getRawImageType(0);
      long dimY = (long)im.getHeight(0);
      long tileHeight = (long)im.getTileHeight(0);
      long dimX = (long)im.getWidth(0);
      long tileWidth = (long)im.getTileWidth(0);
      int tileXOffset = im.getTileGridXOffset(0);
      int tileYOffset = im.getTileGridYOffset(0);
      long dimZ = 1L;
      // A missing band count or depth ends the load with an empty-message GeoRasterException,
      // which the catch rethrows unchanged.
      if(numBands.compareTo("") == 0) {
        throw new GeoRasterException("");
      }

      dimZ = Long.parseLong(numBands);
      int cellDepthInt = 0;
      if(cellDepth.compareTo("") == 0) {
        throw new GeoRasterException("");
      }

      cellDepthInt = Integer.parseInt(cellDepth);
      // The depth passed on is the parsed value plus one, for both formats.
      ++cellDepthInt;
      // The second raster type is chosen when there is more than one band or a band block size
      // above 1 was requested.
      int rType = 20001;
      if(dimZ > 1L || this.blockSizeB > 1) {
        rType = 21001;
      }

      this.setRasterType(rType);
      this.rasterType = rType;
      long totalColBlocks = 1L;
      long blockDimX = dimX;
      long totalRowBlocks = 1L;
      long blockDimY = dimY;
      long totalBandBlocks = 1L;
      long bandBlockSize = dimZ;
      // Example: dimX 1000 with blockSizeX 256 gives 1000/256=3 plus one for the remainder, so 4
      // column blocks.
      if(!is_tile) {
        if(this.mustBlock && this.blockSizeX != -1) {
          blockDimX = (long)this.blockSizeX;
          totalColBlocks = dimX / blockDimX;
          if(dimX % blockDimX != 0L) {
            ++totalColBlocks;
          }
        } else {
          totalColBlocks = 1L;
          blockDimX = dimX;
        }

        if(this.mustBlock && this.blockSizeY != -1) {
          blockDimY = (long)this.blockSizeY;
          totalRowBlocks = dimY / blockDimY;
          if(dimY % blockDimY != 0L) {
            ++totalRowBlocks;
          }
        } else {
          totalRowBlocks = 1L;
          blockDimY = dimY;
        }

        if(this.mustBlock && this.blockSizeB != -1) {
          bandBlockSize = (long)this.blockSizeB;
          totalBandBlocks = dimZ / bandBlockSize;
          if(dimZ % bandBlockSize != 0L) {
            ++totalBandBlocks;
          }
        } else {
          totalBandBlocks = 1L;
          bandBlockSize = dimZ;
        }
      }

      if(imageType == null) {
        Iterator imageTypes = im.getImageTypes(0);

        while(imageTypes.hasNext()) {
          imageType = (ImageTypeSpecifier)imageTypes.next();
          if(imageType != null) {
            break;
          }
        }

        if(imageType == null) {
          System.out.println("null its");
        }
      }

      this.setMetadataStream(gSA, conn, imageType.getColorModel(), imageType.getSampleModel(), dimX, dimY, dimZ, totalColBlocks, blockDimX, totalRowBlocks, blockDimY, totalBandBlocks, bandBlockSize, cellDepthInt, is_tile);
      STRUCT result = null;
      int blockNumber = 0;
      // The XML is captured after setMetadataStream so it includes the SRS and compression
      // settings.
      if(this.metaObj != null) {
        this.metadata = this.metaObj.getXMLString();
      }

      // The spatial extent takes rows (dimY) before columns (dimX).
      this.genSpatialExtent(conn, (int)dimY, (int)dimX);
      this.initInsertReturn(conn);
      this.initInsertAEmptyRasterBlock(conn);
      this.initQueryARasterBlockUpdate(conn);
      // Tile mode passes a null reader and zero block indices, then records the compression type
      // only on this path.
      if(is_tile) {
        this.storeTileStream(iis, null, tileXOffset, tileYOffset, 0L, blockDimX, blockDimY, bandBlockSize, 0L, 0L, 0L, result, this.rasterId, blockNumber, conn, is_tile, input);
        this.metaObj.getRasterInfo().setCompressionType(this.compressType);
      } else {
        long colStart = 0L;

        // Blocks are stored with columns outermost, then rows, then bands. Pixel starts are
        // shifted by the tile grid offsets, while blockNumber is passed as 0 each time.
        for(long colBlock = 0L; colStart < dimX; ++colBlock) {
          long rowStart = 0L;

          for(long rowBlock = 0L; rowStart < dimY; ++rowBlock) {
            long bandStart = 0L;

            for(long bandBlock = 0L; bandStart < dimZ; ++bandBlock) {
              this.storeTileStream(iis, im, colStart + (long)tileXOffset, rowStart + (long)tileYOffset, bandStart, blockDimX, blockDimY, bandBlockSize, bandBlock, rowBlock, colBlock, result, this.rasterId, blockNumber, conn, is_tile, input);
              bandStart += bandBlockSize;
            }

            rowStart += blockDimY;
          }

          colStart += blockDimX;
        }
      }

      // The statements are closed before store runs, so they must be prepared again for any later
      // load.
      this.insertReturn.close();
      this.insertAEmptyRasterBlock.close();
      this.queryARasterBlockUpdate.close();
      if(geor == null) {
        result = this.store(conn);
      } else {
        result = this.store(conn, geor);
      }

      return result;
    } catch (Exception e) {
      e.printStackTrace();
      String message = e.getMessage();
      if(message == null) {
        throw e;
      } else if(message.contains("Cannot decode a code stream with different component subsample rates.")) {
        throw new GeoRasterException("-13485; Code stream with different component subsample rates is not supported.");
      } else if(message.contains("EOF reached before finding Contiguous Codestream Box")) {
        throw new GeoRasterException("-13464;Codestream contains fewer than the specified number of images.");
      } else {
        Throwable cause = e.getCause();
        String msg;
        if(cause != null) {
          msg = cause.getMessage();
          System.out.println("msg = " + msg);
          if(msg != null && msg.contains("File too long")) {
            throw new GeoRasterException("-13485; Image position and length > 2147483647 is currently not supported for JP2.");
          } else {
            throw e;
          }
        } else {
          throw e;
        }
      }
    } finally {
      // The stream is closed and the reader disposed on both success and failure.
      if(iis != null) {
        iis.close();
      }

      if(im != null) {
        im.dispose();
      }

    }
  }
}
