/*
 * Turns GEORASTER STRUCT values read over JDBC into JGeoRasterAdapter instances. Each holds the
 * raster type, spatial extent, raster data table name, raster id and metadata XML text. The
 * loaders that take a Connection call checkXSchema before overwriteHandler, because checkXSchema
 * fills rdt_owner and rdt_name from the table name and then sets the owner found in
 * all_sdo_geor_sysdata, and the delete statement is built from those two fields. loadMetadata then
 * reads default RGB bands, and the private helpers reorder BIL or BSQ pixel bytes into BIP order.
 */
package oracle.spatial.georaster.rasterio;
import java.io.UnsupportedEncodingException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.JGeoRasterMeta;
import oracle.spatial.util.Util;
import oracle.sql.CLOB;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.OPAQUE;
import oracle.sql.STRUCT;
import oracle.xdb.XMLType;

/**
 * JGeoRasterAdapter is a helper class for database operations on GeoRaster objects.
 */
public class JGeoRasterAdapter {

  // dedicated color codes that will serve as RGB defaults for display
  private int defaultRed = -1, defaultGreen = -1, defaultBlue = -1;

  /**
   * Possibly owner-qualified table name; checkXSchema splits it on '.' into rdt_owner and
   * rdt_name.
   */
  private String rasterDataTable;
  /**
   * An empty rdt_owner means no owner was given; checkXSchema treats that as acceptable and then
   * replaces it with the owner found in the database.
   */
  private String rdt_name, rdt_owner = "";
  /**
   * Bound with setNUMBER in every query here, so the raster id is never concatenated into SQL
   * text.
   */
  private NUMBER rasterId;

  /**
   * Source of the default RGB band numbers read in loadMetadata.
   */
  private JGeoRasterMeta metaObj = null;

  /**
   * Deserialize a GEORASTER STRUCT to JGeoRasterAdapter.
   * 
   * @param georaster a GEORASTER STRUCT.
   * @return a JGeoRasterAdapter instance.
   */
  public final JGeoRasterAdapter load(STRUCT georaster) throws SQLException,
      GeoRasterException {
    // The attributes are positional: 0 raster type, 1 spatial extent geometry, 2 raster data
    // table, 3 raster id, 4 metadata XMLType.
    Datum[] af = georaster.getOracleAttributes();
    JGeoRasterAdapter adapter;

    int rasterType = 0;
    JGeometry spatialExtent = null;
    String rdt = null;
    NUMBER rid = null;
    String metaData = null;

    // -- rasterType
    if (af[0] != null) {
      // A null raster type leaves 0.
      rasterType = af[0].intValue();
    }

    // -- spatialExtent
    STRUCT jgeomStruct = (STRUCT) af[1];
    if (jgeomStruct != null) {
      spatialExtent = JGeometry.load(jgeomStruct);
    }

    // raster data table and raster id
    if (af[2] != null && af[3] != null) {
      // the raster data table name is always upper case
      try {
        // The bytes are decoded as UTF-8 and upper-cased, so a stored "rdt_1" becomes "RDT_1".
        rdt = new String(af[2].getBytes(), "UTF-8").toUpperCase();
      } catch (UnsupportedEncodingException e) {
        throw new GeoRasterException("-13463;Database's character set is not supported by this client.");
      }
      rid = (NUMBER) af[3];
      // extract metadata string from XMLType
      OPAQUE opaque = (OPAQUE) af[4];
      // A null metadata attribute leaves metaData null rather than failing.
      if (opaque != null) {
        XMLType xml = XMLType.createXML(opaque);
        metaData = xml.getStringVal();
        // The XMLType is closed once its text is copied out.
        xml.close();
      }
    } else {
      // Both the table name and the raster id are required; missing either aborts with -13482
      // before any adapter is built.
      throw new GeoRasterException("-13482;");
    }

    // Returns a new instance; the fields of the adapter this is called on are not changed.
    adapter = new JGeoRasterAdapter(rasterType, spatialExtent,
                               rdt, rid, metaData, georaster.getConnection());
    return adapter;
  }

  /**
   * Deserialize a GEORASTER STRUCT to JGeoRasterAdapter.
   * 
   * @param georaster a GEORASTER STRUCT.
   * @return a JGeoRasterAdapter instance.
   */
  public final JGeoRasterAdapter load(STRUCT georaster, Connection conn, boolean overwrite) throws SQLException, GeoRasterException, Exception {
    // Same decoding as load(STRUCT), but the caller's connection is used, and the table's schema
    // is checked and old blocks can be cleared.
    Connection  jxac = null;
    JGeoRasterAdapter adapter;

    jxac = conn;

    Datum[] af = georaster.getOracleAttributes();

    int rasterType = 0;
    JGeometry spatialExtent = null;
    String rdt = null;
    NUMBER rid = null;
    String metaData = null;

    // -- rasterType
    if (af[0] != null) {
      rasterType = af[0].intValue();
    }

    // -- spatialExtent
    STRUCT jgeomStruct = (STRUCT) af[1];
    if (jgeomStruct != null) {
      spatialExtent = JGeometry.load(jgeomStruct);
    }

    // raster data table and raster id
    if (af[2] != null && af[3] != null) {
      // the raster data table name is always upper case
      try {
        rdt = new String(af[2].getBytes(), "UTF-8").toUpperCase();
      } catch (UnsupportedEncodingException e) {
        throw new GeoRasterException("-13463;Database's character set is not supported by this client.");
      }
      rid = (NUMBER) af[3];
      // extract metadata string from XMLType
      OPAQUE opaque = (OPAQUE) af[4];
      if (opaque != null) {
        XMLType xml = XMLType.createXML(opaque);
        metaData = xml.getStringVal();
        xml.close();
      }
    } else {
      throw new GeoRasterException("-13482;");
    }

    adapter = new JGeoRasterAdapter(rasterType, spatialExtent,
                               rdt, rid, metaData, jxac);

    // verify the owner and name of the raster data table
    adapter.checkXSchema(jxac);

    // With overwrite false, existing raster blocks are left in place.
    if (overwrite)
    {
      // delete the existing raster blocks
      adapter.overwriteHandler(jxac);
    }

    return adapter;
  }

  /**
   * Deserialize an array of GEORASTER STRUCTs to JGeoRasterAdapter.
   */
  public final JGeoRasterAdapter load(STRUCT[] georasters, Connection conn, boolean overwrite, boolean isRaw) throws SQLException, GeoRasterException, Exception {
    Connection  jxac = null;
    JGeoRasterAdapter adapter;

    jxac = conn;

    // Parallel arrays indexed by struct position, combined into a single adapter.
    int[] rasterType = new int[georasters.length];
    JGeometry[] spatialExtent = new JGeometry[georasters.length];
    String[] rdt = new String[georasters.length];
    NUMBER[] rid = new NUMBER[georasters.length];
    String[] metaData = new String[georasters.length];

    // An empty input array skips the loop, so the constructor receives zero-length arrays.
    for (int j = 0; j < georasters.length; j++) 
    {
     Datum[] af = georasters[j].getOracleAttributes();

     // -- rasterType
     rasterType[j] = 0;
     if (af[0] != null) {
      rasterType[j] = af[0].intValue();
     }

     // -- spatialExtent
     spatialExtent[j] = null;
     STRUCT jgeomStruct = (STRUCT) af[1];
     if (jgeomStruct != null) {
      spatialExtent[j] = JGeometry.load(jgeomStruct);
     }

     // raster data table and raster id
     metaData[j] = null;
     if (af[2] != null && af[3] != null) {
      // the raster data table name is always upper case
      try {
        rdt[j] = new String(af[2].getBytes(), "UTF-8").toUpperCase();
      } catch (UnsupportedEncodingException e) {
        throw new GeoRasterException("-13463;Database's character set is not supported by this client.");
      }
      rid[j] = (NUMBER) af[3];

      // extract metadata string from XMLType
      OPAQUE opaque = (OPAQUE) af[4];
      if (opaque != null) {
        XMLType xml = XMLType.createXML(opaque);
        metaData[j] = xml.getStringVal();
        xml.close();
      }
     } else {
      // One struct without a table name or raster id aborts the whole batch.
      throw new GeoRasterException("-13482;");
     }
    }

    // Only checkXSchema and overwriteHandler use jxac; the constructor is passed conn, which holds
    // the same reference.
    adapter = new JGeoRasterAdapter(rasterType, spatialExtent,
			       rdt, rid, metaData, isRaw, conn);

    // verify the owner and name of the raster data table
    adapter.checkXSchema(jxac);

    if (overwrite)
    {
      // delete the existing raster blocks
      adapter.overwriteHandler(jxac);
    }

    return adapter;
  }

  /**
   * Deserialize a GEORASTER STRUCT to JGeoRasterAdapter.
   */
  public final JGeoRasterAdapter load(STRUCT georaster, Connection conn, boolean overwrite, boolean isRaw) throws SQLException, GeoRasterException, Exception {
    // Differs from load(STRUCT, Connection, boolean) only in passing isRaw on to the constructor.
    Connection  jxac = null;
    JGeoRasterAdapter adapter;

    jxac = conn;

    Datum[] af = georaster.getOracleAttributes();

    int rasterType = 0;
    JGeometry spatialExtent = null;
    String rdt = null;
    NUMBER rid = null;
    String metaData = null;

    // -- rasterType
    if (af[0] != null) {
      rasterType = af[0].intValue();
    }

    // -- spatialExtent
    STRUCT jgeomStruct = (STRUCT) af[1];
    if (jgeomStruct != null) {
      spatialExtent = JGeometry.load(jgeomStruct);
    }

    // raster data table and raster id
    if (af[2] != null && af[3] != null) {
      // the raster data table name is always upper case
      try {
        rdt = new String(af[2].getBytes(), "UTF-8").toUpperCase();
      } catch (UnsupportedEncodingException e) {
        throw new GeoRasterException("-13463;Database's character set is not supported by this client.");
      }
      rid = (NUMBER) af[3];
      // extract metadata string from XMLType
      OPAQUE opaque = (OPAQUE) af[4];
      if (opaque != null) {
        XMLType xml = XMLType.createXML(opaque);
        metaData = xml.getStringVal();
        xml.close();
      }
    } else {
      throw new GeoRasterException("-13482;");
    }

    adapter = new JGeoRasterAdapter(rasterType, spatialExtent,
                               rdt, rid, metaData, isRaw, conn);

    // verify the owner and name of the raster data table
    adapter.checkXSchema(jxac);

    if (overwrite)
    {
      // delete the existing raster blocks
      adapter.overwriteHandler(jxac);
    }

    return adapter;
  }

  /**
   * Delete the raster blocks of this GeoRaster object from its raster data table
   * and verify that the object is registered.
   * 
   * @param conn A database connection instance.
   * @exception Exceptions.
   */
  public void overwriteHandler(Connection conn)
      throws SQLException, GeoRasterException {

	// Table and owner names cannot be bind variables, so each is checked before being concatenated
	// into the delete below; any failure becomes a GeoRasterException.
	try {
	  rdt_owner = Util.checkSQLName(rdt_owner, 32);
	  rdt_name = Util.checkSQLName(rdt_name, 32);
	} catch (Exception e) {
		throw new GeoRasterException("SQL injection error!");
	}

    // delete records from RDT where RASTERID = this.rid
    CallableStatement cstmt = conn.prepareCall("delete from "+rdt_owner+"."
                      + rdt_name + " where rasterid = ?");
    ((OracleCallableStatement) cstmt).setNUMBER(1, rasterId);
    // Removes every block row whose rasterid equals this object's raster id.
    cstmt.execute();
    cstmt.close();

    // check if raster object already exists
    PreparedStatement ostmt =
        conn.prepareStatement("select table_name, column_name from all_sdo_geor_sysdata "
                                   + "where raster_id = ? and rdt_table_name = ?");
    ((OraclePreparedStatement) ostmt).setNUMBER(1, rasterId); 
    // The lookup matches on the bare table name, not on the owner.
    ostmt.setString(2, rdt_name);

    ResultSet rset = ostmt.executeQuery();
    String tableName = null, columnName = null;

    // Only the first row is read; any later rows are ignored.
    if (rset.next()) {
      tableName = rset.getString(1);
      columnName = rset.getString(2);
    }

    // No matching registration row leaves both values null and raises -13442, with the raster id
    // shown in the message.
    if (tableName == null || columnName == null)
      throw new GeoRasterException("-13442;GeoRaster object not registered: rasterID = " + NUMBER.toString(rasterId.getBytes()) + ", rdt = " + rdt_name);

    rset.close();
    ostmt.close();
 }

 /*
  * Verify if a RDT table is created in XML Schema usage
  * 1. RDT table must be unique across all schemas
  * 2. If RDT's owner is different from the user's, the inserted GeoRaster object
  *    MUST have explicit schema info for the RDT table
  * 3. If owner is NOT explicitly provided in GeoRaster object, assume same schema
  */
 public void checkXSchema(Connection conn)
      throws SQLException, GeoRasterException, Exception {

	// Example: rasterDataTable "SCOTT.RDT_1" gives rdt_owner "SCOTT" and rdt_name "RDT_1"; "RDT_1"
	// alone keeps rdt_owner as it was.
	PreparedStatement rstmt = null;
    ResultSet rset = null;
    try {
      // check if rdt_table_name contains owner name
      StringTokenizer rdtstring = new StringTokenizer(rasterDataTable, ".");
      int nTokens = rdtstring.countTokens();
      // Any token count other than two, such as "A.B.C", keeps the whole string as the table name.
      if (nTokens == 2)  // both owner name and rdt name provided
      {
        rdt_owner = (rdtstring.nextToken()).toUpperCase();
        rdt_name = (rdtstring.nextToken()).toUpperCase();
      }
      else
      {
        rdt_name = rasterDataTable;
      }
  
      // "unique" collapses duplicate owners, so each row is a distinct schema that registers a
      // table of this name.
      String tmpStr = "select unique owner from all_sdo_geor_sysdata where rdt_table_name = ?";
      rstmt = conn.prepareStatement(tmpStr);
      rstmt.setString(1, rdt_name);
      rset = rstmt.executeQuery();
      int nUnique = 0;
      String owner = "";
      while (rset.next())
      {
        owner = rset.getString(1);
        nUnique++;
      }

      // Zero owners (unregistered) or two or more (ambiguous) both fail with -13403.
      if (nUnique != 1)
        throw new GeoRasterException("-13403;Violated constraint: raster data table " + rdt_name + " does not have a unique name across all schemas.");
 
      // verify owner
      if (conn.getMetaData().getUserName().toUpperCase().compareTo(owner.toUpperCase()) == 0 )
      {
        // the current user owns the RDT
      }
      else if (rdt_owner.compareTo("") == 0 || rdt_owner.toUpperCase().compareTo(owner.toUpperCase()) == 0)
      {
        // insert this object into another schema's table
      }
      else			// we have no knowledge about this object
        throw new GeoRasterException("-13403;");

      // From here rdt_owner always holds the database owner, so later statements use a fully
      // qualified name.
      rdt_owner = owner;

      rset.close();
      rstmt.close();
    } catch (Exception e) {
      throw e;
    } finally {
      // The closes in the finally block also run on the error path.
      if (rset != null)
        rset.close();
      if (rstmt != null)
        rstmt.close();
    }
  }

  /**
   * Deserialize a GEORASTER STRUCT to JGeoRasterAdapter without its metadata.
   * 
   * @param georaster a GEORASTER STRUCT.
   * @return a JGeoRasterAdapter instance.
   */
  public final JGeoRasterAdapter loadWithoutMetadata(STRUCT georaster) throws SQLException,
      GeoRasterException {
    // Same decoding as load(STRUCT), except attribute 4 is never read, so metaData stays null.
    Datum[] af = georaster.getOracleAttributes();
    JGeoRasterAdapter adapter;

    int rasterType = 0;
    JGeometry spatialExtent = null;
    String rdt = null;
    NUMBER rid = null;
    String metaData = null;

    // -- rasterType
    if (af[0] != null) {
      rasterType = af[0].intValue();
    }

    // -- spatialExtent
    STRUCT jgeomStruct = (STRUCT) af[1];
    if (jgeomStruct != null) {
      spatialExtent = JGeometry.load(jgeomStruct);
    }

    // raster data table and raster id
    if (af[2] != null && af[3] != null) {
      // the raster data table name is always upper case
      try {
        rdt = new String(af[2].getBytes(), "UTF-8").toUpperCase();
      } catch (UnsupportedEncodingException e) {
        throw new GeoRasterException("-13463;Database's character set is not supported by this client.");
      }
      rid = (NUMBER) af[3];
    } else {
      throw new GeoRasterException("-13482;");
    }

    // Uses getJavaSqlConnection, where load(STRUCT) uses getConnection.
    adapter = new JGeoRasterAdapter(rasterType, spatialExtent,
                               rdt, rid, metaData, georaster.getJavaSqlConnection());
    return adapter;
  }

  /**
   * Load the metadata of this GeoRaster object from database and set the
   * default RGB bands.
   * 
   * @param conn this GeoRaster object's database connection.
   * @param tableName table name for this GeoRaster object.
   * @param columnName column name for this GeoRaster object.
   * @return true if the metadata row was found; otherwise return false.
   * @exception SQLException.
   */
  public boolean loadMetadata(Connection conn, String tableName,
                              String columnName) throws SQLException {

    // Returns false rather than throwing when any input is missing.
    if (conn == null || tableName == null || columnName == null
        || rasterDataTable == null)
      return false;

    // Table and column names are placed directly into SQL text, so each dot-separated part is
    // checked first.
    try {
      tableName = checkQualifiedName(tableName);
      columnName = checkQualifiedName(columnName);
    } catch (Exception e) {
      throw new SQLException("Invalid table or column name.");
    }

    boolean withOwner = false;
    // Only the token count matters here; the two values are taken from rdt_owner and rdt_name.
    StringTokenizer rdtstring = new StringTokenizer(rasterDataTable, ".");
    int nTokens = rdtstring.countTokens();
    if (nTokens == 2)  // both owner name and rdt name provided
    {
      withOwner = true;
    }

    // Example with column "raster" and table "images": select geortb.raster.metadata.getClobVal()
    // from images geortb where geortb.raster.rasterid = ? and geortb.raster.rasterdatatable = ?.
    String sqlString = "select geortb." + columnName + ".metadata.getClobVal() from " + tableName +
        " geortb where " + " geortb." + columnName + ".rasterid = ?" +
        " and " + "geortb." + columnName + ".rasterdatatable = ?";
    String rdtValue = null;

    // The value bound for rasterdatatable keeps the same form as the stored name: "OWNER.NAME"
    // when an owner was given, otherwise the bare name.
    if (withOwner == true)
      rdtValue = rdt_owner + "." + rdt_name;
    else
      rdtValue = rdt_name;

    PreparedStatement stmt = null;
    ResultSet rset = null;
    CLOB lobLocator;

    try {
      stmt = conn.prepareStatement(sqlString);
      ((OraclePreparedStatement) stmt).setNUMBER(1, rasterId);
      stmt.setString(2, rdtValue);
      rset = stmt.executeQuery();
      if (!rset.next())
      {
        // Returning inside try still runs the finally block, which closes the result set and
        // statement.
        return false;        // no metadata row found
      }

      lobLocator = (CLOB) rset.getClob(1);
      String md = lobLocator.getSubString(1, (int) lobLocator.length());
      // The CLOB text is only tested for null; the default red, green and blue come from metaObj.
      if (md != null) {
        defaultRed = metaObj.getObjectInfo().getDefaultRed().intValue();
        defaultGreen = metaObj.getObjectInfo().getDefaultGreen().intValue();
        defaultBlue = metaObj.getObjectInfo().getDefaultBlue().intValue();
      }
    } catch (Exception e) {
      // Any failure, including a cast or read error, is rethrown as an SQLException carrying the
      // original message.
      throw new SQLException(e.getMessage());
    } finally {
      try {
        // Errors while closing are swallowed, so they never hide the result or the earlier
        // exception.
        if (rset != null)
          rset.close();
        if (stmt != null)
          stmt.close();
      } catch (Exception e1) {}

    }
    return true;
  }

  /**
   * Check each dot-separated part of a possibly qualified SQL name.
   */
  private static String checkQualifiedName(String name) throws Exception {
    // The -1 limit keeps empty parts, so "IMAGES." yields "IMAGES" and "" and the empty part is
    // checked too, not dropped.
    String[] parts = name.split("\\.", -1);
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < parts.length; i++) {
      if (i > 0)
        sb.append('.');
      // Example: "SCOTT.IMAGES" is checked as "SCOTT" and "IMAGES" and rejoined as "SCOTT.IMAGES".
      sb.append(Util.checkSQLName(parts[i], 32));
    }
    return sb.toString();
  }

  /**
   * Merge all cached blocks of the whole raster into one byte array.
   * @param cache the block cache.
   * @return merged band.
   * @exception Exception.
   */
  private byte[] mergeBlocks(ArrayList cache, int nBandId)
      throws Exception {

    // Covers the whole raster: block row and column 0 through the last block index, which is the
    // total minus one and inclusive.
    return this.mergeBlocks(cache, 0, 0,
                            this.getTotalColumnBlocks() - 1,
                            this.getTotalRowBlocks() - 1, nBandId);
  }

  /**
   * Perform BIL-to-BIP conversion.
   * @param bytesBIL a cropped BIL byte array
   * @param numBands number of bands
   * @param startRow start row of the cropped raster data
   * @param columnWidth column width of the cropped raster data
   */
  private byte[] convertBILToBIP(byte[] bytesBIL, int numBands, int startRow,
                                 int columnWidth) {
    // With one band the layouts coincide, so the same array is returned without copying.
    if (getNumBands() == 1)
      return bytesBIL;

    // pixel width of the cropped raster data
    int pixelWidth = Math.min(columnWidth, getColumnBlockSizeA(startRow));

    // BIP block
    byte[] bytesBIP = new byte[bytesBIL.length];

    // bilpos walks the first band's samples in a line; pos0 is where that band's line ends and
    // pos1 where the next group of band lines starts.
    int bilpos = 0;
    int pos0 = pixelWidth;
    int pos1 = pixelWidth * numBands;
    int bippos = 0;

    // do conversion
    while (bippos < bytesBIL.length) {

      // end of the first band's line: jump to the next interleaved line
      if (bilpos == pos0) {
        // Example with pixelWidth 2, three bands and one-byte cells: line R0 R1 G0 G1 B0 B1 yields
        // R0 G0 B0 R1 G1 B1; after two pixels bilpos reaches pos0 = 2 and jumps to pos1 = 6.
        bilpos = pos1;
        pos0 = bilpos + pixelWidth;
        pos1 = bilpos + pixelWidth * numBands;
      }

      // Gathers one pixel across all bands; band i's sample sits pixelWidth positions beyond band
      // i-1's.
      for (int i = 0; i < numBands; i++) {

        // Copies getCellDepth()/8 bytes per sample.
        for (int k = 0; k < getCellDepth() / 8; k++) {
          bytesBIP[bippos++] = bytesBIL[bilpos + pixelWidth * i + k];
        }

      }
      // Moves to the next pixel of the first band.
      bilpos += (getCellDepth() / 8);

    }

    // The output is the same length as the input; only the order changes.
    return bytesBIP;
  }

  /**
   * Perform BSQ-to-BIP conversion.
   * @param bytesBSQ a cropped BSQ byte array
   * @param numBands number of bands
   * @param bandId bandId of the cropped raster data
   * @param pixelWidth pixel width of the cropped raster data
   * @param pixelHeight pixel height of the cropped raster data
   */
  private byte[] convertBSQToBIP(byte[] bytesBSQ, int numBands, int bandId,
                                 int pixelWidth, int pixelHeight) {

    // A single band is already in pixel order, so the input array itself is returned.
    if (getNumBands() == 1)
      return bytesBSQ;

    // pixel width/height of the cropped raster data
    int rdWidth = pixelWidth;
    int rdHeight = pixelHeight;

    // BIP block
    byte[] bytesBIP = new byte[bytesBSQ.length];

    // Plane size is rdWidth*rdHeight; pos0 ends the current first-band plane and pos1 starts the
    // next group of band planes.
    int bsqpos = 0;
    int pos0 = rdWidth * rdHeight;
    int pos1 = rdWidth * rdHeight * numBands;
    int bippos = 0;

    // do conversion
    while (bippos < bytesBSQ.length) {

      // end of the first band's plane: jump to the next group of band planes
      if (bsqpos == pos0) {
        // Example with a 2x1 plane and three bands: R0 R1 G0 G1 B0 B1 becomes R0 G0 B0 R1 G1 B1,
        // jumping from 2 to 6 after the first plane.
        bsqpos = pos1;
        pos0 = bsqpos + rdWidth * rdHeight;
        pos1 = bsqpos + rdWidth * rdHeight * numBands;
      }

      for (int i = 0; i < numBands; i++) {

        for (int k = 0; k < getCellDepth() / 8; k++) {
          // Band i's sample for the same pixel sits i whole planes after the first band's.
          bytesBIP[bippos++] = bytesBSQ[bsqpos + rdWidth * rdHeight * i + k];
        }

      }
      // Advances by getCellDepth()/8, the same count copied per sample above.
      bsqpos += (getCellDepth() / 8);

    }

    return bytesBIP;
  }

}
