package oracle.spatial.georaster;

import java.io.OutputStream;
import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.image.GeoRasterImage;
import oracle.spatial.georaster.sql.SdoGeorPKG;
import oracle.spatial.util.Util;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.OPAQUE;
import oracle.sql.STRUCT;
import oracle.xdb.XMLType;

/**
 * This class encapsulates the methods that are
 * used to access and manipulate Oracle GeoRaster objects.
 */
public class JGeoRaster {
  
  private Connection    m_connection      = null; //Database connection
  private String        m_rasterDataTable = null; //rdt name
  private NUMBER        m_rasterID        = null; //rid
  private String        m_schemaName      = null; //table owner
  private String        m_tableName       = null; //geo raster table name
  private String        m_columnName      = null; //geo raster column name
  
  private JGeometry     m_spatialExtent   = null; //SDO_GEOMETRY data (i.e., spatial extent of the geo raster object)
  private int           m_rasterType;             //raster type
  private JGeoRasterMeta          m_meta  = null; //meta data
  private String        m_metaString      = null; //xml document as string
  private JRaster       m_raster          = null; //raster object
  private GeoRasterImage  m_image         = null; //image object
  private SdoGeorPKG    m_sqlWrapper      = null; //sql wrapper object
  private OutputStream  m_errLog          = null; //error log
  
  protected int       m_dbMajorVersion  = 11;     //Database version
  protected int       m_dbMinorVersion  = 1;

  private final String COUNT_QUERY =
    "select count(*) from all_sdo_geor_sysdata where raster_id=? and rdt_table_name=?";
  private final String NAMES_QUERY =
    "select owner,table_name, column_name from all_sdo_geor_sysdata where raster_id=? and rdt_table_name=?";
  private final String INVALID_RDT = "RDT is invalid.";
  private final String NOT_FOUND = "Can not find a GeoRaster object with specified rdt and rid.";
  private final String NOT_UNIQUE = "Multiple GeoRaster objects associated with specified rdt and rid.";
  protected static boolean m_debug = false;
    
  /**
   * JGeoRaster object constructor
   */
  public JGeoRaster(STRUCT geoRasterSTRUCT) throws Exception {
    Datum[]           attributes   = null;
    STRUCT            extentSTRUCT = null;   
    OracleConnection  oraConn      = null;
    String            rdt          = "";
    
    // Only one read of up to 80 characters is made from the rdt attribute, so a longer table name
    // is truncated to its first 80 characters.
    char [] rdtChars               = new char[80];
    
    attributes = geoRasterSTRUCT.getOracleAttributes();
    oraConn = geoRasterSTRUCT.getOracleConnection();
    m_dbMajorVersion = geoRasterSTRUCT.getOracleConnection().
      getMetaData().getDatabaseMajorVersion();
    m_dbMinorVersion = geoRasterSTRUCT.getOracleConnection().
      getMetaData().getDatabaseMinorVersion();
    
    // A null raster type attribute leaves m_rasterType at its default of 0.
    if(attributes[0]!= null) 
      m_rasterType =((NUMBER)attributes[0]).intValue();
    Reader stringData=attributes[2].characterStreamValue();
    // read returns -1 on an empty stream, so the loop does not run and rdt stays "". The next
    // step, validateConn, then finds no match and throws.
    int len=stringData.read(rdtChars);
    for(int i=0;i<len;i++){
      rdt+=rdtChars[i];
    }
    NUMBER rasterID = (NUMBER)attributes[3];
    
    String upperRdt = rdt.toUpperCase();    
    // Validation runs before any field is assigned. It sets the schema, table and column names
    // that the rest of the object depends on.
    validateConn(oraConn, upperRdt, rasterID);
    
    extentSTRUCT = (STRUCT)attributes[1];
    if(extentSTRUCT != null) 
       m_spatialExtent = JGeometry.load(extentSTRUCT);  
    
    OPAQUE opq=(OPAQUE)attributes[4];
    if(opq == null) {
      m_metaString = "<?xml version = '1.0' encoding = 'UTF-8'?>"+
        "<georasterMetadata xmlns=\"http://xmlns.oracle.com/spatial/georaster\"/>";
    } else {
      XMLType xml=XMLType.createXML(opq);
      m_metaString=xml.getStringVal();
      xml.close();
    }
      
    m_connection      = oraConn;
    // Auto-commit is switched off on the caller's connection, so storeToDB changes stay
    // uncommitted until the caller commits.
    m_connection.setAutoCommit(false);
    m_rasterDataTable = upperRdt;
    m_rasterID        = rasterID;
    m_meta            = new JGeoRasterMeta(m_metaString, this);
    m_raster          = new JRaster(this);
    m_sqlWrapper      = new SdoGeorPKG(oraConn);    
    m_errLog = System.out;
  }
  
  /**
   * Initialize the JGeoRaster object
   */
  public JGeoRaster(Connection conn, String rdt, NUMBER rid)
    throws GeoRasterException {
    String upperRdt = rdt.toUpperCase();

    // Runs outside the try, so its GeoRasterException reaches the caller unwrapped. A null rdt
    // fails one line earlier, in toUpperCase, with a NullPointerException.
    validateConn(conn, upperRdt, rid);
    try {
      m_connection = conn;
      m_connection.setAutoCommit(false);
      m_rasterDataTable = upperRdt;
      m_rasterID = rid;
      if (conn instanceof OracleConnection) {
        m_dbMajorVersion = m_connection.getMetaData().getDatabaseMajorVersion();
        m_dbMinorVersion = m_connection.getMetaData().getDatabaseMinorVersion();
      }
      // getData must follow validateConn, because its query is built from the names that
      // validateConn sets.
      getData();
      m_meta = new JGeoRasterMeta(m_metaString, this);
      m_raster = new JRaster(this);
      m_sqlWrapper = new SdoGeorPKG(conn);
    } catch (Exception e) {
      if (e instanceof GeoRasterException)
        throw (GeoRasterException)e;
      else
        throw new GeoRasterException(e.getMessage());
    }
  }
  
  /**
   * Get raster type of the GeoRaster object
   * @exception No exception occurs
   * @return int
   */
  public int getRasterType() {
    return m_rasterType;
  }
  
  public void setRasterType(int rasterType){
    m_rasterType=rasterType;
  }
  /**
   * Get metatdata of the GeoRaster
   * @see JGeoRasterMeta
   * @exception No exception occurs
   * @return JGeoRasterMeta
   */
  public JGeoRasterMeta getMetadataObject() {
    return m_meta;
  }

  /**
   * Get raster object of the GeoRaster
   * @see JRaster
   * @exception No exception occurs
   * @return JRaster
   */
  public JRaster getRasterObject() {
    return m_raster;
  }
  
  /**
   * Get image object of the GeoRaster, creating it on first use.
   * Returns null if the image object can not be created.
   * @see GeoRasterImage
   * @exception No exception occurs
   * @return GeoRasterImage
   */

  public GeoRasterImage getGeoRasterImageObject() {

    // Created lazily. A construction failure is swallowed, leaving m_image null so the next call
    // tries again.
    if (m_image == null)
      try {
        m_image = new GeoRasterImage(this);
      } catch (Exception e) {
      }
    return m_image;
  }
  
  /**
   * Get sql wrapper obkect
   * @see SdoGeorPKG
   * @exception No exception occurs
   * @return SdoGeorPKG
   */
  public SdoGeorPKG getSdoGeorPKG() {
    return m_sqlWrapper;
  }
  
  /**
   * Get the database connection
   * @exception No exception occurs
   * @return Connection
   */
  public Connection getConnection() {
    return m_connection;
  }
  
  /**
   * Get the database schema name which contains GeoRaster table
   * @exception No exception occurs
   * @return String
   */
  public String getSchemaName() {
    return m_schemaName;
  }
  
  /**
   * Get the database table name which contains GeoRaster
   * @exception No exception occurs
   * @return String
   */
  public String getGeoRasterTable() {
    return m_tableName;
  }
  
  /**
   * Get the table column name of the GeoRaster object
   * @exception No exception occurs
   * @return String
   */
  public String getGeoRasterColumn() {
    return m_columnName;
  }
  
  /**
   * Get the raster data table name of the GeoRaster object
   * @exception No exception occurs
   * @return String
   */
  public String getRasterDataTable() {
    return m_rasterDataTable;
  }
  
  /**
   * Get the raster id of the GeoRaster object
   * @exception No exception occurs
   * @return NUMBER
   */
  public NUMBER getRasterID() {
    return m_rasterID;
  }  
  
  /**
   * Set spatial extent
   * @exception No exception occurs
   * @return void
   */
  public void setSpatialExtent(JGeometry spt) {
    m_spatialExtent = spt;
  }
  
  /**
   * Get spatial extent of the GeoRaster object
   * @exception No exception occurs
   * @return JGeometry
   */
  public JGeometry getSpatialExtent() {
    return m_spatialExtent;
  }
  
  /**
   * Store the GeoRaster to DB
   * This methos stores all meta data changes to the database.
   * @exception Exception Store meta data fails
   * @return void
   */
  public void storeToDB() throws Exception {    
    String xmlString  = m_meta.getXMLString();
    STRUCT struct     = null;
    
    String szSql = null;
    // A null extent writes SQL NULL to spatialextent, which clears any stored extent. With an
    // extent set, the geometry takes parameter 3 and the raster id and RDT shift from parameters
    // 3 and 4 to 4 and 5. The raster id is unique only together with the RDT.
    if(m_spatialExtent == null) {
      szSql = "update "+
                getSchemaName()+"."+
                getGeoRasterTable() +
                " a set a."+
                  getGeoRasterColumn() +
                ".metadata=?,a."+
                  getGeoRasterColumn() +
                ".rastertype=?,a."+getGeoRasterColumn()+".spatialextent=null where a." +
                  getGeoRasterColumn() +
                ".RASTERID=? and upper(a." + getGeoRasterColumn() + ".RASTERDATATABLE)=?";
    } else {
      szSql = "update "+
                getSchemaName()+"."+
                getGeoRasterTable() +
                " a set a."+
                  getGeoRasterColumn() +
                ".metadata=?,a."+
                  getGeoRasterColumn() +
                ".rastertype=?,a."+getGeoRasterColumn()+".spatialextent=? where a." +
                  getGeoRasterColumn() +
                ".RASTERID=? and upper(a." + getGeoRasterColumn() + ".RASTERDATATABLE)=?";
    }
    CallableStatement cs = getConnection().prepareCall(szSql);
    
    if(m_spatialExtent == null) {
      cs.setString(1, xmlString);
      ((OracleCallableStatement)cs).setNUMBER(2, new NUMBER(m_meta.getObjectInfo().getRasterType().longValue()));
      ((OracleCallableStatement)cs).setNUMBER(3, getRasterID());
      cs.setString(4, getRasterDataTable());
    }
    else {
      cs.setString(1, xmlString);
      ((OracleCallableStatement)cs).setNUMBER(2, new NUMBER(m_meta.getObjectInfo().getRasterType().longValue()));
      // JGeometry.store needs the live connection to build the SDO_GEOMETRY STRUCT.
      struct = JGeometry.store(m_spatialExtent,m_connection);
      ((OracleCallableStatement)cs).setObject(3, struct);
      ((OracleCallableStatement)cs).setNUMBER(4, getRasterID());
      cs.setString(5, getRasterDataTable());
    }
    // Nothing is committed here because auto-commit was turned off in the constructor.
    try {
      cs.execute();
    } finally {
      cs.close();
    }
  }
  
  /**
   * Load the GeoRaster from DB
   * This method relaod the GeoRaster object from the DB
   * All in memory changes will be lost when the method executed
   * @exception GeoRasterException The GeoRaster initialization fails
   * @return void
   */
  public void loadFromDB() throws GeoRasterException {
    getData();
    m_meta = new JGeoRasterMeta(m_metaString, this);
    // A constructor never returns null, so this check cannot fire. Failures surface as exceptions
    // from JGeoRasterMeta.
    if (m_meta == null)
      throw new GeoRasterException("Can not initialize meta data.");
  }
  
  /**
   * Validate the GeoRaster object
   * Validates the meta data and checks that its raster type matches
   * the raster type of this object.
   * @exception Exception The validation fails
   * @return boolean
   */
  public boolean validate() throws Exception {
    m_meta.validate();
    // The metadata's raster type must equal the type loaded from the object attribute. A mismatch
    // throws with an empty message.
    if (m_meta.getObjectInfo().getRasterType().intValue() != getRasterType())
      throw new GeoRasterException("");
    
    return true;
  }

  protected OutputStream getErrLog() {
    return m_errLog;
  }
  
  protected void setErrLog(OutputStream stream) {
    m_errLog = stream;
  }
  
  private void setRasterID(NUMBER rid) throws GeoRasterException {
    // compareTo on a null rid or null m_rasterID throws a NullPointerException.
    if(rid.compareTo(m_rasterID) == 0)
      return;
    // The new id is validated before any field changes, so a failed validation leaves the object
    // unchanged. A failure in getData after m_rasterID is assigned leaves the new id paired with
    // the old metadata.
    validateConn(m_connection, m_rasterDataTable, rid);
    m_rasterID = rid;
    getData();
    m_meta = new JGeoRasterMeta(m_metaString, this);
    if (m_meta == null)
      throw new GeoRasterException("Can not initialize meta data.");
  }
  
  private void setRasterDataTable(String newRDT) throws GeoRasterException {
    if(newRDT.equals(m_rasterDataTable))
      return;
    validateConn(m_connection, newRDT, m_rasterID);
    m_rasterDataTable = newRDT;
    getData();
    m_meta = new JGeoRasterMeta(m_metaString, this);
    if (m_meta == null)
      throw new GeoRasterException("Can not initialize meta data.");
  }
  
  private void setConnection(Connection newConn) throws GeoRasterException {
    // Reference comparison only: a different Connection object to the same database still triggers
    // revalidation.
    if(newConn == m_connection)
      return;
    validateConn(newConn, m_rasterDataTable, m_rasterID);
    m_connection = newConn;
    getData();
    m_meta = new JGeoRasterMeta(m_metaString, this);
    if (m_meta == null)
      throw new GeoRasterException("Can not initialize meta data.");
  }  
  
  /**
   * Reloads raster type, spatial extent and metadata text from the row named by the current table,
   * column, rdt and rid. validateConn must have set those names first. A null raster type or
   * extent leaves the previous field value in place.
   */
  private void getData() throws GeoRasterException {
    String query = "select a."+
             m_columnName +
             " from "+
             m_schemaName + "." +
             m_tableName+
             " a where upper(a."+
             m_columnName+
             ".RASTERDATATABLE)=? and a." +
             m_columnName +
             ".RASTERID=?";
    
    Datum[] attributes = null;
    STRUCT geoRasterSTRUCT=null;
    PreparedStatement ps=null;
    ResultSet rs = null;
    OPAQUE opq=null;
    
    try {
      ps = m_connection.prepareStatement(query);
      ps.setString(1, m_rasterDataTable.toUpperCase());
      // The raster id is bound as a double, so an id beyond 2^53 would lose precision in the
      // match.
      ps.setDouble(2, m_rasterID.doubleValue());
      rs = ps.executeQuery();
      // The result of next() is not checked. When no row matches, getObject throws and the caller
      // sees a GeoRasterException.
      rs.next();      
      geoRasterSTRUCT=((STRUCT)rs.getObject(m_columnName.toUpperCase()));
      attributes=geoRasterSTRUCT.getOracleAttributes();
      
      if(attributes[0] != null)
        m_rasterType=((NUMBER)attributes[0]).intValue();

      if (attributes[1] != null)
        m_spatialExtent = JGeometry.load((STRUCT)attributes[1]);

      opq=(OPAQUE)attributes[4];
      // A null metadata attribute becomes an empty georasterMetadata document, so JGeoRasterMeta
      // always receives parseable XML.
      if(opq==null) {
        m_metaString = "<?xml version = '1.0' encoding = 'UTF-8'?>"+
          "<georasterMetadata xmlns=\"http://xmlns.oracle.com/spatial/georaster\"/>";
      } else {
        XMLType xml=XMLType.createXML(opq);
        m_metaString = xml.getStringVal();
        xml.close();
      }
      if (m_debug)
        System.out.println(m_metaString);
    } catch(Exception e) {
      if (e instanceof GeoRasterException)
        throw (GeoRasterException)e;
      else
        throw new GeoRasterException(e.getClass().getName()+": "+e.getMessage());
    } finally {
      // rs and ps may still be null if prepareStatement or executeQuery threw, so each is closed
      // only when it was opened; the original GeoRasterException is the one that propagates.
      try {if (rs != null) rs.close(); if (ps != null) ps.close();}catch(Exception e){}
    }
  }
  
  /**
   * Looks up the GeoRaster in ALL_SDO_GEOR_SYSDATA by rid and rdt and, when exactly one row
   * matches, sets m_schemaName, m_tableName and m_columnName. getData and storeToDB build their
   * SQL from these three fields, so this must run before either of them. A count of zero or more
   * than one throws before any field changes.
   */
  private void validateConn(Connection conn, String rdt, NUMBER rid ) throws GeoRasterException {
    PreparedStatement ps=null;
    ResultSet rs=null;
    
    try {
      // Valid rdt
      if(rdt==null)
        throw new GeoRasterException(INVALID_RDT);
      
      ps = conn.prepareStatement(COUNT_QUERY);
      ps.setDouble(1, rid.doubleValue());
      ps.setString(2, rdt);
      rs = ps.executeQuery();
      
      int i=0;
      // The count query returns one row, so the loop keeps that single value. If no row comes
      // back, i stays 0 and the lookup fails as not found.
      while(rs.next()) {
        i = rs.getInt(1);
      }      
      if(i==0)
        throw new GeoRasterException(NOT_FOUND);
      if(i>1)
        throw new GeoRasterException(NOT_UNIQUE);
      rs.close();
      ps.close();
      
      ps = conn.prepareStatement(NAMES_QUERY);
      ps.setDouble(1, rid.doubleValue());
      ps.setString(2, rdt);
      
      rs = ps.executeQuery();
      rs.next();
      // The names go through Util.checkSQLName with a limit of 32 because they are concatenated
      // into SQL text rather than bound as parameters.
      m_schemaName=Util.checkSQLName(rs.getString(1),32);
      m_tableName=Util.checkSQLName(rs.getString(2),32);
      m_columnName=Util.checkSQLName(rs.getString(3),32); 
      
      rs.close();
      ps.close();
    } catch (Exception e) {
      if(e instanceof GeoRasterException)
        throw (GeoRasterException)e;
      else
        throw new GeoRasterException(e.getMessage());
    } finally {
      try {rs.close();}catch (Exception e){};
      try {ps.close();}catch(Exception e1){}
    }
  }
}
