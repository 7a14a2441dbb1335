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

import com.sun.media.jai.codec.SeekableStream;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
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
import java.awt.image.renderable.ParameterBlock;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import javax.media.jai.ComponentSampleModelJAI;
import javax.media.jai.DataBufferDouble;
import javax.media.jai.DataBufferFloat;
import javax.media.jai.FloatDoubleColorModel;
import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;
import javax.media.jai.TiledImage;
import javax.media.jai.operator.CompositeDescriptor;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleTypes;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.GeorColormap;
import oracle.spatial.georaster.GeorColormapEntry;
import oracle.spatial.georaster.GeorGrayscale;
import oracle.spatial.georaster.GeorGrayscaleEntry;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.JGeoRasterMeta;
import oracle.spatial.georaster.JRaster;
import oracle.spatial.georaster.SubLayerInfo;
import oracle.spatial.georaster.compress.Compressor;
import oracle.spatial.georaster.compress.GeorJP2Interface;
import oracle.spatial.georaster.compress.jp2.JP2Compressor;
import oracle.spatial.util.Logger;
import oracle.spatial.util.Util;
import oracle.sql.BLOB;
import oracle.sql.CHAR;
import oracle.sql.CLOB;
import oracle.sql.CharacterSet;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.OPAQUE;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;
import oracle.xdb.XMLType;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * JGeoRasterAdapter is a helper class for database operations on GeoRaster objects.
 * <p>
 * Adapter that reads raster data, builds masks and subsets,
 * and creates color models for export.
 * <p>
 * Adapter that turns Java raster data (colormaps, grayscale tables, rendered
 * images and image streams) into GeoRaster metadata and cell-depth, blocking
 * and interleaving settings.
 * <p>
 * The caches and flags are plain instance fields with no locking, so calls that change them and
 * calls that build models must not overlap on one instance.
 */
public class JGeoRasterAdapter {

  /**
   * Shared by all instances and filled once by the static initializer below.
   * Used only to reach create in getRasterImageWithMask; JAI.create is static, so that call
   * resolves through the type rather than this field's value.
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
  // pixel window and pyramid level of the current request; a running
  // subset read stops when they change
  /**
   * The m_ fields record the window of the last fetch in cell coordinates, after the upper-left
   * offset is added and the right edge is widened to whole bytes; both getRasterImageForDisplay
   * and getRasterImageForExport write them.
   */
  public int m_startPixX = 0; /* left   */
  /**
   * The readers compare startX (taken from minRow) with m_startPixX and startY (taken from
   * minColumn) with m_startPixY, so callers must store rows in the X fields and columns in the Y
   * fields.
   */
  public int m_startPixY = 0; /* top    */
  public int m_endPixX = 0;   /* right  */
  public int m_endPixY = 0;   /* bottom */
  /**
   * Pyramid level of that last fetch.
   */
  public int m_pyramidLevel = 0;
  public final int DEFAULT_BLOCK_SIZE = 256;

  // Logger log instance
  private final Logger log = Logger.getLogger( "oracle.rasterviewer.JGeoRaster" );
  /**
   * The block sizes start at -1 and are only stored and returned here; nothing in this class reads
   * them when it builds models.
   * A value of -1 means no block size was requested, so storeFromStream uses the full image
   * dimension as one block.
   * Block sizes along columns, rows and bands; -1 means not set, which makes store keep the
   * image's own tiles (X or Y) or use the image's band count (B).
   */
  private int blockSizeX = -1;
  private int blockSizeY = -1;
  private int blockSizeB = -1;
  /**
   * Starts true and is only stored and returned by its accessor pair.
   * When false, storeFromStream keeps the whole image as a single block whatever sizes are set.
   * When false, store writes the whole image as the single block at band 0, row 0, column 0.
   */
  private boolean mustBlock = true;
  /**
   * When true, subset reads return only the display bands chosen by defaultRed, defaultGreen and
   * defaultBlue, and equal band choices collapse to one gray component in the color model. When
   * false, all bands are read.
   * When true, getColorModel takes the display path and getSampleModel and buildDataBuffer cut the
   * exposed bands to one or three.
   * Set to true by getRasterImageForDisplay and never set back here, so after one display call
   * getRasterImage keeps taking the display path and the export path's color model check becomes
   * strict.
   * In viewer mode mergeBlocks keeps only the default display bands and sizes its output for at
   * most three bands.
   */
  private boolean viewer = false; /* true for display, false for export */
  /**
   * When true, one-band rasters get a MultiPixelPackedSampleModel, other layouts get strides
   * scaled by cell depth in bytes, and buildDataBuffer keeps sub-byte depths.
   * Reset to false at the start of the display path and set to true by the export path when cells
   * are narrower than 8 bits.
   */
  private boolean isMPP = false;
  // dedicated color codes that will serve as RGB defaults for display
  /**
   * Band numbers (1-based) shown as red, green and blue.
   * The default bands stay -1 only if no loading constructor ran; each loading constructor sets
   * them, using 0 when the metadata leaves a band unset.
   * The defaults are 1-based band numbers, because getSampleModel compares them with i + 1. At the
   * initial -1 the three are equal, so the display paths treat the raster as a single band.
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
   * Export compression defaults, changed only through the setters below.
   * Written into the raster info only when compressType is not empty.
   */
  private int compQuality = 75;
  private float compRatio = (float)1.0;
  private String jp2ColorSpace = "";
  int exptStartPixX = 0;
  int exptStartPixY = 0;
  /**
   * Coordinate system id; a spatial extent is generated only when it is positive and matches the
   * srid of any R-tree index on the GeoRaster column.
   */
  private int srid = 0;

  /**
   * internal raster type, determine if this is a single-band or multi-band
   * raster
   * GeoRaster type code packed into the struct by store(Connection, STRUCT); store sets 20001
   * for one band, 21001 when bands or band blocking exceed one.
   */
  private int rasterType;
  private JGeometry spatialExtent = null;
  // raster data table for current adapter (data block)
  /**
   * The init methods read these table names; each init that validates them resets both to empty
   * strings if validation throws.
   * Table name that exportNodecomp places directly into its SQL text.
   * Possibly owner-qualified table name; checkXSchema splits it on '.' into rdt_owner and
   * rdt_name.
   */
  private String rasterDataTable;
  /* registered raster data table name */
  private String rdt_name;
  /* registered raster data table owner name */
  /**
   * An empty rdt_owner means no owner was given; checkXSchema treats that as acceptable and then
   * replaces it with the owner found in the database.
   */
  private String rdt_owner = "";

  /* sdo_raster id for current adapter (data block)*/
  /**
   * Bound as the rasterid parameter in exportNodecomp.
   * Bound with setNUMBER in every query here, so the raster id is never concatenated into SQL
   * text.
   * Id of the target raster; nothing here assigns it, so it must be set before store or the
   * registration lookups run.
   */
  private NUMBER rasterId;
  /**
   * Metadata XML written into the struct; refreshed from metaObj whenever metaObj is replaced.
   */
  private String metadata;
  private XMLType xt;

  /**
   * GeoRaster table and column, looked up once from all_sdo_geor_sysdata and then reused by
   * isIndexSRID and generateSpatialExtent.
   */
  String gTableName = null;
  String gColName = null;
  // connection for current adapter
  /**
   * Last connection passed to storeTile or storeTileStream, returned by getConnection.
   */
  private java.sql.Connection conn;

  /*
   * metaObj will be used in cases a data change caused by
   * a load/savSubsetData will require updating the metadata.
   */
  /**
   * Metadata used for the blank cell value, band count, cell depth, and layer colormaps and
   * grayscales.
   * The source of dimensions, interleaving, cell depth and object-layer colormap or grayscale;
   * every model method dereferences it.
   * Supplies layer info, cell depth and upper-left coordinates; the display and export paths
   * dereference it without a null check, so it must be set before they are called.
   * Source of the default RGB band numbers read in loadMetadata.
   */
  private JGeoRasterMeta metaObj = null;

  /**
   * Records the buffer size of the last BLOB read by the PL/SQL subset methods.
   */
  private int bufferSize = 0;

  /**
   * The last built sample model, reused by getSampleModel when width, height and band offsets
   * still match.
   */
  private SampleModel sampleModel = null;
  /**
   * Cache shared by all color-model builders; it is returned as is when getNumComponents equals
   * the requested count, otherwise it is replaced.
   * The last color model stored by getIndexColorModel or getColorModelForDisplay;
   * getIndexColorModel returns it unchanged whenever it is non-null.
   */
  private ColorModel colorModel = null;
  private ColorSpace cs = null;

  /**
   * Each statement is created on the first call to its init method and then reused.
   * Block query bound and run by getRasterData after initRasterDataWindowQuery. getRasterData
   * closes it at the end of every call, so it is set up again on each read.
   */
  private PreparedStatement rasterDataQuery = null;
  private PreparedStatement rasterDataInsert = null;
  /**
   * These three statements are prepared by the init methods in storeFromStream and closed there
   * once every block has been stored.
   * Block statements, created by the init calls in store and closed at its end; storeTile and
   * storeTileStream bind into insertReturn, so it must be prepared before they run.
   */
  private CallableStatement insertReturn = null;
  private PreparedStatement insertAEmptyRasterBlock = null;
  private PreparedStatement queryARasterBlockUpdate = null;
  /**
   * Statement for sdo_geor.generateSpatialExtent; generateSpatialExtent closes and nulls it
   * after each call, so it is prepared anew every time.
   */
  private PreparedStatement genSpExtPS = null;
  /**
   * spextFlag turns spatial extent generation on; wfonly is set by setValsWFOnly.
   */
  private boolean spextFlag = false;
  private int storageFormat = FORMAT_INVALID;
  private boolean wfonly = false;
  /**
   * Descriptor for MDSYS.SDO_GEORASTER, created lazily by createDBDescriptors on the first
   * struct build.
   */
  StructDescriptor georDesc = null;
  private boolean serverside = false;

  private Hashtable mBlocks = new Hashtable();
  /**
   * Struct built by the last store call made without a template struct.
   */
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

  /* jgeor instance */
  /**
   * GeoRaster loaded by the constructors; its raster object serves the reads, and setValsWFOnly
   * takes its metadata.
   */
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
    // width is dimension 1 and height dimension 0; with blockSizeX and blockSizeY at their
    // initial -1, Math.max leaves the metadata sizes unchanged.
    int width = Math.max(metaObj.getRasterInfo().getDimensionSize(1).intValue(),blockSizeX);
    int height = Math.max(metaObj.getRasterInfo().getDimensionSize(0).intValue(),blockSizeY);
    if ((width < 0) || (height < 0)) {
      return null;  // This is an illegal dimension
    } else {
      return new Dimension(width, height);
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
   * @param pyramidLevel
   * @return the raster data bytes
   * @throws SQLException
   * @throws GeoRasterException
   * @throws IOException
   */
  public byte[] getRasterData(Connection conn, int pyramidLevel)
      throws SQLException, GeoRasterException, IOException, Exception
  {
    // The connection argument is not used; the bytes come from the raster object already loaded
    // into m_jgeor for the current image, read as the BLOB's content.
    BLOB b = m_jgeor.getRasterObject().getRasterData( pyramidLevel, null, null );
    return b.getBytes(1, (int) b.length());
  }


   /**
   * Band data retrieval is not implemented; this always returns null.
   * @param conn
   * @param band
   * @param pyramidLevel
   * @return null
   * @throws SQLException
   */
  public byte[] getBandData(Connection conn, int band, int pyramidLevel) throws SQLException
  {
    return null;
  }


  /*
   * Reads GeoRaster cell data for a window and builds Java AWT color models for it. Block reads
   * either fill a buffer with the blank cell value or fetch each block from the raster data table
   * and merge the results. Subset reads go through the JGeoRaster raster object or through anonymous
   * PL/SQL blocks that return a temporary BLOB. The PL/SQL readers poll the public m_ window fields
   * between 1000-byte chunks and return null once a caller has moved on to another window. The
   * color-model methods share one cached colorModel, which is reused whenever its component count
   * matches.
   */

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
        // A 32-bit cell is written as a float for 32BIT_REAL and as an int otherwise (32BIT_U,
        // 32BIT_S); the double blank value is narrowed by a cast.
        if (getCellDepthText().compareTo("32BIT_U") == 0)
          dos.writeInt((int)blankCellValue);
        else if (getCellDepthText().compareTo("32BIT_REAL") == 0)
          dos.writeFloat((float) blankCellValue);
        else
          dos.writeInt((int)blankCellValue);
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
   * and minRow are passed in that order; blockCount is the mask's layer number, passed as the
   * band before the window, and level follows the window. starttimes is a four-slot array handed
   * to the raster object.
   */
  public byte[] getMaskSubset(Connection connection, int level, int minRow,
      int minColumn, int maxRow, int maxColumn, int blockCount)
      throws SQLException, IOException
      {
    long[] starttimes = new long[4];
    byte[] ret = null;
    ret = m_jgeor.getRasterObject().getBitmapMaskSubset(blockCount, minColumn,
        minRow, maxColumn, maxRow, level, "8BIT_U", "NONE",
        starttimes);
    return ret;
      }

  /**
   * Reads a window through m_jgeor's raster object, uncompressed, with the raster's own cell depth
   * and interleaving. In viewer mode only the display bands are requested. Otherwise every band is
   * read, with the band count taken from dimension size 2 of the metadata, or 1 when that size is
   * absent. The window arrives in cell coordinates (upper-left offset included, as the image paths
   * pass it); the raster object adds the offset itself, so it is taken off here.
   */
  public byte[] getRasterSubset(Connection connection, int level, int minRow,
      int minColumn, int maxRow, int maxColumn) throws SQLException,
      IOException, Exception
  {
    byte[] ret = null;
    int ultRow = m_jgeor.getMetadataObject().getRasterInfo().getULTCoordinate(0).intValue();
    int ultColumn = m_jgeor.getMetadataObject().getRasterInfo().getULTCoordinate(1).intValue();
    minRow -= ultColumn; maxRow -= ultColumn; minColumn -= ultRow; maxColumn -= ultRow;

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
      // The band list is passed bare, since the raster object quotes it. A single-band raster gives
      // null and identical choices give one index. Otherwise three indexes are used; for example,
      // bands 4,3,2 become 3,2,1, with a width of min(3, band count).
      if(getNumBands()==1)
      {
        bandNoSet = null;
        widthBandNoSet = 1;
      }
      else if(defaultRed == defaultGreen && defaultRed ==defaultBlue)
      {
        bandNoSet = "" + nRed;
        widthBandNoSet = 1;
      }
      else
      {
        bandNoSet = nRed + "," + nGreen + "," + nBlue;
        widthBandNoSet = Math.min(3, getNumBands());
      }
      ret = m_jgeor.getRasterObject().getRasterSubset(level,
          minColumn, minRow, maxColumn, maxRow, bandNoSet,
          widthBandNoSet, dataTypes, compression,
          interLeaving, 1, starttimes, null);
    }
    else
    {
      int widthBandNoSet= 1;
      if(m_jgeor.getMetadataObject().getRasterInfo().getDimensionSize(2)==null)
        widthBandNoSet = 1;
        
      else
      {
        widthBandNoSet = m_jgeor.getMetadataObject().getRasterInfo()
                                .getDimensionSize(2).intValue();
      }
      ret = m_jgeor.getRasterObject().getRasterSubset(level,
          minColumn, minRow, maxColumn, maxRow, null,
          widthBandNoSet, dataTypes, compression,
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
    PreparedStatement pst = null;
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

      pst = connection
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
          readSize += is.readNBytes(ret, 1000 * i, Math.min(1000, ret.length - 1000 * i));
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
      // The lookup statement, and its result set with it, if an error or -13442 came first.
      if (pst != null)
      {
        pst.close();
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
    PreparedStatement pst = null;
    BLOB blob = null;
    byte[] ret = null;
    int numBands = getNumBands();
    try
    {
      String jdbc_dynSQL = "select table_name, column_name" + " from "
          + "all_sdo_geor_sysdata" + " where " + "raster_id = ?"
          + " and " + "rdt_table_name = ?";

      pst = connection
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
          readSize += is.readNBytes(ret, 1000 * i, Math.min(1000, ret.length - 1000 * i));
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
      // The lookup statement, and its result set with it, if an error or -13442 came first.
      if (pst != null)
      {
        pst.close();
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
    int transferType = DataBuffer.TYPE_BYTE;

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

    colorModel = new ComponentColorModel(ColorSpace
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
   * component. Real data (isRealNumber true) gets a FloatDoubleColorModel after a Java version
   * check. One band uses the gray color space, and more than three bands add alpha.
   */
  public ColorModel getComponentColorModel(boolean isRealNumber, int numBands, int transferType)
      throws GeoRasterException
  {
    if (colorModel != null && colorModel.getNumComponents() == numBands)
      return colorModel;
    ColorModel colorModelTemp = null;
    int[] bits = new int[numBands];
    int colorSpace = java.awt.color.ColorSpace.CS_sRGB;
    boolean hasAlpha = false;
    if (!isRealNumber)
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
    if (!isRealNumber)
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


  /*
   * Turns GeoRaster metadata and raw cell bytes into Java imaging objects: color models, sample
   * models, typed data buffers and banded RGB images. Each model method reads the layout and data
   * type from metaObj (cell depth text, interleaving, band count, colormap or grayscale layer). It
   * caches its result in colorModel or sampleModel, and later calls reuse the cached object when it
   * still fits. The viewer flag and the 1-based default red, green and blue band numbers decide how
   * many bands are exposed and in what order. isMPP switches to packed or byte-scaled layouts. Set
   * these fields before calling the model and buffer methods, which read them on every call.
   */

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
      // Every entry gets the same alpha, 255: fully opaque whatever the table length.
      byte[] alpha = new byte[javaGrayScale.length];
      for (int i = 0; i < javaGrayScale.length; i++) {
        alpha[i] = (byte) 0xFF;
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

    // A colormap or grayscale, of the object layer or of a one-band raster's only sub-layer, is
    // drawn with the indexed model that the export path builds from it.
    colorModel = null;
    if (getColorModelForExport() instanceof IndexColorModel)
      return colorModel;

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

    // A model is built here only when there is neither a colormap nor a grayscale table. A table
    // that the indexed model above does not take (two or more than three bands) gives null.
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
        bands[j] = j;
        j++;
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

    // For grayscale the stride is log2 of the table length, e.g. 256 entries give 8. The table is
    // the object layer's, or the default red band's sublayer's when the object layer has none,
    // as isGrayScale tests them.
    if (isGrayScale()) {
      SubLayerInfo layer = metaObj.getLayerInfo().getObjectLayer();
      if (layer == null || layer.getGrayscale() == null)
        layer = metaObj.getLayerInfo().getSubLayer(defaultRed);
      byte[] javaGrayscale =
        getJavaGrayscale
        (layer.getGrayscale(),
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
            int colormapLength = ((byte[])javaColormap.elementAt(0)).length;

            // The larger of log2 of the colormap length and the cell depth, e.g. 256 entries at
            // cell depth 4 give 8.
            returnBitStride =
              (int)(Math.max(Math.log(colormapLength) / Math.log(2),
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
    Long b = metaObj.getRasterInfo().getBlockSize(2);
    return b == null ? 0 : b.longValue();
  }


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

  /**
   * Fetches every storage block that overlaps the window in one getRasterData call, lays them out
   * as one bitmap of whole blocks, and cuts the window out of that bitmap. Ends are clamped to
   * (extent - 1) / 2^level, and the result is end - start + 1 cells wide, as on the other image
   * paths.
   * Example: extent 1000 at level 1 gives scale 2 and a limit of 999 / 2 = 499.
   */
  public RenderedImage getRasterImage_mergeblocks(Connection con,
          int pyramidLevel,
          int startX, int startY,
          int endX, int endY)
          throws IOException, GeoRasterException, SQLException, Exception
  {
    int startXB = 0;
    int startYB = 0;

  	int endXB = 0;
  	int endYB = 0;
  	// Each pyramid level halves the extent, so level 3 gives a scale of 8.
  	int scale = (int)Math.pow(2.0, pyramidLevel);

  	if (endX > ( (int)(this.getGeometricDimension().getWidth()) - 1) / scale)
  	{
  		endX = ( (int)(this.getGeometricDimension().getWidth()) - 1) / scale;
  	}
  	if (endY > ( (int)(this.getGeometricDimension().getHeight()) - 1) / scale)
  	{
  		endY = ( (int)(this.getGeometricDimension().getHeight()) - 1) / scale;
  	}
  	if (startX < 0)
    {
      startX = 0;
    }

  	if (startY < 0)
  	{
      startY = 0;
    }

    // The start block index is (pixel - 1) / block size: with 256-cell blocks, pixel 256 gives
    // block 0 (one block more than needed, which the subimage offset skips) and pixel 257 block 1,
    // and pixel 0 gives -1 / 256 = 0 because Java division truncates toward zero. The end is
    // inclusive, so its block index is pixel / block size.
    startXB = (startX - 1) / getColumnBlockSizeA(pyramidLevel);
    startYB = (startY - 1) / getRowBlockSizeA(pyramidLevel);

    endXB = endX / getColumnBlockSizeA(pyramidLevel);
    endYB = endY / getRowBlockSizeA(pyramidLevel);

    if (startXB < 0)
    {
      startXB = 0;
    }

    if (startYB < 0)
    {
      startYB = 0;
    }

    // End blocks are limited to the last block index reported by getTotalColumnBlocks and
    // getTotalRowBlocks.
    if (endXB > this.getTotalColumnBlocks() - 1)
    {
      endXB = this.getTotalColumnBlocks() - 1;
    }

    if (endYB > this.getTotalRowBlocks() - 1)
    {
      endYB = this.getTotalRowBlocks() - 1;
    }

    // Blocks are full size except a last block at the edge of the level, which holds only the
    // remainder of the level's extent. Example: width 1000 with 256-cell blocks leaves
    // 1000 % 256 = 232 columns at level 0, and width 1024 leaves 0, replaced by the full 256.
    int last_width = getColumnBlockSizeA(pyramidLevel);
    int last_height = getRowBlockSizeA(pyramidLevel);
    int levelWidth = (int)getGeometricDimension().getWidth() / scale;
    int levelHeight = (int)getGeometricDimension().getHeight() / scale;

    if (endXB == (levelWidth - 1) / getColumnBlockSize(pyramidLevel))
    {
      last_width = levelWidth % getColumnBlockSize(pyramidLevel);
      if (last_width == 0)
        last_width = getColumnBlockSize(pyramidLevel);
    }

    if (endYB == (levelHeight - 1) / getRowBlockSize(pyramidLevel))
    {
      last_height = levelHeight % getRowBlockSize(pyramidLevel);
      if (last_height == 0)
        last_height = getRowBlockSize(pyramidLevel);
    }

    // Bitmap size is the full blocks before the last plus the last block's extent: blocks 1 to 3
    // with size 256 and a last width of 232 give 2 * 256 + 232 = 744 columns.
    int bitmap_width = (endXB - startXB) * getColumnBlockSize(pyramidLevel) + last_width;
    int bitmap_height = (endYB - startYB) * getRowBlockSize(pyramidLevel) + last_height;

    byte[] bData = getRasterData(con, pyramidLevel, startXB, startYB, endXB, endYB);

    if (bData == null)
    {
      // sanity check
      throw new GeoRasterException("-13463;check specified parameters");
    }

    // Window size, used only when the TiledImage branch is taken.
    int width = endX - startX + 1;
    int height = endY - startY + 1;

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
      r = (new BufferedImage(cm, wr, false, null)).getSubimage(
              startX - startXB * getColumnBlockSize(pyramidLevel),
              startY - startYB * getRowBlockSize(pyramidLevel),
              (endX - startX + 1),
              (endY - startY + 1));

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
      // are width by height cells, so wr is first moved to put the window start at 0,0.
      timg.setData(wr.createTranslatedChild(
              startXB * getColumnBlockSize(pyramidLevel) - startX,
              startYB * getRowBlockSize(pyramidLevel) - startY));
      r = timg;
    }
    return (RenderedImage)r;
  }


  /**
   * Re-packs a bit-packed buffer whose rows carry extra trailing bits, returning the input array
   * itself when padbits is 0 or 8. Each output byte is the current byte shifted left by leftShift
   * ORed with the next byte shifted right by rightShift. The counter top tracks how many bits of
   * the current row have been passed, and recordLength is cellDepth times the column count. When a
   * row boundary is reached the shifts are recomputed so the following bits realign. The output
   * holds the rows at their padded length, (recordLength + padbits) / 8 bytes each.
   */
  protected byte[] padData1(byte[] data, int padbits, int startX, int endX, int startY, int endY)
  {
    if (padbits == 0 || padbits == 8)
       return data;

    int rows = endY - startY + 1;
    int decBufSize = data.length;
    int recordLength = this.getCellDepth() * (endX - startX + 1);
    int paddingLength = decBufSize * 8 - recordLength * rows;

    byte[] d = new byte[rows * ((recordLength + padbits) / 8)];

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
    // the adapter's store keeps a one-band image's table on the only sub-layer
    else if (getColorModelForExport() instanceof IndexColorModel)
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
        // When the widened row would pass the level's right edge (in cell coordinates, like
        // startX), the width is recomputed from the edge instead, and skipByteCheck makes the
        // fetched rows go through padData1.
        if ((startX + blockWidth - 1) > (int)getGeometricDimension().getWidth()/scale - 1
                                        + metaObj.getRasterInfo().getULTCoordinate(1).intValue())
        {
          blockWidth = (int)getGeometricDimension().getWidth()/scale + metaObj.getRasterInfo().getULTCoordinate(1).intValue();
          pp = blockWidth - startX;
          unpaddedEndX = startX + pp - 1; // the fetch ends at the edge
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

    WritableRaster wr = Raster.createWritableRaster(sm, db, new Point(0,0));

    // the expanded data holds one byte per pixel
    ColorModel cm = get8BITExpandedColorModel();

    return (new BufferedImage(cm, wr, false, null)).getSubimage(0,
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
   InputStream ins = null;
   try {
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
   
     ins = tempBLOB.getBinaryStream();
     // Copies in chunks of the BLOB's buffer size until read returns -1; the input stream and the
     // statement are closed, and os stays open for the caller.
     int bufferSize = tempBLOB.getBufferSize();
     byte[] buf = new byte[bufferSize];
     int bytesread = ins.read(buf,0,bufferSize);
     while (bytesread != -1)
     {
         os.write(buf, 0, bytesread);
         bytesread = ins.read(buf, 0, bufferSize);
     }
   } finally {
     if (ins != null)
       ins.close();
     stmt.close();
   }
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
      if ((startX + width - 1 ) > (int)getGeometricDimension().getWidth()/scale - 1
                                  + metaObj.getRasterInfo().getULTCoordinate(1).intValue())
      {
        width = (int)getGeometricDimension().getWidth()/scale + metaObj.getRasterInfo().getULTCoordinate(1).intValue();
        int pp = width - startX;
        unpaddedEndX = startX + pp - 1; // the fetch ends at the edge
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

    WritableRaster wr = Raster.createWritableRaster( sm, db, new Point(0,0) );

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
      return (new BufferedImage(cm, wr, false, null)).getSubimage
        ( 0, 0,
          endXs - startX + 1,
          endY - startY + 1 );
    }
    else
    {
      // the tile layout uses the unpadded width
      sm = getSampleModel(unpaddedEndX - startX + 1, endY - startY + 1);
      WritableRaster wr1 = Raster.createWritableRaster( sm, db, new Point(0,0) );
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
      return timg;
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


  /*
   * Turns GEORASTER STRUCT values read over JDBC into JGeoRasterAdapter instances. Each holds the
   * raster type, spatial extent, raster data table name, raster id and metadata XML text. The
   * loaders that take a Connection call checkXSchema before overwriteHandler, because checkXSchema
   * fills rdt_owner and rdt_name from the table name and then sets the owner found in
   * all_sdo_geor_sysdata, and the delete statement is built from those two fields. loadMetadata then
   * reads default RGB bands, and the private helpers reorder BIL or BSQ pixel bytes into BIP order.
   */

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
    JGeoRasterAdapter adapter;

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
                               rdt, rid, metaData, conn);

    // verify the owner and name of the raster data table
    adapter.checkXSchema(conn);

    // With overwrite false, existing raster blocks are left in place.
    if (overwrite)
    {
      // delete the existing raster blocks
      adapter.overwriteHandler(conn);
    }

    return adapter;
  }

  /**
   * Deserialize an array of GEORASTER STRUCTs to JGeoRasterAdapter.
   */
  public final JGeoRasterAdapter load(STRUCT[] georasters, Connection conn, boolean overwrite, boolean isRaw) throws SQLException, GeoRasterException, Exception {
    JGeoRasterAdapter adapter;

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

    adapter = new JGeoRasterAdapter(rasterType, spatialExtent,
			       rdt, rid, metaData, isRaw, conn);

    // verify the owner and name of the raster data table
    adapter.checkXSchema(conn);

    if (overwrite)
    {
      // delete the existing raster blocks
      adapter.overwriteHandler(conn);
    }

    return adapter;
  }

  /**
   * Deserialize a GEORASTER STRUCT to JGeoRasterAdapter.
   */
  public final JGeoRasterAdapter load(STRUCT georaster, Connection conn, boolean overwrite, boolean isRaw) throws SQLException, GeoRasterException, Exception {
    // Differs from load(STRUCT, Connection, boolean) only in passing isRaw on to the constructor.
    JGeoRasterAdapter adapter;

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
    adapter.checkXSchema(conn);

    if (overwrite)
    {
      // delete the existing raster blocks
      adapter.overwriteHandler(conn);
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
    rset.close();
    ostmt.close();

    // No matching registration row leaves both values null and raises -13442, with the raster id
    // shown in the message.
    if (tableName == null || columnName == null)
      throw new GeoRasterException("-13442;GeoRaster object not registered: rasterID = " + NUMBER.toString(rasterId.getBytes()) + ", rdt = " + rdt_name);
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
      rstmt = conn.prepareStatement("select unique owner from all_sdo_geor_sysdata where rdt_table_name = ?");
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
      // The CLOB text is only tested for null; the default red, green and blue come from metaObj,
      // an unset one becoming 0 as in the constructors.
      if (md != null) {
        defaultRed = (metaObj.getObjectInfo().getDefaultRed() == null)?(0):(metaObj.getObjectInfo().getDefaultRed().intValue());
        defaultGreen = (metaObj.getObjectInfo().getDefaultGreen() == null)?(0):(metaObj.getObjectInfo().getDefaultGreen().intValue());
        defaultBlue = (metaObj.getObjectInfo().getDefaultBlue() == null)?(0):(metaObj.getObjectInfo().getDefaultBlue().intValue());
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
  private byte[] mergeBlocks(ArrayList cache, int pyramidLevel)
      throws Exception {

    // Covers the whole raster: block row and column 0 through the last block index, which is the
    // total minus one and inclusive.
    return this.mergeBlocks(cache, 0, 0,
                            this.getTotalColumnBlocks() - 1,
                            this.getTotalRowBlocks() - 1, pyramidLevel);
  }

  /**
   * Perform BIL-to-BIP conversion.
   * @param bytesBIL a cropped BIL byte array
   * @param numBands number of bands
   * @param pyramidLevel pyramid level of the cropped raster data
   * @param columnWidth column width of the cropped raster data
   */
  private byte[] convertBILToBIP(byte[] bytesBIL, int numBands, int pyramidLevel,
                                 int columnWidth) {
    // With one band the layouts coincide, so the same array is returned without copying.
    if (getNumBands() == 1)
      return bytesBIL;

    // pixel width of the cropped raster data, in bytes (cells times bytes per cell)
    int pixelWidth = Math.min(columnWidth, getColumnBlockSizeA(pyramidLevel)) * (getCellDepth() / 8);

    // BIP block
    byte[] bytesBIP = new byte[bytesBIL.length];

    // bilpos walks the first band's samples in a line, in bytes; pos0 is where that band's line
    // ends and pos1 where the next group of band lines starts.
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
   * @param pyramidLevel pyramid level of the cropped raster data
   * @param pixelWidth pixel width of the cropped raster data
   * @param pixelHeight pixel height of the cropped raster data
   */
  private byte[] convertBSQToBIP(byte[] bytesBSQ, int numBands, int pyramidLevel,
                                 int pixelWidth, int pixelHeight) {

    // A single band is already in pixel order, so the input array itself is returned.
    if (getNumBands() == 1)
      return bytesBSQ;

    // pixel width/height of the cropped raster data; the width counts bytes (cells times bytes
    // per cell), so the plane size rdWidth*rdHeight is in bytes like bsqpos
    int rdWidth = pixelWidth * (getCellDepth() / 8);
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


  /*
   * Stores a JPEG or JP2 image stream as GeoRaster blocks, and rebuilds fetched blocks into one
   * pixel-interleaved byte buffer. storeFromStream reads size, band count and bit depth from the
   * reader's metadata tree and works out the block grid. It fills metaObj through setMetadataStream,
   * prepares the three statements, then hands each block to storeTileStream and finishes with store.
   * mergeBlocks goes the other way: it places each block's bytes into per-block row arrays and then
   * concatenates them row by row. In viewer mode it keeps only the default red, green and blue
   * bands.
   */

  /**
   * Merges the blocks in al, which covers the inclusive block window loCol..hiCol by loRow..hiRow,
   * into one byte array. Each block is first written into a rowCount by rowLength array stored in
   * rowBlocks. The second pass copies row k of every block in a block row before moving to row
   * k+1. Example: loCol=2, hiCol=3 gives sizeX=2 blocks across.
   */
  private byte[] mergeBlocks(ArrayList al, int loCol, int loRow, int hiCol, int hiRow, int pyramidLevel) throws SQLException, IOException, GeoRasterException {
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
    int blockSizeX = this.getRowBlockSize(pyramidLevel);
    int blockSizeAX = this.getRowBlockSizeA(pyramidLevel);
    int blockSizeY = this.getColumnBlockSize(pyramidLevel);
    int blockSizeAY = this.getColumnBlockSizeA(pyramidLevel);
    // extent and block counts of the pyramid level
    int levelRows = this.metaObj.getRasterInfo().getDimensionSize(0).intValue() >> pyramidLevel;
    int levelColumns = this.metaObj.getRasterInfo().getDimensionSize(1).intValue() >> pyramidLevel;
    int totColBlocks = (levelColumns + blockSizeAY - 1) / blockSizeAY;
    int totRowBlocks = (levelRows + blockSizeAX - 1) / blockSizeAX;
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
    // The output size is the product of window blocks, block extents, output bands and bytes per
    // cell.
    byte[] output = new byte[1 * sizeX * blockSizeAX * sizeY * sizeAY * newNumBands * multiplier];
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

      // In viewer mode a layer block holding none of the display bands is skipped entirely.
      if(dim != 0 || !this.viewer) {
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
            data = this.convertBSQToBIP(data, X, pyramidLevel, blockSizeY, blockSizeX);
          }
          break;
        case 2:
          data = this.convertBILToBIP(data, X, pyramidLevel, blockSizeY * sizeX);
          break;
        default:
          break;
        }

        // rowCount is the number of rows kept from this block; rowLength is the bytes per row,
        // that is bands times pixels times bytes per cell.
        int rowCount = blockSizeAX;
        int bandCount = intNumBands;
        int rowLength = bandCount * sizeAY * multiplier;
        int yID = bandCount * sizeAY;
        if(rC != 0) {
          // last block row is only partly filled
          rowCount = blockSizeAX - (blockSizeAX * totRowBlocks - levelRows);
          lastRows = rowCount;
        }

        if(cC != 0) {
          // last block column is only partly filled
          rowLength = bandCount * (sizeAY - (sizeAY * totColBlocks - levelColumns / colDiv)) * multiplier;
          yID = bandCount * (sizeAY - (sizeAY * totColBlocks - levelColumns / colDiv));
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
            pos = multiplier * blockPos + multiplier * pixel * bandCount + bS;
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
        block = null;
        data = null;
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
          row1 = null;
        }
      }

      ++curRow;
    }

    return output;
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
   * metaObj and gSA exist and adds quality and pyramid settings from compressType. The
   * compression type itself goes into the metadata for a tile only.
   */
  public void setMetadataStream(GeoRasterSRSAdapter gSA, Connection conn, ColorModel cm, SampleModel sm, long dimX, long dimY, long dimZ, long totalColBlocks, long blockDimX, long totalRowBlocks, long blockDimY, long totalBandBlocks, long bandBlockSize, int cellDepth, boolean isTile) throws GeoRasterException {

    // Only a tile keeps the compressed stream as its block; other blocks hold decoded cells.
    this.createFromStream(this.metaObj, cm, sm, dimX, dimY, dimZ, totalColBlocks, blockDimX, totalRowBlocks, blockDimY, totalBandBlocks, bandBlockSize, cellDepth, isTile ? this.compressType : "", isTile);

    if(this.metaObj != null && gSA != null) {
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

    for(int slot = 0; slot < bandOffsets.length; ++slot) {
      if(slot == 0) {
        bandOffsets[slot] = this.defaultRed - 1;
      } else if(slot == 1) {
        bandOffsets[slot] = this.defaultGreen - 1;
      } else if(slot == 2) {
        bandOffsets[slot] = this.defaultBlue - 1;
      }
    }

    PixelInterleavedSampleModel pix = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, sizeX, sizeY, numBands, numBands * sizeX, bandOffsets);

    DataBufferByte db = new DataBufferByte(bout, sizeX * sizeY * this.getNumBands());
    int numbits = 3;
    int[] bits = new int[numbits];

    for(numbits = 0; numbits < bits.length; ++numbits) {
      bits[numbits] = 8;
    }

    numBands = ColorSpace.CS_sRGB;
    if(numbits < 3) {
      numBands = ColorSpace.CS_GRAY;
    }

    ColorSpace cs = ColorSpace.getInstance(numBands);
    ComponentColorModel ccm = new ComponentColorModel(cs, bits, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
    WritableRaster cRaster = Raster.createWritableRaster(pix, db, new Point(0, 0));
    this.log.debug("created a buffered image");
    BufferedImage bi = new BufferedImage(ccm, cRaster, false, null);
  }

  /**
   * Returns width/spacing rounded up. Example: 10/4=2.5 gives 3; 8/4 gives 2; 1/1024 gives 1.
   */
  public int getNumTilesRB(double width, double spacing) {
    return (int) Math.ceil(width / spacing);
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
        Node metaTree = tree.getAsTree(tree.getMetadataFormatNames()[0]);
        numBands = this.walkXMLtree(metaTree, "numFrameComponents");
        cellDepth = this.walkXMLtree(metaTree, "samplePrecision");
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

        IIOMetadata tree = null;

        try {
          tree = im.getImageMetadata(0);
        } catch (NullPointerException npe) {
          throw new GeoRasterException("-13485; Error occurred while parsing JP2 image metadata.");
        }

        if(tree == null) {
          throw new GeoRasterException("-13485; Metadata could not be retrieved from JP2 image.");
        }

        Node metaTree = tree.getAsTree(tree.getMetadataFormatNames()[0]);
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
      // JP2 gives the bit depth minus one; the JPEG sample precision is the depth itself.
      if(input.compareTo("JP2") == 0) {
        ++cellDepthInt;
      }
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
      // only on this path, in the metadata object and in the XML the struct carries.
      if(is_tile) {
        this.storeTileStream(iis, null, tileXOffset, tileYOffset, 0L, blockDimX, blockDimY, bandBlockSize, 0L, 0L, 0L, result, this.rasterId, blockNumber, conn, is_tile, input);
        this.metaObj.getRasterInfo().setCompressionType(this.compressType);
        this.metadata = this.metaObj.getXMLString();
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

      // The statements are closed and cleared before store runs, so the init methods prepare them
      // again, on the current raster data table, for a later store.
      this.insertReturn.close();
      this.insertAEmptyRasterBlock.close();
      this.queryARasterBlockUpdate.close();
      this.insertReturn = null; this.insertAEmptyRasterBlock = null; this.queryARasterBlockUpdate = null;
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

      // Block statements still open after a failure are closed and cleared, as on success.
      closeBlockStatements();

    }
  }

  /*
   * Closes the block statements that are open and clears all three, so a later store prepares
   * them again.
   */
  private void closeBlockStatements() throws SQLException {
    if(this.insertReturn != null) this.insertReturn.close();
    if(this.insertAEmptyRasterBlock != null) this.insertAEmptyRasterBlock.close();
    if(this.queryARasterBlockUpdate != null) this.queryARasterBlockUpdate.close();
    this.insertReturn = null; this.insertAEmptyRasterBlock = null; this.queryARasterBlockUpdate = null;
  }


  /*
   * Writes a JAI image into a GeoRaster object in the database and builds the SDO_GEORASTER struct
   * that describes it. The four-argument store first sets the raster type and metadata, then may
   * generate a spatial extent, then prepares the block statements. It cuts the image into blocks and
   * hands each one to storeTile, which inserts an empty SDO_RASTER row, reads it back and lets a
   * JRasterAdapter write the pixels. The statements, connection, raster id, cached table and column
   * names and metadata object are shared fields, so rasterId and rdt_name must be set beforehand.
   * The two-argument store finally packs the collected fields into a struct.
   */

	/**
	 * Depth-first search for value: returns the node's value when its name matches, else the value
	 * of an attribute named value, else the first non-empty result among the children in document
	 * order. An empty string means not found, so a match whose value is empty is passed over.
	 */
	private String walkXMLtree(Node node, String value) {
		String nodeString = null;
		String thetext;
		
		// get the name of the node
		nodeString = node.getNodeName();
		thetext = node.getNodeValue();
		
		if (nodeString.compareTo(value) == 0) {
			return thetext;
		}
		
		// check for attributes
		if (node.hasAttributes()) {
			Node anode = node.getAttributes().getNamedItem(value);
			if (anode != null) {
				return anode.getNodeValue();
			}
		}
		
		// check for children
		NodeList nodeList = node.getChildNodes();
		for (int i=0; i < nodeList.getLength(); i++) {
			Node childNode = nodeList.item(i);
			
			String result = walkXMLtree(childNode, value);
			if (result.compareTo("") != 0) {
				return result;
			}
		}
		
		return "";
	}
	
	/**
	 * Visits every node below n depth-first, adding one tab to indent per level; the name and
	 * value reads change no state.
	 */
	private void printXMLtree(Node n, String indent, boolean printAttr){
		n.getNodeName();
		n.getNodeValue();
		
		// Handle any children.
		NodeList nl = n.getChildNodes();
		for (int i=0; i < nl.getLength(); i++) {
			Node child = nl.item(i);
			printXMLtree(child, indent+"\t", true);
		}
	}
	
	/**
	 * Stores every pixel of image as GeoRaster blocks and returns the describing struct, built fresh
	 * when metadataSTRUCT is null or through the template overload otherwise. Three layouts exist:
	 * one block for the whole image, the image's own tiles, or blocks of blockSizeX by blockSizeY
	 * (with blockSizeB bands), either retiled through JAI or read directly when blocks are larger
	 * than the image tiles.
	 */
	public STRUCT store(Connection connection, RenderedOp image, GeoRasterSRSAdapter geoSRSAdapter, STRUCT metadataSTRUCT) throws SQLException, GeoRasterException, Exception {

		int nXTiles = image.getNumXTiles();
		int nYTiles = image.getNumYTiles();
		int tileWidth = image.getTileWidth();
		int tileHeight = image.getTileHeight();
		int nbands;

		// a single band raster is of type 20001
		int tileRasterType = 20001;

		// if blockSizeB is > 1, or if the number of bands > 1, add 1000 to the
		// raster type number.
		if (image.getNumBands() > 1 || blockSizeB > 1) {
			// Example: a three-band image gives 20001 + 1000 = 21001; a one-band image with
			// blockSizeB of -1 or 1 stays 20001.
			tileRasterType += 1000;
		}

		// set the raster type
		setRasterType(tileRasterType);
		rasterType = tileRasterType;
		
		//set metadata
		setMetadata(image, geoSRSAdapter, connection);
		if (metaObj != null) {
			this.metadata = metaObj.getXMLString();
		}

		// regardless of whether we're doing a create or an update, want to
		// generate the spatial extent
		genSpatialExtent(connection, image.getHeight(), image.getWidth());

		int bandCount = 0;
		Raster tile = null;
		STRUCT gtypeStruct = null;

		// The block statements are closed in finally, whether the blocks are stored or not.
		try {
		// These must precede every storeTile call below, since each binds into insertReturn.
		initInsertReturn(connection);
		initInsertAEmptyRasterBlock(connection);
		initQueryARasterBlockUpdate(connection);

		if (!mustBlock) {
			// no blocking: the whole image is stored as a single tile
			Raster theRaster = image.getData();
			image.dispose();
			// Band, row and column are all 0, so the whole image becomes one block.
			storeTile(theRaster, theRaster.getMinX(), theRaster.getMinY(), theRaster.getWidth(), theRaster.getHeight(), 0, 0, 0, gtypeStruct, rasterId, 0, connection);
		} else {
		
			// Custom blocks need both X and Y sizes; if either is -1 the image's tiles become the
			// blocks and bandCount stays 0.
			if (blockSizeX == -1 || blockSizeY == -1) {
		
				/*
				 * No block size given: store the image's own tiles
				 */
				for (int x = 0; x < nXTiles; x++) {
					for (int y = 0; y < nYTiles; y++) {
						tile = image.getTile(x,y);
		
						// Block row is the tile row y and block column the tile column x; the
						// footprint comes from the tile's own bounds, so edge tiles can be
						// smaller.
						storeTile(tile, tile.getMinX(), tile.getMinY(), tile.getWidth(), tile.getHeight(), bandCount, y, x, gtypeStruct, rasterId, 0, connection);
					}
				}
			} else {
				/*
				 * A block size is given, so the image is stored in blocks of that size.
				 */
		        
		        if (blockSizeB == -1) {
		        	nbands = image.getNumBands();
		        } else {
		        	nbands = blockSizeB;
		        }
		        
		        // Retile through JAI when blocks fit inside an image tile or when the bands per
		        // block differ from the image's bands; otherwise blocks are cut straight out of
		        // the image below. Example: 256x256 tiles with 128x128 blocks retile; 512x512
		        // blocks holding all bands are read directly.
		        if ((blockSizeX <= image.getTileWidth() && blockSizeY <= image.getTileHeight()) || nbands != image.getNumBands()) {

		        	int band = 0;
		        	// Each pass writes one band block: band advances by nbands per pass (once per
		        	// matrix row, or all at once in the else branch), and bandCount counts passes
		        	// and becomes the block's band index.
		        	while (band < image.getNumBands()) {

		        		RenderedImage theImage = null;

		        		// The band combine needs a ComponentSampleModel for its band offsets;
		        		// other sample models keep every band in one block per pass.
		        		if (nbands != image.getNumBands() && (image.getSampleModel() instanceof ComponentSampleModel)) {
		        		
		        			ComponentSampleModel csm = (ComponentSampleModel) image.getSampleModel();

		        			int[] sourceBands = new int[image.getNumBands()];
		        			// position of each band in the source pixel
		        			int[] bandPositions = new int[image.getNumBands()];
		        			int[] bandOffsets = csm.getBandOffsets();

		        			for (int i=0; i<bandOffsets.length; i++) {
		        				// Inverts the offsets so bandPositions[o] holds the band stored at
		        				// offset o; offsets {2,1,0} give bandPositions {2,1,0}.
		        				bandPositions[bandOffsets[i]] = i;
		        			}
		        		
		        			// create the matrix, which will be used to extract
		        			// the listed bands into a new, blocked raster.
		        			double[][] bandMatrix = new double[nbands][image.getNumBands() + 1];

		        			//create a separate array that will hold the new band
		        			// index for each of the listed bands
		        			int[] targetBands = new int[nbands];
		        			int zCount = 0;

		        			// create the matrix
		        			for (int i=0; i< bandMatrix.length; i++) {
		        				int k;
		        				int matchingBank = 0;
		        			
		        				for (k=0; k< image.getNumBands(); k++) {
		        					// if we haven't reached the last band...
		        					if (band < image.getNumBands()) {
		        					
		        						// if the band we're at is one of the blocked bands
		        						if (k == bandPositions[band]) {
		        							targetBands[i] = band % nbands;
		        							bandMatrix[i][k] = 1.0;
		        							matchingBank = k;
		        						} else {
		        							bandMatrix[i][k] = 0.0;
		        						}
		        					} else {
		        						// if the band we're at is the one matching the
		        						//   last band
		        						if (k == matchingBank) {
		        							// matchingBank is reset to 0 for every row, so rows
		        							// past the last source band copy source band 0.
		        							bandMatrix[i][k] = 1.0;
		        						} else {
		        							bandMatrix[i][k] = 0.0;
		        						}
		        					}
		        				}
		        			
		        				// The constant column stays zero, so output samples are plain
		        				// copies of source samples.
		        				bandMatrix[i][k] = 0.0;
		        			
		        				if (band >= image.getNumBands()) {
		        					targetBands[i] = nbands - 1 - zCount;
		        					zCount++;
		        				}
		        			
		        				// Advancing band per row makes one pass consume nbands source
		        				// bands; with 4 bands and blockSizeB 3 the first pass takes bands
		        				// 0-2, the second takes band 3 and pads with band 0.
		        				band++;
		        			}
		        		
		        			// create the layout for the image
		        			ImageLayout temp = new ImageLayout();
		        		
		        			int pixelStride = ((ComponentSampleModel)image.getSampleModel()).getPixelStride();
		        			int scanlineStride = ((ComponentSampleModel)image.getSampleModel()).getScanlineStride();

		        			// if this is true, the band combine will create more
		        			//   bands than the source image has
		        			if (image.getNumBands() < nbands) {
		        				// More output than source bands needs pixel-interleaved strides
		        				// for the wider pixel; 3 bands over a 256-wide model give pixel
		        				// stride 3 and scanline stride 768.
		        				pixelStride = nbands;
		        				scanlineStride = pixelStride * image.getSampleModel().getWidth();
		        			}
		            	
		        			// create the new sample model
		        			ComponentSampleModel newSM = new ComponentSampleModel(image.getSampleModel().getDataType(),
		        					image.getSampleModel().getWidth(), image.getSampleModel().getHeight(), 
		        					pixelStride,
		        					scanlineStride,
		        					targetBands);
		        		
		        			// set the new sample model to the image layout
		        			temp.setSampleModel(newSM);
		        		
		        			// create the parameter block
		        			ParameterBlock pb = new ParameterBlock();
		        			pb.addSource(image);
		        			pb.add(bandMatrix);
		        		
		        			// set the image layout to the rendering hints
		        			RenderingHints renderHints = 
		        				new RenderingHints(JAI.KEY_IMAGE_LAYOUT, temp);
		        		
		        			// run it through the band combine
		        			theImage = JAI.create("bandcombine", pb, renderHints);

		        		} else {
		        			theImage = image;
		        			// The unchanged image holds every band, so this single pass covers
		        			// them all.
		        			band += nbands;
		        		}
		        	
		        		// retile the image to the block size
		        		ImageLayout sdotile = new ImageLayout();
		        		// Format with an ImageLayout hint keeps the data type and sample model but
		        		// retiles to the block size, so each tile of retiled is one block.
		        		sdotile.setTileWidth(blockSizeX).setTileHeight(blockSizeY);
		        		sdotile.setSampleModel(theImage.getSampleModel());
					
		        		// create the rendering hints
		        		RenderingHints hint = new RenderingHints(JAI.KEY_IMAGE_LAYOUT, sdotile);

		        		ParameterBlock pb = new ParameterBlock();
		        		pb.addSource(theImage);
		        		pb.add(theImage.getSampleModel().getDataType());

		        		PlanarImage retiled = (PlanarImage) JAI.create("Format", pb, hint);

		        		for (int x = 0; x < retiled.getNumXTiles(); x++) {
		        			for (int rb = 0; rb < retiled.getNumYTiles(); rb++) {
		        				tile = retiled.getTile(x,rb);
		        				// Width and height passed are the block size, not the tile's, so
		        				// every block footprint spans a full block even at the image edge.
		        				storeTile(tile, tile.getMinX(), tile.getMinY(), 
		        						blockSizeX, blockSizeY, bandCount, rb, x, 
		        						gtypeStruct, rasterId, 0, connection);
		        			}
		        		}
		        		
		        		// Releases the retiled image before the next band pass.
		        		retiled.dispose();
		        		bandCount++;
		        	}
		        } else {
	        		
		        	/* The block size is larger than the image tiles:
		        	 * read each block straight from the image.
		        	 */
		        	int rWidth = image.getWidth();
		        	int rHeight = image.getHeight();
		        	int numRB, numCB;
				
		        	// getNumTilesRB gives the block counts along the width (numRB, walked as
		        	// columns x) and the height (numCB, walked as rows y).
		        	numRB = getNumTilesRB(rWidth, blockSizeX);
		        	numCB = getNumTilesRB(rHeight, blockSizeY);

		        	for (int x = 0; x < numRB; x++) {
		        		for (int y = 0; y < numCB; y++) {
		        			// Copies the block's rectangle out of the image; block x=1, y=2 with
		        			// 512 blocks reads from (512, 1024). bandCount stays 0, so all bands
		        			// go into band block 0.
		        			tile = image.getData(new Rectangle(x * blockSizeX, y * blockSizeY, blockSizeX, blockSizeY));
		        			storeTile(tile, tile.getMinX(), tile.getMinY(), 
		        					blockSizeX, blockSizeY, bandCount, y, x,
		        					gtypeStruct, rasterId, 0, connection);
		        		}
		        	}
		        }
			}
		}
		
		} finally {
		// close all the local objects; cleared so a later store prepares them again.
		closeBlockStatements();
		}
		

		image.dispose();

		// The struct is built after all blocks so it carries the final metadata and extent; with a
		// template the result is a new struct and thegeor keeps its earlier value.
		if (metadataSTRUCT == null) {
			return store(connection);
		} else {
			return store(connection, metadataSTRUCT);
		}

	}
	
	/**
	 * Same as the four-argument store without a template, so the new struct is also kept in
	 * thegeor.
	 */
	public STRUCT store(Connection connection, RenderedOp ro, GeoRasterSRSAdapter srsadapter) throws SQLException, GeoRasterException, Exception {
		return store(connection, ro, srsadapter, null);
	}
	
	/**
	 * Returns false only when the GeoRaster column has an R-tree index and the first srid
	 * registered for it in all_sdo_geom_metadata differs from this.srid; no index or no registered
	 * srid gives true. An unregistered raster raises -13442, which passes through unchanged
	 * because only SQLException is mapped to -13464.
	 */
	private boolean isIndexSRID(Connection conn) throws GeoRasterException, SQLException {
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		PreparedStatement getGeoIndexParamsStmt = null;
		ResultSet rs_gigp = null;
		PreparedStatement getGeoSRIDStmt = null;
		ResultSet rs_gsrid = null;
		boolean ret = true; 
		
		try {
			if (gTableName == null || gColName == null) {
				ps = conn.prepareStatement("select table_name, column_name from all_sdo_geor_sysdata where raster_id = ? and rdt_table_name = ?");
				((OraclePreparedStatement)ps).setNUMBER(1, rasterId);
				ps.setString(2, rdt_name);
				rs = ps.executeQuery();
				if (rs.next()) {
					gTableName = rs.getString(1);
					gColName = rs.getString(2);
				}
				
				if (gTableName == null || gColName == null) {
					throw new GeoRasterException("-13442;GeoRaster object not registered: rasterID = " + NUMBER.toString(rasterId.getBytes()) + ", rdt = " + rdt_name);
				}
				rs.close();
				ps.close();
			}
			
			// get a list of the index types
			getGeoIndexParamsStmt = conn.prepareStatement("select sdo_index_type from all_sdo_index_info where table_owner = ? and table_name = ? and column_name = ?");
			getGeoIndexParamsStmt.setString(1, rdt_owner);
			getGeoIndexParamsStmt.setString(2, gTableName);
			getGeoIndexParamsStmt.setString(3, gColName);
			rs_gigp = getGeoIndexParamsStmt.executeQuery();
			
			// check whether any of the indexes is of type RTREE.
			boolean found_rtree = false;
			while (rs_gigp.next()) {
				String tstr = rs_gigp.getString(1);
				// The index type is upper-cased and trimmed before comparing, so " rtree " also
				// counts.
				if (tstr.toUpperCase().trim().compareTo("RTREE") == 0) {
					found_rtree = true;
					break;
				}
			}
			rs_gigp.close();
			getGeoIndexParamsStmt.close();
			
			if (found_rtree) {
				// if there is an rtree index, the spatial extent must use the
				// srid registered for the table.column
				getGeoSRIDStmt = conn.prepareStatement("select unique srid from all_sdo_geom_metadata where owner = ? and table_name = ? and column_name = ?");
				getGeoSRIDStmt.setString(1, rdt_owner);
				getGeoSRIDStmt.setString(2, gTableName);
				getGeoSRIDStmt.setString(3, gColName);
				rs_gsrid = getGeoSRIDStmt.executeQuery();
				
				int count = 0;
				// Only the first returned row is compared.
				if (rs_gsrid.next() && rs_gsrid.getInt(1) != this.srid) {
					ret = false;
				}
				
				rs_gsrid.close();
				getGeoSRIDStmt.close();
	        }
		} catch (SQLException sqle) {
			throw new GeoRasterException("-13464;An error occurred while generating spatial extent for the input data.");
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
			if (rs_gsrid != null) {
				rs_gsrid.close();
			}
			if (getGeoSRIDStmt != null) {
				getGeoSRIDStmt.close();
			}
			if (rs_gigp != null) {
				rs_gigp.close();
			}
			if (getGeoIndexParamsStmt != null) {
				getGeoIndexParamsStmt.close();
			}
		}
		
		return ret;
	}
	
    /**
     * Must be set before store or setValsWFOnly for genSpatialExtent to do anything.
     */
    public void setSpExtFlag(boolean b) {
    	spextFlag = b;
    }
    
	/**
	 * Asks the database function sdo_geor.generateSpatialExtent for the footprint of georaster and
	 * loads it as a JGeometry, returning null if no row comes back. It first checks that the
	 * raster is registered, raising -13442 if not; SQL errors become -13464.
	 */
	private JGeometry generateSpatialExtent(STRUCT georaster, Connection conn) throws SQLException, GeoRasterException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		JGeometry geom = null;
		
		try {
			if (genSpExtPS == null) {
				if (gTableName == null || gColName == null) {
					ps = conn.prepareStatement("select table_name, column_name from all_sdo_geor_sysdata where raster_id = ? and rdt_table_name = ?");
					((OraclePreparedStatement)ps).setNUMBER(1, rasterId);
					ps.setString(2, rdt_name);
					rs = ps.executeQuery();
					if (rs.next()) {
						gTableName = rs.getString(1);
						gColName = rs.getString(2);
					}
					
					if (gTableName == null || gColName == null) {
						throw new GeoRasterException("-13442;GeoRaster object not registered: rasterID = " + NUMBER.toString(rasterId.getBytes()) + ", rdt = " + this.rdt_name);
					}
				}
				
				genSpExtPS = conn.prepareStatement("select sdo_geor.generateSpatialExtent(?) from dual");
			}
			
			genSpExtPS.setObject(1, georaster, OracleTypes.STRUCT);
			rs2 = genSpExtPS.executeQuery();
			
			if (rs2.next()) {
				geom = JGeometry.load((STRUCT)rs2.getObject(1));
			}
		} catch (SQLException sqle) {
			throw new GeoRasterException("-13464;An error occurred while generating spatial extent for the input data.");
		} finally {
			if (rs != null) {
				rs.close();
			}
			if (ps != null) {
				ps.close();
			}
			if (rs2 != null) {
				rs2.close();
			}
			if (genSpExtPS != null) {
				genSpExtPS.close();
				// a closed statement can't be reused, so prepare it again next time
				genSpExtPS = null;
			}
		}

		return geom;
	}
	
    public void setServerSide(boolean serverSide) {
    	this.serverside = serverSide;
    }
    
    /**
     * Prepares fields for an import whose raster type comes from existing metadata: reads the type
     * and dimension sizes from the current metaObj, then replaces metaObj and the XML with
     * m_jgeor's metadata. metaObj and m_jgeor must both be set beforehand.
     */
    public void setValsWFOnly(Connection connection) throws IOException, SQLException, GeoRasterException {
    	// a wf-only import is being done, so the raster type is taken from the metadata
    	wfonly = true;
    	// Dimensions are read before metaObj is replaced; dimension 0 is passed as height and
    	// dimension 1 as width.
    	Long dim1 = metaObj.getRasterInfo().getDimensionSize(1);
    	Long dim0 = metaObj.getRasterInfo().getDimensionSize(0);

    	this.rasterType = metaObj.getObjectInfo().getRasterType();
    	
    	// regenerate the metadata
    	metaObj = m_jgeor.getMetadataObject();
    	this.metadata = metaObj.getXMLString();

    	// genSpatialExtent is called after the metadata is set.
    	if (dim1 != null && dim0 != null) {
    		// No extent is generated when either dimension size is unknown.
    		genSpatialExtent(connection, 
        		dim0.intValue(),
        		dim1.intValue());
    	}
    }

	/**
	 * Any failure other than a GeoRasterException surfaces as -13464, including a null m_jgeor.
	 */
	protected void genSpatialExtent(Connection conn, int rheight, int rwidth) throws SQLException, IOException, GeoRasterException {
		/*
		 * The spatial extent is only generated when the flag is set,
		 * any rtree index on the GeoRaster column uses the same srid
		 * and the srid is positive.
		 */
		try {
			// spextFlag is tested first, so no query runs when it is off; isIndexSRID still
			// queries before srid is checked.
			if (spextFlag && isIndexSRID(conn) && srid > 0) {
				// store(conn) packs the current fields into a struct, replacing thegeor, so the
				// database can compute its extent.
				spatialExtent = generateSpatialExtent(store(conn), conn);
				
				// the metadata object built for this store stays: the stored row keeps its old
				// metadata until the caller saves the returned struct
				this.setSpatialExtent(spatialExtent);
				
				// reset the metadata xml string
				this.metadata = metaObj.getXMLString();
			}
		} catch (Exception e) {
			if (e instanceof GeoRasterException) {
				throw (GeoRasterException) e;
			} else {
				throw new GeoRasterException("-13464;An error occurred while generating spatial extent for the input data.");
			}
		}
	}
	
    protected Connection getConnection() {
    	return conn;
    }
    
    /**
     * Like storeTile, but streams block pixels from iis: interleaved data is copied without
     * decompression, otherwise the reader decodes the region given by the offsets, sizes, band
     * count and decompression_type. The footprint corners are built from y_start, x_start, height
     * and width; y_start 0, x_start 256, height 256, width 512 give (0, 256, 255, 767).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
	public void storeTileStream(ImageInputStream iis, ImageReader ir, long x_start, long y_start, long start_offset, long width, long height, long numBands, long band_number, long block_y, long block_x, STRUCT gtypeStruct, NUMBER rId, int level, Connection conn, boolean interleaved, String decompression_type) throws Exception {
        
		this.conn = conn;
		
		STRUCT sdo_raster;
		JRasterAdapter block = null;
		
		// first, get the geometry object
		STRUCT tgeometry = JGeometry.store(new JGeometry(y_start, x_start, y_start + height - 1, x_start + width - 1, 0), conn);
		
        // get the struct type and create sdo_raster object
        StructDescriptor smd = StructDescriptor.createDescriptor("MDSYS.SDO_RASTER", conn);
        
        Object[] oobjs = new Object[7];
        new STRUCT(smd, conn, oobjs);
        
        // add an empty tile to the raster
        ((OracleCallableStatement)insertReturn).setNUMBER(1, rId);
        insertReturn.setInt(2, level);
        // The long arguments are narrowed to int for binding.
        insertReturn.setInt(3, (int)band_number);
        insertReturn.setInt(4, (int)block_y);
        insertReturn.setInt(5, (int)block_x);
        insertReturn.setObject(6, tgeometry);
        insertReturn.registerOutParameter(7, OracleTypes.STRUCT, "MDSYS.SDO_RASTER");
        
        // and select it back for updating
        ((OracleCallableStatement)insertReturn).setNUMBER(8, rId);
        insertReturn.setInt(9, level);
        insertReturn.setInt(10, (int)band_number);
        insertReturn.setInt(11, (int)block_y);
        insertReturn.setInt(12, (int)block_x);

        insertReturn.execute();
        try {
	        
	        sdo_raster = (STRUCT)insertReturn.getObject(7);
	        block = new JRasterAdapter();
	        // loadStruct's return value is kept, replacing the fresh adapter.
	        block = block.loadStruct(sdo_raster);

           if (interleaved) {
        	    block.storeRasterDataNoDecomp(iis);
        	} else {
				block.setJGeoRasterAdapter(this);
				
				// store the image data into the raster object
				block.storeRasterDataStream(iis, ir, x_start, y_start, start_offset, width, height, numBands, level, decompression_type, conn);        		
        	}
        } finally {
        	// Detaches this adapter even on failure; if block was never assigned, the
        	// NullPointerException is caught and logged.
        	try {
        		block.setJGeoRasterAdapter(null);
        	} catch (Exception ee) {
        		log.warn(ee);
        	}
        }
	}

    /**
     * Writes one raster as a block: inserts an empty SDO_RASTER row at (rId, level, bandNumber,
     * blockY, blockX), reads it back and has a JRasterAdapter store the tile's pixels. The
     * footprint puts rows first: x=256, y=0, width=height=256 gives rows 0-255 and columns
     * 256-511.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
	public void storeTile(Raster tile, int x, int y, int width, int height, int bandNumber, int blockY, int blockX, STRUCT gtypeStruct, NUMBER rId, int level, Connection conn) throws Exception {
        
		this.conn = conn;
		
		STRUCT sdo_raster;
		JRasterAdapter block = null;
		
		// first, get the geometry object
		STRUCT tgeometry = JGeometry.store(new JGeometry(y, x, y + height - 1, x + width - 1, 0), conn);
		
        // get the struct type and create sdo_raster object
        StructDescriptor smd = StructDescriptor.createDescriptor("MDSYS.SDO_RASTER", conn);
        
        Object[] oobjs = new Object[7];
        new STRUCT(smd, conn, oobjs);
        
        // add an empty tile to the raster
        ((OracleCallableStatement)insertReturn).setNUMBER(1, rId);
        insertReturn.setInt(2, level);
        insertReturn.setInt(3, bandNumber);
        insertReturn.setInt(4, blockY);
        insertReturn.setInt(5, blockX);
        insertReturn.setObject(6, tgeometry);
        insertReturn.registerOutParameter(7, OracleTypes.STRUCT, "MDSYS.SDO_RASTER");
        
        // and select it back for updating
        ((OracleCallableStatement)insertReturn).setNUMBER(8, rId);
        insertReturn.setInt(9, level);
        insertReturn.setInt(10, bandNumber);
        insertReturn.setInt(11, blockY);
        insertReturn.setInt(12, blockX);

        insertReturn.execute();
        try {
	        
	        sdo_raster = (STRUCT)insertReturn.getObject(7);
	        block = new JRasterAdapter();
	        block = block.loadStruct(sdo_raster);
	
		// store the image data into the raster object
		block.setRasterBlock(tile);
				
		// The adapter is attached only during storeRasterData and detached in finally.
		block.setJGeoRasterAdapter(this);
		
		block.storeRasterData();
        } finally {
        	try {
        		block.setJGeoRasterAdapter(null);
        	} catch (Exception e) {
        		log.warn(e);
        	}
        }
	}

	/**
	 * Packs rasterType, the spatial extent (null when none), the raster data table name, rasterId
	 * and the metadata XML, in that order, into a new SDO_GEORASTER struct. Only whether template
	 * is null matters: null stores the result in thegeor, otherwise thegeor is left alone; none of
	 * template's values are read.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public STRUCT store(Connection conn, STRUCT template) throws SQLException {
		STRUCT newSTRUCT;
		
		// use this code for a store of a JGeoRasterAdapter to the database
		if (georDesc == null) {
			createDBDescriptors(conn);
		}
		if (georDesc == null) {
			throw new SQLException("sdo_georaster descriptor could not be created.");
		}
		
		NUMBER georRT = new NUMBER(this.rasterType);
		
		STRUCT mbr = null;
		if (spatialExtent != null) {
			mbr = JGeometry.store(this.spatialExtent, conn);
		}
		
		// -1 selects the default character set
		CharacterSet csData = CharacterSet.make(-1);
		CHAR dataDR = new CHAR(this.rasterDataTable, csData);
		NUMBER geoRID = this.rasterId;
		// metadata must already hold XML, set by the four-argument store or setValsWFOnly.
		XMLType md = XMLType.createXML(conn, metadata);

		/*
		 * without a given struct the new one is kept in thegeor,
		 * otherwise a new struct with the same data is returned.
		 */
		if (template == null) {
			Object[] gobjs = new Object[5];
			gobjs[0] = georRT;
			gobjs[1] = mbr;
			gobjs[2] = dataDR;
			gobjs[3] = geoRID;
			gobjs[4] = md;
			
			this.thegeor = new STRUCT(georDesc, conn, gobjs);
			newSTRUCT = this.thegeor;
		} else {
			Object[] sgobjs = new Object[5];
			sgobjs[0] = georRT;
			sgobjs[1] = mbr;
			sgobjs[2] = dataDR;
			sgobjs[3] = geoRID;
			sgobjs[4] = md;
			
			newSTRUCT = new STRUCT(georDesc, conn, sgobjs);
		}
		
		return newSTRUCT;
	}
	
	/**
	 * Builds a new struct and keeps it in thegeor.
	 */
	@SuppressWarnings("rawtypes")
	public STRUCT store(Connection conn) throws SQLException {
		return store(conn, null);
	}
    
	/**
	 * Resolves the SDO_GEORASTER type once per adapter; later store calls reuse georDesc.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private final void createDBDescriptors(Connection conn) throws SQLException {
		georDesc = StructDescriptor.createDescriptor("MDSYS.SDO_GEORASTER", conn);
	}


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

  //~ Methods ----------------------------------------------------------------

  /**
   * Gets the java colormap.
   *
   * @param                georColormap the GeoRaster colormap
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

      // A missing alpha means fully opaque, 0xFF; a given alpha is already on the 0 to 255 scale.
      int a = (entries[k].getAlpha() == null) ? 0xFF :
                                                (int) entries[k].getAlpha().doubleValue();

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
        // The next colour is this entry's, held from its cell value up to the next entry's.
        k        = i;

        r = entries[k].getRed();
        g = entries[k].getGreen();
        b = entries[k].getBlue();
        a = (entries[k].getAlpha() == null) ? 0xFF :
                                              (int) entries[k].getAlpha().doubleValue();
      }

      // Slots from the last cell value to the end of the domain all take the last colour, so cells
      // above the highest mapped value still get a colour.
      for (int j = mapIndex; j < red.length; j++)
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
   * @param                georGrayscale the GeoRaster grayscale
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
        // As in getJavaColormap, the next gray is this entry's.
        k        = i;

        g = entries[k].getGray();
      }

      // Cells above the last mapped value repeat its gray level up to the end of the domain.
      for (int j = mapIndex; j < gray.length; j++)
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
    // into a GeorColormap in order to keep it in the GeoRaster.
    //
    GeorColormap georColormap = new GeorColormap();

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
      georColormap.setColormapEntries(index, nRed, nGreen, nBlue, oAlpha);

      //
      // Initialize raster info.
      //
      metadata.getLayerInfo().getSubLayers().removeAllElements();

      if (georColormap != null)
      {
        // The sublayers were emptied just above, so the layer info ends up with exactly one
        // sublayer, number 1 at ordinate 0 with id subLayer1, carrying the new colormap.
        SubLayerInfo sub = metadata.getLayerInfo().initSubLayer();
        sub.setLayerNumber(new Integer(1));
        sub.setLayerDimensionOrdinate(new Integer(0));
        sub.setLayerID("subLayer1");
        sub.setColormap(georColormap);
      }
    }

    //
    // get the upper left corner
    //
    u_coord += "ultCoord=(" + renderImage.getMinY() + "," + renderImage.getMinX() + "," + 0 + ") ";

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
   * @param                i_col_block_num the col block num
   * @param                i_blocksize_x the blocksize x
   * @param                i_row_block_num the row block num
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
                                  long           i_col_block_num,
                                  long           i_blocksize_x,
                                  long           i_row_block_num,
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
    // into a GeorColormap in order to keep it in the GeoRaster.
    //
    GeorColormap georColormap = new GeorColormap();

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


      georColormap.setColormapEntries(index, nRed, nGreen, nBlue, oAlpha);

      //
      // Initialize raster info.
      //
      i_metadata.getLayerInfo().getSubLayers().removeAllElements();

      if (georColormap != null)
      {
        SubLayerInfo sub = i_metadata.getLayerInfo().initSubLayer();
        sub.setLayerNumber(new Integer(1));
        sub.setLayerDimensionOrdinate(new Integer(0));
        sub.setLayerID("subLayer1");
        sub.setColormap(georColormap);
      }
    }

    //
    // get the upper left corner
    //
    u_coord += "ultCoord=(" + 0 + "," + 0 + "," + 0 + ") ";

    // the compression of the blocks as given, NONE when none is given
    u_coord += "compression=" + i_compress_type + " ";
    // Unlike create, the origin is fixed at 0,0,0 and the block size is always written, whether or
    // not blocking is declared.
    u_coord += "blocksize=(" + (int) i_blocksize_y + "," +
    (int) i_blocksize_x + "," + i_blocksize_z  + ") ";

    // Blocking is declared only when some dimension is split into more than one block: 1 row
    // block, 2 column blocks and 1 band block turn it on, while 1, 1, 1 leave it off.
    if (i_row_block_num > 1 || i_col_block_num > 1 || i_band_block_num > 1)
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
    if (i_band_num >= 3)
    {
      if (sampleModel == null)
      {
        i_metadata.getObjectInfo().setDefaultRed(new Long(1) );
        i_metadata.getObjectInfo().setDefaultGreen(new Long(2) );
        i_metadata.getObjectInfo().setDefaultBlue(new Long(3) );
      }
      else
      {
        // When the compression type being stored (i_compress_type) is JPEG-F and rgbFlag is set,
        // the block is the JPEG stream itself, decoded in RGB order, so red and blue swap: offsets
        // {0,1,2} give red band 3, green band 2 and blue band 1.
        ComponentSampleModel csm        = (ComponentSampleModel) sampleModel;
        int[]                bandOffset = csm.getBandOffsets();
        //
        // When rgbFlag = true: JAVA byte array to JPEG, raster generated from
        // JPEG stream. this is a specila flag to hold this case.
        //
        if (rgbFlag && i_compress_type.equalsIgnoreCase("JPEG-F"))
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
    if (i_band_num > 1)
      this.rasterType = 21001;
    else
      this.rasterType = 20001;

    // As in create, init comes last and receives 21001 for more than one band and 20001 otherwise,
    // the same value kept in rasterType.
    i_metadata.init(rasterType, dim+celldepth+u_coord+interleaving);

    return true;
  }
}
