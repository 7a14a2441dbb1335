/*
 * Holds the rasterInfo part of raster metadata: it reads it from a DOM element, checks it and
 * writes it back as indented XML text. populateMetadata() first resets every field through
 * initialize(), then hands the dimensionSize, ULTCoordinate, blocking, pyramid and compression
 * child elements to nested holder objects. Each holder parses, checks and serializes its own part.
 * When an element is present but empty, parsing stores a fixed default value and sets a matching
 * Default flag, and getXMLString() writes that element back empty, so the input shape survives a
 * round trip. The getters and setters work on the same stored state, with dimension accessors
 * picked by the int indexes below.
 */
package oracle.spatial.georaster;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/********************************************************************************/
/** RasterInfo - Raster information class
 ********************************************************************************/

public class RasterInfo {

  /* GeoRaster Dimensions */
  
  public static final int ROW_DIMENSION       = 0;
  /**
   * Indexes 0 to 4 select one dimension in the int-keyed getters and setters. An index outside
   * this range matches no case, so getters return null and setters leave everything unchanged. The
   * block accessors only know the row, column and band indexes.
   */
  public static final int COLUMN_DIMENSION    = 1;
  public static final int BAND_DIMENSION      = 2;
  public static final int VERTICAL_DIMENSION  = 3;
  public static final int TEMPORAL_DIMENSION  = 4;

  /* GeoRaster Types */
  
  private static final String CELL_REPRESENTION_POINT        = "POINT";
  private static final String CELL_REPRESENTION_SEGMENT      = "SEGMENT";
  private static final String CELL_REPRESENTION_TRIANGLE     = "TRIANGLE";
  private static final String CELL_REPRESENTION_SQUARE       = "SQUARE";
  private static final String CELL_REPRESENTION_RECTANGLE    = "RECTANGLE";
  private static final String CELL_REPRESENTION_CUBE         = "CUBE";
  private static final String CELL_REPRESENTION_TETRAHEDRON  = "TETRAHEDRON";
  private static final String CELL_REPRESENTION_HEXAHEDRON   = "HEXAHEDRON";
  /**
   * UNDEFINED is the value initialize() starts with and the value stored for an empty
   * cellRepresentation element. Together with the private names above, it makes up the set that
   * validateContent() accepts, compared case-sensitively.
   */
  public  static final String CELL_REPRESENTION_UNDEFINED    = "UNDEFINED";

  /**
   * These are the accepted cellDepth texts. getCellDepthBits() turns each into a bit width, and
   * validateContent() rejects any other spelling, including a lower-case one. 8BIT_U doubles as
   * the value stored for an empty cellDepth element.
   */
  public static final String CELL_DEPTH_1BIT                 = "1BIT";
  public static final String CELL_DEPTH_2BIT                 = "2BIT";
  public static final String CELL_DEPTH_4BIT                 = "4BIT";
  public static final String CELL_DEPTH_8BIT_U               = "8BIT_U";
  public static final String CELL_DEPTH_8BIT_S               = "8BIT_S";
  public static final String CELL_DEPTH_16BIT_U              = "16BIT_U";
  public static final String CELL_DEPTH_16BIT_S              = "16BIT_S";
  public static final String CELL_DEPTH_32BIT_U              = "32BIT_U";
  public static final String CELL_DEPTH_32BIT_S              = "32BIT_S";
  public static final String CELL_DEPTH_32BIT_REAL           = "32BIT_REAL";
  public static final String CELL_DEPTH_64BIT_REAL           = "64BIT_REAL";
  public static final String CELL_DEPTH_64BIT_COMPLEX        = "64BIT_COMPLEX";
  public static final String CELL_DEPTH_128BIT_COMPLEX       = "128BIT_COMPLEX";

  /**
   * These texts match the type attribute values that DimensionSizeType.populateMetadata()
   * recognises, although that method compares against its own literals and ignores case.
   */
  public static final String CELL_DIMENSION_ROW              = "ROW";
  public static final String CELL_DIMENSION_COLUMN           = "COLUMN";
  public static final String CELL_DIMENSION_VERTICAL         = "VERTICAL";
  public static final String CELL_DIMENSION_BAND             = "BAND";
  public static final String CELL_DIMENSION_TEMPORAL         = "TEMPORAL";

  /**
   * Only NONE takes part in this class's logic, as the value stored for an empty compression type
   * element. Any other compression text is stored and written back exactly as read.
   */
  public static final String COMPRESSION_NONE                = "NONE";
  public static final String COMPRESSION_RLE                 = "RLE";
  public static final String COMPRESSION_JPEG_B              = "JPEG-B";
  public static final String COMPRESSION_JPEG_F              = "JPEG-F";
  public static final String COMPRESSION_DEFLATE             = "DEFLATE";
  public static final String COMPRESSION_LT_MG2              = "LT-MG2";
  public static final String COMPRESSION_LT_MG3              = "LT-MG3";
  public static final String COMPRESSION_LT_JP2              = "LT-JP2";
  public static final String COMPRESSION_JP2_C               = "JP2-C";
  public static final String COMPRESSION_JP2_F               = "JP2-F";

  /**
   * A blocking type of NONE, matched ignoring case, lets the block counts and block sizes be
   * missing in validate() and getXMLString().
   */
  public static final String BLOCKING_NONE                   = "NONE";
  public static final String BLOCKING_REGULAR                = "REGULAR";

  /**
   * BSQ is the value stored for an empty interleaving element, and the only interleaving that
   * getXMLString() may write back as an empty element.
   */
  public static final String CELL_INTERLEVING_BSQ            = "BSQ";
  public static final String CELL_INTERLEVING_BIL            = "BIL";
  public static final String CELL_INTERLEVING_BIP            = "BIP";

  /**
   * NONE is the pyramid type stored for an empty type element. It also makes getPyramidMaxLevel()
   * report 0 whatever level is stored.
   */
  public static final String PYRAMID_NONE                    = "NONE";
  public static final String PYRAMID_INCREASE                = "INCREASE";
  public static final String PYRAMID_DECREASE                = "DECREASE";
  public static final String PYRAMID_BIDIRECTION             = "BIDIRECTION";

  /**
   * NN is the resampling stored for an empty resampling element inside pyramid.
   */
  public static final String RESAMPLING_NN                   = "NN";
  public static final String RESAMPLING_BILINEAR             = "BILINEAR";
  public static final String RESAMPLING_CUBIC                = "CUBIC";
  public static final String RESAMPLING_AVERAGE4             = "AVERAGE4";
  public static final String RESAMPLING_AVERAGE16            = "AVERAGE16";


  /**
   * Owning metadata object, set once by the protected constructor.
   */
  private JGeoRasterMeta      m_geoRasterMeta = null;


  /*********************/
  /** Private Methods **/
  /*********************/

  private RasterInfo() {}


  /**********************/
  /** Protected Methods */
  /**********************/

  protected RasterInfo(JGeoRasterMeta geoRasterMeta)
  {
    m_geoRasterMeta = geoRasterMeta;

    // After this reset a new object holds an UNDEFINED cell representation and a null depth,
    // dimension count and interleaving until populateMetadata() or the setters fill them.
    initialize();
  }


  /********************/
  /** Public Methods **/
  /********************/

  public String getCellRepresentation()
  {
    return m_cellRepresentation;
  }

  /**
   * Stores the text as given, without checking it against the allowed names and without touching
   * the Default flag; validateContent() is where an unknown value is reported.
   */
  protected void setCellRepresentation(String type)
  {
    m_cellRepresentation = type;
  }

  public String getCellDepth()
  {
    return m_cellDepth;
  }

  protected void setCellDepth(String type)
  {
    m_cellDepth = type;
  }

  /**
   * Maps the stored depth text to its bit width by exact, case-sensitive comparison. For example,
   * 16BIT_S gives 16, 64BIT_COMPLEX gives 64 and 128BIT_COMPLEX gives 128, while an unrecognised
   * text such as 8bit_u gives -1. The depth must be set first: after initialize() alone it is
   * null, and the first equals call throws NullPointerException.
   */
  public int getCellDepthBits()
  {
    if (m_cellDepth.equals(CELL_DEPTH_1BIT))
    {
      return 1;
    }
    else if (m_cellDepth.equals(CELL_DEPTH_2BIT))
    {
      return 2;
    }
    else if (m_cellDepth.equals(CELL_DEPTH_4BIT))
    {
      return 4;
    }
    else if (m_cellDepth.equals(CELL_DEPTH_8BIT_U))
    {
      return 8;
    }
    else if (m_cellDepth.equals(CELL_DEPTH_8BIT_S))
    {
      return 8;
    }
    else if (m_cellDepth.equals(CELL_DEPTH_16BIT_U))
    {
      return 16;
    }
    else if (m_cellDepth.equals(CELL_DEPTH_16BIT_S))
    {
      return 16;
    }
    else if (m_cellDepth.equals(CELL_DEPTH_32BIT_U))
    {
      return 32;
    }
    else if (m_cellDepth.equals(CELL_DEPTH_32BIT_S))
    {
      return 32;
    }
    else if (m_cellDepth.equals(CELL_DEPTH_32BIT_REAL))
    {
      return 32;
    }
    else if (m_cellDepth.equals(CELL_DEPTH_64BIT_REAL))
    {
      return 64;
    }
    else if (m_cellDepth.equals(CELL_DEPTH_64BIT_COMPLEX))
    {
      return 64;
    }
    else if (m_cellDepth.equals(CELL_DEPTH_128BIT_COMPLEX))
    {
      return 128;
    }
    else
    {
      // -1 marks a depth text outside the accepted list; it is not a bit count.
      return -1;
    }
  }

  /**
   * NODATA stays null unless a parsed NODATA element held a number or setNODATA() was called;
   * getXMLString() then leaves the element out.
   */
  protected Double getNODATA()
  {
    return m_NODATA;
  }

  protected void setNODATA(Double NODATA)
  {
    m_NODATA = NODATA;
  }

  public Integer getTotalDimensions()
  {
    return m_totalDimensions;
  }

  /**
   * A count of 2 also clears the band size and its Default flag, so the BAND dimensionSize entry
   * disappears from getXMLString() output. A later setDimensionSize(BAND_DIMENSION, ...) puts it
   * back, so the order of these two calls matters. The count's own Default flag is left as parsing
   * set it. A null count is stored and then throws NullPointerException.
   */
  protected void setTotalDimensions(Integer dimensions)
  {
    m_totalDimensions = dimensions;

    if (dimensions.intValue() == 2)
    {
      m_dimensionSize.m_bandDimensionSize        = null;
      m_dimensionSize.m_bandDimensionSizeDefault = false;
    }
  }

  /**
   * Reads one dimension size by index from the DimensionSizeType holder. Null means the size was
   * never parsed or set, or the index is outside 0 to 4. Example: after parsing a ROW
   * dimensionSize with size 512, getDimensionSize(ROW_DIMENSION) returns 512.
   */
  public Long getDimensionSize(int dimension)
  {
    Long size = null;

    switch (dimension)
    {
      case ROW_DIMENSION:
        size = m_dimensionSize.m_rowDimensionSize;
        break;
      case COLUMN_DIMENSION:
        size = m_dimensionSize.m_columnDimensionSize;
        break;
      case BAND_DIMENSION:
        size = m_dimensionSize.m_bandDimensionSize;
        break;
      case VERTICAL_DIMENSION:
        size = m_dimensionSize.m_verticalDimensionSize;
        break;
      case TEMPORAL_DIMENSION:
        size = m_dimensionSize.m_temporalDimensionSize;
        break;
    }

    return size;
  }

  /**
   * Setting a size also clears that dimension's Default flag, so a value of 1 is then written as a
   * size of 1 rather than as an empty element.
   */
  protected void setDimensionSize(int dimension, Long dimensionSize)
  {
    switch (dimension)
    {
      case ROW_DIMENSION:
        m_dimensionSize.m_rowDimensionSize = dimensionSize;
        m_dimensionSize.m_rowDimensionSizeDefault = false;
        break;
      case COLUMN_DIMENSION:
        m_dimensionSize.m_columnDimensionSize = dimensionSize;
        m_dimensionSize.m_columnDimensionSizeDefault = false;
        break;
      case BAND_DIMENSION:
        m_dimensionSize.m_bandDimensionSize = dimensionSize;
        m_dimensionSize.m_bandDimensionSizeDefault = false;
        break;
      case VERTICAL_DIMENSION:
        m_dimensionSize.m_verticalDimensionSize = dimensionSize;
        m_dimensionSize.m_verticalDimensionSizeDefault = false;
        break;
      case TEMPORAL_DIMENSION:
        m_dimensionSize.m_temporalDimensionSize = dimensionSize;
        m_dimensionSize.m_temporalDimensionSizeDefault = false;
        break;
    }
  }

  /**
   * Reads one field of the ULTCoordinate holder by dimension index; an unknown index yields null.
   */
  public Long getULTCoordinate(int dimension)
  {
    Long coordinate = null;

    switch (dimension)
    {
      case ROW_DIMENSION:
        coordinate = m_ULTCoordinate.m_row;
        break;
      case COLUMN_DIMENSION:
        coordinate = m_ULTCoordinate.m_column;
        break;
      case BAND_DIMENSION:
        coordinate = m_ULTCoordinate.m_band;
        break;
      case VERTICAL_DIMENSION:
        coordinate = m_ULTCoordinate.m_vertical;
        break;
      case TEMPORAL_DIMENSION:
        coordinate = m_ULTCoordinate.m_temporal;
        break;
    }

    return coordinate;
  }

  public void setULTCoordinate(int dimension, Long coordinate)
  {
    switch (dimension)
    {
      case ROW_DIMENSION:
        m_ULTCoordinate.m_row = coordinate;
        break;
      case COLUMN_DIMENSION:
        m_ULTCoordinate.m_column = coordinate;
        break;
      case BAND_DIMENSION:
        m_ULTCoordinate.m_band = coordinate;
        break;
      case VERTICAL_DIMENSION:
        m_ULTCoordinate.m_vertical = coordinate;
        break;
      case TEMPORAL_DIMENSION:
        m_ULTCoordinate.m_temporal = coordinate;
        break;
    }
  }

  public String getBlockingType()
  {
    return m_blocking.m_type;
  }

  /**
   * Stores the blocking type without changing the blocking Default flag. If that flag was set by
   * an empty parsed type and the new type is NONE in any case, the type is still written as an
   * empty element.
   */
  protected void setBlockingType(String type)
  {
    m_blocking.m_type = type;
  }

  /**
   * Only row, column and band have block counts; the vertical and temporal indexes fall through
   * the switch and return null.
   */
  public Long getTotalBlockNumber(int dimension)
  {
    Long total = null;

    switch (dimension)
    {
      case ROW_DIMENSION:
        total = m_blocking.m_totalRowBlocks;
        break;
      case COLUMN_DIMENSION:
        total = m_blocking.m_totalColumnBlocks;
        break;
      case BAND_DIMENSION:
        total = m_blocking.m_totalBandBlocks;
        break;
    }

    return total;
  }

  protected void setTotalBlockNumber(int dimension, Long total)
  {
    switch (dimension)
    {
      case ROW_DIMENSION:
        m_blocking.m_totalRowBlocks = total;
        break;
      case COLUMN_DIMENSION:
        m_blocking.m_totalColumnBlocks = total;
        break;
      case BAND_DIMENSION:
        m_blocking.m_totalBandBlocks = total;
        break;
    }
  }

  /**
   * Block sizes follow the same three-index rule. Under blocking type NONE, a null size is written
   * out as the matching dimension size by BlockingDescriptionType.getXMLString().
   */
  public Long getBlockSize(int dimension)
  {
    Long size = null;

    switch (dimension)
    {
      case ROW_DIMENSION:
        size = m_blocking.m_rowBlockSize;
        break;
      case COLUMN_DIMENSION:
        size = m_blocking.m_columnBlockSize;
        break;
      case BAND_DIMENSION:
        size = m_blocking.m_bandBlockSize;
        break;
    }

    return size;
  }

  protected void setBlocksSize(int dimension, Long size)
  {
    switch (dimension)
    {
      case ROW_DIMENSION:
        m_blocking.m_rowBlockSize = size;
        break;
      case COLUMN_DIMENSION:
        m_blocking.m_columnBlockSize = size;
        break;
      case BAND_DIMENSION:
        m_blocking.m_bandBlockSize = size;
        break;
    }
  }

  public String getInterleaving()
  {
    return m_interleaving;
  }

  /**
   * Stores the interleaving text without checking it against BSQ, BIL or BIP. The value must be
   * non-null before validate() or getXMLString() is called.
   */
  protected void setInterleaving(String type)
  {
    m_interleaving = type;
  }

  public String getPyramidType()
  {
    return m_pyramid.m_type;
  }

  /**
   * Does not clear the pyramid Default flag, so while that flag is set, a new type of NONE is
   * still written as an empty type element.
   */
  public void setPyramidType(String type)
  {
    m_pyramid.m_type = type;
  }

  public String getPyramidResampling()
  {
    return m_pyramid.m_resampling;
  }

  protected void setPyramidResampling(String resampling)
  {
    m_pyramid.m_resampling = resampling;
  }

  /**
   * The comparison is case-sensitive: a stored type of NONE reports level 0 whatever is stored. A
   * lower-case none, or a null type, falls through to the stored level, which can be null.
   * getXMLString() writes the stored level, not this derived one.
   */
  public Long getPyramidMaxLevel()
  {
    if (PYRAMID_NONE.equals(getPyramidType()))
    {
      return new Long(0);
    }
    else
    {
      return m_pyramid.m_maxLevel;
    }
  }

  public void setPyramidMaxLevel(Long level)
  {
    m_pyramid.m_maxLevel = level;
  }

  public String getCompressionType()
  {
    return m_compression.m_type;
  }

  /**
   * Like the pyramid type setter, this leaves the compression Default flag as parsing left it.
   */
  public void setCompressionType(String type)
  {
    m_compression.m_type = type;
  }

  public Integer getCompressionQuality()
  {
    return m_compression.m_quality;
  }

  /**
   * Quality is optional; getXMLString() writes a quality element only when it is non-null, and
   * nothing here checks its range.
   */
  public void setCompressionQuality(Integer quality)
  {
    m_compression.m_quality = quality;
  }

  /****************************/
  /*** RAW Type Classes *******/
  /****************************/

  class DimensionSizeType
  {
    /**
     * Each size is paired with a flag that is true only when the value came from an empty size
     * element. A null size means no dimensionSize element of that type was seen, and that entry is
     * left out of the XML.
     */
    Long   m_rowDimensionSize                = null;
    boolean  m_rowDimensionSizeDefault         = false;

    Long   m_columnDimensionSize             = null;
    boolean  m_columnDimensionSizeDefault      = false;

    Long   m_verticalDimensionSize           = null;
    boolean  m_verticalDimensionSizeDefault    = false;

    Long   m_bandDimensionSize               = null;
    boolean  m_bandDimensionSizeDefault        = false;

    Long   m_temporalDimensionSize           = null;
    boolean  m_temporalDimensionSizeDefault    = false;


    DimensionSizeType()
    {
    }

    /**
     * Always returns true; any mix of set and null sizes is accepted.
     */
    boolean validate() throws GeoRasterException
    {
      return true;
    }

    /**
     * Emits one dimensionSize element per non-null size, always in the order row, column, band,
     * vertical, temporal, with the size line indented two spaces further. Example: a row size of 1
     * parsed from an empty element gives an empty size element, while a row size of 1 set through
     * setDimensionSize() gives a size of 1.
     */
    String getXMLString(String space) throws GeoRasterException
    {
      String result = "";


      /**
       * dimensionSize::row
       */

      if (m_rowDimensionSize != null)
      {
        if (m_rowDimensionSize.longValue() == 1 &&
            m_rowDimensionSizeDefault == true)
        {
          result += space + "<dimensionSize type=\"ROW\">\n";
          result += space + "  " + "<size></size>\n";
          result += space + "</dimensionSize>\n";
        }
        else
        {
          result += space + "<dimensionSize type=\"ROW\">\n";
          result += space + "  " + "<size>" + m_rowDimensionSize.longValue() + "</size>\n";
          result += space + "</dimensionSize>\n";
        }
      }


      /**
       * dimensionSize::column
       */

      if (m_columnDimensionSize != null)
      {
        if (m_columnDimensionSize.longValue() == 1 &&
            m_columnDimensionSizeDefault == true)
        {
          result += space + "<dimensionSize type=\"COLUMN\">\n";
          result += space + "  " + "<size></size>\n";
          result += space + "</dimensionSize>\n";
        }
        else
        {
          result += space + "<dimensionSize type=\"COLUMN\">\n";
          result += space + "  " + "<size>" + m_columnDimensionSize.longValue() + "</size>\n";
          result += space + "</dimensionSize>\n";
        }
      }


      /**
       * dimensionSize::band
       */

      if (m_bandDimensionSize != null)
      {
        if (m_bandDimensionSize.longValue() == 1 &&
            m_bandDimensionSizeDefault == true)
        {
          result += space + "<dimensionSize type=\"BAND\">\n";
          result += space + "  " + "<size></size>\n";
          result += space + "</dimensionSize>\n";
        }
        else
        {
          result += space + "<dimensionSize type=\"BAND\">\n";
          result += space + "  " + "<size>" + m_bandDimensionSize.longValue() + "</size>\n";
          result += space + "</dimensionSize>\n";
        }
      }


      /**
       * dimensionSize::vertical
       */

      if (m_verticalDimensionSize != null)
      {
        if (m_verticalDimensionSize.longValue() == 1 &&
            m_verticalDimensionSizeDefault == true)
        {
          result += space + "<dimensionSize type=\"VERTICAL\">\n";
          result += space + "  " + "<size></size>\n";
          result += space + "</dimensionSize>\n";
        }
        else
        {
          result += space + "<dimensionSize type=\"VERTICAL\">\n";
          result += space + "  " + "<size>" + m_verticalDimensionSize.longValue() + "</size>\n";
          result += space + "</dimensionSize>\n";
        }
      }


      /**
       * dimensionSize::temporal
       */

      if (m_temporalDimensionSize != null)
      {
        if (m_temporalDimensionSize.longValue() == 1 &&
            m_temporalDimensionSizeDefault == true)
        {
          result += space + "<dimensionSize type=\"TEMPORAL\">\n";
          result += space + "  " + "<size></size>\n";
          result += space + "</dimensionSize>\n";
        }
        else
        {
          result += space + "<dimensionSize type=\"TEMPORAL\">\n";
          result += space + "  " + "<size>" + m_temporalDimensionSize.longValue() + "</size>\n";
          result += space + "</dimensionSize>\n";
        }
      }

      return result;
    }

    /**
     * Reads one dimensionSize element: its type attribute picks the dimension, and the text of
     * each child element becomes that dimension's size. The child's own name is never checked, so
     * any element child counts as the size, and with several the last one parsed wins. An empty
     * child stores 1 and sets the Default flag.
     */
    void populateMetadata(Node parent)
    {
      Node child;
      String name, content;
      Element parentElement = (Element)parent;
      NodeList children;
      String type;

      // A missing or unrecognised type attribute matches no branch below, so the whole element is
      // ignored.
      type = parentElement.getAttribute("type");
      type = type.toUpperCase();

      children = parentElement.getChildNodes();

      for (int x=0; x<children.getLength(); x++)
      {
        child = children.item(x);

        // Text, comment and whitespace nodes between elements are skipped, so indentation in the
        // input is not mistaken for a value.
        if (!(child instanceof Element))
        {
          continue;
        }

        name = ((Element)child).getNodeName();

        // Content is the value of the first child node only. A child with no nodes at all gives
        // null, which selects the default branch. Text with surrounding whitespace, such as " 512
        // ", fails the Long conversion below.
        content = ((Element)child).getFirstChild() == null
                  ? null
                  : ((Element)child).getFirstChild().getNodeValue();

        try 
        {
          // The comparison ignores case, so type="row" and type="ROW" both select the row size.
          if (type.equalsIgnoreCase("ROW"))
          {
            if (content == null)
            {
              // Default 1 with the flag set; getXMLString() turns exactly this pair back into an
              // empty size element.
              m_rowDimensionSize        = new Long(1);
              m_rowDimensionSizeDefault = true;
            }
            else
            {
              // new Long(String) parses base-10 text. A non-numeric text throws
              // NumberFormatException, which the catch below absorbs, leaving any earlier value in
              // place.
              m_rowDimensionSize = new Long(content);
            }
          }
          else if (type.equalsIgnoreCase("COLUMN"))
          {
            if (content == null)
            {
              m_columnDimensionSize        = new Long(1);
              m_columnDimensionSizeDefault = true;
            }
            else
            {
              m_columnDimensionSize = new Long(content);
            }
          }
          else if (type.equalsIgnoreCase("BAND"))
          {
            if (content == null)
            {
              m_bandDimensionSize        = new Long(1);
              m_bandDimensionSizeDefault = true;
            }
            else
            {
              m_bandDimensionSize = new Long(content);
            }
          }
          else if (type.equalsIgnoreCase("VERTICAL"))
          {
            if (content == null)
            {
              m_verticalDimensionSize        = new Long(1);
              m_verticalDimensionSizeDefault = true;
            }
            else
            {
              m_verticalDimensionSize = new Long(content);
            }
          }
          else if (type.equalsIgnoreCase("TEMPORAL"))
          {
            if (content == null)
            {
              m_temporalDimensionSize        = new Long(1);
              m_temporalDimensionSizeDefault = true;
            }
            else
            {
              m_temporalDimensionSize = new Long(content);
            }
          }
        }
        catch (Exception e)
        {
          // Parse failures are swallowed per child and printed only when the debug switch is on,
          // so a bad size just leaves that dimension unchanged and the loop goes on.
          if (JGeoRaster.m_debug) e.printStackTrace();
        }
      }
    }
  }

  /**
   * Holds the blocking element: the blocking type, block counts for row, column and band, and
   * block sizes for the same three. A type of NONE lets the row and column counts and sizes stay
   * null; any other type makes them required by both validate() and getXMLString(). Band values
   * are always optional.
   */
  class BlockingDescriptionType
  {
    String     m_type                = null;
    boolean      m_typeDefault         = false;

    Long     m_totalRowBlocks      = null;
    boolean    m_totalRowBlocksDefault  = false;

    Long     m_totalColumnBlocks   = null;
    boolean    m_totalColumnBlocksDefault  = false;

    Long     m_totalBandBlocks     = null;
    boolean    m_totalBandBlocksDefault  = false;

    /**
     * Block sizes have no Default flag: an empty size element fails to parse and leaves the size
     * null.
     */
    Long     m_rowBlockSize        = null;

    Long     m_columnBlockSize     = null;

    Long     m_bandBlockSize       = null;

    BlockingDescriptionType()
    {
    }

    /**
     * Throws on the first missing piece, in the order type, totalRowBlocks, totalColumnBlocks,
     * rowBlockSize, columnBlockSize; the NONE test ignores case. Example: type REGULAR with every
     * count set but rowBlockSize null fails on rowBlockSize.
     */
    boolean validate() throws GeoRasterException
    {
      if (m_type == null)
      {
        throw new GeoRasterException("Invalid metadata::blocking::type");
      }

      // Each test excuses only type NONE; a null type never reaches here because the first check
      // throws.
      if (m_totalRowBlocks == null &&
          !m_type.equalsIgnoreCase(BLOCKING_NONE))
      {
        throw new GeoRasterException("Invalid metadata::blocking::totalRowBlocks");
      }

      if (m_totalColumnBlocks == null &&
          !m_type.equalsIgnoreCase(BLOCKING_NONE))
      {
        throw new GeoRasterException("Invalid metadata::blocking::totalColumnBlocks");
      }

      if (m_rowBlockSize == null &&
          !m_type.equalsIgnoreCase(BLOCKING_NONE))
      {
        throw new GeoRasterException("Invalid metadata::blocking::rowBlockSize");
      }

      if (m_columnBlockSize == null &&
          !m_type.equalsIgnoreCase(BLOCKING_NONE))
      {
        throw new GeoRasterException("Invalid metadata::blocking::columnBlockSize");
      }

      return true;
    }

    /**
     * Writes a blocking element whose children follow a fixed order. Under type NONE the row and
     * column counts are always written, as 1 when null. A null row or column block size is written
     * as the matching raster dimension size. Example: NONE blocking on a raster with 512 rows and
     * 256 columns and no block sizes writes rowBlockSize 512 and columnBlockSize 256.
     */
    String getXMLString(String space) throws GeoRasterException
    {
      String result = "";


      result += space + "<blocking>\n";


      /**
       * blocking::type
       */

      if (m_type == null)
      {
        throw new GeoRasterException("Invalid metadata::blocking::type");
      }

      // The type is written empty only when it is NONE and came from an empty element, so an
      // explicit NONE is kept as text.
      if (m_type.equalsIgnoreCase(BLOCKING_NONE) &&
          m_typeDefault == true)
      {
        result += space + "  " + "<type></type>\n";
      }
      else
      {
        result += space + "  " + "<type>" + m_type + "</type>\n";
      }


      /**
       * blocking::totalRowBlocks
       */

      if (m_totalRowBlocks == null)
      {
        // A null row count is tolerated only under type NONE; for any other type serialization
        // fails here even if validate() was never called.
        if (!m_type.equalsIgnoreCase(BLOCKING_NONE))
        {
          throw new GeoRasterException("Invalid metadata::blocking::totalRowBlocks");
        }

        // Unlike totalBandBlocks, a missing or defaulted row count is written as the number 1,
        // never as an empty element.
        result += space + "  " + "<totalRowBlocks>1</totalRowBlocks>\n";
      }
      else if (m_totalRowBlocks.longValue() == 1 &&
               m_totalRowBlocksDefault == true)
      {
        result += space + "  " + "<totalRowBlocks>1</totalRowBlocks>\n";
      }
      else
      {
        result += space + "  " + "<totalRowBlocks>" + m_totalRowBlocks + "</totalRowBlocks>\n";
      }


      /**
       * blocking::totalColumnBlocks
       */

      if (m_totalColumnBlocks == null)
      {
        if (!m_type.equalsIgnoreCase(BLOCKING_NONE))
        {
          throw new GeoRasterException("Invalid metadata::blocking::totalColumnBlocks");
        }

        result += space + "  " + "<totalColumnBlocks>1</totalColumnBlocks>\n";
      }
      else if (m_totalColumnBlocks.longValue() == 1 &&
               m_totalColumnBlocksDefault == true)
      {
        result += space + "  " + "<totalColumnBlocks>1</totalColumnBlocks>\n";
      }
      else
      {
        result += space + "  " + "<totalColumnBlocks>" + m_totalColumnBlocks + "</totalColumnBlocks>\n";
      }


      /**
       * blocking::totalBandBlocks
       */

      if (m_totalBandBlocks != null)
      {
        // The band count is left out when null and, when it came from an empty element, is written
        // back empty.
        if (m_totalBandBlocks.longValue() == 1 &&
            m_totalBandBlocksDefault == true)
        {
          result += space + "  " + "<totalBandBlocks></totalBandBlocks>\n";
        }
        else
        {
          result += space + "  " + "<totalBandBlocks>" + m_totalBandBlocks + "</totalBandBlocks>\n";
        }
      }


      /**
       * blocking::rowBlockSize
       */

      if (m_rowBlockSize == null)
      {
        if (!m_type.equalsIgnoreCase(BLOCKING_NONE))
        {
          throw new GeoRasterException("Invalid metadata::blocking::rowBlockSize");
        }

        // getDimensionSize() here belongs to the enclosing RasterInfo, so the dimension sizes must
        // be parsed or set before the blocking is serialized.
        result += space + "  " + "<rowBlockSize>" + getDimensionSize(RasterInfo.ROW_DIMENSION) + "</rowBlockSize>\n";
      }
      else
      {
        result += space + "  " + "<rowBlockSize>" + m_rowBlockSize + "</rowBlockSize>\n";
      }


      /**
       * blocking::columnBlockSize
       */

      if (m_columnBlockSize == null)
      {
        if (!m_type.equalsIgnoreCase(BLOCKING_NONE))
        {
          throw new GeoRasterException("Invalid metadata::blocking::columnBlockSize");
        }

        result += space + "  " + "<columnBlockSize>" + getDimensionSize(RasterInfo.COLUMN_DIMENSION) + "</columnBlockSize>\n";
      }
      else
      {
        result += space + "  " + "<columnBlockSize>" + m_columnBlockSize + "</columnBlockSize>\n";
      }


      /**
       * blocking::bandBlockSize
       */

      if (m_bandBlockSize != null)
      {
        // The band block size has no fallback: it is written only when set.
        result += space + "  " + "<bandBlockSize>" + m_bandBlockSize + "</bandBlockSize>\n";
      }


      result += space + "</blocking>\n";


      return result;
    }

    /**
     * Fills the blocking fields from the blocking element's children, matching names without
     * regard to case and ignoring unknown ones. Empty type and count elements store NONE or 1 with
     * their Default flag. The three block sizes have no empty form, so new Long(null) throws, the
     * catch absorbs it and the size stays null.
     */
    void populateMetadata(Node parent)
    {
      Node child;
      String name, content;
      NodeList children;


      children = ((Element)parent).getChildNodes();

      for (int x=0; x<children.getLength(); x+=1)
      {
        child = children.item(x);

        if (!(child instanceof Element))
        {
          continue;
        }

        name = ((Element)child).getNodeName();

        content = ((Element)child).getFirstChild() == null
                  ? null
                  : ((Element)child).getFirstChild().getNodeValue();

        // Each child is handled in its own try, so one bad value does not stop the others from
        // being read.
        try
        {
          if (name.equalsIgnoreCase("type"))
          {
            if (content == null)
            {
              m_type = RasterInfo.BLOCKING_NONE;
              m_typeDefault = true;
            }
            else
            {
              m_type = content;
            }
          }
          else if (name.equalsIgnoreCase("totalRowBlocks"))
          {
            if (content == null)
            {
              m_totalRowBlocks        = new Long(1);
              m_totalRowBlocksDefault = true;
            }
            else
            {
              m_totalRowBlocks = new Long(content);
            }
          }
          else if (name.equalsIgnoreCase("totalColumnBlocks"))
          {
            if (content == null)
            {
              m_totalColumnBlocks        = new Long(1);
              m_totalColumnBlocksDefault = true;
            }
            else
            {
              m_totalColumnBlocks = new Long(content);
            }
          }
          else if (name.equalsIgnoreCase("totalBandBlocks"))
          {
            if (content == null)
            {
              m_totalBandBlocks        = new Long(1);
              m_totalBandBlocksDefault = true;
            }
            else
            {
              m_totalBandBlocks = new Long(content);
            }
          }
          else if (name.equalsIgnoreCase("rowBlockSize"))
          {
            m_rowBlockSize = new Long(content);
          }
          else if (name.equalsIgnoreCase("columnBlockSize"))
          {
            m_columnBlockSize = new Long(content);
          }
          else if (name.equalsIgnoreCase("bandBlockSize"))
          {
            m_bandBlockSize = new Long(content);
          }
        }
        catch (Exception e)
        {
          if (JGeoRaster.m_debug) e.printStackTrace();
        }
      }
    }
  }

  /**
   * Holds the pyramid element: the type, the resampling method and the maximum level, each with a
   * Default flag for empty input. Only the type is required; resampling and maxLevel are written
   * only when non-null.
   */
  class PyramidDescriptionType
  {
    String     m_type              = null;
    boolean      m_typeDefault       = false;

    String     m_resampling        = null;
    boolean      m_resamplingDefault = false;

    Long     m_maxLevel          = null;
    boolean      m_maxLevelDefault   = false;


    PyramidDescriptionType()
    {
    }

    boolean validate() throws GeoRasterException
    {
      if (m_type == null)
      {
        throw new GeoRasterException("Invalid metadata::pyramid::type");
      }

      return true;
    }

    /**
     * Each field uses the empty form only when its value equals its parse default (NONE, NN or 0)
     * and its flag is set. For example, a maxLevel of 0 with the flag clear is written as a
     * maxLevel of 0.
     */
    String getXMLString(String space) throws GeoRasterException
    {
      String result = "";


      result += space + "<pyramid>\n";


      /**
       * pyramid::type
       */

      if (m_type == null)
      {
        throw new GeoRasterException("Invalid metadata::pyramid::type");
      }

      if (m_type.equalsIgnoreCase(PYRAMID_NONE) &&
          m_typeDefault == true)
      {
        result += space + "  " + "<type></type>\n";
      }
      else
      {
        result += space + "  " + "<type>" + m_type + "</type>\n";
      }


      /**
       * pyramid::resampling
       */

      if (m_resampling != null)
      {
        if (m_resampling.equalsIgnoreCase(RESAMPLING_NN) &&
            m_resamplingDefault == true)
        {
          result += space + "  " + "<resampling></resampling>\n";
        }
        else
        {
          result += space + "  " + "<resampling>" + m_resampling + "</resampling>\n";
        }
      }


      /**
       * pyramid::maxLevel
       */

      if (m_maxLevel != null)
      {
        // Level 0 from an empty maxLevel element is written back empty; an explicit 0 stays as 0.
        if (m_maxLevel.longValue() == 0 &&
            m_maxLevelDefault == true)
        {
          result += space + "  " + "<maxLevel></maxLevel>\n";
        }
        else
        {
          result += space + "  " + "<maxLevel>" + m_maxLevel + "</maxLevel>\n";
        }
      }


      result += space + "</pyramid>\n";


      return result;
    }

    /**
     * Empty type, resampling and maxLevel elements store NONE, NN and 0 respectively, with their
     * flags set. A non-numeric maxLevel is dropped by the catch and leaves the previous value.
     */
    void populateMetadata(Node parent)
    {
      Node child;
      String name, content;
      NodeList children;


      children = ((Element)parent).getChildNodes();

      for (int x=0; x<children.getLength(); x+=1)
      {
        child = children.item(x);

        if (!(child instanceof Element))
        {
          continue;
        }

        name = ((Element)child).getNodeName();

        content = ((Element)child).getFirstChild() == null
                  ? null
                  : ((Element)child).getFirstChild().getNodeValue();

        try
        {
          if (name.equalsIgnoreCase("type"))
          {
            if (content == null)
            {
              m_type = RasterInfo.PYRAMID_NONE;
              m_typeDefault = true;
            }
            else
            {
              m_type = content;
            }
          }
          else if (name.equalsIgnoreCase("resampling"))
          {
            if (content == null)
            {
              m_resampling        = RasterInfo.RESAMPLING_NN;
              m_resamplingDefault = true;
            }
            else
            {
              m_resampling = content;
            }
          }
          else if (name.equalsIgnoreCase("maxLevel"))
          {
            if (content == null)
            {
              m_maxLevel        = new Long(0);
              m_maxLevelDefault = true;
            }
            else
            {
              m_maxLevel = new Long(content);
            }
          }
        }
        catch (Exception e)
        {
          if (JGeoRaster.m_debug) e.printStackTrace();
        }
      }
    }
  }

  /**
   * Holds the compression element: a required type with a Default flag, and an optional integer
   * quality that has no empty form.
   */
  class CompressionDescriptionType
  {
    String     m_type = null;
    boolean      m_typeDefault = false;

    Integer  m_quality = null;


    CompressionDescriptionType()
    {
    }

    boolean validate() throws GeoRasterException
    {
      if (m_type == null)
      {
        throw new GeoRasterException("Invalid metadata::compression::type");
      }

      return true;
    }

    String getXMLString(String space) throws GeoRasterException
    {
      String result = "";


      result += space + "<compression>\n";


      /**
       * compression::type
       */

      if (m_type == null)
      {
        throw new GeoRasterException("Invalid metadata::compression::type");
      }

      if (m_type.equalsIgnoreCase(COMPRESSION_NONE) &&
          m_typeDefault == true)
      {
        result += space + "  " + "<type></type>\n";
      }
      else
      {
        result += space + "  " + "<type>" + m_type + "</type>\n";
      }


      /**
       * compression::quality
       */

      if (m_quality != null)
      {
        // intValue() writes the quality as a plain decimal integer, for example 75.
        result += space + "  " + "<quality>" + m_quality.intValue() + "</quality>\n";
      }


      result += space + "</compression>\n";


      return result;
    }

    /**
     * Declares GeoRasterException, but every failure inside the loop is caught per child.
     */
    void populateMetadata(Node parent) throws GeoRasterException
    {
      Node child;
      String name, content;
      NodeList children;


      children = ((Element)parent).getChildNodes();

      for (int x=0; x<children.getLength(); x+=1)
      {
        child = children.item(x);

        if (!(child instanceof Element))
        {
          continue;
        }

        name = ((Element)child).getNodeName();

        content = ((Element)child).getFirstChild() == null
                  ? null
                  : ((Element)child).getFirstChild().getNodeValue();

        try
        {
          if (name.equalsIgnoreCase("type"))
          {
            if (content == null)
            {
              m_typeDefault = true;
              m_type        = RasterInfo.COMPRESSION_NONE;
            }
            else
            {
              m_type = content;
            }
          }
          else if (name.equalsIgnoreCase("quality"))
          {
            // An empty quality element fails here: new Integer(null) throws NumberFormatException,
            // so quality stays null, since there is no default quality.
            m_quality = new Integer(content);
          }
        }
        catch (Exception e)
        {
          if (JGeoRaster.m_debug) e.printStackTrace();
        }
      }
    }
  }


  /****************************/
  /*** GeoRaster Attributes ***/
  /****************************/

  private String                   m_cellRepresentation;           /* cellRepresentation */
  /**
   * Each Default flag below is true only when the matching element was present but empty;
   * getXMLString() then writes that element back empty instead of the stored default value.
   */
  private boolean                    m_cellRepresentationDefault = false;
  private String                   m_cellDepth;                    /* cellDepth */
  private boolean                    m_cellDepthDefault = false;
  private Double                   m_NODATA;                       /* NODATA */
  private Integer                  m_totalDimensions;              /* total dimensions */
  private boolean                    m_totalDimensionsDefault = false;
  /**
   * The nested holders are created fresh by initialize(), so they are set right after
   * construction; getXMLString() still tests each one for null.
   */
  private DimensionSizeType        m_dimensionSize;                /* dimensionSize */
  private CellCoordinateType       m_ULTCoordinate;                /* ULTCoordinate */
  private BlockingDescriptionType  m_blocking;                     /* blocking */
  private String                   m_interleaving;                 /* interleaving */
  private boolean                    m_interleavingDefault = false;
  private PyramidDescriptionType   m_pyramid;                      /* pyramid */
  private CompressionDescriptionType m_compression;                /* compression */


  /**************************/
  /*** Protected Methods ***/
  /**************************/


  protected void initialize()
  {
    /**
     * Cell Representation
     */


    m_cellRepresentation          = CELL_REPRESENTION_UNDEFINED;

    // Starting value UNDEFINED with the flag clear means a raster with no cellRepresentation
    // element is written with UNDEFINED as text, not as an empty element.
    m_cellRepresentationDefault = false;


    /**
     * Cell Depth
     */

    m_cellDepth          = null;

    // A null depth makes validate() and getXMLString() throw, and getCellDepthBits() fail, until a
    // cellDepth element is parsed or setCellDepth() is called.
    m_cellDepthDefault = false;


    /**
     * NODATA
     */

    m_NODATA = null;


    /**
     * Total Dimensions
     */

    m_totalDimensions = null;

    // Likewise a null count blocks validate() and getXMLString(), and makes validateContent()
    // throw when it calls intValue() on it.
    m_totalDimensionsDefault = false;

    /**
     * Dimension Size
     */

    m_dimensionSize = new DimensionSizeType();


    /**
     * ULT Coordinate
     */

    m_ULTCoordinate = new CellCoordinateType("ULTCoordinate");


    /**
     * Blocking
     */

    m_blocking = new BlockingDescriptionType();


    /**
     * Interleaving
     */

    m_interleaving          = null;

    // Interleaving starts null and is required by both validate() and getXMLString().
    m_interleavingDefault = false;


    /**
     * Pyramid
     */

    m_pyramid = new PyramidDescriptionType();


    /**
     * Compression
     */

    m_compression = new CompressionDescriptionType();
  }

  /**
   * Collects one line of text per failed check and returns them joined, or an empty string when
   * all pass; it never throws GeoRasterException. All comparisons are exact and case-sensitive.
   * cellRepresentation, cellDepth and totalDimensions must be non-null, which validate() checks,
   * so run validate() first. Example: depth 8BIT_U, representation square and 6 dimensions give
   * two lines, for cellRepresentation and totalDimensions.
   */
  protected String validateContent()
  {
    String errorMessage = "";


    if (!m_cellRepresentation.equals(CELL_REPRESENTION_POINT) &&
        !m_cellRepresentation.equals(CELL_REPRESENTION_SEGMENT) &&
        !m_cellRepresentation.equals(CELL_REPRESENTION_TRIANGLE) &&
        !m_cellRepresentation.equals(CELL_REPRESENTION_SQUARE) &&
        !m_cellRepresentation.equals(CELL_REPRESENTION_RECTANGLE) &&
        !m_cellRepresentation.equals(CELL_REPRESENTION_CUBE) &&
        !m_cellRepresentation.equals(CELL_REPRESENTION_TETRAHEDRON) &&
        !m_cellRepresentation.equals(CELL_REPRESENTION_HEXAHEDRON) &&
        !m_cellRepresentation.equals(CELL_REPRESENTION_UNDEFINED))
    {
      errorMessage += "The rasterInfo/cellRepresentation is not valid.\n";
    }


    if (!m_cellDepth.equals(CELL_DEPTH_1BIT) &&
        !m_cellDepth.equals(CELL_DEPTH_2BIT) &&
        !m_cellDepth.equals(CELL_DEPTH_4BIT) &&
        !m_cellDepth.equals(CELL_DEPTH_8BIT_U) &&
        !m_cellDepth.equals(CELL_DEPTH_8BIT_S) &&
        !m_cellDepth.equals(CELL_DEPTH_16BIT_U) &&
        !m_cellDepth.equals(CELL_DEPTH_16BIT_S) &&
        !m_cellDepth.equals(CELL_DEPTH_32BIT_U) &&
        !m_cellDepth.equals(CELL_DEPTH_32BIT_S) &&
        !m_cellDepth.equals(CELL_DEPTH_32BIT_REAL) &&
        !m_cellDepth.equals(CELL_DEPTH_64BIT_REAL) &&
        !m_cellDepth.equals(CELL_DEPTH_64BIT_COMPLEX) &&
        !m_cellDepth.equals(CELL_DEPTH_128BIT_COMPLEX))
    {
      errorMessage += "The rasterInfo/cellDepth is not valid.\n";
    }


    // The accepted range is 1 to 5 inclusive, so 0 or 6 add a message.
    if (m_totalDimensions.intValue() < 1 ||
        m_totalDimensions.intValue() > 5)
    {
      errorMessage += "The rasterInfo/totalDimensions is not valid.\n";
    }


    return errorMessage;
  }


  /**************************/
  /*** Package Methods ***/
  /**************************/

  boolean validate() throws GeoRasterException
  {
    // Checks presence only, in a fixed order, throwing GeoRasterException on the first missing
    // field; value correctness is left to validateContent(). The nested holders add their own
    // checks, such as the blocking rules for types other than NONE. The dimension-size holder is
    // not consulted here.
    if (m_cellRepresentation == null)
    {
      throw new GeoRasterException("Invalid metadata::rasterInfo::cellRepresentation");
    }

    if (m_cellDepth == null)
    {
      throw new GeoRasterException("Invalid metadata::rasterInfo::cellDepth");
    }

    if (m_totalDimensions == null)
    {
      throw new GeoRasterException("Invalid metadata::rasterInfo::totalDimensions");
    }

    if (m_ULTCoordinate != null)
    {
      m_ULTCoordinate.validate();
    }
    else
    {
      throw new GeoRasterException("Invalid metadata::rasterInfo::ULTCoordinate");
    }


    if (m_blocking != null)
    {
      m_blocking.validate();
    }
    else
    {
      throw new GeoRasterException("Invalid metadata::rasterInfo::blocking");
    }


    if (m_interleaving == null)
    {
      throw new GeoRasterException("Invalid metadata::rasterInfo::interleaving");
    }


    if (m_pyramid != null)
    {
      m_pyramid.validate();
    }
    else
    {
      throw new GeoRasterException("Invalid metadata::rasterInfo::pyramid");
    }


    if (m_compression != null)
    {
      m_compression.validate();
    }
    else
    {
      throw new GeoRasterException("Invalid metadata::rasterInfo::compression");
    }


    return true;
  }

  /**
   * Builds the rasterInfo element as text, indenting each nested level two spaces more than space.
   * For example, a space of two spaces puts rasterInfo at two spaces and its children at four.
   * Child order is fixed. The first null required field throws GeoRasterException, and the partly
   * built text is discarded.
   */
  String getXMLString(String space) throws GeoRasterException
  {
    String result = "";


    result += space + "<rasterInfo>\n";


    /**
     * cellRepresentation
     */

    if (m_cellRepresentation == null)
    {
      throw new GeoRasterException("Invalid metadata::rasterInfo::cellRepresentation");
    }

    // Matching here ignores case: a flagged UNDEFINED from empty input writes the element empty,
    // while an explicit UNDEFINED stays as text.
    if (m_cellRepresentation.equalsIgnoreCase(CELL_REPRESENTION_UNDEFINED) &&
        m_cellRepresentationDefault == true)
    {
      result += space + "  " + "<cellRepresentation></cellRepresentation>\n";
    }
    else
    {
      result += space + "  " + "<cellRepresentation>" + m_cellRepresentation + "</cellRepresentation>\n";
    }


    /**
     * cellDepth
     */

    if (m_cellDepth == null)
    {
      throw new GeoRasterException("Invalid metadata::rasterInfo::cellDepth");
    }

    // The empty form is reserved for 8BIT_U that came from an empty cellDepth element.
    if (m_cellDepth.equalsIgnoreCase(CELL_DEPTH_8BIT_U) &&
        m_cellDepthDefault == true)
    {
      result += space + "  " + "<cellDepth></cellDepth>\n";
    }
    else
    {
      result += space + "  " + "<cellDepth>" + m_cellDepth + "</cellDepth>\n";
    }


    /**
     * NODATA
     */

    if (m_NODATA != null)
    {
      // Concatenating doubleValue() uses Java's double formatting, so a NODATA of 0 is written as
      // 0.0.
      result += space + "  " + "<NODATA>" + m_NODATA.doubleValue() + "</NODATA>\n";
    }


    /**
     * totalDimensions
     */

    if (m_totalDimensions == null)
    {
      throw new GeoRasterException("Invalid metadata::rasterInfo::totalDimensions");
    }

    // A count of 2 from an empty element is written back empty; any explicit count is written as
    // its number.
    if (m_totalDimensions.longValue() == 2 &&
        m_totalDimensionsDefault == true)
    {
      result += space + "  " + "<totalDimensions></totalDimensions>\n";
    }
    else
    {
      result += space + "  " + "<totalDimensions>" + m_totalDimensions.longValue() + "</totalDimensions>\n";
    }


    /**
     * dimensionSize
     */

    if (m_dimensionSize != null)
    {
      result += m_dimensionSize.getXMLString(space + "  ");
    }
    else
    {
      throw new GeoRasterException("Invalid metadata::rasterInfo::dimensionSize");
    }


    /**
     * ULTCoordinate
     */

    if (m_ULTCoordinate != null)
    {
      result += m_ULTCoordinate.getXMLString(space + "  ");
    }
    else
    {
      throw new GeoRasterException("Invalid metadata::rasterInfo::ULTCoordinate");
    }


    /**
     * blocking
     */

    if (m_blocking != null)
    {
      result += m_blocking.getXMLString(space + "  ");
    }
    else
    {
      throw new GeoRasterException("Invalid metadata::rasterInfo::blocking");
    }


    /**
     * interleaving
     */

    if (m_interleaving == null)
    {
      throw new GeoRasterException("Invalid metadata::rasterInfo::interleaving");
    }

    if (m_interleaving.equalsIgnoreCase(CELL_INTERLEVING_BSQ) &&
        m_interleavingDefault == true)
    {
      result += space + "  " + "<interleaving></interleaving>\n";
    }
    else
    {
      result += space + "  " + "<interleaving>" + m_interleaving + "</interleaving>\n";
    }


    /**
     * pyramid
     */

    if (m_pyramid != null)
    {
      result += m_pyramid.getXMLString(space + "  ");
    }
    else
    {
      throw new GeoRasterException("Invalid metadata::rasterInfo::pyramid");
    }


    /**
     * compression
     */

    if (m_compression != null)
    {
      result += m_compression.getXMLString(space + "  ");
    }
    else
    {
      throw new GeoRasterException("Invalid metadata::rasterInfo::compression");
    }


    result += space + "</rasterInfo>\n";


    return result;
  }

  /**
   * Resets all fields through initialize(), then reads the children of the rasterInfo element,
   * matching names without regard to case and skipping unknown ones. Because of the reset, calling
   * it twice does not mix values from two documents. The parent must be an Element: the cast sits
   * outside the try, so a ClassCastException reaches the caller.
   */
  protected void populateMetadata(Node parent)
  {
    Node child;
    String name, content;
    NodeList children;


    initialize();
  
    // The null check comes after the reset, so a null parent still clears earlier values and
    // leaves the starting state.
    if (parent == null)
    {
      return;
    }

    children = ((Element)parent).getChildNodes();

    for (int x=0; x<children.getLength(); x+=1)
    {
      child = children.item(x);

      // Only element children are read, so whitespace text between tags is ignored.
      if (!(child instanceof Element))
      {
        continue;
      }

      name = ((Element)child).getNodeName();

      content = ((Element)child).getFirstChild() == null
                ? null
                : ((Element)child).getFirstChild().getNodeValue();

      // Each child is parsed inside its own try, so one unreadable value leaves its field at the
      // starting value and the rest are still read.
      try 
      {
        if (name.equalsIgnoreCase("cellRepresentation"))
        {
          if (content == null)
          {
            m_cellRepresentation        = CELL_REPRESENTION_UNDEFINED;
            m_cellRepresentationDefault = true;
          }
          else
          {
            m_cellRepresentation = content;
          }
        }
        else if (name.equalsIgnoreCase("cellDepth"))
        {
          if (content == null)
          {
            m_cellDepth        = CELL_DEPTH_8BIT_U;
            m_cellDepthDefault = true;
          }
          else
          {
            m_cellDepth = content;
          }
        }
        else if (name.equalsIgnoreCase("NODATA"))
        {
          // NODATA has no empty form: an empty element makes new Double(null) throw
          // NullPointerException, which the catch absorbs, leaving NODATA null.
          m_NODATA = new Double(content);
        }
        else if (name.equalsIgnoreCase("totalDimensions"))
        {
          if (content == null)
          {
            m_totalDimensions        = new Integer(2);
            m_totalDimensionsDefault = true;
          }
          else
          {
            m_totalDimensions = new Integer(content);
          }
        }
        else if (name.equalsIgnoreCase("dimensionSize"))
        {
          // Several dimensionSize elements can each be read here, and each updates only the
          // dimension named by its type attribute.
          m_dimensionSize.populateMetadata((Element)child);
        }
        else if (name.equalsIgnoreCase("ULTCoordinate"))
        {
          m_ULTCoordinate.populateMetadata((Element)child);
        }
        else if (name.equalsIgnoreCase("blocking"))
        {
          m_blocking.populateMetadata((Element)child);
        }
        else if (name.equalsIgnoreCase("interleaving"))
        {
          if (content == null)
          {
            m_interleaving        = CELL_INTERLEVING_BSQ;
            m_interleavingDefault = true;
          }
          else
          {
            m_interleaving = content;
          }
        }
        else if (name.equalsIgnoreCase("pyramid"))
        {
          m_pyramid.populateMetadata((Element)child);
        }
        else if (name.equalsIgnoreCase("compression"))
        {
          m_compression.populateMetadata((Element)child);
        }
      }
      catch (Exception e)
      {
        // With the debug switch off, a parse failure leaves no trace at all.
        if (JGeoRaster.m_debug) e.printStackTrace();
      }
    }
  }
}
