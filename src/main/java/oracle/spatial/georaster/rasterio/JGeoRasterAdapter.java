/*
 * Wraps one GeoRaster object, or a sequence of them for multi-image JP2, and answers questions
 * about it from its metadata: raster type digits, block counts, pyramid block sizes, band count,
 * default RGB bands and whether it is true-colour, grayscale or colormapped. Every loading
 * constructor builds a JGeoRaster from the connection, raster data table and raster ID, takes its
 * metadata object into metaObj, and caches the default red, green and blue band indices. The
 * multi-image path keeps parallel arrays, and moveToNextImageJP2 steps a shared counter through
 * them, reloading these same fields. The private init methods build SQL statements over
 * rdt_owner.rdt_name and cache them in fields, while raster bytes come from the JGeoRaster's
 * raster object.
 */
package oracle.spatial.georaster.rasterio;

import java.awt.Dimension;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.SampleModel;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Hashtable;
import javax.imageio.ImageReader;
import javax.media.jai.JAI;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.JGeoRasterMeta;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;
import oracle.xdb.XMLType;

public class JGeoRasterAdapter {

  /**
   * Shared by all instances and filled once by the static initializer below.
   */
  private static JAI jai = null;
  protected final int CTYPE_POINT = 1;
  protected final int CTYPE_GRIDTH = 2;
  protected final int CTYPE_PIXEL = 3;
  protected final int CTYPE_VOXELTH = 4;
  protected final int CTYPE_VOXEL = 5;
  /**
   * storageFormat starts at FORMAT_INVALID, while getStorageFormat only ever yields the three
   * public FORMAT values.
   */
  private final int FORMAT_INVALID =0;
  public final int FORMAT_BSQ = 1;
  public final int FORMAT_BIL = 2;
  public final int FORMAT_BIP = 3;
  public int m_startPixX = 0;
  public int m_startPixY = 0;
  public int m_endPixX = 0;
  public int m_endPixY = 0;
  public int m_pyramidLevel = 0;
  public final int DEFAULT_BLOCK_SIZE = 256;

  private final Logger log = Logger.getLogger( "oracle.rasterviewer.JGeoRaster" );
  private int blockSizeX = -1;
  private int blockSizeY = -1;
  private int blockSizeB = -1;
  private boolean mustBlock = true;
  private boolean viewer = false;
  private boolean isMPP = false;
  /**
   * The default bands stay -1 only if no loading constructor ran; each loading constructor sets
   * them, using 0 when the metadata leaves a band unset.
   */
  private int defaultRed = -1;
  private int defaultGreen = -1;
  private int defaultBlue = -1;
  private String compressType = "";
  /**
   * Export compression defaults, changed only through the setters below.
   */
  private int compQuality = 75;
  private float compRatio = (float)1.0;
  private String jp2ColorSpace = "";
  int exptStartPixX = 0;
  int exptStartPixY = 0;
  private int srid = 0;

  private int rasterType;
  private JGeometry spatialExtent = null;
  /**
   * The init methods read these table names; each init that validates them resets both to empty
   * strings if validation throws.
   */
  private String rasterDataTable;
  private String rdt_name;
  private String rdt_owner = "";

  private NUMBER rasterId;
  private String metadata;
  private XMLType xt;

  String gTableName = null;
  String gColName = null;
  private java.sql.Connection conn;

  /*
   * metaObj will be used in cases a data change caused by
   * a load/savSubsetData will require updating the metadata.
   */
  private JGeoRasterMeta metaObj = null;

  private int bufferSize = 0;

  private SampleModel sampleModel = null;
  private ColorModel colorModel = null;
  private ColorSpace cs = null;

  /**
   * Each statement is created on the first call to its init method and then reused.
   */
  private PreparedStatement rasterDataQuery = null;
  private PreparedStatement rasterDataInsert = null;
  private CallableStatement insertReturn = null;
  private PreparedStatement insertAEmptyRasterBlock = null;
  private PreparedStatement queryARasterBlockUpdate = null;
  private PreparedStatement genSpExtPS = null;
  private boolean spextFlag = false;
  private int storageFormat = FORMAT_INVALID;
  private boolean wfonly = false;
  StructDescriptor georDesc = null;
  private boolean serverside = false;

  private Hashtable mBlocks = new Hashtable();
  public oracle.sql.STRUCT thegeor = null;

  // GeoTIFF export settings
  private boolean isGeotiff = false;

  /**
   * Defaults to true and is changed only through setGtfRaster.
   */
  private boolean gtfRaster = true;

  private ImageReader ir = null;

  // needed for JP2 multi-image
  private JGeoRasterMeta[] mobjs;
  /**
   * Parallel per-image arrays that jp2imctr indexes, all filled from the multi-image constructor's
   * arguments.
   */
  private int[] rtypes;
  private JGeometry[] spexts;
  private String[] rdts;
  private NUMBER[] rids;
  private String[] metas;
  /**
   * Set true only by the multi-image constructor.
   */
  private boolean multiImJP2 = false;
  private int jp2imctr = 0;

  JGeoRaster m_jgeor = null;


  static{
    // Reflection looks up a JAI instance from oracle.ord.media.img.Operations when that class is
    // on the classpath.
    try
    {
      jai = (JAI)Class.forName("oracle.ord.media.img.Operations")
                             .getMethod("getDefaultJAIInstance", new Class[]{})
                             .invoke(null, new Object[]{});
    }
    catch( Exception e )
    {
      // Any failure, whether the class or method is missing or the invocation throws, falls back
      // to the standard default JAI instance.
      jai = JAI.getDefaultInstance();
    }
  }

  /**
   * Leaves every field at its declared default, so no JGeoRaster or metadata object is loaded.
   */
  public JGeoRasterAdapter()
  {
  }

  /**
   * Constructs a JGeoRasterAdapter instance.
   */
  public JGeoRasterAdapter(int rasterType, JGeometry spatialExtent,
                           String rasterDataTable, NUMBER rasterId,
                           String metadata, Connection conn)
      throws GeoRasterException
  {
    this.rasterType = rasterType;
    this.spatialExtent = spatialExtent;
    this.rasterDataTable = rasterDataTable;
    this.rasterId = rasterId;

    // metaObj comes from the object loaded through the connection, not from the metadata string
    // argument, which is only stored.
    m_jgeor = new JGeoRaster(conn, rasterDataTable, rasterId);
    metaObj = m_jgeor.getMetadataObject();
    this.metadata = metadata;

    // A null default band in the metadata becomes index 0, so all three bands can end up 0 and
    // make isTrueColor fall through to its colormap and grayscale checks.
    this.defaultRed = (metaObj.getObjectInfo().getDefaultRed() == null)?(0):(metaObj.getObjectInfo().getDefaultRed().intValue());
    this.defaultGreen = (metaObj.getObjectInfo().getDefaultGreen() == null)?(0):(metaObj.getObjectInfo().getDefaultGreen().intValue());
    this.defaultBlue = (metaObj.getObjectInfo().getDefaultBlue() == null)?(0):(metaObj.getObjectInfo().getDefaultBlue().intValue());
  }

   /**
   * Constructs a JGeoRasterAdapter instance.
   */
  public JGeoRasterAdapter(int[] rtypes, JGeometry[] spexts,
                           String[] rdts, NUMBER[] rids,
                           String[] metas, boolean serverside, Connection conn)
      throws GeoRasterException
  {
    // The arrays are used as parallel and non-empty, and index 0 seeds the current-image fields,
    // so an empty array fails with ArrayIndexOutOfBoundsException.
    this.rtypes = rtypes;
    this.spexts = spexts;
    this.rdts = rdts;
    this.rids = rids;
    this.metas = metas;

    // create array of metadata objects
    mobjs = new JGeoRasterMeta[this.metas.length];

    // initialize fields with those of the first image only
    this.rasterType = rtypes[0];
    this.spatialExtent = spexts[0];
    this.rasterDataTable = rdts[0];
    this.rasterId = rids[0];
    this.metadata = metas[0];

    // mobjs[0] is not filled here; moveToNextImageJP2 fills entries from index 1 onward.
    this.multiImJP2 = true;
    this.jp2imctr = 0;

    this.serverside = serverside;

    m_jgeor = new JGeoRaster(conn, rasterDataTable, rasterId);
    metaObj = m_jgeor.getMetadataObject();
    this.metadata = metas[0];

    this.defaultRed = (metaObj.getObjectInfo().getDefaultRed() == null)?(0):(metaObj.getObjectInfo().getDefaultRed().intValue());
    this.defaultGreen = (metaObj.getObjectInfo().getDefaultGreen() == null)?(0):(metaObj.getObjectInfo().getDefaultGreen().intValue());
    this.defaultBlue = (metaObj.getObjectInfo().getDefaultBlue() == null)?(0):(metaObj.getObjectInfo().getDefaultBlue().intValue());
  }

  public void moveToNextImageJP2(Connection conn, boolean sequential)
         throws java.sql.SQLException, GeoRasterException, Exception
  {
    // The counter rises before it is read, so the first call moves from image 0 to image 1, and a
    // call past the last index throws ArrayIndexOutOfBoundsException.
    jp2imctr++;

    // reset fields for current image
    rasterType = rtypes[jp2imctr];
    spatialExtent = spexts[jp2imctr];
    rasterDataTable = rdts[jp2imctr];
    rasterId = rids[jp2imctr];
    metadata = metas[jp2imctr];

    // Reloads the JGeoRaster and metadata for the new image so that every metadata-based getter
    // now answers for it.
    m_jgeor = new JGeoRaster(conn, rasterDataTable, rasterId);
    metaObj = m_jgeor.getMetadataObject();

    defaultRed = (metaObj.getObjectInfo().getDefaultRed() == null)?(0):(metaObj.getObjectInfo().getDefaultRed().intValue());
    defaultGreen = (metaObj.getObjectInfo().getDefaultGreen() == null)?(0):(metaObj.getObjectInfo().getDefaultGreen().intValue());
    defaultBlue = (metaObj.getObjectInfo().getDefaultBlue() == null)?(0):(metaObj.getObjectInfo().getDefaultBlue().intValue());

    // The metadata object is recorded in mobjs only when that image came with a metadata string.
    if( metadata != null )
    {
      mobjs[jp2imctr] = metaObj;
    }
    // checkXSchema and then overwriteHandler run against the newly loaded image.
    checkXSchema(conn);
    overwriteHandler(conn);
  }

  /**
   * Constructs a JGeoRasterAdapter instance.
   */
  public JGeoRasterAdapter(int rasterType, JGeometry spatialExtent,
                           String rasterDataTable, NUMBER rasterId,
                           String metadata, boolean serverside,
                           Connection conn)
      throws GeoRasterException
  {
    // Same loading as the first constructor, plus the serverside flag.
    this.rasterType = rasterType;
    this.spatialExtent = spatialExtent;
    this.rasterDataTable = rasterDataTable;
    this.rasterId = rasterId;
    this.metadata = metadata;

    this.serverside = serverside;

    m_jgeor = new JGeoRaster(conn, rasterDataTable, rasterId);
    metaObj = m_jgeor.getMetadataObject();

    this.defaultRed = (metaObj.getObjectInfo().getDefaultRed() == null)?(0):(metaObj.getObjectInfo().getDefaultRed().intValue());
    this.defaultGreen = (metaObj.getObjectInfo().getDefaultGreen() == null)?(0):(metaObj.getObjectInfo().getDefaultGreen().intValue());
    this.defaultBlue = (metaObj.getObjectInfo().getDefaultBlue() == null)?(0):(metaObj.getObjectInfo().getDefaultBlue().intValue());
  }

  public int getRasterType() {
    return rasterType;
  }
  public JGeometry getSpatialExtent() {
    return spatialExtent;
  }
  public String getRasterDataTable() {
    return rasterDataTable;
  }
  public oracle.sql.NUMBER getRasterIdNumber() {
    return rasterId;
  }
  /**
   * Both a non-integer ID and any exception during conversion, including a null rasterId, end in
   * the same IllegalArgumentException, because the catch also catches the inner throw.
   */
  public int getRasterId() {
    try {
      if (!rasterId.isInt())
        throw new IllegalArgumentException("The raster ID is not an integer and cannot be retrieved by JGeoRaster.getRasterId(). " +
                                           "Use JGeoRaster.getRasterIdNumber() to retrieve this raster ID.");
      return rasterId.intValue();
    } catch (Exception e) {
      throw new IllegalArgumentException("The raster ID is not an integer and cannot be retrieved by JGeoRaster.getRasterId(). " +
                                           "Use JGeoRaster.getRasterIdNumber() to retrieve this raster ID.");
    }
  }
  public String getMetadataString() {
    return metadata;
  }
  public JGeoRasterMeta getMetadataObject() {
    return metaObj;
  }

  public boolean isMultiBand() {
    // Tests the thousands digit of rasterType: 21001 gives 21001/1000 = 21, and 21 % 10 = 1, so
    // multi-band; 20001 gives 20 % 10 = 0, so single-band.
    return( ((rasterType/1000) % 10) > 0) ;
  }

  public boolean isGrayScale() {
    // Java reads this as (object layer present AND it has a non-empty grayscale table) OR (the
    // sublayer at the defaultRed index has a non-empty grayscale table).
    if( (metaObj.getLayerInfo().getObjectLayer() != null) &&
        ((metaObj.getLayerInfo().getObjectLayer().getGrayscale() != null) &&
         (metaObj.getLayerInfo().getObjectLayer().getGrayscale().getGrayscale().length > 0))
        ||
        ((metaObj.getLayerInfo().getSubLayer(defaultRed) != null) &&
         (metaObj.getLayerInfo().getSubLayer(defaultRed).getGrayscale() != null) &&
         (metaObj.getLayerInfo().getSubLayer(defaultRed).getGrayscale().getGrayscale().length > 0)
        )
      )
      return true;
      else return false;
  }

  public void setGtfRaster( boolean gtfRaster )
  {
    this.gtfRaster = gtfRaster;
  }
  public boolean getGtfRaster( )
  {
    return this.gtfRaster;
  }

  public void setIsGeotiff(boolean isGeotiff) {
    this.isGeotiff = isGeotiff;
  }
  public boolean isGeotiff()
  {
    return this.isGeotiff;
  }

  // compression settings
  public void setCompressionFormat( String compressType) {
    this.compressType = compressType;
  }
  public String getCompressionFormat() {
    return this.compressType;
  }
  public void setCompressionQuality( int compQuality) {
    this.compQuality = compQuality;
  }
  public int getCompressionQuality() {
    return this.compQuality;
  }
  public void setCompressionRatio( float compRatio) {
    this.compRatio = compRatio;
  }
  public float getCompressionRatio() {
    return this.compRatio;
  }
  public void setJP2ColorSpace( String jp2ColorSpace) {
    this.jp2ColorSpace = jp2ColorSpace;
  }
  public String getJP2ColorSpace() {
    return this.jp2ColorSpace;
  }

  public int getExptStartPixX() {
    return exptStartPixX;
  }
  public int getExptStartPixY() {
    return exptStartPixY;
  }
  public void setExptStartPixX( int exptStartPixX) {
    this.exptStartPixX = exptStartPixX ;
  }
  public void setExptStartPixY( int exptStartPixY) {
    this.exptStartPixY = exptStartPixY;
  }

  public void setSRID( int srid) {
    this.srid = srid;
  }
  public int getSRID() {
    return srid;
  }


  public boolean isTrueColor() {
    // A blank raster counts as true-colour before any band or layer is checked.
    if(metaObj.getObjectInfo().isBlank()) {
      return true;
    }
    // All three default bands must differ pairwise: 1, 2, 3 returns true, while 1, 1, 3 goes on to
    // the next checks.
    if( !(defaultBlue == defaultGreen) &&
        !(defaultBlue == defaultRed ) &&
        !(defaultGreen == defaultRed ) ) {
      return true;
    }
    // An object-layer colormap that getJavaColormap can convert at the raster's cell depth marks
    // the image as colormapped, not true-colour.
    if( (metaObj.getLayerInfo().getObjectLayer() != null) &&
        this.getJavaColormap(metaObj.getLayerInfo().getObjectLayer().getColormap(),metaObj.getRasterInfo().getCellDepth()) != null)
      return false;

    if(isGrayScale()) {
      return false;
    }

    // With no distinct RGB bands, no usable colormap and no grayscale table, the raster is still
    // treated as true-colour.
    return true;
  }

  public int getCellType() {
    // Keeps the last two digits of rasterType, so 21001 gives 1.
    return (rasterType % 100);
  }

  public int getStorageFormat() {
    int sf;
    String interleaving = metaObj.getRasterInfo().getInterleaving();
    // Interleaving other than BIP or BIL, including BSQ itself, maps to FORMAT_BSQ.
    if(interleaving.equals("BIP"))
      sf = FORMAT_BIP;
    else
    if(interleaving.equals("BIL"))
      sf = FORMAT_BIL;
    else
    {
      sf = FORMAT_BSQ;
    }
    return sf;
  }

  public int getTotalRowBlocks()
  {
    // dimension 0 refers to the height
    return metaObj.getRasterInfo().getTotalBlockNumber(0).intValue();
  }
  public int getTotalColumnBlocks() {
    // dimension 1 refers to the width
    return metaObj.getRasterInfo().getTotalBlockNumber(1).intValue();
  }
  public int getTotalBandBlocks() {
    // dimension 2 refers to the depth
    if(metaObj.getRasterInfo().getTotalBlockNumber(2) == null)
      return 1;
    else
      return metaObj.getRasterInfo().getTotalBlockNumber(2).intValue();
  }

  public int getMaxPyramidLevel() {
    return metaObj.getRasterInfo().getPyramidMaxLevel().intValue();
  }

  public boolean isBlank() {
    return metaObj.getObjectInfo().isBlank();
  }

  public int getNumBands() {
    // With no third dimension recorded, the raster is treated as single-band.
    if(metaObj.getRasterInfo().getDimensionSize(2) == null)
      return 1;
    else
      return metaObj.getRasterInfo().getDimensionSize(2).intValue();
  }
  public int getTotalDimensions() {
    return metaObj.getRasterInfo().getTotalDimensions();
  }

  /**
   * Gets the raster dimension from the metadata
   * @return the width and height, or null if either is negative
   */
  public Dimension getGeometricDimension() {
    // rowDimension holds the width (dimension 1) and colDimension the height (dimension 0); with
    // blockSizeX and blockSizeY at their initial -1, Math.max leaves the metadata sizes unchanged.
    int rowDimension = Math.max(metaObj.getRasterInfo().getDimensionSize(1).intValue(),blockSizeX);
    int colDimension = Math.max(metaObj.getRasterInfo().getDimensionSize(0).intValue(),blockSizeY);
    if ((rowDimension < 0) || (colDimension < 0)) {
      return null;  // This is an illegal dimension
    } else {
      return new Dimension(rowDimension, colDimension);
    }
  }

  // For use with Pyramids
  public int getRowBlockSize(int pyramidLevel) {
    int rows = metaObj.getRasterInfo().getBlockSize(0).intValue();
    int columns = metaObj.getRasterInfo().getBlockSize(1).intValue();

    // Each pyramid level halves both sides, so level 2 divides the image height and width by 4
    // using integer division.
    int divisor = (int)Math.pow(2, pyramidLevel);
    int pyramidRows = (int)getGeometricDimension().getHeight() / divisor;
    int pyramidColumns = (int)getGeometricDimension().getWidth() / divisor;

    // When one block covers the whole image, the scaled image height is returned: a 512x512 image
    // with 512x512 blocks at level 1 gives 256.
    if( (rows >= getGeometricDimension().getHeight()) &&
         (columns >= getGeometricDimension().getWidth())) {
      // this is not considered a pyramid data type
      return pyramidRows;
    }
    // The scaled height replaces the block height only once both scaled sides fit in half a block:
    // a 1024x1024 image with 256x256 blocks gives 256 at level 2 (256 is not <= 128) but 128 at
    // level 3.
    if( (pyramidRows <= rows / 2) &&
         (pyramidColumns <= columns / 2)) {
      return pyramidRows;
    }
    return rows;
  }

  // Used to get the actual block size and not the one recorded in the metadata
  public int getRowBlockSizeA(int pyramidLevel) {
    int rows = metaObj.getRasterInfo().getBlockSize(0).intValue();
    int columns = metaObj.getRasterInfo().getBlockSize(1).intValue();


    int divisor = (int)Math.pow(2, pyramidLevel);
    int pyramidRows = (int)getGeometricDimension().getHeight() / divisor;
    int pyramidColumns = (int)getGeometricDimension().getWidth() / divisor;

    // Differs from getRowBlockSize only here: an image covered by a single block reports the
    // recorded block height, not the scaled image height.
    if( (rows >= getGeometricDimension().getHeight()) &&
         (columns >= getGeometricDimension().getWidth())) {
      // this is not considered a pyramid data type
      return rows;
    }
    if( (pyramidRows <= rows / 2) &&
         (pyramidColumns <= columns / 2)) {
      return pyramidRows;
    }
    return rows;
  }

  public int getColumnBlockSize(int pyramidLevel) {
    int rows = metaObj.getRasterInfo().getBlockSize(0).intValue();
    int columns = metaObj.getRasterInfo().getBlockSize(1).intValue();

    int divisor = (int)Math.pow(2, pyramidLevel);
    int pyramidColumns = (int)getGeometricDimension().getWidth() / divisor;
    int pyramidRows = (int)getGeometricDimension().getHeight() / divisor;

    // Mirrors getRowBlockSize for columns: a 1024-wide image with 256-column blocks gives 256 at
    // level 2 and 128 at level 3.
    if( (columns >= getGeometricDimension().getWidth()) &&
         (rows >= getGeometricDimension().getHeight())) {
      // this is not considered a pyramid data type
      return pyramidColumns;
    }
    if( (pyramidColumns <= columns / 2) &&
         (pyramidRows <= rows / 2)) {
      return pyramidColumns;
    }
    return columns;
  }

  // Used to get the actual block size and not the one recorded in the metadata
  public int getColumnBlockSizeA(int pyramidLevel) {
    int rows = metaObj.getRasterInfo().getBlockSize(0).intValue();
    int columns = metaObj.getRasterInfo().getBlockSize(1).intValue();

    int divisor = (int)Math.pow(2, pyramidLevel);
    int pyramidColumns = (int)getGeometricDimension().getWidth() / divisor;
    int pyramidRows = (int)getGeometricDimension().getHeight() / divisor;

    // For an image covered by a single block, the recorded block width is returned unscaled,
    // unlike getColumnBlockSize.
    if( (columns >= getGeometricDimension().getWidth()) &&
         (rows >= getGeometricDimension().getHeight())) {
      // this is not considered a pyramid data type
      return columns;
    }
    if( (pyramidColumns <= columns / 2) &&
         (pyramidRows <= rows / 2)) {
      return pyramidColumns;
    }
    return columns;
  }

  /**
   * Returns the cell depth as the metadata's text, while getCellDepth returns it as a bit count.
   */
  public String getCellDepthText() {
    return metaObj.getRasterInfo().getCellDepth();
  }

  public int getCellDepth() {
    return metaObj.getRasterInfo().getCellDepthBits();
  }




  /**
   * Initializes the raster data query prepared statement.  This will be a
   * common query used by other processing methods and is predefined to improve
   * performance.
   * @param conn
   * @throws SQLException
   */
  private void initRasterDataQuery(Connection conn) throws SQLException {
    try{
      // Both names pass Util.checkSQLName with a limit of 32; if either check throws, both become
      // empty strings.
      rdt_name = Util.checkSQLName(rdt_name, 32);
      rdt_owner = Util.checkSQLName(rdt_owner, 32);
    }catch(Exception e){
      rdt_name = "";
      rdt_owner = "";
    }
    String queryRasterData = "SELECT * FROM " + rdt_owner+"." + rdt_name + " a " +
        "WHERE a.RASTERID = ? AND " +
        "a.PYRAMIDLEVEL = ?";

    // Prepared only once, so later calls keep the first statement even if the table names have
    // since changed.
    if (rasterDataQuery == null) {
      rasterDataQuery = conn.prepareStatement(queryRasterData);
    }
  }

  /**
   * This inits the query to select and lock the block to be updated.
   * @param conn
   * @throws java.sql.SQLException
   */
  private void initQueryARasterBlockUpdate(Connection conn) throws SQLException {
    try{
      rdt_name = Util.checkSQLName(rdt_name, 32);
      rdt_owner = Util.checkSQLName(rdt_owner, 32);
    }catch(Exception e){
       rdt_name = "";
       rdt_owner = "";
    }
    // FOR UPDATE locks the single block row picked by the raster ID, pyramid level and band, row
    // and column block numbers until the transaction ends.
    String queryRasterBlockUpdate = "SELECT * FROM " + rdt_owner + "." + rdt_name +
        " a WHERE " +
        "a.RASTERID = ? AND " +
        "a.PYRAMIDLEVEL = ? AND " +
        "a.BANDBLOCKNUMBER = ? AND " +
        "a.ROWBLOCKNUMBER = ? AND " +
        "a.COLUMNBLOCKNUMBER = ?" +
        " FOR UPDATE";

    if (queryARasterBlockUpdate == null) {
      queryARasterBlockUpdate = conn.prepareStatement(queryRasterBlockUpdate);
    }
  }

  /**
   * This inits the query to select a block from the DB by its row and column
   * block numbers.
   * @param conn
   * @throws java.sql.SQLException
   */
  private void initRasterDataWindowQuery(Connection conn) throws SQLException {

    try{
      rdt_name = Util.checkSQLName(rdt_name, 32);
      rdt_owner = Util.checkSQLName(rdt_owner, 32);
    }catch(Exception e){
       rdt_name = "";
       rdt_owner = "";
    }
    // Selects the blocks of one pyramid level at a given row and column block number, across all
    // bands.
    String querySql = "SELECT * FROM " + rdt_owner +"." +rdt_name + " a " +
        "WHERE a.RASTERID = ? AND " +
        "a.PYRAMIDLEVEL = ? AND " +
        "a.ROWBLOCKNUMBER = ? AND " +
        "a.COLUMNBLOCKNUMBER = ?";

    // Unlike the other init methods, this always prepares a new statement and overwrites
    // rasterDataQuery, replacing any statement from initRasterDataQuery.
    rasterDataQuery = conn.prepareStatement(querySql);
  }


  /**
   * This inits the insert for the raster block.  We can then insert this block
   * and then update the raster data.
   * @param conn
   * @throws SQLException
   */
  private void initInsertAEmptyRasterBlock(Connection conn) throws SQLException {
    try{
      rdt_name = Util.checkSQLName(rdt_name, 32);
      rdt_owner = Util.checkSQLName(rdt_owner, 32);
    }catch(Exception e){
       rdt_name = "";
       rdt_owner = "";
    }

    // Six bind values feed the MDSYS.SDO_RASTER constructor, and the seventh attribute is an empty
    // BLOB for the block data to fill later.
    String queryInsertBlock = "INSERT INTO " + rdt_owner+"."+rdt_name + "  VALUES " +
                              "(MDSYS.SDO_RASTER(?, ?, ?, ?, ?, ?, EMPTY_BLOB()))";

    if (insertAEmptyRasterBlock == null) {
      insertAEmptyRasterBlock = conn.prepareStatement(queryInsertBlock);
    }
  }


  /**
   * This inits a PL/SQL block that inserts an empty raster block and selects
   * the inserted row back into an output parameter.
   * @param conn
   * @throws SQLException
   */
  private void initInsertReturn(Connection conn) throws SQLException {
    String rasterIDTable = rdt_owner + "." + rdt_name + "T";

    // Bind indexes run 1–6 for the inserted values, 7 for the SDO_RASTER selected INTO an output
    // parameter, and 8–12 for the key columns that find the inserted row again.
    String queryInsertBlock =
        "begin\n INSERT INTO " + rdt_owner+"."+rdt_name + " \nVALUES (?, ?, ?, ?, ?, ?, EMPTY_BLOB());\n" +
        "select MDSYS.SDO_RASTER(rasterid, pyramidlevel, bandblocknumber, rowblocknumber, columnblocknumber, blockmbr, rasterblock) INTO ? " +
        "from " +rdt_owner+"."+ rdt_name + " where rasterid=? and pyramidlevel=? and bandblocknumber=? and rowblocknumber=? and columnblocknumber=? ; \n"
        + "end;";

    // Like the other statements, it is prepared once and then reused.
    if (insertReturn == null) {
      insertReturn = conn.prepareCall(queryInsertBlock);
    }
  }




  /**
   * This retrieves the raster data based on a pyramid level.  This will return
   * the raster data that is needed.
   * @param conn
   * @param pyramidLevl
   * @return the raster data bytes
   * @throws SQLException
   * @throws GeoRasterException
   * @throws IOException
   */
  public byte[] getRasterData(Connection conn, int pyramidLevl)
      throws SQLException, GeoRasterException, IOException, Exception
  {
    // The connection argument is not used; the bytes come from the raster object already loaded
    // into m_jgeor for the current image.
    return m_jgeor.getRasterObject().getRasterData( pyramidLevl, null, null ).getBytes();
  }


   /**
   * Band data retrieval is not implemented; this always returns null.
   * @param conn
   * @param band
   * @param pyramidLevl
   * @return null
   * @throws SQLException
   */
  public byte[] getBandData(Connection conn, int band, int pyramidLevl) throws SQLException
  {
    return null;
  }
}
