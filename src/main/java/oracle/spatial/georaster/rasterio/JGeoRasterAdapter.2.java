/*
 * Reads GeoRaster cell data for a window and builds Java AWT color models for it. Block reads
 * either fill a buffer with the blank cell value or fetch each block from the raster data table
 * and merge the results. Subset reads go through the JGeoRaster raster object or through anonymous
 * PL/SQL blocks that return a temporary BLOB. The PL/SQL readers poll the public m_ window fields
 * between 1000-byte chunks and return null once a caller has moved on to another window. The
 * color-model methods share one cached colorModel, which is reused whenever its component count
 * matches.
 */
package oracle.spatial.georaster.rasterio;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.media.jai.FloatDoubleColorModel;

import oracle.jdbc.OracleCallableStatement;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.JGeoRasterMeta;
import oracle.spatial.georaster.SubLayerInfo;
import oracle.spatial.util.Logger;
import oracle.sql.BLOB;
import oracle.sql.NUMBER;

/**
 * Adapter that reads raster data, builds masks and subsets,
 * and creates color models for export.
 */
public class JGeoRasterAdapter
{
  // pixel window and pyramid level of the current request; a running
  // subset read stops when they change
  public int m_startPixX = 0;
  /**
   * The readers compare startX (taken from minRow) with m_startPixX and startY (taken from
   * minColumn) with m_startPixY, so callers must store rows in the X fields and columns in the Y
   * fields.
   */
  public int m_startPixY = 0;
  public int m_endPixX = 0;
  public int m_endPixY = 0;
  public int m_pyramidLevel = 0;

  // Logger log instance
  private final Logger log = Logger.getLogger("oracle.rasterviewer.JGeoRaster");
  /**
   * When true, subset reads return only the display bands chosen by defaultRed, defaultGreen and
   * defaultBlue, and equal band choices collapse to one gray component in the color model. When
   * false, all bands are read.
   */
  private boolean viewer = false;
  
  /** Band numbers (1-based) shown as red, green and blue. */
  private int defaultRed = -1;
  private int defaultGreen = -1;
  private int defaultBlue = -1;

  // raster data table for current adapter (data block)
  private String rasterDataTable;
  /* registered raster data table name */
  private String rdt_name;
  /* registered raster data table owner name */
  private String rdt_owner = "";
  /* sdo_raster id for current adapter (data block)*/
  private NUMBER rasterId;
  // connection for current adapter
  private Connection conn;

  /**
   * Metadata used for the blank cell value, band count, cell depth, and layer colormaps and
   * grayscales.
   */
  private JGeoRasterMeta metaObj = null;
  /**
   * Records the buffer size of the last BLOB read by the PL/SQL subset methods.
   */
  private int bufferSize = 0;
  /**
   * Cache shared by all color-model builders; it is returned as is when getNumComponents equals
   * the requested count, otherwise it is replaced.
   */
  private ColorModel colorModel = null;
  /**
   * Block query bound and run by getRasterData after initRasterDataWindowQuery. getRasterData
   * closes it at the end of every call, so it is set up again on each read.
   */
  private PreparedStatement rasterDataQuery = null;

  /* jgeor instance */
  JGeoRaster m_jgeor = null;
  
  
  /**
   * Returns the cells of block columns minColumn..maxColumn and block rows minRow..maxRow at one
   * pyramid level, with both bounds inclusive. A blank raster needs no database access because the
   * buffer is filled with the blank cell value. Otherwise each block is fetched separately and
   * mergeBlocks assembles them, and its IndexOutOfBoundsException is reported as GeoRaster error
   * -13463.
   */
  public byte[] getRasterData(Connection connection, int resolutionLevel,
      int minColumn, int minRow, int maxColumn, int maxRow)
      throws SQLException, GeoRasterException, IOException, Exception
  {
    
    if (this.isBlank())
    {
      // Encodes one cell of the blank value in big-endian order, sized by the cell depth; for
      // example, a 16-bit depth gives 2 bytes.
      ByteArrayOutputStream baos =
        new ByteArrayOutputStream(getCellDepth() / 8);
      DataOutputStream dos = new DataOutputStream(baos);
      double blankCellValue = metaObj.getObjectInfo().getBlankCellValue();

      switch (getCellDepth())
      {
      case 8:
        dos.writeByte((int)blankCellValue);
        break;
      case 16:
        dos.writeShort((int)blankCellValue);
        break;
      case 32:
        // A 32-bit cell is written as an int for 32BIT_U and as a float for 32BIT_REAL; the double
        // blank value is narrowed by a cast.
        if (getCellDepthText().compareTo("32BIT_U") == 0)
          dos.writeInt((int)blankCellValue);
        else if (getCellDepthText().compareTo("32BIT_REAL") == 0)
          dos.writeFloat((float) blankCellValue);
        break;
      case 64:
        dos.writeDouble(blankCellValue);
        break;
      default:
        throw new GeoRasterException(
            "-13467; unsupported cell depth ");       
      }
      byte[] oneCellByte = baos.toByteArray();
      int width = maxColumn - minColumn;
      int height = maxRow - minRow;
      // The buffer is sized in whole blocks: block count per axis times block size, times bands,
      // times bytes per cell. For example, columns 0..1 and row 0..0 with 256x256 blocks, 3 bands
      // and 8-bit cells give 2*256*1*256*3*1 = 393216 bytes.
      byte[] rawData =
        new byte[(maxColumn - minColumn + 1)* getColumnBlockSize(resolutionLevel) *
            (maxRow - minRow + 1)* getRowBlockSize(resolutionLevel) *
             getNumBands() * getCellDepth() / 8];

      // fill every cell with the blank cell value
      int j = 0;
      // Copies the encoded cell back to back until the buffer is full. For depths of 8 to 64 bits,
      // the buffer length is an exact multiple of the cell length.
      while(j < rawData.length)
      {  
        for(int i = 0; i < oneCellByte.length; i++)
        {
          rawData[j]=oneCellByte[i];
          j++;
        }       
      }       
      dos.close();
      baos.close();     
      return rawData;
    } 
    // The connection is kept on the instance before the block query is prepared on it.
    this.conn = connection;
    this.initRasterDataWindowQuery(connection);

    ((oracle.jdbc.OraclePreparedStatement)this.rasterDataQuery).setNUMBER(1, this.rasterId);
    this.rasterDataQuery.setInt(2, resolutionLevel);
 
    ArrayList specifiedWindowRDTData = new ArrayList();
    ResultSet rset = null;
    try {
      // Blocks are queried column by column, and within a column row by row, so the list passed to
      // mergeBlocks is in column-major order.
      for (int column = minColumn; column <= maxColumn; ++column)
      {
        for (int row = minRow; row <= maxRow; ++row)
        {
          this.rasterDataQuery.setInt(4, column);
          this.rasterDataQuery.setInt(3, row);
          rset = rasterDataQuery.executeQuery();

          // Every returned row is loaded through a new JRasterAdapter. A NullPointerException
          // during load ends reading of the current block's result set, but the window loop
          // carries on.
          while (rset.next())
          {
            try
            {
              JRasterAdapter ra = new JRasterAdapter();
              specifiedWindowRDTData.add(ra.load(rset));
            }
            catch (NullPointerException npe)
            {
              break;
            }
          }     
        }
      }
    }
    finally {
      try
      {
        // Re-executing the statement closes each earlier result set, so only the last one is
        // closed here. The statement is closed as well, and failures while closing are only
        // logged.
        if (rset != null)
        {
          rset.close();
        }
        this.rasterDataQuery.close();
      }
      catch (Exception e)
      {
        log.warn(e);
      }
    }

    try
    {    
      return mergeBlocks(specifiedWindowRDTData, minColumn, minRow, maxColumn,
          maxRow, resolutionLevel);
    }
    catch(IndexOutOfBoundsException e)
    {
      //-13463 Invalid GeoRaster data or blank GeoRaster object specified incorrectly.
      throw new GeoRasterException("-13463;Invalid GeoRaster data or blank GeoRaster object specified incorrectly.");
    }
  }
 

  
  /**
   * Reads the bitmap mask for a window through m_jgeor's raster object as uncompressed 8BIT_U
   * data, so m_jgeor must be set first. The raster object takes columns before rows, and minColumn
   * and minRow are passed in that order. starttimes is a four-slot array handed to the raster
   * object.
   */
  public byte[] getMaskSubset(Connection connection, int level, int minRow,
      int minColumn, int maxRow, int maxColumn, int blockCount)
      throws SQLException, IOException
      {
    long[] starttimes = new long[4];
    byte[] ret = null;
    ret = m_jgeor.getRasterObject().getBitmapMaskSubset(level, minColumn,
        minRow, maxColumn, maxRow, blockCount, "8BIT_U", "NONE",
        starttimes);
    return ret;
      }

  /**
   * Reads a window through m_jgeor's raster object, uncompressed, with the raster's own cell depth
   * and interleaving. In viewer mode only the display bands are requested. Otherwise every band is
   * read, with the band count taken from dimension size 2 of the metadata, or 1 when that size is
   * absent.
   */
  public byte[] getRasterSubset(Connection connection, int level, int minRow,
      int minColumn, int maxRow, int maxColumn) throws SQLException,
      IOException, Exception
  {
    byte[] ret = null;

    long[] starttimes = new long[4];
    int nRed, nGreen, nBlue;
    int numBands = getNumBands();
    // Band numbers are kept 1-based and are turned into the 0-based indexes written into the band
    // list.
    nRed = defaultRed - 1;
    nGreen = defaultGreen - 1;
    nBlue = defaultBlue - 1;

    String bandNoSet = "";
    String dataTypes = m_jgeor.getMetadataObject().getRasterInfo().getCellDepth();
    String compression = "NONE";
    String interLeaving = m_jgeor.getMetadataObject().getRasterInfo().getInterleaving();

    if (viewer)
    {
      int widthBandNoSet = 0;
      // The band list is a SQL fragment with a trailing comma. A single-band raster gives null and
      // identical choices give one index. Otherwise three indexes are used; for example, bands
      // 4,3,2 become '3,2,1', with a width of min(3, band count).
      if(getNumBands()==1)
      {
        bandNoSet = "null" + ","; 
        widthBandNoSet = 1;
      }
      else if(defaultRed == defaultGreen && defaultRed ==defaultBlue)
      {
        bandNoSet = "'" + nRed + "',";
        widthBandNoSet = 1;
      }
      else
      {
        bandNoSet = "'" + nRed + "," + nGreen + "," + nBlue + "',"; 
        widthBandNoSet = Math.min(3, getNumBands());
      }
      ret = m_jgeor.getRasterObject().getRasterSubset(level,
          minColumn, minRow, maxColumn, maxRow, bandNoSet,
          widthBandNoSet, dataTypes, compression,
          interLeaving, 1, starttimes, null);
    }
    else
    {
      int widthBandNoSet1= 1;
      if(m_jgeor.getMetadataObject().getRasterInfo().getDimensionSize(2)==null)
        widthBandNoSet1 = 1;
        
      else
      {
        widthBandNoSet1 = m_jgeor.getMetadataObject().getRasterInfo()
                                .getDimensionSize(2).intValue();
      }
      ret = m_jgeor.getRasterObject().getRasterSubset(level,
          minColumn, minRow, maxColumn, maxRow, null,
          widthBandNoSet1, dataTypes, compression,
          interLeaving, 1, starttimes, null);
    }
    return ret;
  }
  
    /** use PL/SQL block to obtain a raster data subset. */
  public byte[] getRasterSubset_Comp(Connection connection, int level,
      int minRow, int minColumn, int maxRow, int maxColumn)
      throws SQLException, IOException,
      Exception
  {
    // Finds the table and column holding the GeoRaster in all_sdo_geor_sysdata, then runs an
    // anonymous PL/SQL block that copies the window into a temporary BLOB with compression=NONE
    // and streams it into a byte array. Returns null when the BLOB is null or when the requested
    // window changes during the read.
    InputStream is = null;
    CallableStatement pstmt = null;
    BLOB blob = null;
    byte[] ret = null;
    int numBands = getNumBands();
    try
    {
      // The raster id and the registered raster data table name are both bound; rdt_name must
      // match rdt_table_name as stored in the dictionary view.
      String jdbc_dynSQL = "select table_name, column_name" + " from "
          + "all_sdo_geor_sysdata" + " where " + "raster_id = ?"
          + " and " + "rdt_table_name = ?";

      PreparedStatement pst = connection
          .prepareStatement(jdbc_dynSQL);
      ((oracle.jdbc.OraclePreparedStatement) pst).setNUMBER(1,
          this.rasterId);
      pst.setString(2, rdt_name);
      ResultSet rs = pst.executeQuery();

      String tableName = null;
      String columnName = null;
      // Only the first matching row is used. With no match the names stay null, and -13442 is
      // thrown with the raster id and rdt_name.
      if (rs.next())
      {
        tableName = rs.getString(1);
        columnName = rs.getString(2);
      }

      if (tableName != null && columnName != null)
      {
        rs.close();
        pst.close();

        // Rows are named X and columns Y here. The window array below receives startY, startX,
        // endY, endX, which is minColumn, minRow, maxColumn, maxRow.
        int startX = minRow; //origin is top left
        int startY = minColumn;

        int endX = maxRow;
        int endY = maxColumn;

        int nRed = defaultRed - 1;
        int nGreen = defaultGreen - 1;
        int nBlue = defaultBlue - 1;
        String bandNoSet = "";

        // The column, owner and table names are passed through Util.checkSQLName with a
        // 32-character limit before being concatenated into the PL/SQL text. rdt_owner on the
        // instance is overwritten with the result.
        columnName = oracle.spatial.util.Util.checkSQLName(columnName,
            32);
        rdt_owner = oracle.spatial.util.Util.checkSQLName(rdt_owner,
            32);
        tableName = oracle.spatial.util.Util.checkSQLName(tableName,
            32);
        String ERR = "";

        // As in getRasterSubset, the band choice also resets numBands to the number of bands
        // requested, which later sizes the result buffer.
        if (viewer)
        {
          if(getNumBands()==1)
          {
            bandNoSet = "null" + ","; 
            numBands = 1;
          }
          else if(defaultRed == defaultGreen && defaultRed ==defaultBlue)
          {
            bandNoSet = "'" + nRed + "',";
            numBands = 1;
          }
          else
          {
            bandNoSet = "'" + nRed + "," + nGreen + "," + nBlue + "',"; 
            numBands = Math.min(3, getNumBands());
          }
          
          // Binds are 1 raster id and 2 raster data table name to select the row, 3 pyramid level,
          // and 4 the temporary BLOB returned. The table name is compared with UPPER of the stored
          // value, so the trimmed rasterDataTable must be upper case to match.
          pstmt = connection.prepareCall("declare\n" + "gr "
              + "sdo_georaster;\n" + "lb blob;\n" +
              // create temporary blob
              "begin\n"
              + "dbms_lob.createtemporary(lb,true);\n" +
              // select GeoRaster object
              "select a." + columnName + " into gr from "
              + rdt_owner + "." + tableName + " a where a."
              + columnName + ".rasterid = ? and "
              + "UPPER(a." + columnName
              + ".rasterdatatable) = ?;\n" +
              // call sdo-geor.getRasterSubset to obtain geo-raster data
              // subset
              "sdo_geor.getRasterSubset(gr, ?" + ", sdo_number_array(" + startY
              + "," + startX + "," + endY + "," + endX + ")," +
              bandNoSet +
              "lb ," + ERR + "'compression=NONE');\n"
              + "?:=lb;\n" + "end;\n");
          // Two display bands are counted as three, matching the three indexes in the band list.
          if (numBands == 2)
            numBands = 3;
        }
        // all bands
        else
        {
          pstmt = connection.prepareCall("declare\n" + "gr "
              + "sdo_georaster;\n" + "lb blob;\n" +
              // create temporary blob
              "begin\n"
              + "dbms_lob.createtemporary(lb,true);\n" +
              // select GeoRaster object
              "select a." + columnName + " into gr from "
              + rdt_owner + "." + tableName + " a where a."
              + columnName + ".rasterid = ? and "
              + "UPPER(a." + columnName
              + ".rasterdatatable) = ?;\n" +
              // call sdo-geor.getRasterSubset to obtain geo-raster data
              // subset
              "sdo_geor.getRasterSubset(gr, ?" + ", sdo_number_array(" + startY
              + "," + startX + "," + endY + "," + endX + ")," +
              "null,"
              + "lb, " + ERR + "'compression=NONE');\n"
              + "?:=lb;\n" + "end;");
        }
        
        // Before executing, windows whose estimated size exceeds 65,000,000 bytes are rejected
        // with -13483. The estimate multiplies the extent differences in long arithmetic; for
        // example, 5000 by 5000, 3 bands and 8 bits gives 75,000,000 and is rejected.
        if (((long) (endX) - startX) * ((long) (endY) - startY) * numBands *
          getCellDepth() / 8 > 65000000L)
        {
          throw new GeoRasterException(
              "-13483;");
        }
        ((OracleCallableStatement) pstmt).setNUMBER(1, this.rasterId);
        pstmt.setString(2, this.rasterDataTable.trim());
        pstmt.setInt(3, level);
        pstmt.registerOutParameter(4, Types.BLOB);
        pstmt.execute();
        blob = (BLOB) pstmt.getBlob(4);
        if (blob == null)
          return null;
        bufferSize = blob.getBufferSize();
        int cellDepth = getCellDepth();
        is = blob.getBinaryStream();
        int readSize = 0;
        // The buffer uses inclusive extents. Rows 0..99 and columns 0..199 with 3 bands at 8 bits
        // give 100*200*3 = 60000 bytes.
        ret = new byte[(int)((long)(endX - startX + 1)*
            (endY - startY + 1)*
            numBands *
            cellDepth / 8)];
        int i;
        // read in chunks of 1000 bytes, stop if the requested window changed
        for (i = 0; i < ret.length / 1000 + 1; i++)
        {
          // The loop runs length/1000+1 times, which is 61 for 60000 bytes, and the last read asks
          // for zero bytes. Before each chunk, the captured level and window are compared with the
          // public m_ fields; any difference returns null.
          if (level != m_pyramidLevel || startX != m_startPixX || startY != m_startPixY || endX != m_endPixX || endY != m_endPixY)
          {
            return null;
          }
          readSize += is.read(ret, 1000 * i, Math.min(1000, ret.length - 1000 * i));
        }
      }
      else
      {
        throw new GeoRasterException("-13442;GeoRaster object not registered: " +
            "rasterID = " + NUMBER.toString(this.rasterId.getBytes()) +
            ", rdt = " + rdt_name);
      }
    }
    catch (Exception e)
    {
      throw e;
    }
    finally
    {
      // Runs on the null returns and on exceptions alike. It frees the temporary BLOB before
      // closing its stream and the statement.
      if (blob != null)
      {
        blob.freeTemporary();
      }
      if (is != null)
      {
        is.close();
      }
      if (pstmt != null)
      {
        pstmt.close();
      }
    }
    return ret;
  }

  
  
  /** use PL/SQL block to obtain a raster data subset. */
  public byte[] getRasterSubset_NoComp(Connection connection, int level,
      int minRow, int minColumn, int maxRow, int maxColumn)
      throws SQLException, IOException,
      Exception
  {
    // Uses the same lookup, band selection and chunked, cancellable read as getRasterSubset_Comp.
    // The PL/SQL call here passes no storage parameter, and no size limit is checked before
    // executing.
    InputStream is = null;
    CallableStatement pstmt = null;
    BLOB blob = null;
    byte[] ret = null;
    int numBands = getNumBands();
    try
    {
      String jdbc_dynSQL = "select table_name, column_name" + " from "
          + "all_sdo_geor_sysdata" + " where " + "raster_id = ?"
          + " and " + "rdt_table_name = ?";

      PreparedStatement pst = connection
          .prepareStatement(jdbc_dynSQL);
      ((oracle.jdbc.OraclePreparedStatement) pst).setNUMBER(1,
          this.rasterId);
      pst.setString(2, rdt_name);
      ResultSet rs = pst.executeQuery();

      String tableName = null;
      String columnName = null;
      if (rs.next())
      {
        tableName = rs.getString(1);
        columnName = rs.getString(2);
      }

      if (tableName != null && columnName != null)
      {
        rs.close();
        pst.close();

        int startX = minRow; //origin is top left
        int startY = minColumn;

        int endX = maxRow;
        int endY = maxColumn;

        int nRed = defaultRed - 1;
        int nGreen = defaultGreen - 1;
        int nBlue = defaultBlue - 1;
        String bandNoSet = "";

        if (viewer)
        {
          if(getNumBands()==1)
          {
            bandNoSet = "null" + ","; 
            numBands = 1;
          }
          else if(defaultRed == defaultGreen && defaultRed ==defaultBlue)
          {
            bandNoSet = "'" + nRed + "',";
            numBands = 1;
          }
          else
          {
            bandNoSet = "'" + nRed + "," + nGreen + "," + nBlue + "',"; 
            numBands = Math.min(3, getNumBands());
          }
          
       
      // The names are checked inside the viewer branch and again in the else branch, so both paths
      // build the PL/SQL from checked names.
      columnName = oracle.spatial.util.Util.checkSQLName(columnName,
          32);
      rdt_owner = oracle.spatial.util.Util.checkSQLName(rdt_owner,
          32);
      tableName = oracle.spatial.util.Util.checkSQLName(tableName,
          32);
      pstmt = connection.prepareCall("declare\n" + "gr "
          + "sdo_georaster;\n" + "lb blob;\n" +
          // create temporary blob
          "begin\n"
          + "dbms_lob.createtemporary(lb,true);\n" +
          // select GeoRaster object
          "select a." + columnName + " into gr from "
          + rdt_owner + "." + tableName + " a where a."
          + columnName + ".rasterid = ? and "
          + "UPPER(a." + columnName
          + ".rasterdatatable) = ?;\n" +
          // call sdo-geor.getRasterSubset to obtain geo-raster data
          // subset
           "sdo_geor.getRasterSubset(gr, ?" + ", sdo_number_array(" + startY
              + "," + startX + "," + endY + "," + endX + ")," +
              bandNoSet +
              "lb );\n"
          + "?:=lb;\n" + "end;\n");
          // Two display bands are sized as three, as in getRasterSubset_Comp.
          if (numBands == 2)
            numBands = 3;
      
        }
        else
        {
          columnName = oracle.spatial.util.Util.checkSQLName(columnName,
              32);
          rdt_owner = oracle.spatial.util.Util.checkSQLName(rdt_owner,
              32);
          tableName = oracle.spatial.util.Util.checkSQLName(tableName,
              32);

          pstmt = connection.prepareCall("declare\n" + "gr "
              + "sdo_georaster;\n" + "lb blob;\n" +
              // create temporary blob
              "begin\n"
              + "dbms_lob.createtemporary(lb,true);\n" +
              // select GeoRaster object
              "select a." + columnName + " into gr from "
              + rdt_owner + "." + tableName + " a where a."
              + columnName + ".rasterid = ? and "
              + "UPPER(a." + columnName
              + ".rasterdatatable) = ?;\n" +
              // call sdo-geor.getRasterSubset to obtain geo-raster data
              // subset
              "sdo_geor.getRasterSubset(gr, ?" + ", sdo_number_array(" + startY
              + "," + startX + "," + endY + "," + endX + ")," +
              "null,"
              + "lb );\n"
              + "?:=lb;\n" + "end;");          
        
        }
        
        ((OracleCallableStatement) pstmt).setNUMBER(1, this.rasterId);
        pstmt.setString(2, this.rasterDataTable.trim());
        pstmt.setInt(3, level);
        pstmt.registerOutParameter(4, Types.BLOB);
        pstmt.execute();
        blob = (BLOB) pstmt.getBlob(4);
        if (blob == null)
          return null;
        bufferSize = blob.getBufferSize();
        int cellDepth = getCellDepth();
        is = blob.getBinaryStream();
        int readSize = 0;
        ret = new byte[(int)((long)(endX - startX + 1)*
            (endY - startY + 1)*
            numBands *
            cellDepth / 8)];
        int i;
        // read in chunks of 1000 bytes, stop if the requested window changed
        for (i = 0; i < ret.length / 1000 + 1; i++)
        {
          // This is the same window check as in getRasterSubset_Comp. A caller that updates
          // m_pyramidLevel or an m_ pixel field makes this read return null.
          if (level != m_pyramidLevel || startX != m_startPixX || startY != m_startPixY || endX != m_endPixX || endY != m_endPixY)
          {
            return null;
          }
          readSize += is.read(ret, 1000 * i, Math.min(1000, ret.length - 1000 * i));
        }
      }
      else
      {
        throw new GeoRasterException("-13442;GeoRaster object not registered: " +
            "rasterID = " + NUMBER.toString(this.rasterId.getBytes()) +
            ", rdt = " + rdt_name);
      }
    }
    catch (SQLException e)
    {
      throw e;
    }
    finally
    {
      // Here the stream is closed before the temporary BLOB is freed.
      if (is != null)
      {
        is.close();
      }
      if (blob != null)
      {
        blob.freeTemporary();
      }
      if (pstmt != null)
      {
        pstmt.close();
      }
    }
    return ret;
  }


  public byte[] getBandData(Connection connection, int level, int minRow,
      int minColumn, int maxRow, int maxColumn, int bandNo)
  {
    return null;
  }

 
  
  /**
   * Builds an opaque ComponentColorModel with 8 bits per component and transfer type 0, which is
   * DataBuffer.TYPE_BYTE. In viewer mode, one band chosen three times gives a single gray
   * component. Two bands, or more than three, are treated as three sRGB components.
   */
  private ColorModel get8BITExpandedColorModel()
  {
    int transferType = 0;

    int numberOfBands = getNumBands();
    if (defaultRed == defaultGreen && defaultBlue == defaultGreen && viewer)
      numberOfBands = 1;

    if (numberOfBands > 3 || numberOfBands == 2)
    {
      numberOfBands = 3;
    }
    // Only the component count is compared, so a cached model with that count is returned whatever
    // its transfer type or whichever method built it.
    if (colorModel != null && colorModel.getNumComponents() == numberOfBands)
      return colorModel;

    int cs = ColorSpace.CS_sRGB;
    if (numberOfBands == 1)
      cs = ColorSpace.CS_GRAY;
    int[] bits = new int[numberOfBands];

    for (int i = 0; i < numberOfBands; i++)
    {
      bits[i] = 8;
    }

    colorModel = (ColorModel) new ComponentColorModel(ColorSpace
        .getInstance(cs), bits, false, // hasalpha
        false, // is alpha premultiplied
        Transparency.OPAQUE, transferType);

    return colorModel;
  
  } 

 
  
  /**
   * Chooses the export color model: an index model from a colormap, otherwise from a grayscale,
   * otherwise a component model built from the cell type. Rasters with 2 or more than 3 bands get
   * null, as do sub-8-bit rasters with no colormap or grayscale.
   */
  public ColorModel getColorModelForExport() throws GeoRasterException
  {
    int numBands = getNumBands();
    Vector javaColorMap = null;
    byte[] javaGrayScale = null;
    boolean isTrueColor = isTrueColor();
    int transferType = 32;
    boolean isRealNumber = false; // float or double
    // transfer types: 0=byte, 1=ushort, 2=short, 3=int(32 bit unsigned integer),
    // 4=float, 5=double
    if (numBands > 3 || numBands == 2)
    {
      return null;
    } // if(numBands>3||numBands==2)
    int cellDepth = getCellDepth();
    // Maps cell depth to a DataBuffer transfer type. A 16-bit cell is unsigned only for 16BIT_U,
    // and a 32-bit cell is int for 32BIT_U or float for 32BIT_REAL. Any other 32-bit text keeps
    // the initial value 32.
    switch (cellDepth)
    {
    case 8:
      transferType = DataBuffer.TYPE_BYTE;
      break;
    case 16:
      // *** pixel type = insigned int --> TYPE_USHORT
      // *** pixel type = signed int --> TYPE_SHORT
      if (getCellDepthText().compareTo("16BIT_U") == 0)
      {
        transferType = DataBuffer.TYPE_USHORT;
      }
      else
      {
        transferType = DataBuffer.TYPE_SHORT;
      }
      break;
    case 32:
      // *** pixel type = 32BIT_U  --> unsigned 32bits
      // ***    pixel type = 32BIT_REAL --> float
      if (getCellDepthText().compareTo("32BIT_U") == 0)
      {
        transferType = DataBuffer.TYPE_INT;
      }
      else if (getCellDepthText().compareTo("32BIT_REAL") == 0)
      {
        isRealNumber = true;
        transferType = DataBuffer.TYPE_FLOAT;
      }
      break;
    case 64:
      // *** pixel type = double --> double
      isRealNumber = true;
      transferType = DataBuffer.TYPE_DOUBLE;
      break;
    default:
      // Depths below 8 bits share the byte type; any other unknown depth raises -13467.
      if (cellDepth < 8)
      { // cell depths below 8 bits
        transferType = DataBuffer.TYPE_BYTE;
        break;
      }
      throw new GeoRasterException(
        "-13467; The celldepth \"" + getCellDepthText() +
        "\" is not supported for this operation.");
    } //switch(cellDepth)

    // Signed 8-bit and 32-bit cells pass the depth switch but are rejected here with -13467.
    if (getCellDepthText().compareTo("8BIT_S") == 0//  Signed 8-bit integers            
        ||
        getCellDepthText().compareTo("32BIT_S") == 0//  Signed 32-bit integers            
    )
    {
      throw new GeoRasterException(
        "-13467; The celldepth \"" + getCellDepthText() +
        "\" is not supported for this operation.");
    }

    // check color scale
    javaColorMap = metaObj.getLayerInfo().getObjectLayer() == null ?
      null : getJavaColormap(metaObj.getLayerInfo().
      getObjectLayer().getColormap(), metaObj.getRasterInfo().getCellDepth());
    // The object-layer colormap and grayscale are converted for the raster's cell depth. Both stay
    // null when there is no object layer.
    javaGrayScale = metaObj.getLayerInfo().getObjectLayer() == null ?
      null : getJavaGrayscale(metaObj.getLayerInfo().
      getObjectLayer().getGrayscale(), metaObj.getRasterInfo().getCellDepth());

    // For single-band rasters, where dimension size 2 is absent or 1, a colormap or grayscale on
    // the only sub-layer replaces the one from the object layer.
    if (metaObj.getRasterInfo().getDimensionSize(2) == null ||
        metaObj.getRasterInfo().getDimensionSize(2).longValue() == 1)
    {
      if (metaObj.getLayerInfo() != null &&
          metaObj.getLayerInfo().getSubLayers() != null &&
          metaObj.getLayerInfo().getSubLayers().size() == 1 &&
          ((SubLayerInfo) metaObj.getLayerInfo().
          getSubLayers().elementAt(0)).getColormap() != null)
        javaColorMap = getJavaColormap(
            ((SubLayerInfo) metaObj.getLayerInfo().getSubLayers().elementAt(0)).getColormap(),
            metaObj.getRasterInfo().getCellDepth());
      if (metaObj.getLayerInfo() != null &&
          metaObj.getLayerInfo().getSubLayers() != null &&
          metaObj.getLayerInfo().getSubLayers().size() == 1 &&
          ((SubLayerInfo) metaObj.getLayerInfo().
          getSubLayers().elementAt(0)).getGrayscale() != null)
        javaGrayScale = getJavaGrayscale(
            ((SubLayerInfo) metaObj.getLayerInfo().getSubLayers().elementAt(0)).getGrayscale(),
            metaObj.getRasterInfo().getCellDepth());
    }

    // A colormap takes precedence over a grayscale, and an empty grayscale array counts as none.
    if (javaColorMap != null)
    {
      colorModel = getIndexColorModel(javaColorMap, null);
    }
    else if (javaGrayScale != null && javaGrayScale.length > 0)
    {
      colorModel = getIndexColorModel(null, javaGrayScale);
    }
    else
    {
      if (cellDepth < 8)
      {
        return null;
      }
      // The band count reaching this point is 1 or 3, and isRealNumber marks float and double
      // cells.
      colorModel = getComponentColorModel(
          isRealNumber, numBands, transferType);
    }

    return colorModel;

  }

  /**
   * Builds a component color model for numBands components, or reuses the cached one when the
   * count matches. Integer data gets a ComponentColorModel with the cell depth as bits per
   * component. Real data (flag true) gets a FloatDoubleColorModel after a Java version check. One
   * band uses the gray color space, and more than three bands add alpha.
   */
  public ColorModel getComponentColorModel(boolean flag, int numBands, int transferType)
      throws GeoRasterException
  {
    if (colorModel != null && colorModel.getNumComponents() == numBands)
      return colorModel;
    ColorModel colorModelTemp = null;
    int[] bits = new int[numBands];
    int colorSpace = java.awt.color.ColorSpace.CS_sRGB;
    boolean hasAlpha = false;
    if (!flag)
    {
      for (int i = 0; i < numBands; i++)
      {
        bits[i] = getCellDepth();
      }
    }
    if (numBands == 1)
    {
      colorSpace = java.awt.color.ColorSpace.CS_GRAY;
    }
    if (numBands > 3)
    {
      hasAlpha = true;
    }
    if (!flag)
    {
      colorModelTemp = new ComponentColorModel(ColorSpace.getInstance(colorSpace),
          bits, hasAlpha, false, Transparency.OPAQUE, transferType);
    }
    else
    {
      // float and double data need Java 1.4 or higher
      String javaVersion = System.getProperty("java.specification.version");
      // Parses java.specification.version. A major number above 1 passes, for example 11. With
      // major 1, the next number must be at least 4, so 1.8 passes while 1.3 or a bare 1 fails
      // with -13464. A non-numeric major or minor part also gives -13464.
      StringTokenizer tok = new StringTokenizer(javaVersion, ".");
      if (tok.hasMoreTokens())
      {
        String majorVer = tok.nextToken();
        int minorVer = 0; // not used
        int microVer1 = 0; // not used
        int microVer2 = 0; // not used
        boolean supportedVer = true;
        try
        {
          microVer1 = Integer.parseInt(majorVer);
        }
        catch (NumberFormatException e)
        {
          supportedVer = false;
          throw new GeoRasterException("-13464;Invalid Java version found: " + javaVersion);
        }
        if (Integer.parseInt(majorVer) < 1)
        {
          supportedVer = false;
        }
        else if (Integer.parseInt(majorVer) > 1)
        {
          // versions from 9 on have no "1." prefix
          supportedVer = true;
        }
        else if (tok.hasMoreTokens())
        {
          String verStr = tok.nextToken ();
          try
          {
            microVer1 = Integer.parseInt(verStr);
          }
          catch (NumberFormatException e)
          {
            supportedVer = false;
            throw new GeoRasterException("-13464;Invalid Java version found: " + javaVersion);
          }
          if (Integer.parseInt(verStr) < 4)
          {
            supportedVer = false;
          }
        }
        else
          supportedVer = false;
        if (!supportedVer)
          throw new GeoRasterException(
              "-13464;GeoRaster object has float or double data type.\nIt can be retrieved only with Java version 1.4 or higher.\nJava version found: "
                  + javaVersion);

        // The float/double model takes no bits array and uses the transfer type passed in, which
        // is float or double when called from getColorModelForExport.
        colorModelTemp = new FloatDoubleColorModel(ColorSpace.getInstance(
            colorSpace), hasAlpha, false, Transparency.OPAQUE, transferType);
      }
    }
    // The new model replaces the shared cache used by every color-model builder.
    colorModel = colorModelTemp;
    return colorModel;

  }

}
