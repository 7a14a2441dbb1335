/*
 * Converts between GeoTIFF georeferencing and the spatial reference kept by a GeoRasterSRSAdapter,
 * reaching the GeoTIFF and XTIFF libraries through reflection. On reading, parseGeotiff builds a
 * GeoTIFF directory from the input stream, findGeotiffSRID turns its geo keys into arguments of
 * mdsys.sdo_cs.find_srid to obtain an SRID, and gtfCoordTrans2jgrSRS reduces its matrix, pixel
 * scale or tiepoints to six affine values for the adapter. On writing, calcGeotiffMetadata puts a
 * matrix built from the adapter into a directory, and deriveGeoKeys adds geo keys fetched from the
 * database for the adapter's SRID. A constructor must load the plugin classes before any of this
 * runs.
 */
package oracle.spatial.georaster.geotiff;

import com.sun.media.jai.codec.SeekableStream;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.jdbc.OracleCallableStatement;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.rasterio.GeoRasterGeoTIFFInterface;
import oracle.spatial.georaster.rasterio.GeoRasterSRSAdapter;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.BLOB;
import oracle.sql.Datum;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/**
 * Implements the writeGeotiff and parseGeotiff operations of GeoRasterGeoTIFFInterface. inStream,
 * conn and jgrsrs are inherited fields that the three-argument constructor fills in and that
 * parsing, SRID lookup and key derivation all read.
 */
public class GeorGtfParser extends GeoRasterGeoTIFFInterface {
  /**
   * Fully qualified names handed to Class.forName. They are public, static and not final, so a
   * value assigned before a constructor or initPluginClasses runs decides which classes get
   * loaded.
   */
  public static String GEOTIFF_FACTORY = "org.geotiff.image.jai.GeoTIFFFactory";
  public static String GEOTIFF_DIRECTORY= "org.geotiff.image.jai.GeoTIFFDirectory";
  public static String XTIFF_DIRECTORY= "org.libtiff.jai.codec.XTIFFDirectory";
  public static String XTIFF_FIELD= "org.libtiff.jai.codec.XTIFFField";

  /**
   * Class that findGeotiffSRID queries through its getKeyRegistry and getKeyMap methods and its
   * GEOKEY field.
   */
  public static String KEY_REGISTRY= "org.geotiff.image.KeyRegistry";

  /**
   * Class objects shared by every reflective call. gtfdir_class supplies the directory methods
   * (setTransformationMatrix, addGeoKey, getTiepoints, getGeoKeys and others). xtffld_class
   * supplies the field type constants and value getters, xtfdir_class the directory count, and
   * gtffact_class the directory factory.
   */
  private Class gtfdir_class;
  private Class xtffld_class;
  private Class kr_class;
  private Class xtfdir_class;
  private Class gtffact_class;
  /**
   * Database version string filled by checkDBVersion and quoted in the error that findGeotiffSRID
   * raises when that version is too low.
   */
  private String sdoVersion;


  /**
   * Class Constructor.
   * @param inStream the input source for which geotiff metadata will be created.
   * @param conn the Oracle database connection used.
   * @param jgrsrs the routines used to resolve layer srs and model coordinate info.
   */
  public GeorGtfParser (SeekableStream inStream, Connection conn, GeoRasterSRSAdapter jgrsrs) throws GeoRasterException
  {
    this.inStream = inStream;
    this.conn = conn;
    this.jgrsrs = jgrsrs;

    // Loading here makes a missing library surface at construction as GeoRasterException -13498
    // instead of at the first reflective call. The ClassNotFoundException is replaced, not
    // wrapped.
    try {
      gtfdir_class = Class.forName (GEOTIFF_DIRECTORY);
      xtffld_class = Class.forName (XTIFF_FIELD);
      kr_class = Class.forName (KEY_REGISTRY);
      xtfdir_class = Class.forName (XTIFF_DIRECTORY);
      gtffact_class = Class.forName (GEOTIFF_FACTORY);
    } catch (ClassNotFoundException e) {
      throw new GeoRasterException("-13498; GeoTIFF and/or XTIFF libraries not found or invalid.");
    }
  }

  /**
   * Getters for the class objects loaded at construction, letting other code build or inspect
   * plugin objects without resolving the names again.
   */
  public Class getGtfDirClass()
  {
    return (gtfdir_class);
  }

  public Class getXtfDirClass()
  {
    return (xtfdir_class);
  }

  public Class getGtfFactoryClass()
  {
    return (gtffact_class);
  }

  /**
   * Repeats the constructor's class loading, so it can refresh the five class fields after the
   * static name fields change. Any name that fails to resolve raises -13498.
   */
  public void initPluginClasses() throws GeoRasterException
  {
    try {
        gtfdir_class = Class.forName (GEOTIFF_DIRECTORY);
        xtffld_class = Class.forName (XTIFF_FIELD);
        kr_class = Class.forName (KEY_REGISTRY);
        xtfdir_class = Class.forName (XTIFF_DIRECTORY);
        gtffact_class = Class.forName (GEOTIFF_FACTORY);    
    } catch (ClassNotFoundException e1) {
       throw new GeoRasterException("-13498; GeoTIFF and/or XTIFF libraries not found or invalid.");
    }
  }

  /**
   * Loads the plugin classes only; this constructor assigns none of the stream, connection or
   * adapter fields.
   */
  public GeorGtfParser() throws GeoRasterException
  {
    initPluginClasses();
  }

  /**
   * All the work is done by the GeoTIFFWriter constructor, which receives the image, the output
   * BLOB, this parser, the raster type and the depth. The writer object is dropped once it
   * returns.
   */
  @Override
  public void writeGeotiff(RenderedImage image, BLOB blobOUT, int rasterType, int depth) 
	  throws IOException, SQLException, GeoRasterException, Exception {
    GeoTIFFWriter writer;
    writer = null;

    writer = new GeoTIFFWriter(image, blobOUT, this, rasterType, depth);
    writer = null;
  }

  /**
   * Same as the BLOB variant, but the GeoTIFFWriter targets the named file.
   */
  @Override
  public void writeGeotiff(RenderedImage image, String tiffFileName, int rasterType, int depth) 
	  throws IOException, SQLException, GeoRasterException, Exception {
    GeoTIFFWriter writer;
    writer = null;

    writer = new GeoTIFFWriter(image, tiffFileName, this, rasterType, depth);
    writer = null;
  }

  /**
   * Fills gtfObj, which must be an instance of the GeoTIFF directory class, first with a model
   * transformation matrix from calcOutputMatrix and then with geo keys from deriveGeoKeys, and
   * returns the same object. Reflection access and invocation failures become -13498, and the
   * callable statement is closed in every case.
   */
  public Object calcGeotiffMetadata(int width, int height, Object gtfObj) 
	  throws SQLException, GeoRasterException, Exception
  {
    Object inputobj=null;
    Object[] input=null;
    Method theMethod=null; // get method from plugin classes...

    try {
      // Looked up by the exact parameter type double[], so the matrix must be passed as a
      // primitive double array.
      theMethod = gtfdir_class.getMethod ("setTransformationMatrix",
		double[].class);
    } catch (NoSuchMethodException e) {
      throw new GeoRasterException("-13498; GeoTIFF and/or XTIFF libraries not found or invalid.");
    }
    // convert double[] to an object, then create input for method call
    double transMat[] = calcOutputMatrix(width, height);
    // Array.newInstance yields a plain double[] of the same length, filled element by element. The
    // enclosing Object[] is the argument list for invoke, holding that array as its one argument.
    inputobj = Array.newInstance (double.class, transMat.length);
    for (int i=0; i<transMat.length; i++) {
      Array.setDouble(inputobj, i, transMat[i]);
    }
    input = new Object[]  {inputobj};

    CallableStatement cstmt;
    cstmt = null;
    try {
      // The matrix is set before deriveGeoKeys runs. A failure thrown inside either plugin call
      // arrives as InvocationTargetException and is rethrown as -13498.
      theMethod.invoke (gtfObj, input);  // calling plugin methods to populate plugin class
      cstmt = conn.prepareCall ("");
      deriveGeoKeys(gtfObj, (OracleCallableStatement) cstmt);
    } catch (IllegalAccessException e) {
      throw new GeoRasterException("-13498; GeoTIFF and/or XTIFF libraries not found or invalid.");
    } catch (InvocationTargetException e) {
      throw new GeoRasterException("-13498; GeoTIFF and/or XTIFF libraries not found or invalid.");
    } finally {
      if (cstmt != null) { cstmt.close(); };
    }

    return gtfObj;
  }

  /**
   * Builds the 16-value row-major 4x4 ModelTransformation matrix from six values returned by
   * jgrsrs.calcSRS. Indices 0, 2 and 4 fill the X row (column factor, row factor, offset) and
   * indices 1, 3 and 5 fill the Y row; the Z row stays zero and the last row is 0 0 0 1. For
   * example, {30, 0, 0, -30, 500000, 4000000} gives X = 30*col + 500000 and Y = -30*row + 4000000.
   */
  private double[] calcOutputMatrix(int imgWidth, int imgHeight) 
	  throws GeoRasterException, Exception
  {
    double[] corners;
    double[] trnsMat = new double[16];

    // Calc model coordinates of full image.
    corners = jgrsrs.calcSRS (imgWidth, imgHeight);

    trnsMat[0] = corners[0];
    trnsMat[1] = corners[2];
    trnsMat[2] = 0;
    trnsMat[3] = corners[4];
    trnsMat[4] = corners[1];
    trnsMat[5] = corners[3];
    trnsMat[6] = 0;
    trnsMat[7] = corners[5];
    // The third row is all zero, so no model Z is derived from raster coordinates; the returned
    // array must hold at least six values.
    trnsMat[8] = 0;
    trnsMat[9] = 0;
    trnsMat[10] = 0;
    trnsMat[11] = 0;
    trnsMat[12] = 0;
    trnsMat[13] = 0;
    trnsMat[14] = 0;
    trnsMat[15] = 1;

    return (trnsMat);
  }

  /**
   * Calls cstmt with the adapter's SRID as parameter 1 and reads eleven OUT parameters (2 to 12),
   * then writes each value into gtfDir through the plugin's addGeoKey(tag, type, count, value).
   * cstmt must be an OracleCallableStatement whose parameters match the positions registered here;
   * the caller owns it and closes it.
   */
  private void deriveGeoKeys(Object gtfDir, OracleCallableStatement cstmt) 
	  throws SQLException, GeoRasterException, IllegalAccessException, 
			InvocationTargetException
  {
    Method geoKey = null;
    try {
      // The value parameter is declared as Object, so the same Method can pass a char[] for
      // short-typed keys and a double[] for double-typed keys.
      geoKey = gtfdir_class.getMethod ("addGeoKey", int.class, int.class, int.class, Class.forName("java.lang.Object"));
    } catch (NoSuchMethodException e) {
      throw new GeoRasterException("-13498; GeoTIFF and/or XTIFF libraries not found or invalid.");
    } catch (ClassNotFoundException e) {
      throw new GeoRasterException("-13498; java.lang.Object not found.");
    }
    Double doubleObj = null;
    int tagCode;
    int itype, count;
    Field tiffShort, tiffDouble;
    try {
      // TIFF_SHORT and TIFF_DOUBLE are static fields, which is why they are later read with
      // getInt(null).
      tiffShort = xtffld_class.getField ("TIFF_SHORT");
      tiffDouble = xtffld_class.getField ("TIFF_DOUBLE");
    } catch (NoSuchFieldException e) {
      throw new GeoRasterException("-13498; GeoTIFF and/or XTIFF libraries not found or invalid.");
    }

    // get key info for primitive (non arrays)
    cstmt.registerOutParameter (2, Types.NUMERIC); // geographic CS type
    cstmt.registerOutParameter (3, Types.NUMERIC); // geodetic datum
    cstmt.registerOutParameter (4, Types.NUMERIC); // ellipsoid
    cstmt.registerOutParameter (5, Types.NUMERIC); // prime meridian
    cstmt.registerOutParameter (6, Types.NUMERIC); // projection method
    cstmt.registerOutParameter (7, Types.NUMERIC); // projection
    cstmt.registerOutParameter (8, Types.VARCHAR); // coordinate system kind
    cstmt.registerOutParameter (9, Types.NUMERIC); // semi-major axis
    cstmt.registerOutParameter (10, Types.NUMERIC); // semi-minor axis
    cstmt.registerOutParameter (11, Types.NUMERIC); // inverse flattening
    // get key info for array/struct EPSG_PARAMS 
    cstmt.registerOutParameter (12, Types.ARRAY, "MDSYS.EPSG_PARAMS");
    // The SRID is the only input; execute fills every registered OUT parameter before any key is
    // written.
    cstmt.setNUMBER (1, new NUMBER (jgrsrs.getSRID()));
    cstmt.execute();

    tagCode=2048; // GeographicTypeGeoKey
    itype = tiffShort.getInt (null);
    count = 1;
    int geogTyp = 0;
    // JDBC getInt returns 0 for SQL NULL, so a missing value is written as a key with value 0.
    geogTyp = cstmt.getInt(2);
    // Each short key goes in as a one-element char[], and the int is narrowed to 16 unsigned bits.
    // For example, 4326 stays 4326 while 70000 would become 4464.
    geoKey.invoke (gtfDir, new Integer (tagCode), 
	new Integer (itype), new Integer (count), new char[] {(char) geogTyp});

    tagCode=2050; // GeogGeodeticDatumGeoKey
    itype = tiffShort.getInt (null);
    count = 1;
    int geogDatum = 0;
    geogDatum = cstmt.getInt(3);
    geoKey.invoke (gtfDir, new Integer (tagCode), 
	new Integer (itype), new Integer (count), new char[] {(char) geogDatum});

    tagCode=2056; // GeogEllipsoidGeoKey
    itype = tiffShort.getInt (null);
    count = 1;
    int geogEllipsoid = 0;
    geogEllipsoid = cstmt.getInt(4);
    geoKey.invoke (gtfDir, new Integer (tagCode), 
	new Integer (itype), new Integer (count), new char[] {(char) geogEllipsoid});

    tagCode=2051; // GeogPrimeMeridianGeoKey
    itype = tiffShort.getInt (null);
    count = 1;
    int geogPrimeMrdn = 0;
    geogPrimeMrdn = cstmt.getInt(5);
    geoKey.invoke (gtfDir, new Integer (tagCode), 
	new Integer (itype), new Integer (count), new char[] {(char) geogPrimeMrdn});

    int projType = 0;
    projType = cstmt.getInt(6);
    // ProjCoordTransGeoKey is written only for a positive method id. The id goes through
    // mapPCT_EPSG2Gtf, whose -1 for unlisted ids becomes char 65535 after the cast.
    if (projType > 0) {
      short gtf_code;
      gtf_code = mapPCT_EPSG2Gtf(projType);
      tagCode=3075; // ProjCoordTransGeoKey
      itype = tiffShort.getInt (null);
      count = 1;
      geoKey.invoke (gtfDir, new Integer (tagCode), 
	new Integer (itype), new Integer (count), new char[] {(char) gtf_code});
    }

    tagCode=3074; // ProjectionGeoKey
    itype = tiffShort.getInt (null);
    count = 1;
    int projCode = 0;
    projCode = cstmt.getInt(7);
    geoKey.invoke (gtfDir, new Integer (tagCode), 
	new Integer (itype), new Integer (count), new char[] {(char) projCode});

    tagCode=1024; // GTModelTypeGeoKey
    itype = tiffShort.getInt (null);
    count = 1;
    String strCoordSysType;
    strCoordSysType = cstmt.getString(8);
    if (strCoordSysType == null) strCoordSysType = ""; // the database gives '' as NULL
    int coordSysTypeCode = 0; 
    // Inverse of the mapping in findGeotiffSRID, compared case-insensitively: PROJECTED gives 1, a
    // NULL or empty name gives 2, GEOCENTRIC gives 3, and any other name leaves 0.
    if (strCoordSysType.toUpperCase().compareTo("PROJECTED") == 0) {
        coordSysTypeCode = 1;
    } else {
        if (strCoordSysType.toUpperCase().compareTo("") == 0) {
            coordSysTypeCode = 2;
        } else {
            if (strCoordSysType.toUpperCase().compareTo("GEOCENTRIC") == 0) {
                coordSysTypeCode = 3;
            }
        }
    }
    geoKey.invoke (gtfDir, new Integer (tagCode), 
	new Integer (itype), new Integer (count), new char[] {(char) coordSysTypeCode});

    tagCode=2057; // GeogSemiMajorAxisGeoKey
    // Double-typed keys use TIFF_DOUBLE and a one-element double[]; getDouble also returns 0 for
    // SQL NULL.
    itype = tiffDouble.getInt (null);
    count = 1;
    double dsma;
    dsma = cstmt.getDouble(9);
    geoKey.invoke (gtfDir, new Integer (tagCode),
	new Integer (itype), new Integer (count), new double[] {dsma});

    tagCode=2058; // GeogSemiMinorAxisGeoKey
    itype = tiffDouble.getInt (null);
    count = 1;
    double dsmi;
    dsmi = cstmt.getDouble(10);
    geoKey.invoke (gtfDir, new Integer (tagCode),
	new Integer (itype), new Integer (count), new double[] {dsmi});

    tagCode=2059; // GeogInvFlatteningGeoKey
    itype = tiffDouble.getInt (null);
    count = 1;
    double inv_flat;
    inv_flat = cstmt.getDouble(11);
    geoKey.invoke (gtfDir, new Integer (tagCode), 
	new Integer (itype), new Integer (count), new double[] {inv_flat});

    jgrsrs.getModelCoordinateLocation();

    // The following keys are written without values.
    tagCode=1025; // GTRasterTypeGeoKey
    itype = tiffShort.getInt (null);
    count = 1;
    geoKey.invoke (gtfDir, new Integer (tagCode),
	new Integer (itype), new Integer (count), new char[] {});

    tagCode=2052; // GeogLinearUnitsGeoKey
    itype = tiffShort.getInt (null);
    count = 1;
    geoKey.invoke (gtfDir, new Integer (tagCode), 
	new Integer (itype), new Integer (count), new char[] { });

    tagCode=2054; // GeogAngularUnitsGeoKey
    itype = tiffShort.getInt (null);
    count = 1;
    geoKey.invoke (gtfDir, new Integer (tagCode), 
	new Integer (itype), new Integer (count), new char[] { });

    tagCode=2060; // GeogAzimuthUnitsGeoKey
    itype = tiffShort.getInt (null);
    count = 1;
    geoKey.invoke (gtfDir, new Integer (tagCode), 
	new Integer (itype), new Integer (count), new char[] { });

    tagCode=3076; // ProjLinearUnitsGeoKey
    itype = tiffShort.getInt (null);
    count = 1;
    geoKey.invoke (gtfDir, new Integer (tagCode), 
	new Integer (itype), new Integer (count), new char[] { });

    // Begin processing array data

    ARRAY epsg_params;
    // Each element is an MDSYS.EPSG_PARAMS entry whose attributes are read as id, value and unit.
    // A NULL array adds no parameter keys.
    epsg_params = cstmt.getARRAY (12);

    if (epsg_params != null) {
      Datum[] da_epsg_params;
      da_epsg_params = epsg_params.getOracleArray();

      int i, gtf_idx, id;
      Datum[] attr;
      for (i=0; i<da_epsg_params.length; i++) {
        // The cast expects every array element to be a STRUCT with at least three attributes.
        attr = ((STRUCT) da_epsg_params[i]).getOracleAttributes();
        // DB can return NULL in structs
        if ((attr[1] == null) || (attr[0] == null)) continue;
        doubleObj = new Double(attr[1].doubleValue());
        // Map to the EPSG param id to the corresponding geotiff geokey.
        gtf_idx = epsg2gtf_param(attr[0].intValue());
        // A NULL unit becomes 0, which the next test treats as a value to write unchanged.
        id = (attr[2] == null) ? 0 : attr[2].intValue();
        if (gtf_idx > 0) {
	  double val=doubleObj.doubleValue();
	  // Values without a unit, and metre and radian values, are written unchanged.
          if ((id != 0) && (id != 9001) && (id != 9101)) val = convertToBaseUnit(id, doubleObj.doubleValue(), conn);
          // The key tag is the mapped GeoTIFF index, always double-typed with count 1. Any unit
          // other than the three listed has first cost one convertToBaseUnit round trip.
          geoKey.invoke (gtfDir, new Integer (gtf_idx),
		new Integer (tiffDouble.getInt (null)), new Integer (1), new double[] {val});

        }
      }
    }

  }

  /**
   * Maps an EPSG projection parameter id to a GeoTIFF geo key tag, returning -1 for any other id.
   * The 17 pairs are the reverse of the tag-to-id assignments in findGeotiffSRID cases 3078 to
   * 3094 (8801 with 3081, 8823 with 3078, and so on). A parameter added to one table therefore
   * needs the matching entry in the other.
   */
  private int epsg2gtf_param (int id) 
  {
    int val=-1;

    switch (id) {
      case 8801:
        val = 3081;
        break;
      case 8802:
        val = 3080;
        break;
      case 8805:
        val = 3092;
        break;
      case 8806:
        val = 3082;
        break;
      case 8807:
        val = 3083;
        break;
      case 8811:
        val = 3089;
        break;
      case 8812:
        val = 3088;
        break;
      case 8813:
        val = 3094;
        break;
      case 8815:
        val = 3093;
        break;
      case 8816:
        val = 3090;
        break;
      case 8817:
        val = 3091;
        break;
      case 8821:
        val = 3085;
        break;
      case 8822:
        val = 3084;
        break;
      case 8823:
        val = 3078;
        break;
      case 8824:
        val = 3079;
        break;
      case 8826:
        val = 3086;
        break;
      case 8827:
        val = 3087;
        break;
    }
    return val;
  }

  /**
   * Reads the first image directory of inStream, resolves an SRID for it with findGeotiffSRID and
   * stores that in jgrsrs. It then passes the georeferencing to jgrsrs via gtfCoordTrans2jgrSRS,
   * so the SRID is always set before the transformation is converted.
   */
  @Override
  public void parseGeotiff ()
    throws SQLException, GeoRasterException, IOException
  {
    Object[] input=null;
    Method theMethod=null; // get method from plugin classes...
    Object gtfObject=null;
    CallableStatement cstmt;
    cstmt = null;

    // The block has twelve placeholders: the first two, then a literal null third argument, then
    // ten more. findGeotiffSRID registers placeholder 1 as the OUT SRID and binds 2 to 12.
    cstmt = conn.prepareCall ("begin\n" +
                              "mdsys.sdo_cs.find_srid(?,?,null,?,?,?,?,?,?,?,?,?,?);\n" +
                              "end;\n");

    try {
      // The factory is built through its public no-argument constructor. The getNumDirectories
      // lookup needs the JAI SeekableStream class, whose absence reports the JAI core message.
      gtfObject = gtffact_class.getConstructor().newInstance();
      theMethod = xtfdir_class.getMethod ("getNumDirectories", Class.forName("com.sun.media.jai.codec.SeekableStream"));
    } catch (NoSuchMethodException e) {
      throw new GeoRasterException("-13498; GeoTIFF and/or XTIFF libraries not found or invalid.");
    } catch (InstantiationException e) {
      throw new GeoRasterException("-13498; GeoTIFF and/or XTIFF libraries not found or invalid.");
    } catch (ClassNotFoundException e) {
      throw new GeoRasterException("-13498; JAI core libraries not found or invalid.");
    } catch (IllegalAccessException e) {
      throw new GeoRasterException("-13498; GeoTIFF and/or XTIFF libraries not found or invalid.");
    } catch (InvocationTargetException e) {
      throw new GeoRasterException("-13498; GeoTIFF and/or XTIFF libraries not found or invalid.");
    }
    input = new Object[] {inStream};
    try {
      // the directory count is read but not used
      ((Integer) theMethod.invoke (xtfdir_class, input)).intValue();
    } catch (IllegalAccessException e) {
      throw new GeoRasterException("-13498; GeoTIFF and/or XTIFF libraries not found or invalid.");
    } catch (InvocationTargetException e) {
      throw new GeoRasterException("-13498; GeoTIFF and/or XTIFF libraries not found or invalid.");
    }

    try {
        theMethod=gtffact_class.getMethod ("createDirectory", 
          Class.forName("com.sun.media.jai.codec.SeekableStream"), int.class);
    } catch (NoSuchMethodException e) {
      throw new GeoRasterException("-13498; GeoTIFF and/or XTIFF libraries not found or invalid.");
    } catch (ClassNotFoundException e2) {
      throw new GeoRasterException("-13498; JAI core libraries not found or invalid.");
    }
    // Directory index 0, so only the first image in a multi-image file is parsed.
    input = new Object[]  {inStream, new Integer(0) };

    try {
      // createDirectory's result replaces the factory reference; from here on gtfObject is the
      // directory object that both helpers query.
      gtfObject = theMethod.invoke (gtfObject, input);  // calling plugin methods to populate plugin class
      try {
        int i;
        i = findGeotiffSRID(gtfObject, (OracleCallableStatement) cstmt, conn);
        jgrsrs.setSRID(i);
       } catch (SQLException e1) {
        throw new GeoRasterException("-13486;Database error occurred while retrieving an SRID for the geotiff metadata of the input image.");
      }

      gtfCoordTrans2jgrSRS(gtfObject);

    } catch (IllegalAccessException e) {
      throw new GeoRasterException("-13498; GeoTIFF and/or XTIFF libraries not found or invalid.");
    } catch (InvocationTargetException e) {
      throw new GeoRasterException("-13498; GeoTIFF and/or XTIFF libraries not found or invalid.");
    } finally {
      // findGeotiffSRID may already have closed the statement; closing a closed JDBC statement has
      // no effect.
      if (cstmt != null) { cstmt.close(); };
    }
  }

  /**
   * Copies three six-value tiepoint records (raster I, J, K, then model X, Y, Z) starting at idx1,
   * idx2 and idx3 into one 18-value array in that order. Any record with a nonzero raster or model
   * Z is refused. Each index must leave six values in tiePointData.
   */
  private double[] getPoints (double tiePointData[], int idx1, int idx2, int idx3) 
	throws GeoRasterException
  {
    double protoX1, protoY1, protoZ1, modlX1, modlY1, modlZ1;
    double protoX2, protoY2, protoZ2, modlX2, modlY2, modlZ2;
    double protoX3, protoY3, protoZ3, modlX3, modlY3, modlZ3;

    protoX1 = tiePointData[idx1];
    protoY1 = tiePointData[idx1+1];
    protoZ1 = tiePointData[idx1+2];
    if (protoZ1 != 0) {
      throw new GeoRasterException("-13486; 3D tiepoints specification found, but only 2D is currently supported.");
    }
    modlX1 = tiePointData[idx1+3];
    modlY1 = tiePointData[idx1+4];
    modlZ1 = tiePointData[idx1+5];
    if (modlZ1 != 0) {
      throw new GeoRasterException("-13486; 3D tiepoints specification found, but only 2D is currently supported.");
    }
    protoX2 = tiePointData[idx2];
    protoY2 = tiePointData[idx2+1];
    protoZ2 = tiePointData[idx2+2];
    if (protoZ2 != 0) {
      throw new GeoRasterException("-13486; 3D tiepoints specification found, but only 2D is currently supported.");
    }
    modlX2 = tiePointData[idx2+3];
    modlY2 = tiePointData[idx2+4];
    modlZ2 = tiePointData[idx2+5];
    if (modlZ2 != 0) {
      throw new GeoRasterException("-13486; 3D tiepoints specification found, but only 2D is currently supported.");
    }
    protoX3 = tiePointData[idx3];
    protoY3 = tiePointData[idx3+1];
    protoZ3 = tiePointData[idx3+2];
    if (protoZ3 != 0) {
      throw new GeoRasterException("-13486; 3D tiepoint specification found, but only 2D is currently supported.");
    }
    modlX3 = tiePointData[idx3+3];
    modlY3 = tiePointData[idx3+4];
    modlZ3 = tiePointData[idx3+5];
    if (modlZ3 != 0) {
      throw new GeoRasterException("-13486; 3D tiepoint specification found, but only 2D is currently supported.");
    }
    return new double[] {protoX1, protoY1, protoZ1, modlX1, modlY1, modlZ1,
                         protoX2, protoY2, protoZ2, modlX2, modlY2, modlZ2,
                         protoX3, protoY3, protoZ3, modlX3, modlY3, modlZ3};
  }

  /**
   * Tests the three model points (offsets 3-4, 9-10 and 15-16 of a getPoints array) for
   * collinearity, using an exact zero test of twice the triangle's signed area. If any model Z is
   * nonzero it returns false without testing.
   */
  private boolean areCollinear (double pts[])
  {
    // Check whether the three model points are collinear.
    double modlX1 = pts[3];
    double modlY1 = pts[4];
    double modlZ1 = pts[5];
    double modlX2 = pts[9];
    double modlY2 = pts[10];
    double modlZ2 = pts[11];
    double modlX3 = pts[15];
    double modlY3 = pts[16];
    double modlZ3 = pts[17];

    if ((modlZ1 != 0) || (modlZ2 != 0) || (modlZ3 != 0)) {; // not processing 3D yet
    } else {
      // Example: (0,0), (1,1), (2,2) gives 0*(2-1) + 1*(0-2) + 2*(1-0) = 0, so the result is true.
      // The comparison is exact, so nearly collinear points count as not collinear.
      if ((modlY1 * (modlX3 - modlX2) + modlY2 * (modlX1 - modlX3) + modlY3 * (modlX2 - modlX1)) == 0.0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Compares only the model coordinates of the three points and reports 1-based positions. It
   * returns {1,2,3} when all match, otherwise the first matching pair found in the order 1-2, 2-3,
   * 1-3, or null when all differ. Raster coordinates are ignored, so records for different pixels
   * with the same model point still count as duplicates.
   */
  private int[] foundDuplicates (double pts[])
  {
    // Check for duplicates.
    double modlX1 = pts[3];
    double modlY1 = pts[4];
    double modlZ1 = pts[5];
    double modlX2 = pts[9];
    double modlY2 = pts[10];
    double modlZ2 = pts[11];
    double modlX3 = pts[15];
    double modlY3 = pts[16];
    double modlZ3 = pts[17];
    int indices[] = null;
    boolean foundmdl1v2, foundmdl2v3; 

    foundmdl1v2 = foundmdl2v3 = false;
    if ((modlX1 == modlX2) && (modlY1 == modlY2) && (modlZ1 == modlZ2)) {
	// points 1 & 2 are identical
	foundmdl1v2 = true; 
    }
    if ((modlX3 == modlX2) && (modlY3 == modlY2) && (modlZ3 == modlZ2)) {
	// points 2 & 3 are identical
	foundmdl2v3 = true; 
    }
    // Matches 1-2 and 2-3 together mean all three points are equal.
    if (foundmdl1v2 && foundmdl2v3) {
      indices = new int[3];
      indices[0] = 1;
      indices[1] = 2;
      indices[2] = 3;
    } else {
      indices = new int[2];
      if (foundmdl1v2) {
        indices[0] = 1;
        indices[1] = 2;
      } else {
        if (foundmdl2v3) {
          indices[0] = 2;
          indices[1] = 3;
        } else {
          // Reached only when neither pair involving point 2 matches; for example, model points
          // (5,5), (7,1), (5,5) give {1,3}.
          if ((modlX3 == modlX1) && (modlY3 == modlY1) && (modlZ3 == modlZ1)) {
	    // points 1&3 are identical
            indices[0] = 1;
            indices[1] = 3;
          } else {
	    // all points are unique
            indices = null;
          }
        }
      }
    }
    return indices;
  }

  /**
   * Needs at least 18 values laid out as getPoints returns them, and ignores the Z entries. Two
   * checks guard its divisions: points 1 and 2 must differ in raster Y (Km), and the three raster
   * points must not be collinear (Kp); otherwise it throws -13486.
   */
  private double[] calcTiepointCoeffs (double tiePointData[])
    throws GeoRasterException
  {
    double Im, Ip, Km, Kp;
    double protoX1, protoY1, modlX1, modlY1;
    double protoX2, protoY2, modlX2, modlY2;
    double protoX3, protoY3, modlX3, modlY3;
    double cA, cB, cC, cD, cE, cF;

    // Solves the affine coefficients model = f(raster) from three tiepoints:
    // modlX = cA*protoX + cB*protoY + cC, modlY = cD*protoX + cE*protoY + cF.
    if (tiePointData.length < 18) {
      throw new GeoRasterException("-13486;Error encountered while processing tiepoints");
    }

    protoX1 = tiePointData[0];
    protoY1 = tiePointData[1];
    protoX2 = tiePointData[6];
    protoY2 = tiePointData[7];
    protoX3 = tiePointData[12];
    protoY3 = tiePointData[13];

    modlX1 = tiePointData[3];
    modlY1 = tiePointData[4];
    modlX2 = tiePointData[9];
    modlY2 = tiePointData[10];
    modlX3 = tiePointData[15];
    modlY3 = tiePointData[16];

    Km = (protoY2 - protoY1);
    if (Km == 0) {
      throw new GeoRasterException("-13486;Error encountered while processing tiepoints");
    }

    // Kp is the raster-space form of the collinearity expression. Zero means the raster points lie
    // on one line, so the system has no unique solution.
    Kp = protoY1 * (protoX2 - protoX3) + protoY2 * (protoX3 - protoX1) + protoY3 * (protoX1 - protoX2);
    if (Kp == 0.0) {
      throw new GeoRasterException("-13486;Error encountered while processing tiepoints");
    }
    // Im solves the coefficient on raster X, then Ip the coefficient on raster Y, each by
    // elimination against point 1; the offset follows from point 1. Example: raster (0,0), (0,1),
    // (1,0) tied to model (100,200), (100,190), (110,200) gives Kp=1 and Km=1. That yields cA=10,
    // cB=0 and cC=100 here, and cD=0, cE=-10 and cF=200 below.
    Im = (modlX3 * (protoY2 - protoY1) - (modlX2 * protoY3 - modlX1 * protoY3 + modlX1 * protoY2 - modlX2 * protoY1)) / Kp;
    Ip = (modlX2 - modlX1 - (Im * (protoX2 - protoX1))) / Km;

    cA = Im;		
    cB = Ip;		
    cC = modlX1 - (Im * protoX1) - (Ip * protoY1);  // x-offset

    // The same two formulas, applied to model Y, give the second row.
    Im = (modlY3 * (protoY2 - protoY1) - (modlY2 * protoY3 - modlY1 * protoY3 + modlY1 * protoY2 - modlY2 * protoY1)) / Kp;
    Ip = (modlY2 - modlY1 - (Im * (protoX2 - protoX1))) / Km;

    cD = Im;
    cE = Ip;
    cF = modlY1 - (Im * protoX1) - (Ip * protoY1);  // y-offset

    return new double[] {cA,cB,cC,cD,cE,cF};
  }

  /**
   * Reduces the directory's georeferencing to six values (model X per raster column, per raster
   * row and X offset, then the same for model Y) and passes them to jgrsrs.convertWorldFile. A
   * transformation matrix takes precedence, then a pixel scale with a tiepoint, then tiepoints
   * alone. With none usable, the method returns without touching the adapter.
   */
  private void gtfCoordTrans2jgrSRS (Object obj)
	throws GeoRasterException, IllegalAccessException, 
		InvocationTargetException
  {
    double modlX, modlY, modlZ, protoX, protoY, protoZ;
    double matc1, matc2, matc3, matc4, matc5, matc6;
    double[] tiepoint;
    double[] pixdeg;
    double[] trnsmat;
    Method theMethod1, theMethod2, theMethod3;

    try {
      theMethod1 = gtfdir_class.getMethod ("getTiepoints");
      theMethod2 = gtfdir_class.getMethod ("getPixelScale");
      theMethod3 = gtfdir_class.getMethod ("getTransformationMatrix");
    } catch (NoSuchMethodException e) {
      throw new GeoRasterException("-13498; GeoTIFF and/or XTIFF libraries not found or invalid.");
    }

    // A null result from any of these getters is read as the tag being absent.
    tiepoint = (double[]) theMethod1.invoke (obj);
    pixdeg = (double[]) theMethod2.invoke (obj);
    trnsmat = (double[]) theMethod3.invoke (obj);

    // The georeferencing is given either by a ModelTransformation matrix,
    // by a ModelPixelScale with a tiepoint, or by tiepoints alone.
    if (trnsmat != null) {
      // Takes entries 0, 1 and 3 of row 0 and entries 4, 5 and 7 of row 1 of the 4x4 matrix,
      // skipping the Z column; this is the layout calcOutputMatrix writes.
      matc1 = trnsmat[0];
      matc2 = trnsmat[1];
      matc3 = trnsmat[3];
      matc4 = trnsmat[4];
      matc5 = trnsmat[5];
      matc6 = trnsmat[7];

    } else if ((pixdeg == null) || (tiepoint == null)) {
      // Execution continues past this test only when the pixel scale is missing and tiepoints are
      // present.
      if ((pixdeg != null) || (tiepoint == null)) {
        // no usable georeference
        return;
      }

      // Tiepoints only: derive the transformation from three tiepoints.
      double protoX1, protoY1, protoZ1, modlX1, modlY1, modlZ1;
      double protoX2, protoY2, protoZ2, modlX2, modlY2, modlZ2;
      double protoX3, protoY3, protoZ3, modlX3, modlY3, modlZ3;
      double[] points;
      double[] coeffs;
      int[] dupMatch;
      boolean collMatch;
      int unique, nonCollinear, j;

      // At least three six-value records are needed; values beyond the last full record are never
      // read.
      if (tiepoint.length/6 < 3) {
        throw new GeoRasterException("-13486; Not enough tiepoints specified.");
      }

      // Starts with the first three records; j is the offset of the first record not yet used.
      points = getPoints(tiepoint, 0, 6, 12);
      unique = 0;   // set once unique points are found
      nonCollinear = 0;   // set once non-collinear points are found
      j = 18;
      // The window moves while an unread record remains. Distinct, non-collinear points are
      // accepted. Three equal points are replaced by the next three records, but only when 18 more
      // values exist. A duplicate pair or a collinear set takes one new record. Example: with
      // records R0-R3 where R0 and R1 share a model point, dupMatch {1,2} selects R1, R2, R3 and
      // sets j to 24, which ends the loop for a 24-value array.
      while (j+6 <= tiepoint.length) {
        dupMatch = foundDuplicates(points);
        collMatch = areCollinear(points);
        if ((dupMatch == null) && (collMatch == false)){
          unique = 1;
          nonCollinear = 1;
          break;
        }

        if (dupMatch != null) {
          if (dupMatch.length == 3) {
            // all three points are the same, take the next three records
            if (j+18 <= tiepoint.length) {
              points = getPoints(tiepoint, j, j+6, j+12);
              j = j + 18;
            } else {
              throw new GeoRasterException("-13486; Duplicate tiepoints in GeoTIFF transformation");
            }
          } else {
            // A pair that includes point 1 moves on to the records at j-12 and j-6 plus the new
            // record at j; the 2-3 pair uses j-18, j-6 and j instead. On the first pass (j=18)
            // these are R1, R2, R3 and R0, R2, R3.
            if ((dupMatch[0] == 1) || (dupMatch[1] == 1)) {
              points = getPoints(tiepoint, j-12, j-6, j);
              j = j + 6;
            } else {
              points = getPoints(tiepoint, j-18, j-6, j);
              j = j + 6;
            }
          }
        } else {
          // Distinct but collinear points take the same step as a duplicate pair that includes
          // point 1.
          points = getPoints(tiepoint, j-12, j-6, j);
          j = j + 6;
        }
      }
      // the points selected last are not checked inside the loop
      if ((unique == 0) && (foundDuplicates(points) == null) && !areCollinear(points)) {
        unique = 1;
        nonCollinear = 1;
      }

      if (unique == 0) {
        throw new GeoRasterException("-13486; Duplicate tiepoints in GeoTIFF transformation.");
      }
      if (nonCollinear == 0) {
        throw new GeoRasterException("-13486; Collinear tiepoints in GeoTIFF transformation.");
      }
      protoX1 = points[0];
      protoY1 = points[1];
      protoZ1 = points[2];
      modlX1 = points[3];
      modlY1 = points[4];
      modlZ1 = points[5];
      protoX2 = points[6];
      protoY2 = points[7];
      protoZ2 = points[8];
      modlX2 = points[9];
      modlY2 = points[10];
      modlZ2 = points[11];
      protoX3 = points[12];
      protoY3 = points[13];
      protoZ3 = points[14];
      modlX3 = points[15];
      modlY3 = points[16];
      modlZ3 = points[17];

      // Rechecks model-space collinearity on the chosen set before solving; the flipped signs do
      // not change the zero test.
      if (modlY1 * (modlX2 - modlX3) + modlY2 * (modlX3 - modlX1) + modlY3 * 
		(modlX1 - modlX2) == 0.0) {
        throw new GeoRasterException("-13486;Error encountered while processing tiepoints");
      }

      // reorder the points so that the first two differ in raster y
      if (protoY2 - protoY1 == 0.0) {
        // If point 3 also shares point 1's raster Y, all three raster points lie on one row and
        // calcTiepointCoeffs rejects them. Otherwise points 2 and 3 swap, so the new point 2
        // differs from point 1 in raster Y. The writes draw on the locals read above, so no value
        // is lost while points is overwritten.
        if (protoY3 - protoY1 == 0.0) {
          points[0] = protoX3;
          points[1] = protoY3;
          points[2] = protoZ3;
          points[3] = modlX3;
          points[4] = modlY3;
          points[5] = modlZ3;
          points[12] = protoX1;
          points[13] = protoY1;
          points[14] = protoZ1;
          points[15] = modlX1;
          points[16] = modlY1;
          points[17] = modlZ1;
        } else {
          points[6] = protoX3;
          points[7] = protoY3;
          points[8] = protoZ3;
          points[9] = modlX3;
          points[10] = modlY3;
          points[11] = modlZ3;
          points[12] = protoX2;
          points[13] = protoY2;
          points[14] = protoZ2;
          points[15] = modlX2;
          points[16] = modlY2;
          points[17] = modlZ2;
        }
      }

      // The coefficients come back as model X = c0*I + c1*J + c2 and model Y = c3*I + c4*J + c5,
      // which is the order convertWorldFile receives.
      coeffs = calcTiepointCoeffs(points);
      matc1 = coeffs[0];
      matc2 = coeffs[1];
      matc3 = coeffs[2];
      matc4 = coeffs[3];
      matc5 = coeffs[4];
      matc6 = coeffs[5];
    } else {
      // Pixel scale with the first tiepoint
      double degPerPixelX, degPerPixelY, degPerPixelZ;
      double originZ;

      // Only the first tiepoint is used with the scale; any further tiepoints are ignored.
      protoX = tiepoint[0];
      protoY = tiepoint[1];
      protoZ = tiepoint[2];

      modlX = tiepoint[3];
      modlY = tiepoint[4];
      modlZ = tiepoint[5];

      // The origin is found by stepping back from the tiepoint: X shrinks by I*scaleX while Y
      // grows by J*scaleY, because model Y falls as raster rows increase. Example: tiepoint
      // (10,20,0) to (1000,5000,0) with scale (2,3,0) gives origin (980,5060) and values
      // (2,0,980,0,-3,5060). These map column 10 back to 1000 and row 20 back to 5000.
      degPerPixelX = pixdeg[0];
      degPerPixelY = pixdeg[1];
      degPerPixelZ = pixdeg[2];

      // calc model coordinates of the raster origin
      modlX = modlX - (protoX * degPerPixelX);
      modlY = modlY + (protoY * degPerPixelY);

      // Throws only when exactly one of the two Z values is nonzero; both zero or both nonzero
      // pass.
      if (((modlZ != 0) || (protoZ != 0)) && ((modlZ == 0) || (protoZ == 0))) {
        throw new GeoRasterException("-13486; 3D tiepoints specification found, but only 2D is currently supported.");
      }
      // the z origin is not used, only 2D is supported
      originZ = modlZ - (protoZ * degPerPixelZ);

      // cartesian space
      matc1 = degPerPixelX;
      matc2 = 0;
      matc3 = modlX;
      matc4 = 0;
      // Y per row is negated to match the downward raster rows; both rotation terms are 0.
      matc5 = - degPerPixelY;
      matc6 = modlY;
    }
    jgrsrs.convertWorldFile(matc1,matc2,matc3,matc4,matc5,matc6);
  }

  private boolean checkDBVersion () throws SQLException, IOException, GeoRasterException
  {
    PreparedStatement pstmt = conn.prepareStatement("select sdo_version from dual");
    ResultSet rset = pstmt.executeQuery();
    sdoVersion = "";
    try {
      if (rset.next()) {
        sdoVersion = rset.getString(1);
      }
    } catch (Exception e) {
        // Errors while reading the row become -13486; the result set and statement are closed
        // either way.
        throw new GeoRasterException("-13486;Error occurred while retrieving the Oracle Spatial GeoRaster version from the database.");
    } finally {
        rset.close();
        pstmt.close();
    }
    boolean version_ok;
    version_ok = false;
    StringTokenizer tokenizer = new StringTokenizer(sdoVersion, ".");
    if (tokenizer.hasMoreTokens()) {
      if (Integer.parseInt(tokenizer.nextToken()) >= 11) {
        version_ok = true;
      } else {
        version_ok = false;
      }
    }
    return(version_ok);
  
  }

  /**
   * Builds the arguments of the find_srid call prepared by parseGeotiff from the directory's geo
   * keys and returns the SRID it finds; a projected CS type key is returned directly when set. On
   * a database older than version 11, or when no geo key yields an argument, it returns the
   * adapter's SRID if nonzero and otherwise throws -13486. A zero SRID from the database raises
   * -13487.
   */
  private int findGeotiffSRID(Object gtObj, OracleCallableStatement cstmt, Connection conn) 
	throws SQLException, GeoRasterException, IllegalAccessException, 
		InvocationTargetException, IOException 
  {
    if (checkDBVersion() == false) {
      int srid = jgrsrs.getSRID();
      if (srid != 0) {
        return(srid);
      }
      throw new GeoRasterException("-13486;Conversion of GeoTIFF metadata to srid is not supported by Oracle Spatial GeoRaster version " +
           sdoVersion + ". Please specify the srid as a command-line parameter."); 
    }

    Method getGeoKey, getTag, getAsInt, getAsDouble, getGeoKeys, getKeyMap;
    Method getKeyRegistry;
    int i, tval;
    double dval;

    try {
      getKeyRegistry = kr_class.getMethod ("getKeyRegistry");
      getKeyMap = kr_class.getMethod ("getKeyMap", Class.forName("java.lang.String"));
      getTag = xtffld_class.getMethod ("getTag");
      getAsInt = xtffld_class.getMethod ("getAsInt", int.class);
      getAsDouble = xtffld_class.getMethod ("getAsDouble", int.class);
      getGeoKeys = gtfdir_class.getMethod ("getGeoKeys");
      getGeoKey = gtfdir_class.getMethod ("getGeoKey", int.class);
    } catch (NoSuchMethodException e) {
      throw new GeoRasterException("-13498; GeoTIFF and/or XTIFF libraries not found or invalid.");
    } catch (ClassNotFoundException e2) {
      throw new GeoRasterException("-13498; Java libraries not found or invalid.");
    }

    Object[] gtfKeys = (Object[]) getGeoKeys.invoke (gtObj);
    getKeyRegistry.invoke (null);
    Field tagField;

    try {
      tagField = kr_class.getField ("GEOKEY");
    } catch (NoSuchFieldException e) {
      throw new GeoRasterException("-13498; GeoTIFF and/or XTIFF libraries not found or invalid.");
    }

    Properties props = (Properties) getKeyMap.invoke (null, tagField.get(null));

    // Placeholders 2 to 11 follow the positions deriveGeoKeys reads back: geographic CS, datum,
    // ellipsoid, prime meridian, projection method, projection, CS kind, semi-major axis,
    // semi-minor axis and inverse flattening. Placeholder 12 is the EPSG_PARAMS array.
    cstmt.registerOutParameter (1, Types.NUMERIC);		// SRID

    // epsgParams holds one entry per projection parameter, at index paramCnt. An entry is a STRUCT
    // when its unit is already known; otherwise it is a raw {id, value, unit} Object[] whose index
    // waits in one of the Scaled vectors. A parameter may be read before the unit key that governs
    // it, so each unit key rescales its waiting entries, turns them into STRUCTs and sets its
    // vector to null.
    int paramCnt=0;
    Vector epsgParams = new Vector();
    // A unit id of -1 means not yet known and a scale of 1.0 means unscaled; the case code tests
    // exactly these values to decide whether a parameter must wait.
    short geog_linear_uom = -1;
    short angular_uom_id = -1;
    short linear_uom_id = -1;
    short azimuth_uom_id = -1;
    double linear_uom_val = 1.0;
    double angular_uom_val = 1.0;
    double geog_linear_val = 1.0;
    double pm_longitude = 0.0;
    boolean bo_pm_longitude = false;
    short proj_cs_type = -1;
    double Sma, Smi, Iflat;	
    // The ellipsoid axes and inverse flattening stay -1 unless their keys appear, and only
    // positive values are bound later.
    Sma = Smi = Iflat = -1;
    // indices of parameters whose unit is not yet known
    Vector ScaledGeogLinearParams = new Vector();
    Vector ScaledAngularParams = new Vector();
    Vector ScaledLinearParams = new Vector();
    Vector ScaledAzimuthParams = new Vector();
    boolean geogcs_set = false;
    boolean datum_set = false;
    boolean ellips_set = false;
    boolean pm_set = false;
    boolean projmeth_set = false;
    boolean proj_set = false;
    boolean cstype_set = false;
    boolean sma_set = false;
    boolean smi_set = false;
    boolean iflat_set = false;
    boolean params_set = false;

    for (i=0; i<gtfKeys.length; i++) {

      // Every key value is read through reflection as element 0 of its field.
      int tagCode = ((Integer) getTag.invoke (gtfKeys[i])).intValue();
      Object[] tmpData = new Object[3];
      boolean gotParam = false;
      boolean scaled_param = false;
      switch (tagCode) {

        case 1024: {
          // Inverse of deriveGeoKeys' model type mapping: 1 binds PROJECTED, 3 binds GEOCENTRIC,
          // and 2 or any other value binds the empty name.
          tval = ((Integer)getAsInt.invoke (gtfKeys[i], new Object[] {new Integer(0)})).intValue();
          String strProjTypeName = "";
          if (tval == 1) {
            strProjTypeName = "PROJECTED";
          } else {
            if (tval == 2) {
              strProjTypeName = "";
            } else {
              if (tval == 3) {
                strProjTypeName = "GEOCENTRIC";
              }
            }
          }
          cstmt.setString (8, strProjTypeName);
          cstype_set = true;
          break;
        }

        case 1025: {
          // Raster type 2 sets the model location to CENTER, and 1 sets UPPERLEFT plus
          // pixel-is-area; other values leave the adapter unchanged.
          tval = ((Integer)getAsInt.invoke (gtfKeys[i], new Object[] {new Integer(0)})).intValue();
          if (tval == 2) {
            jgrsrs.setModelCoordinateLocation("CENTER");
          } else if (tval == 1) {
            jgrsrs.setModelCoordinateLocation("UPPERLEFT");
            jgrsrs.setPixelIsArea(true);
          }
          break;
        }

        case 2048: {
          tval = ((Integer)getAsInt.invoke (gtfKeys[i], new Object[] {new Integer(0)})).intValue();
          // Values 0 and 32767 are not bound here, leaving placeholder 2 for the NULL binding
          // after the loop. The same rule holds for the datum, prime meridian, ellipsoid and
          // projection keys.
          if ((tval != 32767) && (tval != 0)) {
            cstmt.setNUMBER (2, new NUMBER(tval));
            geogcs_set = true;
          }
          break;
        }

        case 2050: {
          tval = ((Integer)getAsInt.invoke (gtfKeys[i], new Object[] {new Integer(0)})).intValue();
          if ((tval != 32767) && (tval != 0)) {
            cstmt.setNUMBER (3, new NUMBER(tval));
            datum_set = true;
          }
          break;
        }

        case 2051: {
          tval = ((Integer)getAsInt.invoke (gtfKeys[i], new Object[] {new Integer(0)})).intValue();
          if ((tval != 32767) && (tval != 0)) {
            cstmt.setNUMBER (5, new NUMBER(tval));
            pm_set = true;
          }
          break;
        }

        case 2052: {
          // A companion size key 2053 takes priority: its double becomes the scale and the unit id
          // is fixed at 9001. Without it, the key's own value is the unit id and the scale stays
          // 1.0.
          Object unitSize = getGeoKey.invoke (gtObj, new Integer(2053));
          if (unitSize != null) {
            geog_linear_val = ((Double)getAsDouble.invoke (unitSize, new Object[] {new Integer(0)})).doubleValue();
            geog_linear_uom = 9001;
          } else {
            geog_linear_uom = (short) ((Integer)getAsInt.invoke (gtfKeys[i], new Object[] {new Integer(0)})).intValue();
          }
          // Each parameter queued for this unit is multiplied by the scale, labelled with the unit
          // and wrapped as a STRUCT in place. The vector is then nulled, so later parameters take
          // the known unit directly.
          for (int idx=0; idx<ScaledGeogLinearParams.size(); idx++) {
            int pidx = ((Integer)ScaledGeogLinearParams.elementAt(idx)).intValue();
            Object[] pdata = (Object[]) epsgParams.elementAt(pidx);
            double dval2 = ((NUMBER)pdata[1]).doubleValue();
            pdata[1] = new NUMBER(dval2 * geog_linear_val);
            pdata[2] = new NUMBER(geog_linear_uom);
            epsgParams.setElementAt (new STRUCT(StructDescriptor.createDescriptor("", conn), conn, pdata), pidx);
          }
          ScaledGeogLinearParams = null;
          break;
        }

        case 2053:
          // Applied only when 2052 is absent, because case 2052 already reads 2053 itself; the 1.0
          // test keeps the size from being applied twice.
          if ((geog_linear_val == 1.0) && (getGeoKey.invoke (gtObj, new Integer(2052)) == null)) {
            geog_linear_val = ((Double)getAsDouble.invoke (gtfKeys[i], new Object[] {new Integer(0)})).doubleValue();
            geog_linear_uom = 9001;
            for (int idx=0; idx<ScaledGeogLinearParams.size(); idx++) {
              int pidx = ((Integer)ScaledGeogLinearParams.elementAt(idx)).intValue();
              Object[] pdata = (Object[]) epsgParams.elementAt(pidx);
              double dval2 = ((NUMBER)pdata[1]).doubleValue();
              pdata[1] = new NUMBER(dval2 * geog_linear_val);
              pdata[2] = new NUMBER(geog_linear_uom);
              epsgParams.setElementAt (new STRUCT(StructDescriptor.createDescriptor("", conn), conn, pdata), pidx);
            }
            ScaledGeogLinearParams = null;
          }
          break;

        case 2054: {
          // Angular units follow the same rules as case 2052, with 2055 as the size key and 9101
          // as the fixed id.
          Object unitSize = getGeoKey.invoke (gtObj, new Integer(2055));
          if (unitSize != null) {
            angular_uom_val = ((Double)getAsDouble.invoke (unitSize, new Object[] {new Integer(0)})).doubleValue();
            angular_uom_id = 9101;
          } else {
            angular_uom_id = (short) ((Integer)getAsInt.invoke (gtfKeys[i], new Object[] {new Integer(0)})).intValue();
          }
          for (int idx=0; idx<ScaledAngularParams.size(); idx++) {
            int pidx = ((Integer)ScaledAngularParams.elementAt(idx)).intValue();
            Object[] pdata = (Object[]) epsgParams.elementAt(pidx);
            double dval2 = ((NUMBER)pdata[1]).doubleValue();
            pdata[1] = new NUMBER(dval2 * angular_uom_val);
            pdata[2] = new NUMBER(angular_uom_id);
            epsgParams.setElementAt (new STRUCT(StructDescriptor.createDescriptor("", conn), conn, pdata), pidx);
          }
          ScaledAngularParams = null;
          break;
        }

        case 2055:
          if ((angular_uom_val == 1.0) && (getGeoKey.invoke (gtObj, new Integer(2054)) == null)) {
            angular_uom_val = ((Double)getAsDouble.invoke (gtfKeys[i], new Object[] {new Integer(0)})).doubleValue();
            angular_uom_id = 9101;
            for (int idx=0; idx<ScaledAngularParams.size(); idx++) {
              int pidx = ((Integer)ScaledAngularParams.elementAt(idx)).intValue();
              Object[] pdata = (Object[]) epsgParams.elementAt(pidx);
              double dval2 = ((NUMBER)pdata[1]).doubleValue();
              pdata[1] = new NUMBER(dval2 * angular_uom_val);
              pdata[2] = new NUMBER(angular_uom_id);
              epsgParams.setElementAt (new STRUCT(StructDescriptor.createDescriptor("", conn), conn, pdata), pidx);
            }
            ScaledAngularParams = null;
          }
          break;

        case 2056: {
          tval = ((Integer)getAsInt.invoke (gtfKeys[i], new Object[] {new Integer(0)})).intValue();
          if ((tval != 32767) && (tval != 0)) {
            cstmt.setNUMBER (4, new NUMBER(tval));
            ellips_set = true;
          }
          break;
        }

        case 2057:
          // The raw axis values are only stored here. They are scaled and bound after the loop,
          // and only when no ellipsoid code was set.
          Sma = ((Double)getAsDouble.invoke (gtfKeys[i], new Object[] {new Integer(0)})).doubleValue();
          break;

        case 2058:
          Smi = ((Double)getAsDouble.invoke (gtfKeys[i], new Object[] {new Integer(0)})).doubleValue();
          break;

        case 2059:
          Iflat = ((Double)getAsDouble.invoke (gtfKeys[i], new Object[] {new Integer(0)})).doubleValue();
          break;

        case 2060: {
          // The azimuth unit carries no scale, so waiting azimuth parameters only receive the unit
          // id.
          azimuth_uom_id = (short) ((Integer)getAsInt.invoke (gtfKeys[i], new Object[] {new Integer(0)})).intValue();
          for (int idx=0; idx<ScaledAzimuthParams.size(); idx++) {
            int pidx = ((Integer)ScaledAzimuthParams.elementAt(idx)).intValue();
            Object[] pdata = (Object[]) epsgParams.elementAt(pidx);
            pdata[2] = new NUMBER(azimuth_uom_id);
            epsgParams.setElementAt (new STRUCT(StructDescriptor.createDescriptor("", conn), conn, pdata), pidx);
          }
          ScaledAzimuthParams = null;
          break;
        }

        case 2061: // GeogPrimeMeridianLong
          // Kept so a prime meridian id can be looked up after the loop when key 2051 gave none.
          pm_longitude = ((Double)getAsDouble.invoke (gtfKeys[i], new Object[] {new Integer(0)})).doubleValue();
          bo_pm_longitude = true;
          break;

        case 3072:
          // A positive value other than 32767 becomes the SRID without calling the database.
          proj_cs_type = (short) ((Integer)getAsInt.invoke (gtfKeys[i], new Object[] {new Integer(0)})).intValue();
          break;

        case 3074: {
          tval = ((Integer)getAsInt.invoke (gtfKeys[i], new Object[] {new Integer(0)})).intValue();
          if ((tval != 32767) && (tval != 0)) {
            cstmt.setNUMBER (7, new NUMBER(tval));
            proj_set = true;
          }
          break;
        }

        case 3075: {
          // The GeoTIFF transformation code is mapped with mapPCT_Gtf2EPSG; an unmapped code (-1)
          // leaves placeholder 6 for the NULL binding.
          tval = ((Integer)getAsInt.invoke (gtfKeys[i], new Object[] {new Integer(0)})).intValue();
          if ((tval != 32767) && (tval != 0)) {
            short s = mapPCT_Gtf2EPSG (tval);
            if (s > 0) {
              cstmt.setNUMBER (6, new NUMBER(s)); //mapped val
              projmeth_set = true;
            }
          }
          break;
        }

        case 3076: {
          // Linear units follow the case 2052 rules, with 3077 as the size key.
          Object unitSize = getGeoKey.invoke (gtObj, new Integer(3077));
          if (unitSize != null) {
            linear_uom_val = ((Double)getAsDouble.invoke (unitSize, new Object[] {new Integer(0)})).doubleValue();
            linear_uom_id = 9001;
          } else {
            linear_uom_id = (short) ((Integer)getAsInt.invoke (gtfKeys[i], new Object[] {new Integer(0)})).intValue();
          }
          for (int idx=0; idx<ScaledLinearParams.size(); idx++) {
            int pidx = ((Integer)ScaledLinearParams.elementAt(idx)).intValue();
            Object[] pdata = (Object[]) epsgParams.elementAt(pidx);
            double dval2 = ((NUMBER)pdata[1]).doubleValue();
            pdata[1] = new NUMBER(dval2 * linear_uom_val);
            pdata[2] = new NUMBER(linear_uom_id);
            epsgParams.setElementAt (new STRUCT(StructDescriptor.createDescriptor("", conn), conn, pdata), pidx);
          }
          ScaledLinearParams = null;
          break;
        }

        case 3077:
          if ((linear_uom_val == 1.0) && (getGeoKey.invoke (gtObj, new Integer(3076)) == null)) {
            linear_uom_val = ((Double)getAsDouble.invoke (gtfKeys[i], new Object[] {new Integer(0)})).doubleValue();
            linear_uom_id = 9001;
            for (int idx=0; idx<ScaledLinearParams.size(); idx++) {
              int pidx = ((Integer)ScaledLinearParams.elementAt(idx)).intValue();
              Object[] pdata = (Object[]) epsgParams.elementAt(pidx);
              double dval2 = ((NUMBER)pdata[1]).doubleValue();
              pdata[1] = new NUMBER(dval2 * linear_uom_val);
              pdata[2] = new NUMBER(linear_uom_id);
              epsgParams.setElementAt (new STRUCT(StructDescriptor.createDescriptor("", conn), conn, pdata), pidx);
            }
            ScaledLinearParams = null;
          }
          break;

        // Each projection parameter case stores {EPSG id, value times the current scale, current
        // unit id}; angular parameters use the angular unit and linear ones the linear unit. While
        // the unit id is still -1 the scale is 1.0, so the raw value is stored and its index is
        // queued. Example: 0.5 read before an angular unit whose size key is 2.0 is stored as 0.5,
        // then rewritten as 1.0 with unit 9101.
        case 3078:
          dval = ((Double)getAsDouble.invoke (gtfKeys[i], new Object[] {new Integer(0)})).doubleValue();
          tmpData[0] = new NUMBER(8823);
          tmpData[1] = new NUMBER(dval * angular_uom_val);
          tmpData[2] = new NUMBER(angular_uom_id);
          if (angular_uom_id < 0) {
            ScaledAngularParams.addElement (new Integer(paramCnt));
            scaled_param = true;
          }
          gotParam = true;
          break;

        case 3079: 
          dval = ((Double)getAsDouble.invoke (gtfKeys[i], new Object[] {new Integer(0)})).doubleValue();
          tmpData[0] = new NUMBER(8824);
          tmpData[1] = new NUMBER(dval * angular_uom_val);
          tmpData[2] = new NUMBER(angular_uom_id);
          if (angular_uom_id < 0) {
            ScaledAngularParams.addElement (new Integer(paramCnt));
            scaled_param = true;
          }
          gotParam = true;
          break;

        case 3080: 
          dval = ((Double)getAsDouble.invoke (gtfKeys[i], new Object[] {new Integer(0)})).doubleValue();
          tmpData[0] = new NUMBER(8802);
          tmpData[1] = new NUMBER(dval * angular_uom_val);
          tmpData[2] = new NUMBER(angular_uom_id);
          if (angular_uom_id < 0) {
            ScaledAngularParams.addElement (new Integer(paramCnt));
            scaled_param = true;
          }
          gotParam = true;
          break;

        case 3081: 
          dval = ((Double)getAsDouble.invoke (gtfKeys[i], new Object[] {new Integer(0)})).doubleValue();
          tmpData[0] = new NUMBER(8801);
          tmpData[1] = new NUMBER(dval * angular_uom_val);
          tmpData[2] = new NUMBER(angular_uom_id);
          if (angular_uom_id < 0) {
            ScaledAngularParams.addElement (new Integer(paramCnt));
            scaled_param = true;
          }
          gotParam = true;
          break;

        case 3082: 
          dval = ((Double)getAsDouble.invoke (gtfKeys[i], new Object[] {new Integer(0)})).doubleValue();
          tmpData[0] = new NUMBER(8806);
          tmpData[1] = new NUMBER(dval * linear_uom_val);
          tmpData[2] = new NUMBER(linear_uom_id);
          if (linear_uom_id < 0) {
            ScaledLinearParams.addElement (new Integer(paramCnt));
            scaled_param = true;
          }
          gotParam = true;
          break;

        case 3083:
          dval = ((Double)getAsDouble.invoke (gtfKeys[i], new Object[] {new Integer(0)})).doubleValue();
          tmpData[0] = new NUMBER(8807);
          tmpData[1] = new NUMBER(dval * linear_uom_val);
          tmpData[2] = new NUMBER(linear_uom_id);
          if (linear_uom_id < 0) {
            ScaledLinearParams.addElement (new Integer(paramCnt));
            scaled_param = true;
          }
          gotParam = true;
          break;

        case 3084:
          dval = ((Double)getAsDouble.invoke (gtfKeys[i], new Object[] {new Integer(0)})).doubleValue();
          tmpData[0] = new NUMBER(8822);
          tmpData[1] = new NUMBER(dval * angular_uom_val);
          tmpData[2] = new NUMBER(angular_uom_id);
          if (angular_uom_id < 0) {
            ScaledAngularParams.addElement (new Integer(paramCnt));
            scaled_param = true;
          }
          gotParam = true;
          break;

        case 3085:
          dval = ((Double)getAsDouble.invoke (gtfKeys[i], new Object[] {new Integer(0)})).doubleValue();
          tmpData[0] = new NUMBER(8821);
          tmpData[1] = new NUMBER(dval * angular_uom_val);
          tmpData[2] = new NUMBER(angular_uom_id);
          if (angular_uom_id < 0) {
            ScaledAngularParams.addElement (new Integer(paramCnt));
            scaled_param = true;
          }
          gotParam = true;
          break; 

        case 3086:
          dval = ((Double)getAsDouble.invoke (gtfKeys[i], new Object[] {new Integer(0)})).doubleValue();
          tmpData[0] = new NUMBER(8826);
          tmpData[1] = new NUMBER(dval * linear_uom_val);
          tmpData[2] = new NUMBER(linear_uom_id);
          if (linear_uom_id < 0) {
            ScaledLinearParams.addElement (new Integer(paramCnt));
            scaled_param = true;
          }
          gotParam = true;
          break;

        case 3087:
          dval = ((Double)getAsDouble.invoke (gtfKeys[i], new Object[] {new Integer(0)})).doubleValue();
          tmpData[0] = new NUMBER(8827);
          tmpData[1] = new NUMBER(dval * linear_uom_val);
          tmpData[2] = new NUMBER(linear_uom_id);
          if (linear_uom_id < 0) {
            ScaledLinearParams.addElement (new Integer(paramCnt));
            scaled_param = true;
          }
          gotParam = true;
          break;

        case 3088: 
          dval = ((Double)getAsDouble.invoke (gtfKeys[i], new Object[] {new Integer(0)})).doubleValue();
          tmpData[0] = new NUMBER(8812);
          tmpData[1] = new NUMBER(dval * angular_uom_val);
          tmpData[2] = new NUMBER(angular_uom_id);
          if (angular_uom_id < 0) {
            ScaledAngularParams.addElement (new Integer(paramCnt));
            scaled_param = true;
          }
          gotParam = true;
          break;

        case 3089: 
          dval = ((Double)getAsDouble.invoke (gtfKeys[i], new Object[] {new Integer(0)})).doubleValue();
          tmpData[0] = new NUMBER(8811);
          tmpData[1] = new NUMBER(dval * angular_uom_val);
          tmpData[2] = new NUMBER(angular_uom_id);
          if (angular_uom_id < 0) {
            ScaledAngularParams.addElement (new Integer(paramCnt));
            scaled_param = true;
          }
          gotParam = true;
          break;

        case 3090: 
          dval = ((Double)getAsDouble.invoke (gtfKeys[i], new Object[] {new Integer(0)})).doubleValue();
          tmpData[0] = new NUMBER(8816);
          tmpData[1] = new NUMBER(dval * linear_uom_val);
          tmpData[2] = new NUMBER(linear_uom_id);
          if (linear_uom_id < 0) {
            ScaledLinearParams.addElement (new Integer(paramCnt));
            scaled_param = true;
          }
          gotParam = true;
          break;

        case 3091:
          dval = ((Double)getAsDouble.invoke (gtfKeys[i], new Object[] {new Integer(0)})).doubleValue();
          tmpData[0] = new NUMBER(8817);
          tmpData[1] = new NUMBER(dval * linear_uom_val);
          tmpData[2] = new NUMBER(linear_uom_id);
          if (linear_uom_id < 0) {
            ScaledLinearParams.addElement (new Integer(paramCnt));
            scaled_param = true;
          }
          gotParam = true;
          break;

        // These two parameters take the value unscaled with the fixed unit 9201 and never wait for
        // a unit key.
        case 3092: 
          dval = ((Double)getAsDouble.invoke (gtfKeys[i], new Object[] {new Integer(0)})).doubleValue();
          tmpData[0] = new NUMBER(8805);
          tmpData[1] = new NUMBER(dval);
          tmpData[2] = new NUMBER(9201);
          gotParam = true;
          break;

        case 3093:
          dval = ((Double)getAsDouble.invoke (gtfKeys[i], new Object[] {new Integer(0)})).doubleValue();
          tmpData[0] = new NUMBER(8815);
          tmpData[1] = new NUMBER(dval);
          tmpData[2] = new NUMBER(9201);
          gotParam = true;
          break;

        case 3094:
          dval = ((Double)getAsDouble.invoke (gtfKeys[i], new Object[] {new Integer(0)})).doubleValue();
          tmpData[0] = new NUMBER(8813);
          tmpData[1] = new NUMBER(dval);
          // Queued whenever the azimuth vector still exists, that is, until key 2060 is seen, even
          // though the value itself is never scaled.
          tmpData[2] = new NUMBER(azimuth_uom_id);
          if (ScaledAzimuthParams != null) {
            ScaledAzimuthParams.addElement (new Integer(paramCnt));
            scaled_param = true;
          }
          gotParam = true;
          break;

        default:
      }
      // paramCnt always equals the current size of epsgParams, so add(paramCnt, ...) appends.
      if (gotParam) {
        if (scaled_param) {
          // kept as raw data until its unit is known
          epsgParams.add (paramCnt, tmpData);
        } else {
          epsgParams.add (paramCnt, new STRUCT(StructDescriptor.createDescriptor("", conn), conn, tmpData));
        }
        paramCnt++;
      }
    }

    int srid;
    // With a projected CS type, the collected arguments go unused and the call is not executed.
    if ((proj_cs_type > 0) && (proj_cs_type != 32767)) {
      // a given projected CS type is used as the SRID
      srid = proj_cs_type;
    } else {
      // The axes are bound only when no ellipsoid code was given and at least one of them is
      // positive. They are converted to unit 9001 using the geographic size and a database factor:
      // with scale 1.0 and a unit row whose factor_b is 3 and factor_c is 10, an axis of 1000 is
      // bound as 300. Inverse flattening is bound unscaled.
      if (!ellips_set && ((Smi > 0.0) || (Sma > 0.0) || (Iflat > 0.0))) {
        double meters_factor = 1.0;
        if ((geog_linear_uom > 0) && (geog_linear_uom != 9001)) {
          meters_factor = convertToMetersFactor(geog_linear_uom, conn);
        }
        // When no row exists for the unit, convertToMetersFactor returns -1, which is rejected
        // here.
        if (meters_factor < 0.0) {
          throw new GeoRasterException("-13486; Unknown geographic linear units.");
        }
        if (Sma > 0.0) {
          cstmt.setNUMBER (9, new NUMBER(Sma * geog_linear_val * meters_factor));
          sma_set = true;
        }
        if (Smi > 0.0) {
          cstmt.setNUMBER (10, new NUMBER(Smi * geog_linear_val * meters_factor));
          smi_set = true;
        }
        if (Iflat > 0.0) {
          cstmt.setNUMBER (11, new NUMBER(Iflat));
          iflat_set = true;
        }
      }

      // parameters whose unit was never given are passed without a unit
      if (ScaledGeogLinearParams != null) {
        // A scale of 1.0 keeps the raw value; the unit is set to NULL and the entry becomes a
        // STRUCT. This ensures every element of epsgParams is a STRUCT when the ARRAY is built
        // below.
        double scale = 1.0;
        for (int idx=0; idx<ScaledGeogLinearParams.size(); idx++) {
          int pidx = ((Integer)ScaledGeogLinearParams.elementAt(idx)).intValue();
          Object[] pdata = (Object[]) epsgParams.elementAt(pidx);
          double dval2 = ((NUMBER)pdata[1]).doubleValue();
          pdata[1] = new NUMBER(dval2 * scale);
          pdata[2] = null;
          epsgParams.setElementAt (new STRUCT(StructDescriptor.createDescriptor("", conn), conn, pdata), pidx);
        }
      }
      if (ScaledAngularParams != null) {
        double scale = 1.0;
        for (int idx=0; idx<ScaledAngularParams.size(); idx++) {
          int pidx = ((Integer)ScaledAngularParams.elementAt(idx)).intValue();
          Object[] pdata = (Object[]) epsgParams.elementAt(pidx);
          double dval2 = ((NUMBER)pdata[1]).doubleValue();
          pdata[1] = new NUMBER(dval2 * scale);
          pdata[2] = null;
          epsgParams.setElementAt (new STRUCT(StructDescriptor.createDescriptor("", conn), conn, pdata), pidx);
        }
      }
      if (ScaledLinearParams != null) {
        double scale = 1.0;
        for (int idx=0; idx<ScaledLinearParams.size(); idx++) {
          int pidx = ((Integer)ScaledLinearParams.elementAt(idx)).intValue();
          Object[] pdata = (Object[]) epsgParams.elementAt(pidx);
          double dval2 = ((NUMBER)pdata[1]).doubleValue();
          pdata[1] = new NUMBER(dval2 * scale);
          pdata[2] = null;
          epsgParams.setElementAt (new STRUCT(StructDescriptor.createDescriptor("", conn), conn, pdata), pidx);
        }
      }
      // Azimuth entries still waiting here keep their value and receive a NULL unit.
      if (ScaledAzimuthParams != null) {
        for (int idx=0; idx<ScaledAzimuthParams.size(); idx++) {
          int pidx = ((Integer)ScaledAzimuthParams.elementAt(idx)).intValue();
          Object[] pdata = (Object[]) epsgParams.elementAt(pidx);
          pdata[2] = null;
          epsgParams.setElementAt (new STRUCT(StructDescriptor.createDescriptor("", conn), conn, pdata), pidx);
        }
      }
      if (paramCnt > 0) {
        // Bound only when at least one projection parameter was collected.
        cstmt.setARRAY (12, new ARRAY(new ArrayDescriptor("MDSYS.EPSG_PARAMS", conn), conn, epsgParams.toArray()));
        params_set = true;
      }
      // Every placeholder must be bound before execute, so each argument that was not set is bound
      // to NULL with its SQL type.
      if (!geogcs_set) {
        cstmt.setNull (2, Types.NUMERIC);
      }
      if (!datum_set) {
        cstmt.setNull (3, Types.NUMERIC);
      }
      if (!ellips_set) {
        cstmt.setNull (4, Types.NUMERIC);
      }
      if (!pm_set) {
        // Needs both the longitude key and a known angular unit. The first row with exactly that
        // longitude and unit supplies the id; no match binds NULL.
        if (bo_pm_longitude && (angular_uom_id != -1)) {
          // look up the prime meridian from its longitude
          PreparedStatement pstmt = conn.prepareStatement("select prime_meridian_id from sdo_prime_meridians where greenwich_longitude = ? and uom_id = ?");
          pstmt.setDouble(1, pm_longitude);
          pstmt.setShort(2, angular_uom_id);
          ResultSet rset = pstmt.executeQuery();
          if (rset.next()) {
            short pm_id = rset.getShort(1);
            cstmt.setNUMBER (5, new NUMBER(pm_id));
            pm_set = true;
          } else {
            cstmt.setNull (5, Types.NUMERIC);
          }
          rset.close();
          pstmt.close();
        } else {
          cstmt.setNull (5, Types.NUMERIC);
        }
      }
      if (!projmeth_set) {
        cstmt.setNull (6, Types.NUMERIC);
      }
      if (!proj_set) {
        cstmt.setNull (7, Types.NUMERIC);
      }
      if (!cstype_set) {
        cstmt.setNull (8, Types.VARCHAR);
      }
      if (!sma_set) {
        cstmt.setNull (9, Types.NUMERIC);
      }
      if (!smi_set) {
        cstmt.setNull (10, Types.NUMERIC);
      }
      if (!iflat_set) {
        cstmt.setNull (11, Types.NUMERIC);
      }
      if (!params_set) {
        cstmt.setNull (12, Types.ARRAY, "MDSYS.EPSG_PARAMS");
      }
      // The EPSG parameters alone are not enough to call find_srid; when none of these flags is
      // set, the adapter's SRID is returned if it is nonzero.
      if (!geogcs_set && !datum_set && !ellips_set && !pm_set && !projmeth_set && !proj_set && !cstype_set
          && !sma_set && !smi_set && !iflat_set) {
        int default_srid = jgrsrs.getSRID();
        if (default_srid != 0) {
          return(default_srid);
        }
        throw new GeoRasterException("-13486; insufficient GeoTIFF metadata to determine SRID");
      }
      cstmt.execute();
      // getInt returns 0 for a NULL result, so a NULL SRID also raises -13487.
      srid = cstmt.getInt (1);
      if (srid == 0) {
        throw new GeoRasterException("-13487;");
      }
    }
    // The statement is closed only on the paths that reach here; the early returns and exceptions
    // leave closing to parseGeotiff's finally block.
    cstmt.close();
    return(srid);
  }

  /**
   * Runs an anonymous PL/SQL block over an EPSG_PARAMS array. For each element it selects the unit
   * stored for that parameter id in mdsys.sdo_coord_op_param_vals, optionally narrowed by
   * operation id and method id. It multiplies the value by factor_c/factor_b of the units row
   * linking that unit to the element's unit, and returns a new array carrying the selected units.
   * SELECT INTO fails when a lookup finds no row or several, which surfaces as SQLException.
   */
  private ARRAY convertToTargetUnits (ARRAY arr, int opId, int opMethodId, Connection conn) throws SQLException
  {
      CallableStatement cstmt;

        String filter = "";
        boolean bo_filter1 = false;
        boolean bo_filter2 = false;
        // An id joins the filter only when it is positive and not 32767, and each fragment ends in
        // "and" so it chains onto the parameter_id test. For example, opId 5 with opMethodId 0
        // adds only the coord_op_id test, bound as array 1, opId 2 and result 3.
        if ((opId > 0) && (opId != 32767)) {
          filter = filter + " coord_op_id = ? and";
          bo_filter1 = true;
        } 
        if ((opMethodId > 0) && (opMethodId != 32767)) {
          filter = filter + " coord_op_method_id = ? and";
          bo_filter2 = true;
        }
	cstmt = conn.prepareCall("declare\n" + 
                                 "target_unit NUMBER;\n" + 
                                 "temp_val NUMBER;\n" + 
                                 "oldparms MDSYS.EPSG_PARAMS;\n" +
                                 "newparms MDSYS.EPSG_PARAMS;\n" +
                                 "begin\n" + 
                                 "oldparms := ?;\n" +
                         "declare cursor proj_params is select id, val, uom from table(oldparms);\n" +
                         "proj_param proj_params%rowtype;\n" + 
                         "begin\n" + 
                         "newparms := mdsys.epsg_params();\n" +
                         "for proj_param in proj_params loop\n" + 
                         "newparms.extend();\n" + 
                         "select uom_id into target_unit from mdsys.sdo_coord_op_param_vals where" + 
                         filter + " parameter_id = proj_param.id;\n" + 
                         "temp_val := proj_param.val;\n" + 
			 "select temp_val * (SOURCE_UNIT.factor_c/SOURCE_UNIT.factor_b) into proj_param.val from mdsys.sdo_units_of_measure SOURCE_UNIT where SOURCE_UNIT.uom_id=target_unit and SOURCE_UNIT.target_uom_id =proj_param.uom;\n" +
			 "newparms(newparms.LAST) := mdsys.epsg_param(proj_param.id, proj_param.val, target_unit);\n" + 
			 "end loop;\n" +
			 "end;\n" +
			 "? := newparms;\n" +
			 "end;\n");

	// Bind positions follow the placeholders in text order: the input array, then any filter ids
	// in the order they were added, then the OUT array.
	int index = 1;
	((OracleCallableStatement)cstmt).setARRAY (index, arr);
        index++;
        if (bo_filter1) { 
		cstmt.setShort(index, (short) opId); 
		index++;
        }
        if (bo_filter2) { 
		cstmt.setShort(index, (short) opMethodId); 
		index++; 
        }
	cstmt.registerOutParameter(index, Types.ARRAY, "MDSYS.EPSG_PARAMS");
	cstmt.execute();
	ARRAY arOut = ((OracleCallableStatement) cstmt).getARRAY(index);
	cstmt.close();
        return(arOut);
  }

  /**
   * Converts val from unitId with the database's sdo_cs.transform_to_base_unit, and converts once
   * more as unit 9102 when the base unit of unitId is 9102. An unknown unitId makes the SELECT
   * INTO fail with SQLException.
   */
  private double convertToBaseUnit (int unitId, double val, Connection conn) throws SQLException
  {
      CallableStatement cstmt;
	cstmt = conn.prepareCall("declare\n" + 
                                 "base_unit NUMBER;\n" + 
                                 "fb NUMBER;\n" + 
                                 "fc NUMBER;\n" + 
                                 "convVal NUMBER;\n" +
                                 "begin\n" + 
                    "select target_uom_id, factor_b, factor_c into base_unit, fb, fc from mdsys.sdo_units_of_measure where uom_id = ?;\n" +
                                 "convVal := mdsys.sdo_cs.transform_to_base_unit(?, ?);\n" + 
	"if (base_unit = 9102) then\n" + 
                         "convVal := mdsys.sdo_cs.transform_to_base_unit(convVal, 9102);\n" + 
                         "end if;\n" + 
                         "? := convVal;\n" +
                         "end;\n") ;
	// Placeholder 1 is the unit for the base-unit lookup, 2 and 3 are the value and unit to
	// convert, and 4 is the OUT result.
	cstmt.setShort(1, (short) unitId);
	cstmt.setDouble(2, val);
	cstmt.setShort(3, (short) unitId);
	cstmt.registerOutParameter(4, Types.NUMERIC);
	cstmt.execute();
        double convDval = cstmt.getDouble(4);
	cstmt.close();
        return(convDval);
  }

  // Convert to meters
  private double convertToMetersFactor (int unitId, Connection conn) throws SQLException
  {
	String  sql = null;
	PreparedStatement pstmt = null;
	ResultSet rset = null;
	
        // Returns factor_b/factor_c from the units row of unitId whose target is 9001, or -1.0
        // (the widened -1f) when no such row exists; for example, factors 3 and 10 give 0.3.
        sql = "select factor_b, factor_c from sdo_units_of_measure where uom_id=? and target_uom_id = ?";
	pstmt = conn.prepareStatement(sql);
	pstmt.setShort(1, (short) unitId);
	pstmt.setShort(2, (short) 9001);
	rset = pstmt.executeQuery();
        double val = -1f;
	if (rset.next())
	{
		val = rset.getDouble(1) / rset.getDouble(2);
	}
	rset.close();
	pstmt.close();
	return(val);
  }

  // Conversion factor of the unit to meters
  private double convertToNewUnitFactor (int unitId, Connection conn) throws SQLException
  {
	String  sql = null;
	PreparedStatement pstmt = null;
	ResultSet rset = null;
	
        // Same query and result as convertToMetersFactor, including -1.0 when no row matches.
        sql = "select factor_b, factor_c from sdo_units_of_measure where uom_id=? and target_uom_id = ?";
	pstmt = conn.prepareStatement(sql);
	pstmt.setShort(1, (short) unitId);
	pstmt.setShort(2, (short) 9001);
	rset = pstmt.executeQuery();
        double val = -1f;
	if (rset.next())
	{
		val = rset.getDouble(1) / rset.getDouble(2);
	}
	rset.close();
	pstmt.close();
	return(val);
  }

  /**
   * Maps a GeoTIFF coordinate transformation code to an EPSG operation method id for placeholder
   * 6, with -1 for any code not listed. Each of its 16 codes maps back to itself through
   * mapPCT_EPSG2Gtf.
   */
  private short mapPCT_Gtf2EPSG (int id) 
  {
    short val=-1;

    switch (id) {
      case 1:
        val = (short) 9807;
        break;

      case 3:
        val = (short) 9815;
        break;

      case 4:
        val = (short) 9813;
        break;

      case 5:
        val = (short) 9814;
        break;

      case 7:
        val = (short) 9804;
        break;

      case 8:
        val = (short) 9802;
        break;

      case 9:
        val = (short) 9801;
        break;

      case 10:
        val = (short) 9820;
        break;

      case 11:
        val = (short) 9822;
        break;

      case 12:
        val = (short) 9831;
        break;

      case 15:
        val = (short) 9810;
        break;

      case 16:
        val = (short) 9809;
        break;

      case 18:
        val = (short) 9806;
        break;

      case 22:
        val = (short) 9818;
        break;

      case 26:
        val = (short) 9811;
        break;

      case 27:
        val = (short) 9808;
        break;

      default:
    }
    return(val);
  }

  /**
   * Maps an EPSG method id to the GeoTIFF code for ProjCoordTransGeoKey, returning -1 otherwise.
   * It also accepts 9805, 9829 and 9830, which map to 7 and 15, so a round trip turns them into
   * 9804 or 9810.
   */
  private short mapPCT_EPSG2Gtf (int id) 
  {
    short val=-1;

    switch (id) {
      case 9801:
        val = (short) 9;
        break;

      case 9802:
        val = (short) 8;
        break;

      case 9804:
        val = (short) 7;
        break;

      case 9805:
        val = (short) 7;
        break;

      case 9806:
      	val = (short) 18;
        break;

      case 9807:
        val = (short) 1;
        break;

      case 9808:
        val = (short) 27;
        break;

      case 9809:
        val = (short) 16;
        break;

      case 9810:
        val = (short) 15;			
        break;

      case 9811:
        val = (short) 26;
        break;

      case 9813:
        val = (short) 4;
        break;

      case 9814:
        val = (short) 5;
        break;

      case 9815:
        val = (short) 3;
        break;

      case 9818:
        val = (short) 22;
        break;

      case 9820:
        val = (short) 10;
        break;

      case 9822:
        val = (short) 11;
        break;

      case 9829:
        val = (short) 15;
        break;

      case 9830:
        val = (short) 15;
        break;

      case 9831:
        val = (short) 12;
        break;

      default:
    }
    return(val);
  }
}
