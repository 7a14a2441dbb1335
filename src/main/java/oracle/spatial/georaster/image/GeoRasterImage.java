/*
 * Turns the cells of a JGeoRaster into AWT and JAI images. Each public image method clamps a cell
 * window to the pyramid level and fetches that window's bytes from the raster object in a chosen
 * cell depth, compression and interleaving. It then decompresses DEFLATE or JPEG data and lets
 * convertArrayType apply the nodata mappings and build a typed array. buildDataBuffer,
 * getSampleModel and getColorModel turn that array into a BufferedImage or TiledImage. The band
 * choices and the nodata mapping list are instance state read by most helpers, so set them before
 * asking for an image. For colour-table images of 16 bits or wider, convertArrayType stores the
 * window's min and max, which getColorModel reads, so the buffer must be built before the colour
 * model.
 */
package oracle.spatial.georaster.image;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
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
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGHuffmanTable;
import javax.imageio.plugins.jpeg.JPEGImageReadParam;
import javax.imageio.plugins.jpeg.JPEGQTable;
import javax.imageio.stream.ImageInputStream;
import javax.media.jai.ComponentSampleModelJAI;
import javax.media.jai.JAI;
import javax.media.jai.TiledImage;
import javax.media.jai.operator.CompositeDescriptor;

import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.SubLayerInfo;

/* 
 * This class provides tools necessary to build an image from a JGeoRaster object.
 */
public class GeoRasterImage {

	/**
	 * The raster every method reads metadata and cell data from; only the public constructor sets
	 * it.
	 */
	private JGeoRaster m_georaster;
	/**
	 * One-based band indexes for red, green and blue; getBandsString subtracts one from each to
	 * build the zero-based band list sent to the raster object. When all three are equal the image
	 * is treated as a single band.
	 */
	private int m_red;
	private int m_green;
	private int m_blue;
	/**
	 * One-based alpha band, or 0 for none; setAlpha turns negative values into 0, and
	 * getBandsString appends alpha minus one when it is set.
	 */
	private int m_alpha;
	/**
	 * Smallest and largest cell value of the last window that convertArrayType scaled to 16 bits;
	 * getColorModel uses the pair to map colour or gray table cell values onto the same 0..65535
	 * index range, so they only fit the window just converted.
	 */
	private double m_min;
	private double m_max;
	/**
	 * NodataMapping entries in insertion order; convertArrayType walks them in this order, so a
	 * later mapping sees values an earlier one already replaced.
	 */
	private Vector m_nodataMapping;
	/**
	 * Area returned by the raster object after the last reprojection call, exposed through
	 * getOutArea.
	 */
	protected JGeometry m_outArea = null;
	private static JAI jai; // default JAI instance

	// lookup the default JAI instance via the image processing jar, but default to
	// normal default in case it isn't available
	static {
		// Looks up a shared JAI instance through a class loaded by name, so there is no
		// compile-time dependency on that jar.
		try {
			Class cl = Class.forName("oracle.ord.media.img.Operations");
			java.lang.reflect.Method m = cl.getMethod("getDefaultJAIInstance",
					new Class[0]);
			// The static method is invoked with no receiver and no arguments, and its result is
			// cast to JAI.
			jai = (JAI) m.invoke(null, null);
		} catch (Exception e) {
			// Any failure, such as a missing class, missing method or failed cast, falls back to
			// the library's default JAI instance.
			jai = JAI.getDefaultInstance();
		}
	}

	/**
	 * Leaves m_georaster null; only the mapping list and alpha are set.
	 */
	private GeoRasterImage() {
		m_alpha = 0;
		m_nodataMapping = new Vector();
	}// private constructor

	/**
	 * Create a GeoRasterImage object from the given JGeoRaster.
	 * 
	 * @param georaster
	 *            A JGeoRaster object. This GeoRaster object is not being copied,
	 *            instead, the reference is used in this GeoRasterImage for later
	 *            operations.
	 */
	public GeoRasterImage(JGeoRaster georaster) throws GeoRasterException {
		// The mapping list and alpha are set before the null check, matching the private
		// constructor's defaults.
		m_nodataMapping = new Vector();
		m_alpha = 0;
		if (georaster == null)
			throw new GeoRasterException("Invalid georaster object.");

		m_georaster = georaster;

		// Each default band may be null when the object info has no value for it.
		Long defaultRed = m_georaster.getMetadataObject()
				.getObjectInfo().getDefaultRed();
		Long defaultGreen = m_georaster.getMetadataObject()
				.getObjectInfo().getDefaultGreen();
		Long defaultBlue = m_georaster.getMetadataObject()
				.getObjectInfo().getDefaultBlue();
		// Size of the third dimension, used here as the band count.
		Long numberOfBands = m_georaster.getMetadataObject()
				.getRasterInfo().getDimensionSize(2);
		// With three or more bands and no default at all, bands 1, 2 and 3 become red, green and
		// blue. Otherwise each missing default becomes band 1. For example, four bands with only
		// defaultRed 4 give red 4, green 1, blue 1, and a one-band raster gives 1, 1, 1, a
		// single-band image.
		if (numberOfBands != null && numberOfBands.intValue() >= 3
				&& defaultRed == null && defaultGreen == null
				&& defaultBlue == null) {
			m_red = 1;
			m_green = 2;
			m_blue = 3;
		} else {
			m_red = (defaultRed == null) ? 1 : defaultRed.intValue();
			m_green = (defaultGreen == null) ? 1 : defaultGreen.intValue();
			m_blue = (defaultBlue == null) ? 1 : defaultBlue.intValue();
		}
	}

	/**
	 * Add a nodata mapping
	 * 
	 * @param start
	 *            The minimum value (inclusive) in a value range for a per-cell
	 *            replacement.
	 * @param end
	 *            The maximum value (exclusive) in a value range for a per-cell
	 *            replacement.
	 * @param new_value
	 *            The value to replace the pixel values in the range. If null, no
	 *            per-cell replacement will be done.
	 * @param isTransparent
	 *            If true, all pixel values in the range will be set to
	 *            transparent.
	 * @return true if the mapping can be added
	 */
	public boolean addNodataMapping(double start, double end, Double new_value,
			boolean isTransparent) {
		// The end is exclusive, so an empty or reversed range such as 5 to 5 can match nothing and
		// is rejected.
		if (start >= end)
			return false;
		// A mapping that neither replaces values nor makes them transparent would have no effect,
		// so it is refused.
		if (new_value == null && !isTransparent)
			return false;
		// Duplicates are not checked; the same range added twice is stored twice and both entries
		// are applied.
		m_nodataMapping.add(new NodataMapping(start, end, new_value, isTransparent));
		return true;
	}

	/**
	 * Add a nodata mapping
	 * 
	 * @param value
	 *            A value in the image to be replaced.
	 * @param new_value
	 *            The value to replace the pixel value. If null, no per-cell
	 *            replacement will be done.
	 * @param isTransparent
	 *            If true, pixels with this value will be set to transparent.
	 * @return true if the mapping can be added
	 */
	public boolean addNodataMapping(double value, Double new_value,
			boolean isTransparent) {
		// Same rule as for ranges: a single value needs a replacement, transparency, or both.
		if (new_value == null && !isTransparent)
			return false;
		// Single-value entries leave m_nodata_end at its default; it is only read for ranges.
		m_nodataMapping.add(new NodataMapping(value, new_value, isTransparent));
		return true;
	}

	/**
	 * Removes from the nodata mapping list with the values of start and end.
	 * 
	 * @return true if success
	 */
	public boolean removeNodataMapping(double start, double end) {
		// Rejects the same invalid bounds that addNodataMapping rejects, so such a call reports
		// false.
		if (start >= end)
			return false;

		// Builds a new list without every range entry whose bounds equal start and end exactly,
		// keeping single values. The result is true even when nothing matched.
		Vector newList = new Vector();
		for (int i = 0; i < m_nodataMapping.size(); i++) {
			NodataMapping nd = (NodataMapping) m_nodataMapping.elementAt(i);
			if (nd.m_isRange && nd.m_nodata_start == start && nd.m_nodata_end == end)
				continue;
			else
				newList.add(nd);
		}
		m_nodataMapping = newList;
		return true;
	}

	/**
	 * Removes from the nodata mapping list with the value of start.
	 * 
	 */
	public void removeNodataMapping(double value) {
		// Keeps all range entries and every single value that differs; each single entry equal to
		// value is dropped, duplicates included.
		Vector newList = new Vector();
		for (int i = 0; i < m_nodataMapping.size(); i++) {
			NodataMapping nd = (NodataMapping) m_nodataMapping.elementAt(i);
			if (nd.m_isRange || nd.m_nodata_start != value)
				newList.add(nd);
			// else drop it from list
		}
		// Replacing the field means a Vector obtained earlier from getNodataMapping no longer
		// affects later images.
		m_nodataMapping = newList;
	}

	/*
	 * Get nodata mapping list
	 * 
	 * @return Vector of nodata mapping entries
	 */
	public Vector getNodataMapping() {
		// Returns the field itself, so entries a caller adds to it are used by the next image
		// until a remove call replaces the list.
		return m_nodataMapping;
	}

	/**
	 * @return alpha band
	 */
	public int getAlpha() {
		return m_alpha;
	}

	/**
	 * @param alpha
	 *            alpha band
	 */
	public void setAlpha(int alpha) {
		// Negative values become 0, which means no alpha band.
		if (alpha < 0)
			m_alpha = 0;
		else
			m_alpha = alpha;
	}

	/**
	 * @return red band. The index starts from 1.
	 */
	public int getRed() {
		return m_red;
	}

	/**
	 * @param red
	 *            band. The index starts from 1.
	 */
	public void setRed(int red) {
		// Not range-checked; getBandsString sends red minus one to the raster object, so the value
		// must be a valid one-based band.
		m_red = red;
	}

	/**
	 * @return green band. The index starts from 1.
	 */
	public int getGreen() {
		return m_green;
	}

	/**
	 * @param green
	 *            band. The index starts from 1.
	 */
	public void setGreen(int green) {
		m_green = green;
	}

	/**
	 * @return blue band. The index starts from 1.
	 */
	public int getBlue() {
		return m_blue;
	}

	/**
	 * @param blue
	 *            band. The index starts from 1.
	 */
	public void setBlue(int blue) {
		m_blue = blue;
	}

	/*
	 * Check if the red, green, blue bands share the same color table.
	 * 
	 * @return true if they share the same color table.
	 */
	public boolean hasColormap() {

		// Floating-point 32-bit rasters are never treated as table images, so getTotalBandNumber
		// and getBandsString always give them three colour entries.
		if (m_georaster.getMetadataObject().getRasterInfo().getCellDepth() != null
				&& (m_georaster.getMetadataObject().getRasterInfo().getCellDepth()
						.equals("32BIT_REAL"))) {
			return false;
		}
		// A shared table only applies when red, green and blue name the same band.
		if ((m_red != m_blue) || (m_red != m_green)) {
			return false;
		}

		Vector sublayers = m_georaster.getMetadataObject().getLayerInfo()
				.getSubLayers();
		SubLayerInfo sublayer = null;
		SubLayerInfo objLayer = m_georaster.getMetadataObject().getLayerInfo()
				.getObjectLayer();
		if (sublayers != null) {
			// The band's sublayer is used only when red is a valid index into the sublayer list;
			// otherwise only the object layer can supply a table.
			if (m_red >= 1 && sublayers.size() >= m_red)
				sublayer = (SubLayerInfo) ((sublayers == null) ? null : sublayers
						.elementAt(m_red - 1));
		}

		// True when either the band's sublayer or the object layer has a non-empty colormap.
		if ((sublayer != null && sublayer.getColormap() != null && sublayer
				.getColormap().getColormapEntries().length > 0)
				|| (objLayer != null && objLayer.getColormap() != null && objLayer
						.getColormap().getColormapEntries().length > 0)) {
			return true;
		}
		return false;
	}

	/*
	 * Check if the red, green, blue bands share a grayscale table.
	 * 
	 * @return true if they share the same grayscale table.
	 */
	public boolean hasGrayscale() {
		// As in hasColormap, floating-point 32-bit rasters never use a gray table.
		if (m_georaster.getMetadataObject().getRasterInfo().getCellDepth() != null
				&& (m_georaster.getMetadataObject().getRasterInfo().getCellDepth()
						.equals("32BIT_REAL"))) {
			return false;
		}

		// A gray table needs one shared band for red, green and blue.
		if ((m_red != m_blue) || (m_red != m_green)) {
			return false;
		}

		Vector sublayers = m_georaster.getMetadataObject().getLayerInfo()
				.getSubLayers();
		SubLayerInfo sublayer = null;
		SubLayerInfo objectLayer = m_georaster.getMetadataObject().getLayerInfo()
				.getObjectLayer();
		if (sublayers != null) {
			// Same sublayer lookup as hasColormap; red out of range leaves only the object layer.
			if (m_red >= 1 && sublayers.size() >= m_red)
				sublayer = (SubLayerInfo) ((sublayers == null) ? null : sublayers
						.elementAt(m_red - 1));
		}
		// hasColormap and hasGrayscale can both be true; getColorModel then builds the colour
		// table.
		if ((sublayer != null && sublayer.getGrayscale() != null && sublayer
				.getGrayscale().getGrayscale().length > 0)
				|| (objectLayer != null && objectLayer.getGrayscale() != null && objectLayer
						.getGrayscale().getGrayscale().length > 0)) {
			return true;
		}
		return false;
	}

	/*
	 * Builds and returns a RenderedImage from the GeoRasterImage.
	 * 
	 * @return RenderedImage
	 */
	public RenderedImage getRasterImage(int level) throws Exception {
		RenderedImage ri = null;
		// Requests the whole level-0 extent: height and width are one past the last row and
		// column, and the cell overload clamps them to the last valid index at the given level.
		ri = getRasterImage(level, 0, 0, (int) (getDimension().getHeight()),
				(int) (getDimension().getWidth()), new long[] { 0, 0, 0, 0 });
		return ri;
	}

	public RenderedImage getRasterImage(int level, double[] nodata)
			throws Exception {
		// Same whole-extent request, with the nodata array passed on to the raster object.
		return getRasterImage(level, 0, 0, (int) (getDimension().getHeight()),
				(int) (getDimension().getWidth()), new long[] { 0, 0, 0, 0 },
				nodata);
	}

	/*
	 * Builds and returns a RenderedImage from the GeoRasterImage.
	 * 
	 * @return RenderedImage
	 */
	public RenderedImage getRasterImage(int level, String compression,
			int compressquality) throws Exception {
		RenderedImage ri = null;
		// Whole-extent request in the given compression, which the cell overload decodes before
		// building the image.
		ri = getRasterImage(level, 0, 0, (int) (getDimension().getHeight()),
				(int) (getDimension().getWidth()), compression,
				compressquality, new long[] { 0, 0, 0, 0 });
		return ri;
	}

	public RenderedImage getRasterImage(int level, String compression,
			int compressquality, double[] nodata) throws Exception {
		// Whole-extent compressed request with the nodata array passed on.
		return getRasterImage(level, 0, 0, (int) (getDimension().getHeight()),
				(int) (getDimension().getWidth()), compression, compressquality,
				new long[] { 0, 0, 0, 0 }, nodata);
	}

	/*
	 * Builds and returns a RenderedImage from the GeoRasterImage.
	 * 
	 * @return RenderedImage
	 */
	public RenderedImage getRasterImage(int level, JGeometry subwin,
			long[] levelInfo) throws GeoRasterException, IOException {
		// Only two-dimensional geometries are accepted; any other input yields null without an
		// exception.
		if (subwin == null || subwin.getDimensions() != 2)
			return null; // null image

		// convert geocoordinates to cellcoordinates.
		double[] cellCoordinates = m_georaster.getMetadataObject()
				.getSpatialReferenceInfo().getCellCoordinate(subwin, level)
				.getMBR();

		// Casting truncates, so a cell coordinate of 12.7 becomes 12. The MBR's first and third
		// values become the row bounds and its second and fourth the column bounds, as the cell
		// overload uses them.
		long x0 = (long) (cellCoordinates[0]);
		long y0 = (long) (cellCoordinates[1]);
		long x1 = (long) (cellCoordinates[2]);
		long y1 = (long) (cellCoordinates[3]);

		// adjust ULT if necessary.
		if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null) {
			x0 -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
			x1 -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
		}

		if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null) {
			y0 -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
			y1 -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
		}

		// The row and column bounds are clamped again in the cell overload, so a window partly
		// outside the raster still yields an image.
		return getRasterImage(level, x0, y0, x1, y1, levelInfo);
	}

	public RenderedImage getRasterImage(int level, JGeometry subwin,
			long[] levelInfo, double[] nodata) throws GeoRasterException,
			IOException {
		// Same geometry-to-cell conversion as the overload above, ending in the cell overload that
		// also passes the nodata array.
		if (subwin == null || subwin.getDimensions() != 2)
			return null; // null image

		// convert geocoordinates to cellcoordinates.
		double[] cellCoordinates = m_georaster.getMetadataObject()
				.getSpatialReferenceInfo().getCellCoordinate(subwin, level)
				.getMBR();

		long x0 = (long) (cellCoordinates[0]);
		long y0 = (long) (cellCoordinates[1]);
		long x1 = (long) (cellCoordinates[2]);
		long y1 = (long) (cellCoordinates[3]);

		// adjust ULT if necessary.
		if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null) {
			x0 -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
			x1 -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
		}

		if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null) {
			y0 -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
			y1 -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
		}

		return getRasterImage(level, x0, y0, x1, y1, levelInfo, nodata);
	}

	/*
	 * Builds and returns a RenderedImage from the GeoRasterImage.
	 * 
	 * @return RenderedImage
	 */
	public RenderedImage getRasterImage(int level, JGeometry subwin,
			String compression, int compressQuality, long[] levelInfo)
			throws GeoRasterException, IOException {
		// Geometry overload for compressed requests; it converts the window the same way and
		// leaves decoding to the cell overload.
		if (subwin == null || subwin.getDimensions() != 2)
			return null; // null image

		// convert geocoordinates to cellcoordinates.
		double[] cellCoordinates = m_georaster.getMetadataObject()
				.getSpatialReferenceInfo().getCellCoordinate(subwin, level)
				.getMBR();

		long x0 = (long) (cellCoordinates[0]);
		long y0 = (long) (cellCoordinates[1]);
		long x1 = (long) (cellCoordinates[2]);
		long y1 = (long) (cellCoordinates[3]);

		// adjust ULT if necessary.
		if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null) {
			x0 -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
			x1 -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
		}

		if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null) {
			y0 -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
			y1 -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
		}

		return getRasterImage(level, x0, y0, x1, y1, compression, compressQuality,
				levelInfo);
	}

	public RenderedImage getRasterImage(int level, JGeometry subwin,
			String compression, int compressQuality, long[] levelInfo,
			double[] nodata) throws GeoRasterException, IOException {
		// Geometry overload for compressed requests with a nodata array.
		if (subwin == null || subwin.getDimensions() != 2)
			return null; // null image

		// convert geocoordinates to cellcoordinates.
		double[] cellCoordinates = m_georaster.getMetadataObject()
				.getSpatialReferenceInfo().getCellCoordinate(subwin, level)
				.getMBR();

		long x0 = (long) (cellCoordinates[0]);
		long y0 = (long) (cellCoordinates[1]);
		long x1 = (long) (cellCoordinates[2]);
		long y1 = (long) (cellCoordinates[3]);

		// adjust ULT if necessary.
		if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null) {
			x0 -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
			x1 -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
		}

		if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null) {
			y0 -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
			y1 -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
		}

		return getRasterImage(level, x0, y0, x1, y1, compression, compressQuality,
				levelInfo, nodata);
	}

	/*
	 * Builds and returns a RenderedImage from the GeoRasterImage. These are cell
	 * coordinates.
	 * 
	 * @return RenderedImage
	 */
	public RenderedImage getRasterImage(int level, long ulX, long ulY,
			long brX, long brY, long[] levelInfo) throws GeoRasterException,
			IOException {

		// ulX and brX bound rows and ulY and brY bound columns: the column span gives the width
		// and the row span the height below.
		long minY = ulY;
		long minX = ulX;
		long maxY = brY;
		long maxX = brX;

		// Each pyramid level halves both sides. A 1000 by 800 raster at level 2 has 250 columns
		// and 200 rows, so maxY is clipped to 249 and maxX to 199.
		int scale = (int) Math.pow(2, level);
		if (maxY > (int) (getDimension().getWidth() / scale) - 1)
			maxY = (int) (getDimension().getWidth() / scale) - 1;
		if (maxX > (int) (getDimension().getHeight() / scale) - 1)
			maxX = (int) (getDimension().getHeight() / scale) - 1;
		// Negative starts are clipped to zero; a start beyond the end is not checked here.
		if (minY < 0)
			minY = 0;
		if (minX < 0)
			minX = 0;

		int cellDepthBits = m_georaster.getMetadataObject().getRasterInfo()
				.getCellDepthBits();
		String cellDepth = m_georaster.getMetadataObject().getRasterInfo()
				.getCellDepth();
		String interleaving = getInterleaving();
		// Uncompressed requests still pass a quality, fixed at 75.
		int compressQuality = 75;
		int totalBandNumber = getTotalBandNumber();

		// check if it has transparency specified.
		boolean hasTransparent = false;
		for (int i = 0; i < m_nodataMapping.size()
				&& (hasTransparent == false); i++) {
			hasTransparent = ((NodataMapping) m_nodataMapping.elementAt(i)).m_isTransparent;
		}

		byte[] bytes = null;
		// Cells narrower than a byte without a colour or gray table are asked for as 8BIT_U, one
		// byte per cell. convertArrayType's widened flag repeats this condition, so both must
		// change together.
		if (!hasColormap() && !hasGrayscale() && (cellDepthBits < 8)) {

			bytes = m_georaster.getRasterObject().getRasterSubset(level, minX, minY,
					maxX, maxY, getBandsString(), totalBandNumber, "8BIT_U",
					"NONE", interleaving, compressQuality, levelInfo, null);
		} else {
			bytes = m_georaster.getRasterObject().getRasterSubset(level, minX, minY,
					maxX, maxY, getBandsString(), totalBandNumber, cellDepth, "NONE",
					interleaving, compressQuality, levelInfo, null);
		}

		// When the raster object returns no data, the caller gets null rather than an exception.
		if (bytes == null)
			return null;

		// Column span gives the width and row span the height; columns 10 to 59 make a width of
		// 50.
		long width = maxY - minY + 1;
		long height = maxX - minX + 1;

		// false marks display bands, so a transparent mapping adds an alpha band. This call also
		// sets m_min and m_max, which the later getColorModel call needs.
		DataBuffer dataBuffer = buildDataBuffer(bytes, width, height, false,
				getTotalBandNumber());
		if (dataBuffer == null) {
			throw new GeoRasterException("-13463;error constructing data buffer");
		}

		// Uses the total band number, which must match the number of entries in getBandsString.
		SampleModel sm = getSampleModel(width, height);
		if (sm == null) {
			throw new GeoRasterException(
					"-13463;error reconstructing sample model");
		}

		ColorModel cm = getColorModel();
		// The raster starts at 0,0 wherever the window lies in the source.
		WritableRaster raster = Raster.createWritableRaster(sm, dataBuffer,
				new Point(0, 0));
		// Not premultiplied and without properties; the colour model must fit the sample model's
		// data type and band count.
		return (new BufferedImage(cm, raster, false, null));
	}

	public RenderedImage getRasterImage(int level, long ulX, long ulY,
			long brX, long brY, long[] levelInfo, double[] nodata)
			throws GeoRasterException, IOException {

		// Same flow as the overload above; only the nodata array passed to getRasterSubset
		// differs.
		long minY = ulY;
		long minX = ulX;
		long maxY = brY;
		long maxX = brX;

		int scale = (int) Math.pow(2, level);
		if (maxY > (int) (getDimension().getWidth() / scale) - 1)
			maxY = (int) (getDimension().getWidth() / scale) - 1;
		if (maxX > (int) (getDimension().getHeight() / scale) - 1)
			maxX = (int) (getDimension().getHeight() / scale) - 1;
		if (minY < 0)
			minY = 0;
		if (minX < 0)
			minX = 0;

		int cellDepthBits = m_georaster.getMetadataObject().getRasterInfo()
				.getCellDepthBits();
		String cellDepth = m_georaster.getMetadataObject().getRasterInfo()
				.getCellDepth();
		String interleaving = getInterleaving();
		int compressQuality = 75;
		int totalBandNumber = getTotalBandNumber();

		// check if it has transparency specified.
		boolean hasTransparent = false;
		for (int i = 0; i < m_nodataMapping.size()
				&& (hasTransparent == false); i++) {
			hasTransparent = ((NodataMapping) m_nodataMapping.elementAt(i)).m_isTransparent;
		}

		byte[] bytes = null;
		if (!hasColormap() && !hasGrayscale() && (cellDepthBits < 8)) {

			bytes = m_georaster.getRasterObject().getRasterSubset(level, minX, minY,
					maxX, maxY, getBandsString(), totalBandNumber, "8BIT_U",
					"NONE", interleaving, compressQuality, levelInfo, nodata);
		} else {
			bytes = m_georaster.getRasterObject().getRasterSubset(level, minX, minY,
					maxX, maxY, getBandsString(), totalBandNumber, cellDepth, "NONE",
					interleaving, compressQuality, levelInfo, nodata);
		}

		if (bytes == null)
			return null;

		long width = maxY - minY + 1;
		long height = maxX - minX + 1;

		// Same buffer, sample model and colour model order as above; the buffer must be built
		// before the colour model.
		DataBuffer dataBuffer = buildDataBuffer(bytes, width, height, false,
				getTotalBandNumber());
		if (dataBuffer == null) {
			throw new GeoRasterException("-13463;error constructing data buffer");
		}

		SampleModel sm = getSampleModel(width, height);
		if (sm == null) {
			throw new GeoRasterException(
					"-13463;error reconstructing sample model");
		}

		ColorModel cm = getColorModel();
		WritableRaster raster = Raster.createWritableRaster(sm, dataBuffer,
				new Point(0, 0));
		return (new BufferedImage(cm, raster, false, null));
	}

	/*
	 * Builds and returns a RenderedImage from the GeoRasterImage.
	 * 
	 * @return RenderedImage
	 */
	public RenderedImage getRasterImage(int level, long ulX, long ulY,
			long brX, long brY, String compression, int compressQuality,
			long[] levelInfo) throws GeoRasterException, IOException {

		long minY = ulY;
		long minX = ulX;
		long maxY = brY;
		long maxX = brX;

		// Same level clamping as the uncompressed overloads.
		int scale = (int) Math.pow(2, level);
		if (maxY > (int) (getDimension().getWidth() / scale) - 1)
			maxY = (int) (getDimension().getWidth() / scale) - 1;
		if (maxX > (int) (getDimension().getHeight() / scale) - 1)
			maxX = (int) (getDimension().getHeight() / scale) - 1;
		if (minY < 0)
			minY = 0;
		if (minX < 0)
			minX = 0;

		int cellDepthBits = m_georaster.getMetadataObject().getRasterInfo()
				.getCellDepthBits();
		String cellDepth = m_georaster.getMetadataObject().getRasterInfo()
				.getCellDepth();
		// The compression string must not be null, since equals is called on it below.
		String interleaving = getInterleaving();
		int totalBandNumber = getTotalBandNumber();

		// check if it has transparency specified.
		boolean hasTransparent = false;
		for (int i = 0; i < m_nodataMapping.size()
				&& (hasTransparent == false); i++)
			hasTransparent = ((NodataMapping) m_nodataMapping.elementAt(i)).m_isTransparent;

		byte[] bytes = null;
		if (!hasColormap() && !hasGrayscale() && (cellDepthBits < 8)) {

			// The widened 8BIT_U request keeps the caller's compression, so its bytes are decoded
			// below like any other request.
			bytes = m_georaster.getRasterObject().getRasterSubset(level, minX, minY,
					maxX, maxY, getBandsString(), totalBandNumber, "8BIT_U",
					compression, interleaving, compressQuality, levelInfo, null);
			// DEFLATE data goes through an Inflater and JPEG-B or JPEG-F through the ImageIO JPEG
			// reader; any other name, such as NONE, leaves the bytes as they came.
			if (compression.equals("DEFLATE"))
				bytes = decompressDataDeflate(bytes);
			else if (compression.equals("JPEG-B"))
				bytes = decompressDataJPEG("JPEG-B", bytes, getTotalBandNumber(),
						interleaving, compressQuality);
			else if (compression.equals("JPEG-F"))
				bytes = decompressDataJPEG("JPEG-F", bytes, getTotalBandNumber(),
						interleaving, compressQuality);
		} else {
			// Cells of a byte or wider, or any table image, are asked for in their own cell depth.
			bytes = m_georaster.getRasterObject().getRasterSubset(level, minX, minY,
					maxX, maxY, getBandsString(), totalBandNumber, cellDepth,
					compression, interleaving, compressQuality, levelInfo, null);
			if (compression.equals("DEFLATE"))
				bytes = decompressDataDeflate(bytes);
			else if (compression.equals("JPEG-B"))
				bytes = decompressDataJPEG("JPEG-B", bytes, getTotalBandNumber(),
						interleaving, compressQuality);
			else if (compression.equals("JPEG-F"))
				bytes = decompressDataJPEG("JPEG-F", bytes, getTotalBandNumber(),
						interleaving, compressQuality);
		}

		// A failed decompression returns null from the decoder, which ends here as a null image.
		if (bytes == null)
			return null;

		long width = maxY - minY + 1;
		long height = maxX - minX + 1;

		DataBuffer dataBuffer = buildDataBuffer(bytes, width, height, false,
				getTotalBandNumber());
		if (dataBuffer == null) {
			throw new GeoRasterException("-13463;error constructing data buffer");
		}

		SampleModel sm = getSampleModel(width, height);
		if (sm == null) {
			throw new GeoRasterException(
					"-13463;error reconstructing sample model");
		}

		ColorModel cm = getColorModel();
		WritableRaster raster = Raster.createWritableRaster(sm, dataBuffer,
				new Point(0, 0));
		return (new BufferedImage(cm, raster, false, null));
	}

	public RenderedImage getRasterImage(int level, long ulX, long ulY,
			long brX, long brY, String compression, int compressQuality,
			long[] levelInfo, double[] nodata) throws GeoRasterException,
			IOException {
		// Compressed whole-band request with the nodata array passed on; the steps match the
		// overload above.
		long minY = ulY;
		long minX = ulX;
		long maxY = brY;
		long maxX = brX;

		int scale = (int) Math.pow(2, level);
		if (maxY > (int) (getDimension().getWidth() / scale) - 1)
			maxY = (int) (getDimension().getWidth() / scale) - 1;
		if (maxX > (int) (getDimension().getHeight() / scale) - 1)
			maxX = (int) (getDimension().getHeight() / scale) - 1;
		if (minY < 0)
			minY = 0;
		if (minX < 0)
			minX = 0;

		int cellDepthBits = m_georaster.getMetadataObject().getRasterInfo()
				.getCellDepthBits();
		String cellDepth = m_georaster.getMetadataObject().getRasterInfo()
				.getCellDepth();
		String interleaving = getInterleaving();
		int totalBandNumber = getTotalBandNumber();

		// check if it has transparency specified.
		boolean hasTransparent = false;
		for (int i = 0; i < m_nodataMapping.size()
				&& (hasTransparent == false); i++)
			hasTransparent = ((NodataMapping) m_nodataMapping.elementAt(i)).m_isTransparent;

		byte[] bytes = null;
		if (!hasColormap() && !hasGrayscale() && (cellDepthBits < 8)) {

			bytes = m_georaster.getRasterObject().getRasterSubset(level, minX, minY,
					maxX, maxY, getBandsString(), totalBandNumber, "8BIT_U",
					compression, interleaving, compressQuality, levelInfo, nodata);
			// The total band number goes to the JPEG decoder, which uses it for the table count
			// and band order.
			if (compression.equals("DEFLATE"))
				bytes = decompressDataDeflate(bytes);
			else if (compression.equals("JPEG-B"))
				bytes = decompressDataJPEG("JPEG-B", bytes, getTotalBandNumber(),
						interleaving, compressQuality);
			else if (compression.equals("JPEG-F"))
				bytes = decompressDataJPEG("JPEG-F", bytes, getTotalBandNumber(),
						interleaving, compressQuality);
		} else {
			bytes = m_georaster.getRasterObject().getRasterSubset(level, minX, minY,
					maxX, maxY, getBandsString(), totalBandNumber, cellDepth,
					compression, interleaving, compressQuality, levelInfo, nodata);
			if (compression.equals("DEFLATE"))
				bytes = decompressDataDeflate(bytes);
			else if (compression.equals("JPEG-B"))
				bytes = decompressDataJPEG("JPEG-B", bytes, getTotalBandNumber(),
						interleaving, compressQuality);
			else if (compression.equals("JPEG-F"))
				bytes = decompressDataJPEG("JPEG-F", bytes, getTotalBandNumber(),
						interleaving, compressQuality);
		}

		if (bytes == null)
			return null;

		long width = maxY - minY + 1;
		long height = maxX - minX + 1;

		DataBuffer dataBuffer = buildDataBuffer(bytes, width, height, false,
				getTotalBandNumber());
		if (dataBuffer == null) {
			throw new GeoRasterException("-13463;error constructing data buffer");
		}

		SampleModel sm = getSampleModel(width, height);
		if (sm == null) {
			throw new GeoRasterException(
					"-13463;error reconstructing sample model");
		}

		ColorModel cm = getColorModel();
		WritableRaster raster = Raster.createWritableRaster(sm, dataBuffer,
				new Point(0, 0));
		return (new BufferedImage(cm, raster, false, null));
	}

	/*
	 * Builds and returns a RenderedImage from the GeoRasterImage with specified
	 * bands.
	 * 
	 * @return RenderedImage
	 */
	public RenderedImage getRasterImage(int level, long ulX, long ulY,
			long brX, long brY, String bandString, long[] levelInfo)
			throws GeoRasterException, IOException {

		// Band-list request: bandString names zero-based bands such as 0,2-4 and sets the band
		// count instead of the red, green and blue fields.
		long minY = ulY;
		long minX = ulX;
		long maxY = brY;
		long maxX = brX;

		int scale = (int) Math.pow(2, level);
		if (maxY > (int) (getDimension().getWidth() / scale) - 1)
			maxY = (int) (getDimension().getWidth() / scale) - 1;
		if (maxX > (int) (getDimension().getHeight() / scale) - 1)
			maxX = (int) (getDimension().getHeight() / scale) - 1;
		if (minY < 0)
			minY = 0;
		if (minX < 0)
			minX = 0;

		int cellDepthBits = m_georaster.getMetadataObject().getRasterInfo()
				.getCellDepthBits();
		String cellDepth = m_georaster.getMetadataObject().getRasterInfo()
				.getCellDepth();
		String interleaving = getInterleaving();
		// Uncompressed band-list requests pass quality 75.
		int compressQuality = 75;
		int totalBandNumber = getTotalBandNumber();

		// check if it has transparency specified.
		boolean hasTransparent = false;
		for (int i = 0; i < m_nodataMapping.size()
				&& (hasTransparent == false); i++) {
			hasTransparent = ((NodataMapping) m_nodataMapping.elementAt(i)).m_isTransparent;
		}

		byte[] bytes = null;
		// Multi-band sub-byte data is widened to 8BIT_U, while a single sub-byte band stays packed
		// and is shown with a binary image below.
		if ((getBandsNumber(bandString) > 1) && (cellDepthBits < 8)) {

			bytes = m_georaster.getRasterObject().getRasterSubset(level, minX, minY,
					maxX, maxY, bandString, totalBandNumber, "8BIT_U",
					"NONE", interleaving, compressQuality, levelInfo, null);
		} else {
			bytes = m_georaster.getRasterObject().getRasterSubset(level, minX, minY,
					maxX, maxY, bandString, totalBandNumber, cellDepth, "NONE",
					interleaving, compressQuality, levelInfo, null);
		}
		if (bytes == null)
			return null;

		long width = maxY - minY + 1;
		long height = maxX - minX + 1;

		// true marks a band list, so convertArrayType adds no alpha band and the band count comes
		// from the string, for example 4 for 0,2-4.
		DataBuffer dataBuffer = buildDataBuffer(bytes, width, height, true,
				getBandsNumber(bandString));
		if (dataBuffer == null) {
			throw new GeoRasterException("-13463;error constructing data buffer");
		}

		// With one sub-byte band this yields a MultiPixelPackedSampleModel, which the branch below
		// turns into a binary image.
		SampleModel sm = getSampleModel(width, height, getBandsNumber(bandString),
				true);
		if (sm == null) {
			throw new GeoRasterException(
					"-13463;error reconstructing sample model");
		}

		WritableRaster raster = Raster.createWritableRaster(sm, dataBuffer,
				new Point(0, 0));

		// One band, or three bands of byte-or-wider data, get a BufferedImage; other cases (two
		// or more than three bands, several sub-byte bands) have no standard colour model and use
		// a TiledImage without one.
		if ((getBandsNumber(bandString) <= 3) && (getBandsNumber(bandString) != 2)
				&& ((getBandsNumber(bandString) <= 1) || (cellDepthBits >= 8))) {
			ColorModel cm = getColorModel(getBandsNumber(bandString));
			BufferedImage image;
			// Packed 1-, 2- or 4-bit data needs a TYPE_BYTE_BINARY image with an IndexColorModel
			// (a gray ramp when there is no colour table); setData copies the raster in.
			if (sm instanceof MultiPixelPackedSampleModel) {
				image = new BufferedImage((int) (width), (int) (height),
						BufferedImage.TYPE_BYTE_BINARY, packedColorModel(cm, cellDepthBits));
				image.setData(raster);
				return (image);
			} else {
				return (new BufferedImage(cm, raster, false, null));
			}
		} else {
			// The tile size comes from the sample model, which is as large as the image, so the
			// TiledImage has a single tile at 0,0.
			TiledImage image = new TiledImage(0, 0, (int) width, (int) height, 0, 0,
					sm, (ColorModel) null);
			// setData copies the raster's samples into the image's tile.
			image.setData(raster);
			return (image);
		}
	}

	public RenderedImage getRasterImage(int level, long ulX, long ulY,
			long brX, long brY, String bandString, long[] levelInfo,
			double[] nodata) throws GeoRasterException, IOException {

		// Band-list flow with the nodata array passed on; the image choice below matches the
		// overload above.
		long minY = ulY;
		long minX = ulX;
		long maxY = brY;
		long maxX = brX;

		int scale = (int) Math.pow(2, level);
		if (maxY > (int) (getDimension().getWidth() / scale) - 1)
			maxY = (int) (getDimension().getWidth() / scale) - 1;
		if (maxX > (int) (getDimension().getHeight() / scale) - 1)
			maxX = (int) (getDimension().getHeight() / scale) - 1;
		if (minY < 0)
			minY = 0;
		if (minX < 0)
			minX = 0;

		int cellDepthBits = m_georaster.getMetadataObject().getRasterInfo()
				.getCellDepthBits();
		String cellDepth = m_georaster.getMetadataObject().getRasterInfo()
				.getCellDepth();
		String interleaving = getInterleaving();
		int compressQuality = 75;
		int totalBandNumber = getTotalBandNumber();

		// check if it has transparency specified.
		boolean hasTransparent = false;
		for (int i = 0; i < m_nodataMapping.size()
				&& (hasTransparent == false); i++) {
			hasTransparent = ((NodataMapping) m_nodataMapping.elementAt(i)).m_isTransparent;
		}

		byte[] bytes = null;
		if ((getBandsNumber(bandString) > 1) && (cellDepthBits < 8)) {

			bytes = m_georaster.getRasterObject().getRasterSubset(level, minX, minY,
					maxX, maxY, bandString, totalBandNumber, "8BIT_U",
					"NONE", interleaving, compressQuality, levelInfo, nodata);
		} else {
			bytes = m_georaster.getRasterObject().getRasterSubset(level, minX, minY,
					maxX, maxY, bandString, totalBandNumber, cellDepth, "NONE",
					interleaving, compressQuality, levelInfo, nodata);
		}
		if (bytes == null)
			return null;

		long width = maxY - minY + 1;
		long height = maxX - minX + 1;

		DataBuffer dataBuffer = buildDataBuffer(bytes, width, height, true,
				getBandsNumber(bandString));
		if (dataBuffer == null) {
			throw new GeoRasterException("-13463;error constructing data buffer");
		}

		SampleModel sm = getSampleModel(width, height, getBandsNumber(bandString),
				true);
		if (sm == null) {
			throw new GeoRasterException(
					"-13463;error reconstructing sample model");
		}

		WritableRaster raster = Raster.createWritableRaster(sm, dataBuffer,
				new Point(0, 0));

		// One band, or three bands of a byte or wider, get a BufferedImage; two bands, more than
		// three, or several sub-byte bands get a TiledImage with no colour model.
		if ((getBandsNumber(bandString) <= 3) && (getBandsNumber(bandString) != 2)
				&& ((getBandsNumber(bandString) <= 1) || (cellDepthBits >= 8))) {

			ColorModel cm = getColorModel(getBandsNumber(bandString));
			BufferedImage image;
			if (sm instanceof MultiPixelPackedSampleModel) {
				image = new BufferedImage((int) (width), (int) (height),
						BufferedImage.TYPE_BYTE_BINARY, packedColorModel(cm, cellDepthBits));
				image.setData(raster);
				return (image);
			} else
				return (new BufferedImage(cm, raster, false, null));
		} else {

			TiledImage image = new TiledImage(0, 0, (int) width, (int) height, 0, 0,
					sm, (ColorModel) null);
			image.setData(raster);
			return (image);
		}
	}

	/*
	 * Builds and returns a RenderedImage from the GeoRasterImage with specified
	 * bands.
	 * 
	 * @return RenderedImage
	 */
	public RenderedImage getRasterImage(int level, long ulX, long ulY,
			long brX, long brY, String bandString, String compression,
			int compressQuality, long[] levelInfo) throws GeoRasterException,
			IOException {

		// Compressed band-list request; decoding uses the band list's count, not the total band
		// number.
		long minY = ulY;
		long minX = ulX;
		long maxY = brY;
		long maxX = brX;

		int scale = (int) Math.pow(2, level);
		if (maxY > (int) (getDimension().getWidth() / scale) - 1)
			maxY = (int) (getDimension().getWidth() / scale) - 1;
		if (maxX > (int) (getDimension().getHeight() / scale) - 1)
			maxX = (int) (getDimension().getHeight() / scale) - 1;
		if (minY < 0)
			minY = 0;
		if (minX < 0)
			minX = 0;

		int cellDepthBits = m_georaster.getMetadataObject().getRasterInfo()
				.getCellDepthBits();
		String cellDepth = m_georaster.getMetadataObject().getRasterInfo()
				.getCellDepth();
		String interleaving = getInterleaving();
		int totalBandNumber = getTotalBandNumber();

		// check if it has transparency specified.
		boolean hasTransparent = false;
		for (int i = 0; i < m_nodataMapping.size()
				&& (hasTransparent == false); i++) {
			hasTransparent = ((NodataMapping) m_nodataMapping.elementAt(i)).m_isTransparent;
		}

		byte[] bytes = null;
		// The widened request is sent uncompressed, so its bytes are not decoded below.
		if ((getBandsNumber(bandString) > 1) && (cellDepthBits < 8)) {

			bytes = m_georaster.getRasterObject().getRasterSubset(level, minX, minY,
					maxX, maxY, bandString, totalBandNumber, "8BIT_U",
					"NONE", interleaving, compressQuality, levelInfo, null);
			compression = "NONE";
		} else {
			bytes = m_georaster.getRasterObject().getRasterSubset(level, minX, minY,
					maxX, maxY, bandString, totalBandNumber, cellDepth, compression,
					interleaving, compressQuality, levelInfo, null);
		}
		// Decoding runs after either branch; the widened branch has set compression to NONE, so
		// its bytes pass through unchanged.
		if (compression.equals("DEFLATE"))
			bytes = decompressDataDeflate(bytes);
		else if (compression.equals("JPEG-B"))
			bytes = decompressDataJPEG("JPEG-B", bytes, getBandsNumber(bandString),
					interleaving, compressQuality);
		else if (compression.equals("JPEG-F"))
			bytes = decompressDataJPEG("JPEG-F", bytes, getBandsNumber(bandString),
					interleaving, compressQuality);

		if (bytes == null)
			return null;

		long width = maxY - minY + 1;
		long height = maxX - minX + 1;

		DataBuffer dataBuffer = buildDataBuffer(bytes, width, height, true,
				getBandsNumber(bandString));
		if (dataBuffer == null) {
			throw new GeoRasterException("-13463;error constructing data buffer");
		}

		SampleModel sm = getSampleModel(width, height, getBandsNumber(bandString),
				true);
		if (sm == null) {
			throw new GeoRasterException(
					"-13463;error reconstructing sample model");
		}

		WritableRaster raster = Raster.createWritableRaster(sm, dataBuffer,
				new Point(0, 0));

		if ((getBandsNumber(bandString) <= 3) && (getBandsNumber(bandString) != 2)
				&& ((getBandsNumber(bandString) <= 1) || (cellDepthBits >= 8))) {

			ColorModel cm = getColorModel(getBandsNumber(bandString));
			BufferedImage image;
			if (sm instanceof MultiPixelPackedSampleModel) {
				image = new BufferedImage((int) (width), (int) (height),
						BufferedImage.TYPE_BYTE_BINARY, packedColorModel(cm, cellDepthBits));
				image.setData(raster);
				return (image);
			} else {
				return (new BufferedImage(cm, raster, false, null));
			}
		} else {

			TiledImage image = new TiledImage(0, 0, (int) width, (int) height, 0, 0,
					sm, (ColorModel) null);
			image.setData(raster);
			return (image);
		}
	}

	public RenderedImage getRasterImage(int level, long ulX, long ulY,
			long brX, long brY, String bandString, String compression,
			int compressQuality, long[] levelInfo, double[] nodata)
			throws GeoRasterException, IOException {

		// Compressed band-list request with the nodata array passed on; same steps as the overload
		// above.
		long minY = ulY;
		long minX = ulX;
		long maxY = brY;
		long maxX = brX;

		int scale = (int) Math.pow(2, level);
		if (maxY > (int) (getDimension().getWidth() / scale) - 1)
			maxY = (int) (getDimension().getWidth() / scale) - 1;
		if (maxX > (int) (getDimension().getHeight() / scale) - 1)
			maxX = (int) (getDimension().getHeight() / scale) - 1;
		if (minY < 0)
			minY = 0;
		if (minX < 0)
			minX = 0;

		int cellDepthBits = m_georaster.getMetadataObject().getRasterInfo()
				.getCellDepthBits();
		String cellDepth = m_georaster.getMetadataObject().getRasterInfo()
				.getCellDepth();
		String interleaving = getInterleaving();
		int totalBandNumber = getTotalBandNumber();

		// check if it has transparency specified.
		boolean hasTransparent = false;
		for (int i = 0; i < m_nodataMapping.size()
				&& (hasTransparent == false); i++) {
			hasTransparent = ((NodataMapping) m_nodataMapping.elementAt(i)).m_isTransparent;
		}

		byte[] bytes = null;
		if ((getBandsNumber(bandString) > 1) && (cellDepthBits < 8)) {

			bytes = m_georaster.getRasterObject().getRasterSubset(level, minX, minY,
					maxX, maxY, bandString, totalBandNumber, "8BIT_U",
					"NONE", interleaving, compressQuality, levelInfo, nodata);
			// The widened request was sent uncompressed, so the decoding below must be skipped for
			// it.
			compression = "NONE";
		} else {
			bytes = m_georaster.getRasterObject().getRasterSubset(level, minX, minY,
					maxX, maxY, bandString, totalBandNumber, cellDepth, compression,
					interleaving, compressQuality, levelInfo, nodata);
		}
		if (compression.equals("DEFLATE"))
			bytes = decompressDataDeflate(bytes);
		else if (compression.equals("JPEG-B"))
			bytes = decompressDataJPEG("JPEG-B", bytes, getBandsNumber(bandString),
					interleaving, compressQuality);
		else if (compression.equals("JPEG-F"))
			bytes = decompressDataJPEG("JPEG-F", bytes, getBandsNumber(bandString),
					interleaving, compressQuality);

		if (bytes == null)
			return null;

		long width = maxY - minY + 1;
		long height = maxX - minX + 1;

		DataBuffer dataBuffer = buildDataBuffer(bytes, width, height, true,
				getBandsNumber(bandString));
		if (dataBuffer == null) {
			throw new GeoRasterException("-13463;error constructing data buffer");
		}

		SampleModel sm = getSampleModel(width, height, getBandsNumber(bandString),
				true);
		if (sm == null) {
			throw new GeoRasterException(
					"-13463;error reconstructing sample model");
		}

		WritableRaster raster = Raster.createWritableRaster(sm, dataBuffer,
				new Point(0, 0));

		if ((getBandsNumber(bandString) <= 3) && (getBandsNumber(bandString) != 2)
				&& ((getBandsNumber(bandString) <= 1) || (cellDepthBits >= 8))) {

			ColorModel cm = getColorModel(getBandsNumber(bandString));
			BufferedImage image;
			if (sm instanceof MultiPixelPackedSampleModel) {
				image = new BufferedImage((int) (width), (int) (height),
						BufferedImage.TYPE_BYTE_BINARY, packedColorModel(cm, cellDepthBits));
				image.setData(raster);
				return (image);
			} else {
				return (new BufferedImage(cm, raster, false, null));
			}
		} else {

			TiledImage image = new TiledImage(0, 0, (int) width, (int) height, 0, 0,
					sm, (ColorModel) null);
			image.setData(raster);
			return (image);
		}
	}

	/**
	 * Holds the area from the last reprojected request, or null before any.
	 */
	public JGeometry getOutArea() {
		return m_outArea;
	}

	/*
	 * Get reprojected image
	 * 
	 * @return RenderedImage
	 */
	public RenderedImage getReprojectedRasterImage(int level, JGeometry subwin,
			String dest_srs, int sample_cnt, long[] output_window, double[] nodata)
			throws GeoRasterException, IOException {
		// Geometry overload for reprojection: the window is converted and shifted by the
		// upper-left coordinate like the plain geometry overloads.
		if (subwin == null || subwin.getDimensions() != 2)
			return null; // null image

		// convert geocoordinates to cellcoordinates.
		double[] cellCoordinates = m_georaster.getMetadataObject()
				.getSpatialReferenceInfo().getCellCoordinate(subwin, level)
				.getMBR();

		long x0 = (long) (cellCoordinates[0]);
		long y0 = (long) (cellCoordinates[1]);
		long x1 = (long) (cellCoordinates[2]);
		long y1 = (long) (cellCoordinates[3]);

		// adjust ULT if necessary.
		if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null) {
			x0 -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
			x1 -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
		}

		if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null) {
			y0 -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
			y1 -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
		}

		return getReprojectedRasterImage(level, x0, y0, x1, y1, dest_srs,
				sample_cnt, output_window, nodata);
	}

	/*
	 * Build a reprojected image
	 * 
	 * @return RenderedImage
	 */
	public RenderedImage getReprojectedRasterImage(int level, JGeometry subwin,
			String dest_srs, String compression, int compressQuality, int srid,
			long[] outputWindow, double[] nodata) throws GeoRasterException,
			IOException {
		// Reprojection geometry overload with compression and an SRID.
		if (subwin == null || subwin.getDimensions() != 2)
			return null; // null image

		// convert geocoordinates to cellcoordinates.
		double[] cellCoordinates = m_georaster.getMetadataObject()
				.getSpatialReferenceInfo().getCellCoordinate(subwin, level)
				.getMBR();

		long x0 = (long) (cellCoordinates[0]);
		long y0 = (long) (cellCoordinates[1]);
		long x1 = (long) (cellCoordinates[2]);
		long y1 = (long) (cellCoordinates[3]);

		// adjust ULT if necessary.
		if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null) {
			x0 -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
			x1 -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
		}

		if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null) {
			y0 -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
			y1 -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
		}

		// Passes the display bands as a band list, so this path goes through the band-list
		// overload, which adds no alpha band for transparency.
		return getReprojectedRasterImage(level, x0, y0, x1, y1, dest_srs,
				getBandsString(), compression, compressQuality, srid, outputWindow,
				nodata);
	}

	/**
	 * Get reprojected image.
	 * 
	 * @return Rendered Image
	 */
	public RenderedImage getReprojectedRasterImage(int level, long ulX,
			long ulY, long brX, long brY, String dest_srs, int sample_cnt,
			long[] output_window, double[] nodata) throws GeoRasterException,
			IOException {
		long minY = ulY;
		long minX = ulX;
		long maxY = brY;
		long maxX = brX;

		// Source window clamped like the other cell overloads before the reprojection request.
		int scale = (int) Math.pow(2, level);
		if (maxY > (int) (getDimension().getWidth() / scale) - 1)
			maxY = (int) (getDimension().getWidth() / scale) - 1;
		if (maxX > (int) (getDimension().getHeight() / scale) - 1)
			maxX = (int) (getDimension().getHeight() / scale) - 1;
		if (minY < 0)
			minY = 0;
		if (minX < 0)
			minX = 0;

		int cellDepthBits = m_georaster.getMetadataObject().getRasterInfo()
				.getCellDepthBits();
		String cellDepth = m_georaster.getMetadataObject().getRasterInfo()
				.getCellDepth();
		String interleaving = getInterleaving();
		int compressQuality = 75;
		int totalBandNumber = getTotalBandNumber();

		// check if it has transparency specified.
		byte[] bytes = null;
		boolean hasTransparent = false;
		for (int i = 0; i < m_nodataMapping.size()
				&& (hasTransparent == false); i++) {
			hasTransparent = ((NodataMapping) m_nodataMapping.elementAt(i)).m_isTransparent;
		}

		// Same widening rule as the display-band overloads: sub-byte cells without a table come as
		// 8BIT_U.
		if (!hasColormap() && !hasGrayscale() && (cellDepthBits < 8)) {
			bytes = m_georaster.getRasterObject()
					.getReprojectedRasterSubset(level, minX, minY, maxX, maxY,
							dest_srs, getBandsString(), totalBandNumber, "8BIT_U",
							"NONE", interleaving, compressQuality, sample_cnt,
							output_window, nodata);
		} else {
			bytes = m_georaster.getRasterObject()
					.getReprojectedRasterSubset(level, minX, minY, maxX, maxY,
							dest_srs, getBandsString(), totalBandNumber, cellDepth,
							"NONE", interleaving, compressQuality, sample_cnt,
							output_window, nodata);
		}

		// pickup the outarea.
		m_outArea = m_georaster.getRasterObject().getOutArea();

		if (bytes == null)
			return null;

		// The image size comes from output_window, not from the source window: indexes 0 and 2
		// bound rows, 1 and 3 bound columns. A window of 0,0,99,199 gives a 200-wide, 100-high
		// image.
		maxY = output_window[3];
		minY = output_window[1];
		maxX = output_window[2];
		minX = output_window[0];
		long width = maxY - minY + 1;
		long height = maxX - minX + 1;

		// Display-band buffer, so a transparent mapping adds the alpha band as in getRasterImage.
		DataBuffer dataBuffer = buildDataBuffer(bytes, width, height, false,
				getTotalBandNumber());
		if (dataBuffer == null) {
			throw new GeoRasterException("-13463;error constructing data buffer");
		}

		SampleModel sm = getSampleModel(width, height);
		if (sm == null) {
			throw new GeoRasterException(
					"-13463;error reconstructing sample model");
		}

		ColorModel cm = getColorModel();
		WritableRaster raster = Raster.createWritableRaster(sm, dataBuffer,
				new Point(0, 0));
		return (new BufferedImage(cm, raster, false, null));
	}

	/**
	 * Builds a image from the raster data included in a JGeoRaster object.
	 * 
	 * @return RenderedImage
	 */
	public RenderedImage getReprojectedRasterImage(int level, long ulX,
			long ulY, long brX, long brY, String dest_srs, String bandString,
			String compression, int compressQuality, int srid,
			long[] outputWindow, double[] nodata) throws GeoRasterException,
			IOException {
		// Band-list reprojection; bounds are clamped like the other cell overloads.
		long minY = ulY;
		long minX = ulX;
		long maxY = brY;
		long maxX = brX;

		int scale = (int) Math.pow(2, level);
		if (maxY > (int) (getDimension().getWidth() / scale) - 1)
			maxY = (int) (getDimension().getWidth() / scale) - 1;
		if (maxX > (int) (getDimension().getHeight() / scale) - 1)
			maxX = (int) (getDimension().getHeight() / scale) - 1;
		if (minY < 0)
			minY = 0;
		if (minX < 0)
			minX = 0;

		int cellDepthBits = m_georaster.getMetadataObject().getRasterInfo()
				.getCellDepthBits();
		String cellDepth = m_georaster.getMetadataObject().getRasterInfo()
				.getCellDepth();
		String interleaving = getInterleaving();
		int totalBandNumber = getTotalBandNumber();

		// check if it has transparency specified.
		byte[] bytes = null;
		boolean hasTransparent = false;
		for (int i = 0; i < m_nodataMapping.size()
				&& (hasTransparent == false); i++) {
			hasTransparent = ((NodataMapping) m_nodataMapping.elementAt(i)).m_isTransparent;
		}

		// Multi-band sub-byte data is widened and sent uncompressed, as in the band-list raster
		// overloads.
		if ((getBandsNumber(bandString) > 1) && (cellDepthBits < 8)) {
			bytes = m_georaster.getRasterObject()
					.getReprojectedRasterSubset(level, minX, minY, maxX, maxY,
							dest_srs, bandString, totalBandNumber, "8BIT_U",
							"NONE", interleaving, compressQuality, srid,
							outputWindow, nodata);
			compression = "NONE";
		} else {
			bytes = m_georaster.getRasterObject()
					.getReprojectedRasterSubset(level, minX, minY, maxX, maxY,
							dest_srs, bandString, totalBandNumber, cellDepth,
							compression, interleaving, compressQuality, srid,
							outputWindow, nodata);
		}

		// Decoding uses the band list's count for the JPEG tables and band order.
		if (compression.equals("DEFLATE"))
			bytes = decompressDataDeflate(bytes);
		else if (compression.equals("JPEG-B"))
			bytes = decompressDataJPEG("JPEG-B", bytes, getBandsNumber(bandString),
					interleaving, compressQuality);
		else if (compression.equals("JPEG-F"))
			bytes = decompressDataJPEG("JPEG-F", bytes, getBandsNumber(bandString),
					interleaving, compressQuality);

		// pickup the outarea.
		m_outArea = m_georaster.getRasterObject().getOutArea();

		if (bytes == null)
			return null;

		// The reprojected image takes its size from outputWindow, with rows at indexes 0 and 2 and
		// columns at 1 and 3.
		minX = outputWindow[0];
		minY = outputWindow[1];
		maxX = outputWindow[2];
		maxY = outputWindow[3];
		long width = maxY - minY + 1;
		long height = maxX - minX + 1;

		// true marks a band list: no alpha band is added for transparency.
		DataBuffer dataBuffer = buildDataBuffer(bytes, width, height, true,
				getBandsNumber(bandString));
		if (dataBuffer == null) {
			throw new GeoRasterException("-13463;error constructing data buffer");
		}

		SampleModel sm = getSampleModel(width, height, getBandsNumber(bandString),
				true);
		if (sm == null) {
			throw new GeoRasterException(
					"-13463;error reconstructing sample model");
		}

		WritableRaster raster = Raster.createWritableRaster(sm, dataBuffer,
				new Point(0, 0));

		// Same choice between BufferedImage and TiledImage as the band-list raster overloads.
		if ((getBandsNumber(bandString) <= 3) && (getBandsNumber(bandString) != 2)
				&& ((getBandsNumber(bandString) <= 1) || (cellDepthBits >= 8))) {

			ColorModel cm = getColorModel(getBandsNumber(bandString));
			BufferedImage image;
			if (sm instanceof MultiPixelPackedSampleModel) {
				image = new BufferedImage((int) (width), (int) (height),
						BufferedImage.TYPE_BYTE_BINARY, packedColorModel(cm, cellDepthBits));
				image.setData(raster);
				return (image);
			} else
				return (new BufferedImage(cm, raster, false, null));
		} else {

			TiledImage image = new TiledImage(0, 0, (int) width, (int) height, 0, 0,
					sm, (ColorModel) null);
			image.setData(raster);
			return (image);
		}
	}

	/**
	 * Builds a image from the mask data included in a JGeoRaster object.
	 * 
	 * @return RenderedImage
	 */
	public RenderedImage getMaskImage(int level, JGeometry subwin,
			Vector maskedBands, int outsideColor, int insideColor,
			long[] levelInfo) throws Exception {
		// Geometry overload for masks: the window is converted and shifted by the upper-left
		// coordinate, and a non-2D geometry gives null.
		if (subwin == null || subwin.getDimensions() != 2)
			return null; // null image

		// convert geocoordinates to cell coordinates.
		double[] cellCoordinates = m_georaster.getMetadataObject()
				.getSpatialReferenceInfo().getCellCoordinate(subwin, level)
				.getMBR();
		long x0 = (long) (cellCoordinates[0]);
		long y0 = (long) (cellCoordinates[1]);
		long x1 = (long) (cellCoordinates[2]);
		long y1 = (long) (cellCoordinates[3]);

		// adjust ULT if necessary.
		if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null) {
			x0 -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
			x1 -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
		}
		if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null) {
			y0 -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
			y1 -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
		}

		return getMaskImage(level, x0, y0, x1, y1, maskedBands, outsideColor,
				insideColor, levelInfo);
	}

	public RenderedImage getMaskImage(int level, JGeometry subwin,
			Vector maskedBands, int outsideColor, int insideColor,
			String compression, long[] levelInfo) throws Exception {
		// Compressed-mask geometry overload; the compression name reaches the cell overload, which
		// only decodes DEFLATE.
		if (subwin == null || subwin.getDimensions() != 2)
			return null; // null image

		// convert geocoordinates to cell coordinates.
		double[] cellCoordinates = m_georaster.getMetadataObject()
				.getSpatialReferenceInfo().getCellCoordinate(subwin, level)
				.getMBR();
		long x0 = (long) (cellCoordinates[0]);
		long y0 = (long) (cellCoordinates[1]);
		long x1 = (long) (cellCoordinates[2]);
		long y1 = (long) (cellCoordinates[3]);

		// adjust ULT if necessary.
		if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null) {
			x0 -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
			x1 -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
		}
		if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null) {
			y0 -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
			y1 -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
		}

		return getMaskImage(level, x0, y0, x1, y1, maskedBands, outsideColor,
				insideColor, compression, levelInfo);
	}

	/**
	 * Builds a image from the mask data included in a JGeoRaster object.
	 * 
	 * @param maskedBands
	 *            Bands whose bitmap masks are combined; null means band 0 and
	 *            the red, green and blue bands
	 * @param outsideColor
	 *            Gray level assigned to zero-valued mask cells
	 * @param insideColor
	 *            Gray level assigned to non-zero mask cells
	 * @return RenderedImage
	 */
	public RenderedImage getMaskImage(int level, long ulX, long ulY,
			long brX, long brY, Vector maskedBands, int outsideColor,
			int insideColor, long[] levelInfo) throws Exception {

		long minY = ulY;
		long minX = ulX;
		long maxY = brY;
		long maxX = brX;

		// Same level clamping as the raster overloads, so mask and raster windows line up.
		int scale = (int) Math.pow(2, level);
		if (maxY > (int) (getDimension().getWidth() / scale) - 1)
			maxY = (int) (getDimension().getWidth() / scale) - 1;
		if (maxX > (int) (getDimension().getHeight() / scale) - 1)
			maxX = (int) (getDimension().getHeight() / scale) - 1;
		if (minY < 0)
			minY = 0;
		if (minX < 0)
			minX = 0;

		RenderedImage image = null;
		byte[] maskVector = null;

		// construct default masked band
		if (maskedBands == null) {
			maskedBands = new Vector();
			maskedBands.add(new Integer(0));
			maskedBands.add(new Integer(getRed()));
			maskedBands.add(new Integer(getGreen()));
			maskedBands.add(new Integer(getBlue()));
		}

		// An explicitly empty band list gives no image.
		if (maskedBands.size() == 0)
			return null;

		// The mask has one byte per cell in row order, width times height bytes.
		int width = (int) (maxY - minY + 1);
		int height = (int) (maxX - minX + 1);

		for (int bandCount = 0; bandCount < maskedBands.size(); bandCount++) {
			int band = -1;
			byte[] bandMask = null;
			try {
				// Entries that are not Integers are skipped through the catch.
				band = ((Integer) maskedBands.elementAt(bandCount)).intValue();
			} catch (Exception e) {
				continue;
			}

			// Only bands whose metadata has a bitmap mask contribute; with none the result stays
			// null.
			if (m_georaster.getMetadataObject().hasBitmapMask(band)) {
				// rasterObject.getBitmapMaskSubset returns raster subset stored as
				// a byte array.
				bandMask = m_georaster.getRasterObject().getBitmapMaskSubset(
						band, minX, minY, maxX, maxY, level, "8BIT_U",
						"NONE", levelInfo);

				// intialize mask vector
				if (bandMask != null) {
					// AND of the masks: a cell stays non-zero only if it is non-zero in every mask
					// read so far. The first mask's array becomes the accumulator, and later masks
					// only zero its cells.
					if (maskVector != null) {
						/* AND current mask with previous */
						for (int j = 0; j < height; j++) {
							for (int i = 0; i < width; i++) {
								if (bandMask[j * width + i] == 0) {
									maskVector[j * width + i] = 0;
								}
							}
						}
					} else {
						/* Initialize First Mask */
						maskVector = bandMask;
					}
				}
			}
		}

		// create image for the mask bands.
		if (maskVector != null) {
			/* Create byte image from mask */
			WritableRaster raster = Raster.createBandedRaster(
					DataBuffer.TYPE_BYTE, width, height, width, new int[] { 0 },
					new int[] { 0 }, new Point(0, 0));
			raster.setDataElements(0, 0, width, height, maskVector);/* ROW interleaved. */
			// Colours are clamped to 0..255 before the byte cast, so 300 becomes 255 and -5
			// becomes 0.
			if (outsideColor > 255)
				outsideColor = 255;
			if (insideColor > 255)
				insideColor = 255;
			if (outsideColor < 0)
				outsideColor = 0;
			if (insideColor < 0)
				insideColor = 0;
			byte[] temp = new byte[2];
			temp[0] = (byte) outsideColor;
			temp[1] = (byte) insideColor;
			// Two-entry gray palette: cell value 0 shows the outside colour and 1 the inside
			// colour.
			IndexColorModel maskColorModel = new IndexColorModel(8, 2, temp, temp,
					temp);
			image = new BufferedImage(maskColorModel, raster, false, null);
		}
		// Null when no requested band had a mask or every mask request returned null.
		return image;
	}

	public RenderedImage getMaskImage(int level, long ulX, long ulY,
			long brX, long brY, Vector maskedBands, int outsideColor,
			int insideColor, String compression, long[] levelInfo)
			throws Exception {

		// Same steps as the uncompressed mask overload, except that mask bytes may arrive
		// DEFLATE-compressed.
		long minY = ulY;
		long minX = ulX;
		long maxY = brY;
		long maxX = brX;

		int scale = (int) Math.pow(2, level);
		if (maxY > (int) (getDimension().getWidth() / scale) - 1)
			maxY = (int) (getDimension().getWidth() / scale) - 1;
		if (maxX > (int) (getDimension().getHeight() / scale) - 1)
			maxX = (int) (getDimension().getHeight() / scale) - 1;
		if (minY < 0)
			minY = 0;
		if (minX < 0)
			minX = 0;

		RenderedImage image = null;
		byte[] maskVector = null;

		// construct default masked band
		if (maskedBands == null) {
			maskedBands = new Vector();
			maskedBands.add(new Integer(0));
			maskedBands.add(new Integer(getRed()));
			maskedBands.add(new Integer(getGreen()));
			maskedBands.add(new Integer(getBlue()));
		}

		if (maskedBands.size() == 0)
			return null;

		int width = (int) (maxY - minY + 1);
		int height = (int) (maxX - minX + 1);

		for (int bandCount = 0; bandCount < maskedBands.size(); bandCount++) {
			int band = -1;
			byte[] bandMask = null;
			try {
				band = ((Integer) maskedBands.elementAt(bandCount)).intValue();
			} catch (Exception e) {
				continue;
			}

			if (m_georaster.getMetadataObject().hasBitmapMask(band)) {
				// rasterObject.getBitmapMaskSubset returns raster subset stored as
				// a byte array.
				bandMask = m_georaster.getRasterObject().getBitmapMaskSubset(
						band, minX, minY, maxX, maxY, level, "8BIT_U",
						compression, levelInfo);
				// Only DEFLATE is decoded; any other compression name leaves the returned bytes as
				// they came.
				if ("DEFLATE".equals(compression) && bandMask != null)
					bandMask = decompressDataDeflate(bandMask);

				// intialize mask vector
				if (bandMask != null) {
					// Same AND accumulation as the uncompressed overload.
					if (maskVector != null) {
						/* AND current mask with previous */
						for (int j = 0; j < height; j++) {
							for (int i = 0; i < width; i++) {
								if (bandMask[j * width + i] == 0) {
									maskVector[j * width + i] = 0;
								}
							}
						}
					} else {
						/* Initialize First Mask */
						maskVector = bandMask;
					}
				}
			}
		}

		// create image for the mask bands.
		if (maskVector != null) {
			/* Create byte image from mask */
			WritableRaster raster = Raster.createBandedRaster(
					DataBuffer.TYPE_BYTE, width, height, width, new int[] { 0 },
					new int[] { 0 }, new Point(0, 0));
			raster.setDataElements(0, 0, width, height, maskVector);/* ROW interleaved. */
			if (outsideColor > 255)
				outsideColor = 255;
			if (insideColor > 255)
				insideColor = 255;
			if (outsideColor < 0)
				outsideColor = 0;
			if (insideColor < 0)
				insideColor = 0;

			// Palette index 0 is the outside colour and index 1 the inside colour.
			byte[] temp = new byte[2];
			temp[0] = (byte) outsideColor;
			temp[1] = (byte) insideColor;
			IndexColorModel maskColorModel = new IndexColorModel(8, 2, temp, temp,
					temp);
			image = new BufferedImage(maskColorModel, raster, false, null);
		}
		return image;
	}

	public RenderedImage getRasterImageWithMask(int level, JGeometry subwin,
			Vector maskedBands, int outsideColor, int insideColor,
			long[] levelInfo) {
		// Geometry overload that returns the raster combined with its mask as alpha.
		if (subwin == null || subwin.getDimensions() != 2)
			return null; // null image

		// convert geocoordinates to cell coordinates.
		double[] cellCoordinates = m_georaster.getMetadataObject()
				.getSpatialReferenceInfo().getCellCoordinate(subwin, level)
				.getMBR();

		long x0 = (long) (cellCoordinates[0]);
		long y0 = (long) (cellCoordinates[1]);
		long x1 = (long) (cellCoordinates[2]);
		long y1 = (long) (cellCoordinates[3]);

		// adjust ULT if necessary.
		if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null) {
			x0 -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
			x1 -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
		}

		if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null) {
			y0 -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
			y1 -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
		}

		return getRasterImageWithMask(level, x0, y0, x1, y1, maskedBands,
				outsideColor, insideColor, levelInfo);
	}

	public RenderedImage getRasterImageWithMask(int level, JGeometry subwin,
			Vector maskedBands, int outsideColor, int insideColor,
			String compression, int quality, long[] levelInfo) {
		// Compressed geometry overload of the raster-with-mask image.
		if (subwin == null || subwin.getDimensions() != 2)
			return null; // null image

		// convert geocoordinates to cell coordinates.
		double[] cellCoordinates = m_georaster.getMetadataObject()
				.getSpatialReferenceInfo().getCellCoordinate(subwin, level)
				.getMBR();

		long x0 = (long) (cellCoordinates[0]);
		long y0 = (long) (cellCoordinates[1]);
		long x1 = (long) (cellCoordinates[2]);
		long y1 = (long) (cellCoordinates[3]);

		// adjust ULT if necessary.
		if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0) != null) {
			x0 -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
			x1 -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(0);
		}

		if (m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1) != null) {
			y0 -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
			y1 -= m_georaster.getMetadataObject().getRasterInfo().getULTCoordinate(1);
		}

		return getRasterImageWithMask(level, x0, y0, x1, y1, maskedBands,
				outsideColor, insideColor, compression, quality, levelInfo);
	}

	/**
	 * Builds a image from the raster and mask data included in a JGeoRaster
	 * object.
	 * 
	 * @return RenderedImage
	 */
	public RenderedImage getRasterImageWithMask(int level, long ulX,
			long ulY, long brX, long brY, Vector maskedBands, int outsideColor,
			int insideColor, long[] levelInfo) {

		long minY = ulY;
		long minX = ulX;
		long maxY = brY;
		long maxX = brX;

		RenderedImage image = null;
		RenderedImage mask = null;

		try {
			// Uses the display-band overload, so the image has the total band number, with an
			// alpha band when transparency is set.
			image = getRasterImage(level, minX, minY, maxX, maxY, levelInfo);
			mask = getMaskImage(level, minX, minY, maxX, maxY, maskedBands,
					outsideColor, insideColor, levelInfo);

			// combine the two images
			if (mask == null)
				return image;
			// The mask supplies alpha for the raster: the composite takes alpha from the samples
			// of its alpha image, so these are the outside and inside colours of the mask. The
			// image is given as both composite sources, with alpha not premultiplied and the
			// result keeping its alpha band last.
			ParameterBlock pb = new ParameterBlock();
			pb.addSource(image);
			pb.addSource(image);
			RenderedImage alpha = maskAlpha(mask);
			pb.add(alpha);
			pb.add(alpha);
			pb.add(new Boolean(false));
			pb.add(CompositeDescriptor.DESTINATION_ALPHA_LAST);
			// JAI.create builds the composite lazily through the library's default instance.
			return JAI.create("composite", pb, null);
		} catch (Exception e) {
			// Any failure is printed and null is returned, so callers cannot tell a failure from
			// an empty window.
			e.printStackTrace();
		}
		return null;
	}

	public RenderedImage getRasterImageWithMask(int level, long ulX,
			long ulY, long brX, long brY, Vector maskedBands, int outsideColor,
			int insideColor, String compression, int quality, long[] levelInfo) {

		long minY = ulY;
		long minX = ulX;
		long maxY = brY;
		long maxX = brX;

		RenderedImage image = null;
		RenderedImage mask = null;

		try {
			// The raster is fetched in the caller's compression and quality.
			image = getRasterImage(level, minX, minY, maxX, maxY, compression,
					quality, levelInfo);

			// Masks are only decoded for DEFLATE, so every other compression, JPEG included, is
			// requested as NONE for the mask.
			if (!compression.equals("DEFLATE"))
				compression = "NONE";
			mask = getMaskImage(level, minX, minY, maxX, maxY, maskedBands,
					outsideColor, insideColor, compression, levelInfo);

			// combine the two images
			if (mask == null)
				return image;
			ParameterBlock pb = new ParameterBlock();
			pb.addSource(image);
			pb.addSource(image);
			// The gray levels of the mask become the alpha samples for both composite sources.
			RenderedImage alpha = maskAlpha(mask);
			pb.add(alpha);
			pb.add(alpha);
			pb.add(new Boolean(false));
			pb.add(CompositeDescriptor.DESTINATION_ALPHA_LAST);
			return JAI.create("composite", pb, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/*
	 * The alpha image of a mask image: its gray levels (outside and inside colours) as 8-bit
	 * samples.
	 */
	private static RenderedImage maskAlpha(RenderedImage mask) {
		// The cast holds for images from getMaskImage, which always carry an IndexColorModel.
		IndexColorModel icm = (IndexColorModel) mask.getColorModel();
		Raster m = mask.getData();
		BufferedImage alpha = new BufferedImage(m.getWidth(), m.getHeight(),
				BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < m.getHeight(); y++)
			for (int x = 0; x < m.getWidth(); x++)
				alpha.getRaster().setSample(x, y, 0, icm.getRed(m.getSample(x, y, 0)));
		return alpha;
	}

	/*
	 * Get the total band number.
	 * 
	 * @return total band Number
	 */
	public int getTotalBandNumber() {
		// Counts the bands the raster object is asked for. It must equal the number of entries
		// getBandsString produces, since buildDataBuffer and getSampleModel size the pixels by it.
		boolean hasTransparent = false;
		for (int i = 0; i < m_nodataMapping.size()
				&& (hasTransparent == false); i++) {
			hasTransparent = ((NodataMapping) m_nodataMapping.elementAt(i)).m_isTransparent;
		}

		// Floating-point 32-bit rasters always count three colour bands, even when red, green and
		// blue are the same band; a one-band float raster is read as three copies of that band.
		if (m_georaster.getMetadataObject().getRasterInfo().getCellDepth() != null
				&& (m_georaster.getMetadataObject().getRasterInfo().getCellDepth()
						.equals("32BIT_REAL"))) {
			// An alpha band is added for an alpha index or a transparent mapping, but never for
			// table images.
			if ((getAlpha() > 0 || hasTransparent)
					&& !hasColormap() && !hasGrayscale()) {
				return 4;
			}
			return 3;
		}

		// Different bands give three colour bands, or four with alpha.
		if ((m_red != m_green) || (m_red != m_blue)) {
			if ((getAlpha() > 0 || hasTransparent)
					&& !hasColormap() && !hasGrayscale()) {
				return 4;
			}
			return 3;
		} else {
			// One shared band gives one band, or two with alpha; for example red, green and blue
			// of 2 with a transparent mapping gives a gray band plus alpha.
			if ((getAlpha() > 0 || hasTransparent)
					&& !hasColormap() && !hasGrayscale()) {
				return 2;
			}
			return 1;
		}
	}

	/*
	 * Get the color model for the current GeoRasterImage
	 * 
	 * @return ColorModel
	 */
	private ColorModel getColorModel() throws GeoRasterException {
		// Uses the total band number, so display images get gray or indexed models below three
		// bands and sRGB from three up.
		return getColorModel(getTotalBandNumber());
	}

	/*
	 * The colour model of a packed 1-, 2- or 4-bit image: the index model of the colour or
	 * gray table, or else a gray ramp with one entry per cell value.
	 */
	private static IndexColorModel packedColorModel(ColorModel cm, int bits) {
		if (cm instanceof IndexColorModel)
			return (IndexColorModel) cm;
		// A gray ramp with 2 to the bits entries; for 2 bits that is 0, 85, 170, 255.
		byte[] gray = new byte[1 << bits];
		for (int i = 0; i < gray.length; i++)
			gray[i] = (byte) (i * 255 / (gray.length - 1));
		return new IndexColorModel(bits, gray.length, gray, gray, gray);
	}

	/*
	 * Get the mask color model for the current GeoRasterImage
	 * 
	 * @return ColorModel The color model for the mask image, a 1-bit indexed
	 * model with two gray levels.
	 */
	private ColorModel getMaskColorModel(byte noalphaColor,
			byte alphaColor) throws GeoRasterException {
		// Index 0 gets the first colour and index 1 the second, in a 1-bit model.
		byte red[] = new byte[2];
		red[0] = noalphaColor;
		red[1] = alphaColor;
		return (new IndexColorModel(1, 2, red, red, red));
	}

	/*
	 * Get the color model for the current GeoRasterImage
	 * 
	 * @param bandNumber
	 * 
	 * @return ColorModel
	 */
	private ColorModel getColorModel(int bandNumber)
			throws GeoRasterException {
		ColorModel cm = null;
		SubLayerInfo sublayer = null;
		int dataType = 0;

		String interleaving = getInterleaving();
		int cellDepthBits = m_georaster.getMetadataObject().getRasterInfo()
				.getCellDepthBits();
		String cellDepth = m_georaster.getMetadataObject().getRasterInfo()
				.getCellDepth();
		// Picks the transfer type from the cell depth; it is only used by the component colour
		// models below, since the table branches build an IndexColorModel without it.
		switch (cellDepthBits) {
		case 64:
			if (hasColormap() || hasGrayscale()) {
				dataType = DataBuffer.TYPE_USHORT;
			} else {
				// Of the 64-bit cell depths only 64BIT_REAL is accepted; others throw.
				if (cellDepth.equals("64BIT_REAL")) {
					dataType = DataBuffer.TYPE_DOUBLE;
				} else
					throw new GeoRasterException(
							"-13467; The celldepth \"" + cellDepth + "\" is not supported for this operation.");
			}
			break;
		case 32:
			if (hasColormap() || hasGrayscale()) {
				dataType = DataBuffer.TYPE_USHORT;
			} else {
				if (cellDepth.equals("32BIT_U")) {
					dataType = DataBuffer.TYPE_INT;
				} else if (cellDepth.equals("32BIT_S")) {
					dataType = DataBuffer.TYPE_INT;
				} else if (cellDepth.equals("32BIT_REAL")) {
					dataType = DataBuffer.TYPE_FLOAT;
				} else
					throw new GeoRasterException(
							"-13467; The celldepth \"" + cellDepth + "\" is not supported for this operation.");
			}
			break;
		case 16:
			if (hasColormap() || hasGrayscale()) {
				dataType = DataBuffer.TYPE_USHORT;
			} else {
				// 16-bit cells other than 16BIT_U are treated as signed shorts.
				if (cellDepth.equals("16BIT_U")) {
					dataType = DataBuffer.TYPE_USHORT;
				} else {
					dataType = DataBuffer.TYPE_SHORT;
				}
			}
			break;
		case 8:
			if (hasColormap() || hasGrayscale()) {
				dataType = DataBuffer.TYPE_USHORT;
			} else {
				if (cellDepth.equals("8BIT_U")) {
					dataType = DataBuffer.TYPE_BYTE;
				} else {
					dataType = DataBuffer.TYPE_BYTE;
				}
			}
			break;
		// Sub-byte cells always use bytes, whether packed or widened.
		case 4:
			dataType = DataBuffer.TYPE_BYTE;
			break;
		case 2:
			dataType = DataBuffer.TYPE_BYTE;
			break;
		case 1:
			dataType = DataBuffer.TYPE_BYTE;
			break;
		// Depths other than 1, 2, 4, 8, 16, 32 and 64 bits throw.
		default:
			throw new GeoRasterException(
					"-13467; The celldepth \"" + cellDepth + "\" is not supported for this operation.");
		}

		// Fewer than three bands give an indexed or gray model; three or more give an sRGB
		// component model.
		if (bandNumber < 3) {
			Vector sublayers = m_georaster.getMetadataObject().getLayerInfo()
					.getSubLayers();
			SubLayerInfo sublayer2 = null;
			String cel_type = m_georaster.getMetadataObject().getRasterInfo()
					.getCellDepth();
			SubLayerInfo objLayer2 = m_georaster.getMetadataObject().getLayerInfo()
					.getObjectLayer();
			if (sublayers != null) {
				// Same sublayer lookup as hasColormap: the band's sublayer when red is in range.
				if (m_red >= 1 && sublayers.size() >= m_red) {
					sublayer2 = (SubLayerInfo) ((sublayers == null) ? null : sublayers
							.elementAt(m_red - 1));
				}
			}

			if ((sublayer2 != null && sublayer2.getColormap() != null && sublayer2
					.getColormap().getColormapEntries().length > 0)
					|| (objLayer2 != null && objLayer2.getColormap() != null && objLayer2
							.getColormap().getColormapEntries().length > 0)) {
				// The band's own colormap is preferred; the object layer's is used when the band
				// has none or an empty one.
				sublayer = sublayer2;
				if (sublayer == null || sublayer.getColormap() == null
						|| sublayer.getColormap().getColormapEntries().length == 0) {
					sublayer = objLayer2;
				}

				byte[] red = null;
				byte[] green = null;
				byte[] blue = null;
				byte[] alpha = null;
				// Up to 16 bits the table has 2 to the cell-depth-bits entries; wider cells use
				// 65536 entries because convertArrayType scales them to 16 bits.
				switch (cellDepthBits) {
				case 16:
					red = new byte[65536];
					green = new byte[65536];
					blue = new byte[65536];
					alpha = new byte[65536];
					break;
				case 8:
					red = new byte[256];
					green = new byte[256];
					blue = new byte[256];
					alpha = new byte[256];
					break;
				case 4:
					red = new byte[16];
					green = new byte[16];
					blue = new byte[16];
					alpha = new byte[16];
					break;
				case 2:
					red = new byte[4];
					green = new byte[4];
					blue = new byte[4];
					alpha = new byte[4];
					break;
				case 1:
					red = new byte[2];
					green = new byte[2];
					blue = new byte[2];
					alpha = new byte[2];
					break;
				default:
					red = new byte[65536];
					green = new byte[65536];
					blue = new byte[65536];
					alpha = new byte[65536];
				}

				// Entries are expected in ascending cell value order: the fill loop only runs
				// forward from the previous index.
				int previous_class = 0;
				for (int i = 0; i < sublayer.getColormap()
						.getColormapEntries().length; i++) {
					int cl = 0;
					double cell_value = sublayer.getColormap().getColormapEntry(i)
							.getCellValue();
					int tred = sublayer.getColormap().getColormapEntry(i).getRed();
					int tgreen = sublayer.getColormap().getColormapEntry(i)
							.getGreen();
					int tblue = sublayer.getColormap().getColormapEntry(i).getBlue();
					double talpha;
					// A missing alpha makes the entry opaque, 255.
					if (sublayer.getColormap().getColormapEntry(i).getAlpha() != null) {
						talpha = sublayer.getColormap().getColormapEntry(i).getAlpha();
					} else
						talpha = 255;

					// For cell depths up to 16 bits the cell value is the table index; a signed
					// value indexes as its unsigned bit pattern, as the cells do.
					cl = ((int) cell_value) & (red.length - 1);
					// cell values wider than 16 bits are scaled to the 0..65535 range
					switch (cellDepthBits) {
					case 64:
						// 64-bit values use the window's min and max from convertArrayType; with
						// min 0 and max 1000, value 250 becomes index 16383.
						cl = (int) ((cell_value - m_min) / (m_max - m_min) * 65535);
						break;
					case 32:
						if (cel_type.equals("32BIT_S")) {
							short tempf = (short) ((cell_value - m_min) / (m_max - m_min) * 65535);
							cl = (int) ((cell_value - m_min) / (m_max - m_min) * 65535);
						} else if (cel_type.equals("32BIT_U")) {
							short tempf = (short) ((cell_value - m_min) / (m_max - m_min) * 65535);
							cl = (int) ((cell_value - m_min) / (m_max - m_min) * 65535);
						} else if (cel_type.equals("32BIT_REAL")) {
							float tempf = (float) cell_value;
							short tempf_new_gr = (short) ((tempf - m_min) / (m_max - m_min) * 65535);
						}
						// For every 32-bit cell depth the entry is placed at its value scaled by
						// m_min and m_max to 0..65535.
						cl = (int) ((cell_value - m_min) / (m_max - m_min) * 65535);
						break;
					default:
						break;
					}

					// scaled values outside the data range stay at the ends of the table
					cl = Math.max(0, Math.min(red.length - 1, cl));

					// The first entry also becomes the start of the fill, so indexes below it stay
					// zero, which is black with alpha 0.
					if (i == 0) {
						previous_class = cl;
						red[previous_class] = (byte) tred;
						green[previous_class] = (byte) tgreen;
						blue[previous_class] = (byte) tblue;
						alpha[previous_class] = (byte) talpha;
					}

					// fill the gap up to this entry with the previous color
					for (int j = previous_class; j < cl; j++) {
						red[j] = red[previous_class];
						green[j] = green[previous_class];
						blue[j] = blue[previous_class];
						alpha[j] = alpha[previous_class];
					}
					// The current entry is written after the fill, so it wins over the colour
					// copied forward.
					previous_class = cl;
					red[previous_class] = (byte) tred;
					green[previous_class] = (byte) tgreen;
					blue[previous_class] = (byte) tblue;
					alpha[previous_class] = (byte) talpha;
				}

				// The pixel bit size is the cell depth, 16 for cells scaled to 16 bits; the size
				// must match the array length chosen above.
				cm = new IndexColorModel(Math.min(cellDepthBits, 16), red.length, red, green,
						blue, alpha);

			// generates a grayscale image model
			} else if ((sublayer2 != null && sublayer2.getGrayscale() != null && sublayer2
					.getGrayscale().getGrayscale().length > 0)
					|| (objLayer2 != null
							&& objLayer2.getGrayscale() != null && objLayer2
							.getGrayscale().getGrayscale().length > 0)) {
				// Gray tables use the same band-then-object-layer choice as colour tables.
				sublayer = sublayer2;
				if (sublayer == null || sublayer.getGrayscale() == null
						|| sublayer.getGrayscale().getGrayscale().length == 0) {
					sublayer = objLayer2;
				}

				// Same sizing as the colour table: 2 to the bits up to 16 bits, 65536 for scaled
				// wider cells.
				byte[] gray = null;
				switch (cellDepthBits) {
				case 16:
					gray = new byte[65536];
					break;
				case 8:
					gray = new byte[256];
					break;
				case 4:
					gray = new byte[16];
					break;
				case 2:
					gray = new byte[4];
					break;
				case 1:
					gray = new byte[2];
					break;
				default:
					gray = new byte[65536];
				}

				int previous_class = 0;
				for (int i = 0; i < sublayer.getGrayscale().getGrayscale().length; i++) {
					int cl = 0;
					double cell_value = sublayer.getGrayscale().getGrayscale()[i]
							.getCellValue();
					int tgray = sublayer.getGrayscale().getGrayscale()[i].getGray();
					// Up to 16 bits the masked cell value is the index; a signed 8-bit value of -1
					// maps to 255.
					cl = ((int) cell_value) & (gray.length - 1);

					switch (cellDepthBits) {
					case 64:
						cl = (int) ((cell_value - m_min) / (m_max - m_min) * 65535);
						break;
					case 32:
						if (cel_type.equals("32BIT_S")) {
							short tempf = (short) (cell_value / 256 / 256);
							cl = (int) ((cell_value - m_min) / (m_max - m_min) * 65535);
						} else if (cel_type.equals("32BIT_U")) {
							short tempf = (short) (cell_value / 256 / 256);
							cl = (int) ((cell_value - m_min) / (m_max - m_min) * 65535);
						} else if (cel_type.equals("32BIT_REAL")) {
							float tempf = (float) cell_value;
							short tempf_new_gr = (short) ((tempf - m_min) / (m_max - m_min) * 65535);
						}

						// Wider cells are scaled by the window's min and max, as in the colour
						// branch.
						cl = (int) ((cell_value - m_min) / (m_max - m_min) * 65535);
						break;
					default:
						break;
					}

					// Out-of-range indexes are clamped to the ends of the table.
					cl = Math.max(0, Math.min(gray.length - 1, cl));
					if (i == 0) {
						previous_class = cl;
						gray[previous_class] = (byte) tgray;
					}

					// Gaps take the previous gray level; indexes before the first entry and after
					// the last stay 0, black, since this model has no alpha.
					for (int j = previous_class; j < cl; j++)
						gray[j] = gray[previous_class];
					previous_class = cl;
					gray[previous_class] = (byte) tgray;
				}

				// The bit size is capped at 16, matching the 65536-entry table used for wider
				// cells.
				cm = new IndexColorModel(Math.min(cellDepthBits, 16), gray.length, gray, gray, gray);
			} else {
				// No table: a gray component model, with alpha when an alpha band or a transparent
				// mapping was requested.
				boolean hasAlpha = false;
				boolean hasTransparent = false;
				for (int i = 0; i < m_nodataMapping.size()
						&& (hasTransparent == false); i++)
					hasTransparent = ((NodataMapping) m_nodataMapping.elementAt(i)).m_isTransparent;
				if ((getAlpha() > 0 || hasTransparent)
						&& !hasColormap() && !hasGrayscale()) {
					hasAlpha = true;
				}
				// sub-byte cells come as bytes holding 0..2^bits-1, the range of the gray
				cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY),
						cellDepthBits >= 8 ? null : hasAlpha ? new int[] {cellDepthBits, 8}
								: new int[] {cellDepthBits},
						hasAlpha, false, Transparency.TRANSLUCENT, dataType);
			}
		} else {
			// Each colour component uses the full bit size of the transfer type, e.g. 8 for bytes,
			// 16 for ushort; sub-byte cells, which come as bytes, use their own bit size.
			int red = cellDepthBits < 8 ? cellDepthBits : DataBuffer.getDataTypeSize(dataType);
			int green = red;
			int blue = red;
	
            // Three colour components of equal bit size.
            int bits[] = {red, green, blue};
			boolean hasAlpha = false;
			boolean hasTransparent = false;
			for (int i = 0; i < m_nodataMapping.size()
					&& (hasTransparent == false); i++)
				hasTransparent = ((NodataMapping) m_nodataMapping.elementAt(i)).m_isTransparent;
			if ((getAlpha() > 0 || hasTransparent)
					&& !hasColormap() && !hasGrayscale()) {
				hasAlpha = true;
                // The alpha component always uses the transfer type's full size, even when colour
                // components use a smaller sub-byte size.
                int alpha = DataBuffer.getDataTypeSize(dataType);                
                bits = new int[] {red, green, blue, alpha};
			}
			// A null bits array in the gray model means each component uses the transfer type's
			// full size.
			cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB),
					bits, hasAlpha, false, Transparency.TRANSLUCENT, dataType);
		}
		return (cm);
	}

	/*
	 * Get the sample model for the current GeoRasterImage
	 * 
	 * @return SampleModel
	 */
	private SampleModel getSampleModel(long width, long height)
			throws GeoRasterException {
		// Display images use the total band number and are not a band list, so sub-byte display
		// data without a table is not packed.
		return getSampleModel(width, height, getTotalBandNumber(), false);
	}

	/*
	 * Get the sample model for the mask image in the current GeoRasterImage. The
	 * mask image is always a one-banded 1-bit packed image.
	 * 
	 * @return SampleModel
	 */
	private SampleModel getMaskSampleModel(long width, long height)
			throws GeoRasterException {
		// One bit per cell with rows padded to whole bytes; a width of 10 gives 2 bytes per row.
		return (new MultiPixelPackedSampleModel(DataBuffer.TYPE_BYTE, (int) width,
				(int) height, 1, ((int) (width + 7)) / 8, 0));
	}

	/*
	 * Get the sample model for the current GeoRasterImage
	 * 
	 * @return SampleModel
	 */
	private SampleModel getSampleModel(long width, long height,
			int bandCount, boolean fromSelection) throws GeoRasterException {

		SampleModel sm = null;
		int dataType = 0;
		int pixelStride;
		int scanlineStride;
		int[] bankIndices;
		int[] bandOffsets;
		int bpstride = 1;

		String interleaving = getInterleaving();
		int cellDepthBits = m_georaster.getMetadataObject().getRasterInfo()
				.getCellDepthBits();
		String cellDepth = m_georaster.getMetadataObject().getRasterInfo()
				.getCellDepth();
		// The transfer type must match the array type buildDataBuffer wraps for the same cell
		// depth.
		switch (cellDepthBits) {
		case 64:
			// Of the 64-bit cell depths only 64BIT_REAL is accepted.
			if (cellDepth.equals("64BIT_REAL")) {
				dataType = DataBuffer.TYPE_DOUBLE;
			} else {
				throw new GeoRasterException(
						"-13467; The celldepth \"" + cellDepth + "\" is not supported for this operation.");
			}
			break;
		case 32:
			if (cellDepth.equals("32BIT_U")) {
				dataType = DataBuffer.TYPE_INT;
			} else if (cellDepth.equals("32BIT_S")) {
				dataType = DataBuffer.TYPE_INT;
			} else if (cellDepth.equals("32BIT_REAL")) {
				dataType = DataBuffer.TYPE_FLOAT;
			} else {
				throw new GeoRasterException(
						"-13467; The celldepth \"" + cellDepth + "\" is not supported for this operation.");
			}
			break;
		case 16:
			if (cellDepth.equals("16BIT_U")) {
				dataType = DataBuffer.TYPE_USHORT;
			} else {
				dataType = DataBuffer.TYPE_SHORT;
			}
			break;
		case 8:
			if (cellDepth.equals("8BIT_U")) {
				dataType = DataBuffer.TYPE_BYTE;
			} else {
				dataType = DataBuffer.TYPE_BYTE;
			}
			break;
		case 4:
			dataType = DataBuffer.TYPE_BYTE;
			break;
		case 2:
			dataType = DataBuffer.TYPE_BYTE;
			break;
		case 1:
			dataType = DataBuffer.TYPE_BYTE;
			break;
		default:
			throw new GeoRasterException(
					"-13467; The celldepth \"" + cellDepth + "\" is not supported for this operation.");
		}

		// with a colour or gray table, 16-bit and wider cells are table indexes of 0..65535
		if (cellDepthBits >= 16 && (hasColormap() || hasGrayscale()))
			dataType = DataBuffer.TYPE_USHORT;

		// sub-byte cells of single-band or indexed images are kept packed
		switch (cellDepthBits) {
		case 8:
			break;
		case 16:
			break;
		case 32:
			break;
		case 64:
			break;
		case 1:
			// Packed when there is a table or a single-band selection; otherwise the cells arrive
			// widened to one byte and use the component models below. At 2 bits a width of 10
			// gives a scanline of (20 + 7) / 8 = 3 bytes.
			if (hasColormap() || hasGrayscale() || (fromSelection && bandCount == 1)) {
				return (new MultiPixelPackedSampleModel(dataType, (int) width,
						(int) height, 1, ((int) (width + 7)) / 8, 0));
			}
			break;
		case 2:
			if (hasColormap() || hasGrayscale() || (fromSelection && bandCount == 1)) {
				return (new MultiPixelPackedSampleModel(dataType, (int) width,
						(int) height, 2, ((int) (width * 2 + 7)) / 8, 0));
			}
			break;
		case 4:
			if (hasColormap() || hasGrayscale() || (fromSelection && bandCount == 1)) {
				return (new MultiPixelPackedSampleModel(dataType, (int) width,
						(int) height, 4, ((int) (width * 4 + 7)) / 8, 0));
			}
			break;
		default:
			throw new GeoRasterException(
					"-13467; The celldepth \"" + cellDepth + "\" is not supported for this operation.");
		}

		// All bands share bank 0, one array holding every band.
		bankIndices = new int[bandCount];
		bandOffsets = new int[bandCount];
		for (int i = 0; i < bankIndices.length; i++) {
			bankIndices[i] = 0;
		}
		if (cellDepthBits < 8)
			bpstride = 8;

		// BSQ stores whole bands one after another: in a 100 by 50 window band 1 starts at 5000.
		if (interleaving.equals("BSQ")) {
			pixelStride = 1;
			scanlineStride = (int) (width);
			for (int i = 0; i < bandOffsets.length; i++)
				bandOffsets[i] = (int) (i * scanlineStride * height);
			sm = new ComponentSampleModelJAI(dataType, (int) (width),
					(int) (height), pixelStride, scanlineStride, bandOffsets);
		} else if (interleaving.equals("BIL")) {
			for (int i = 0; i < bandOffsets.length; i++) {
				bandOffsets[i] = (int) (width * i);
			}
			sm = new ComponentSampleModelJAI(dataType, (int) (width),
					(int) (height), 1, (int) (width * bandCount), bandOffsets);
		} else if (interleaving.equals("BIP")) {
			for (int i = 0; i < bandOffsets.length; i++) {
				bandOffsets[i] = i;
			}
			sm = new PixelInterleavedSampleModel(dataType, (int) (width),
					(int) (height), bandCount, (int) (bandCount * width), bandOffsets);
		} else {
			// Other interleaving names throw.
			throw new GeoRasterException(
					"-13467; The interleaving \"" + interleaving + "\" is not supported for this operation.");
		}
		return (sm);
	}

	/*
	 * Build data buffer with the subset of georaster stored in byte[].
	 * 
	 * @return DataBuffer
	 */
	private DataBuffer buildDataBuffer(byte bytes[], long width, long height,
			boolean isfromSelection, int bandCount) throws GeoRasterException, IOException {
		int dataType = 0;
		Object arrayInOneDimension = null;

		int cellDepthBits = m_georaster.getMetadataObject().getRasterInfo()
				.getCellDepthBits();
		String cellDepth = m_georaster.getMetadataObject().getRasterInfo()
				.getCellDepth();
		// Returns an array whose type matches the cases below; a mismatch would fail at the casts.
		arrayInOneDimension = convertArrayType(bytes, (int) width, (int) height,
				isfromSelection, bandCount);
		// with a colour or gray table, 16-bit and wider cells are table indexes of 0..65535
		if (cellDepthBits >= 16 && (hasColormap() || hasGrayscale()))
			return (new DataBufferUShort((short[]) arrayInOneDimension,
					((short[]) arrayInOneDimension).length));
		switch (cellDepthBits) {
		case 64:
			return (new DataBufferDouble((double[]) arrayInOneDimension,
					((double[]) arrayInOneDimension).length));

		case 32:

			if (cellDepth.equals("32BIT_U")) {
				return (new DataBufferInt((int[]) arrayInOneDimension,
						((int[]) arrayInOneDimension).length));
			} else if (cellDepth.equals("32BIT_S")) {
				return (new DataBufferInt((int[]) arrayInOneDimension,
						((int[]) arrayInOneDimension).length));
			} else if (cellDepth.equals("32BIT_REAL")) {
				return (new DataBufferFloat((float[]) arrayInOneDimension,
						((float[]) arrayInOneDimension).length));
			}
			// 32-bit cell depth names other than the three shown fall through to the exception.
			break;
		case 16:
			if (cellDepth.equals("16BIT_U")) {
				return (new DataBufferUShort((short[]) arrayInOneDimension,
						((short[]) arrayInOneDimension).length));
			} else if (cellDepth.equals("16BIT_S")) {
				return (new DataBufferShort((short[]) arrayInOneDimension,
						((short[]) arrayInOneDimension).length));
			}
			// 16-bit names other than 16BIT_U and 16BIT_S fall through to the exception.
			break;

		case 8:
			if (cellDepth.equals("8BIT_U")) {
				return (new DataBufferByte((byte[]) arrayInOneDimension,
						((byte[]) arrayInOneDimension).length));
			} else if (cellDepth.equals("8BIT_S")) {
				return (new DataBufferByte((byte[]) arrayInOneDimension,
						((byte[]) arrayInOneDimension).length));
			} else {
				return (new DataBufferByte((byte[]) arrayInOneDimension,
						((byte[]) arrayInOneDimension).length));
			}

		// Sub-byte data is a byte array, either packed or widened to one byte per cell.
		case 4:
			return (new DataBufferByte((byte[]) arrayInOneDimension,
					((byte[]) arrayInOneDimension).length));

		case 2:
			return (new DataBufferByte((byte[]) arrayInOneDimension,
					((byte[]) arrayInOneDimension).length));

		case 1:
			return (new DataBufferByte((byte[]) arrayInOneDimension,
					((byte[]) arrayInOneDimension).length));

		default:
			break;
		}
		throw new GeoRasterException(
				"-13467; The celldepth \"" + cellDepth + "\" is not supported for this operation.");
	}

	/*
	 * Build mask data buffer with the subset of georaster stored in byte[].
	 * 
	 * @return DataBuffer
	 */
	private DataBuffer buildMaskDataBuffer(byte bytes[], int width, int height)
			throws GeoRasterException, IOException {
		int dataType = 0;
		int xBytes;
		byte[] packed;
		int m;
		int n;
		int k, l;
		int wPadding;

		// Bytes per padded row; a width of 10 needs 2 bytes and leaves 6 padding bits.
		xBytes = (width + 7) / 8; /* Bytes PER LINE */
		wPadding = width % 8;

		if (wPadding != 0)
			wPadding = 8 - wPadding;

		if (wPadding == 0) {
			packed = bytes;
		}
		/* We must pack image bytes */
		packed = new byte[xBytes * height];
		k = 0;
		for (int i = 0; i < packed.length; i++) {
			// Each output byte starts at bit i times 8 of the padded image. Row and column come
			// from the padded row width, and the source bit from the unpadded stream. With width
			// 10, output byte 2 is row 1, column 0, source bit 10, so byte 1 shifted by 2.
			m = (i * 8) / (width + wPadding); /* ROW */
			n = (i * 8) % (width + wPadding); /* COL */
			k = (m * width + n) / 8; /* BYTE POS */
			l = (m * width + n) % 8; /* BIT SHIFT AMOUNT */
			// Joins the remaining bits of source byte k, shifted up, with the leading bits of the
			// next byte.
			packed[i] = (byte) ((bytes[k] << l) | (k + 1 < bytes.length ? (bytes[k + 1] >>> 8 - l)
					: 0));
		}
		return new DataBufferByte(packed, packed.length);
	}

	/*
	 * Convert the raw raster bytes into an array of the cell type, applying the
	 * nodata mappings and the transparency band.
	 */
	private Object convertArrayType(byte[] bytes, int width, int height,
			boolean isfromSelection, int bandCount) throws IOException,
			GeoRasterException {
		int cellDepthBits = m_georaster.getMetadataObject().getRasterInfo()
				.getCellDepthBits();
		String cellDepth = m_georaster.getMetadataObject().getRasterInfo()
				.getCellDepth();
		ByteArrayInputStream inBytes;
		DataInputStream inData;
		int xBytes;
		byte[] packed;
		int row;
		int col;
		int bytePos, bitShift;
		int wPadding;
		int numberOfBands = bandCount;

		// The stream is read in big-endian order, as DataInputStream defines.
		inBytes = new ByteArrayInputStream(bytes);
		inData = new DataInputStream(inBytes);

		// check if it has transparency specified.
		int size = 0;
		boolean transparency = false;
		boolean hasNewValue = false;
		// Stops at the first transparent mapping, so hasNewValue only reflects mappings up to and
		// including that one.
		while (size < m_nodataMapping.size() && !transparency) {
			transparency = ((NodataMapping) m_nodataMapping.elementAt(size)).m_isTransparent;
			if (((NodataMapping) m_nodataMapping.elementAt(size)).m_new_value != null) {
				hasNewValue = true;
			}
			size++;
		}
		// transparency is only applied to images without a color table, and not to band lists,
		// which have no alpha band
		if (transparency && !hasColormap() && !hasGrayscale() && !isfromSelection) {
			transparency = true;
		} else {
			transparency = false;
		}

		// Values are grouped by this count. Replacement without transparency checks every value in
		// each group, so it works for any interleaving; transparency needs BIP, which
		// getInterleaving forces, because the last value of each group is the alpha.
		int totalBandNumber = bandCount;

		// Each case returns an array whose element type must match the DataBuffer built for the
		// same cell depth in buildDataBuffer; changing one without the other breaks the casts
		// there. Multi-band or non-selection sub-byte data without a color table was asked for
		// as 8BIT_U, so it is converted as 8-bit cells.
		boolean widened = cellDepthBits < 8 && !hasColormap() && !hasGrayscale()
				&& (!isfromSelection || numberOfBands != 1);
		switch (widened ? 8 : cellDepthBits) {
		case 1:
			// Bytes per padded row; width 10 gives 2 bytes and 6 padding bits.
			xBytes = ((width + 7) / 8); /* BytesPerLine on the 1 bit image */
			wPadding = width % 8;

			if (wPadding != 0)
				wPadding = 8 - wPadding;

			// When width is a multiple of 8 rows already align; without nodata replacement the
			// bytes are used as they are.
			if (wPadding == 0 && !hasNewValue) {
				return (bytes);
			}
			/* We must pack image bytes */
			packed = new byte[xBytes * height];
			// One-bit cells can only swap values: is1_0 is set when a mapping sends 1 to 0, and
			// is0_1 when one sends 0 to 1.
			boolean is0_1 = false;
			boolean is1_0 = false;
			for (int i = 0; i < m_nodataMapping.size(); i++) {
				NodataMapping obj = (NodataMapping) m_nodataMapping.elementAt(i);
				if (obj.m_new_value == null)
					continue;
				if (obj.m_new_value.doubleValue() == 0) {
					if (obj.m_isRange && obj.m_nodata_start <= 1 && 1 < obj.m_nodata_end)
						is1_0 = true;
					if (!obj.m_isRange && 1 == obj.m_nodata_start)
						is1_0 = true;
				}

				if (obj.m_new_value.doubleValue() == 1) {
					if (obj.m_isRange && obj.m_nodata_start <= 0 && 0 < obj.m_nodata_end)
						is0_1 = true;
					if (!obj.m_isRange && 0 == obj.m_nodata_start)
						is0_1 = true;
				}
			}
			for (int i = 0; i < packed.length; i++) {
				// Same repacking as buildMaskDataBuffer. The mask 0xFF >>> 8 - bitShift keeps only
				// the low bitShift bits of the next byte, so sign extension cannot leak in; with
				// bitShift 2 the mask is 3, and with 0 the next byte adds nothing.
				row = (i * 8) / (width + wPadding); /* ROW */
				col = (i * 8) % (width + wPadding); /* COL */
				bytePos = (row * width + col) / 8; /* BYTE POS */
				bitShift = (row * width + col) % 8; /* BIT SHIFT AMOUNT */
				packed[i] = (byte) ((bytes[bytePos] << bitShift) | (bytePos + 1 < bytes.length ? (bytes[bytePos + 1] >>> 8 - bitShift
						& 0xFF >>> 8 - bitShift)
						: 0));

				// Both swaps invert every bit, for example 10110000 to 01001111. Only 0 to 1 sets
				// the byte to all ones, and only 1 to 0 clears it. Padding bits change too.
				if (hasNewValue && (is0_1 || is1_0)) {
					if (is0_1 && is1_0) {
						packed[i] = (byte) (packed[i] ^ 0xFFFFFFFF);
					} else if (is0_1) {
						packed[i] = (byte) 0xFFFFFFFF;
					} else if (is1_0) {
						packed[i] = (byte) 0;
					}
				}
			}
			return (packed);

		case 2:
			// Two bits per cell: width 5 needs 10 bits, so 2 bytes per row and 6 padding bits.
			xBytes = ((width * 2 + 7) / 8); /* BytesPerLine on the 2 bit image */
			wPadding = (width * 2) % 8;

			if (wPadding != 0)
				wPadding = 8 - wPadding;

			if (wPadding == 0 && !hasNewValue) {
				return (bytes);
			}
			/* We must pack image bytes */
			packed = new byte[xBytes * height];
			for (int i = 0; i < packed.length; i++) {
				row = (i * 8) / (width * 2 + wPadding); /* ROW */
				// The column is the bit offset within the padded row halved. With width 5, output
				// byte 2 is row 1, column 0, source cell 5 at bit 10, so byte 1 shifted by 2.
				col = (i * 8) % (width * 2 + wPadding) / 2; /* COL */
				bytePos = (row * width + col) * 2 / 8; /* BYTE POS */
				bitShift = (row * width + col) * 2 % 8; /* BIT SHIFT AMOUNT */

				packed[i] = (byte) ((bytes[bytePos] << bitShift) | (bytePos + 1 < bytes.length ? (bytes[bytePos + 1] >>> 8 - bitShift
						& 0xFF >>> 8 - bitShift)
						: 0));

				if (hasNewValue) {
					// The four 2-bit cells of the byte, from the highest bits to the lowest.
					byte f = (byte) ((packed[i] >> 6) & 3);
					byte s = (byte) ((packed[i] & 48) >>> 4);
					byte t = (byte) ((packed[i] & 12) >>> 2);
					byte fo = (byte) (packed[i] & 3);
					// Every mapping with a replacement is checked against all four cells in list
					// order.
					for (int i2 = 0; i2 < m_nodataMapping.size(); i2++) {
						NodataMapping obj = (NodataMapping) m_nodataMapping
								.elementAt(i2);
						if (obj.m_new_value == null)
							continue;
						if (obj.m_isRange
								&& ((f >= obj.m_nodata_start) && (f < obj.m_nodata_end)))
							f = obj.m_new_value.byteValue();
						if (obj.m_isRange
								&& ((s >= obj.m_nodata_start) && (s < obj.m_nodata_end)))
							s = obj.m_new_value.byteValue();
						if (obj.m_isRange
								&& ((t >= obj.m_nodata_start) && (t < obj.m_nodata_end)))
							t = obj.m_new_value.byteValue();
						if (obj.m_isRange
								&& ((fo >= obj.m_nodata_start) && (fo < obj.m_nodata_end)))
							fo = obj.m_new_value.byteValue();

						if (!obj.m_isRange && f == obj.m_nodata_start)
							f = obj.m_new_value.byteValue();
						if (!obj.m_isRange && s == obj.m_nodata_start)
							s = obj.m_new_value.byteValue();
						if (!obj.m_isRange && t == obj.m_nodata_start)
							t = obj.m_new_value.byteValue();
						if (!obj.m_isRange && fo == obj.m_nodata_start)
							fo = obj.m_new_value.byteValue();

					}
					// Replacements are masked to 2 bits, so a new value of 5 is stored as 1.
					packed[i] = (byte) ((f & 0x03) << 6 | (s & 0x03) << 4 | (t & 0x03) << 2 | (fo & 0x03));
				}
			}
			return (packed);

		case 4:
			// Four bits per cell: an odd width leaves 4 padding bits per row.
			xBytes = ((width * 4 + 7) / 8); /* BytesPerLine on the 4 bit image */
			wPadding = (width * 4) % 8;

			if (wPadding != 0)
				wPadding = 8 - wPadding;

			if (wPadding == 0 && !hasNewValue) {
				return (bytes);
			}
			/* We must pack image bytes */
			packed = new byte[xBytes * height];
			for (int i = 0; i < packed.length; i++) {
				row = (i * 8) / (width * 4 + wPadding); /* ROW */
				col = (i * 8) % (width * 4 + wPadding) / 4; /* COL */
				bytePos = (row * width + col) * 4 / 8; /* BYTE POS */
				bitShift = (row * width + col) * 4 % 8; /* BIT SHIFT AMOUNT */

				packed[i] = (byte) ((bytes[bytePos] << bitShift) | (bytePos + 1 < bytes.length ? (bytes[bytePos + 1] >>> 8 - bitShift
						& 0xFF >>> 8 - bitShift)
						: 0));

				if (hasNewValue) {
					// The high nibble is the first cell and the low nibble the second.
					byte value1 = (byte) ((packed[i] >> 4) & 0xF);
					byte value2 = (byte) (packed[i] & 15);
					for (int i2 = 0; i2 < m_nodataMapping.size(); i2++) {
						NodataMapping obj = (NodataMapping) m_nodataMapping
								.elementAt(i2);
						if (obj.m_new_value == null)
							continue;
						if (obj.m_isRange
								&& ((value1 >= obj.m_nodata_start) && (value1 < obj.m_nodata_end)))
							value1 = obj.m_new_value.byteValue();
						if (obj.m_isRange
								&& ((value2 >= obj.m_nodata_start) && (value2 < obj.m_nodata_end)))
							value2 = obj.m_new_value.byteValue();

						if (!obj.m_isRange && (value1 == obj.m_nodata_start))
							value1 = obj.m_new_value.byteValue();
						if (!obj.m_isRange && (value2 == obj.m_nodata_start))
							value2 = obj.m_new_value.byteValue();
					}
					// Replacements are masked to 4 bits, so a new value of 18 is stored as 2.
					packed[i] = (byte) (((value1 & 0x0f) << 4) | (value2 & 0x0f));
				}
			}
			return (packed);

		case 8:
			// Copies the cells only when a mapping must change them; otherwise the input array is
			// returned.
			if (transparency == true || hasNewValue == true) {
				byte[] arrayInOneDimension = new byte[bytes.length];
				for (int i = 0; i < arrayInOneDimension.length; i++) {
					arrayInOneDimension[i] = inData.readByte();

					// Every group of totalBandNumber bytes is one pixel; its last byte is reached
					// here.
					if ((i + 1) % (totalBandNumber) == 0) {
						if (transparency == true) {
							// the last band of each pixel holds the alpha value
							arrayInOneDimension[i] = -1;
							for (int j = 0; j < m_nodataMapping.size(); j++) {
								NodataMapping obj = (NodataMapping) m_nodataMapping
										.elementAt(j);

								// Checks the colour bands of the pixel, from the first to the one
								// before the alpha byte.
								for (int l = totalBandNumber - 1; l > 0; l--) {
									int tempv = arrayInOneDimension[i - l];

									if (cellDepth.equals("8BIT_U")) {
										// 8BIT_U bytes are compared as 0..255, so byte -1 is 255;
										// other 8-bit depths compare signed values from -128 to
										// 127.
										tempv = (tempv + 256) % 256;
									}
									// the condition is a range
									if (obj.m_isRange && (tempv >= obj.m_nodata_start)
											&& (tempv < obj.m_nodata_end)) {
										if (obj.m_isTransparent == true) {
											// Any colour band inside a transparent mapping makes
											// the whole pixel transparent.
											arrayInOneDimension[i] = 0;
										}
										if (obj.m_new_value != null) {
											arrayInOneDimension[i - l] = obj.m_new_value
													.byteValue();
										}
									}
									// the condition is a list
									if (!obj.m_isRange && tempv == obj.m_nodata_start) {
										if (obj.m_isTransparent == true) {
											arrayInOneDimension[i] = 0;
										}
										if (obj.m_new_value != null) {
											arrayInOneDimension[i - l] = obj.m_new_value.byteValue();
										}
									}
								}
							}
						} else {
							for (int j = 0; j < m_nodataMapping.size(); j++) {
								NodataMapping obj = (NodataMapping) m_nodataMapping
										.elementAt(j);
								// Without transparency every value of the group, the last
								// included, is checked and replaced.
								for (int l = totalBandNumber - 1; l >= 0; l--) {
									int tempv = arrayInOneDimension[i - l];
									if (cellDepth.equals("8BIT_U")) {
										tempv = (tempv + 256) % 256;
									}
									if (obj.m_isRange && tempv >= obj.m_nodata_start
											&& tempv < obj.m_nodata_end) {
										if (obj.m_new_value != null) {
											arrayInOneDimension[i - l] = obj.m_new_value
													.byteValue();
										}
									}

									// the condition is a list
									if (!obj.m_isRange && tempv == obj.m_nodata_start) {
										if (obj.m_new_value != null) {
											arrayInOneDimension[i - l] = obj.m_new_value
													.byteValue();
										}
									}
								}
							}
						}
					}

				}
				inData.close();
				inBytes.close();
				return (arrayInOneDimension);
			} else {
				inData.close();
				inBytes.close();
				// No mapping applies, so the raw bytes are used as the cells.
				return (bytes);
			}

		case 16:
			if (cellDepth.equals("16BIT_S")) {
				// Signed 16-bit cells, two big-endian bytes each.
				short[] arrayInOneDimension = new short[bytes.length / 2];
				for (int i = 0; i < arrayInOneDimension.length; i++) {
					arrayInOneDimension[i] = inData.readShort();

					if (transparency == true || hasNewValue == true) {
						if ((i + 1) % (totalBandNumber) == 0) {
							if (transparency == true) {
								arrayInOneDimension[i] = Short.MAX_VALUE; // opaque for signed 16-bit alpha
								// check if the new alpha and bands exist
								for (int j = 0; j < m_nodataMapping.size(); j++) {
									NodataMapping obj = (NodataMapping) m_nodataMapping
											.elementAt(j);
									// Colour bands only; the alpha slot at i is skipped.
									for (int l = totalBandNumber - 1; l > 0; l--) {
										short tempv = arrayInOneDimension[i - l];
										// the condition is a range
										if (obj.m_isRange && tempv >= obj.m_nodata_start
												&& tempv < obj.m_nodata_end) {
											if (obj.m_isTransparent == true) {
												arrayInOneDimension[i] = 0;
											}
											// new value is applied only when new value is specified
											if (obj.m_new_value != null) {
												arrayInOneDimension[i - l] = obj.m_new_value
														.shortValue();
											}
										}
										// the condition is a list
										if (!obj.m_isRange && tempv == obj.m_nodata_start) {
											if (obj.m_isTransparent == true) {
												arrayInOneDimension[i] = 0;
											}
											// new value is applied only when new value is specified
											if (obj.m_new_value != null) {
												arrayInOneDimension[i - l] = obj.m_new_value
														.shortValue();
											}
										}
									}
								}
							} else if (hasNewValue == true) {
								for (int j = 0; j < m_nodataMapping.size(); j++) {
									NodataMapping obj = (NodataMapping) m_nodataMapping
											.elementAt(j);
									for (int l = totalBandNumber - 1; l >= 0; l--) {
										short tempv = arrayInOneDimension[i - l];
										if (obj.m_isRange && tempv >= obj.m_nodata_start
												&& tempv < obj.m_nodata_end) {
											// new value specified.
											if (obj.m_new_value != null) {
												arrayInOneDimension[i - l] = obj.m_new_value
														.shortValue();
											}

										}
										// the condition is a list
										if (!obj.m_isRange && tempv == obj.m_nodata_start) {
											if (obj.m_new_value != null) {
												arrayInOneDimension[i - l] = obj.m_new_value
														.shortValue();
											}

										}
									}
								}
							}
						}
					}
				}
				inData.close();
				inBytes.close();
				return (arrayInOneDimension);
			} else {
				short[] arrayInOneDimension = new short[bytes.length / 2];
				for (int i = 0; i < arrayInOneDimension.length; i++) {
					// Unsigned values are stored as their 16-bit pattern in a short; 65535 is
					// stored as -1.
					arrayInOneDimension[i] = (short) inData.readUnsignedShort();

					if (transparency == true || hasNewValue == true) {
						if ((i + 1) % (totalBandNumber) == 0) {
							if (transparency == true) {
								// -1 is 65535 as an unsigned short, a fully opaque alpha.
								arrayInOneDimension[i] = -1;
								// check if the new alpha and bands exist
								for (int j = 0; j < m_nodataMapping.size(); j++) {
									NodataMapping obj = (NodataMapping) m_nodataMapping
											.elementAt(j);
									for (int l = totalBandNumber - 1; l > 0; l--) {
										// Turns the stored pattern back into 0..65535 for
										// matching, so -2 becomes 65534.
										int tempv = (arrayInOneDimension[i - l] + 65536) % 65536;
										// the condition is a range
										if (obj.m_isRange && tempv >= obj.m_nodata_start
												&& tempv < obj.m_nodata_end) {
											if (obj.m_isTransparent == true) {
												arrayInOneDimension[i] = 0;
											}
											// new value is applied only when new value is specified
											if (obj.m_new_value != null) {
												arrayInOneDimension[i - l] = obj.m_new_value
														.shortValue();
											}
										}
										// the condition is a list
										if (!obj.m_isRange && tempv == obj.m_nodata_start) {
											if (obj.m_isTransparent == true) {
												arrayInOneDimension[i] = 0;
											}
											// new value is applied only when new value is specified
											if (obj.m_new_value != null) {
												arrayInOneDimension[i - l] = obj.m_new_value
														.shortValue();
											}
										}
									}
								}
							} else if (hasNewValue == true) {
								for (int j = 0; j < m_nodataMapping.size(); j++) {
									NodataMapping obj = (NodataMapping) m_nodataMapping
											.elementAt(j);
									for (int l = totalBandNumber - 1; l >= 0; l--) {
										int tempv = (arrayInOneDimension[i - l] + 65536) % 65536;
										if (obj.m_isRange && tempv >= obj.m_nodata_start
												&& tempv < obj.m_nodata_end) {
											// new value specified.
											if (obj.m_new_value != null) {
												arrayInOneDimension[i - l] = obj.m_new_value
														.shortValue();
											}

										}
										// the condition is a list
										if (!obj.m_isRange && tempv == obj.m_nodata_start) {
											if (obj.m_new_value != null) {
												arrayInOneDimension[i - l] = obj.m_new_value
														.shortValue();
											}

										}
									}
								}
							}
						}
					}
				}
				inData.close();
				inBytes.close();
				return (arrayInOneDimension);
			}

		case 32:
			// With a table, 32-bit cells are scaled to 16-bit indexes in two passes: the first
			// pass finds min and max.
			if (hasColormap() || hasGrayscale()) {
				// values are scaled to 16 bit for the color table
				if (cellDepth.equals("32BIT_S")) {
					short[] arrayInOneDimension = new short[bytes.length / 4];
					int c2 = inData.readInt();
					int min2 = c2;
					int max2 = min2;
					for (int i = 1; i < arrayInOneDimension.length; i++) {
						c2 = inData.readInt();
						if (c2 < min2)
							min2 = c2;
						if (c2 > max2)
							max2 = c2;
					}
					inData.close();
					// reset rewinds the byte stream to its start so the second pass can read the
					// cells again.
					inBytes.reset();
					DataInputStream inData2 = new DataInputStream(inBytes);
					// Kept for getColorModel, which scales the table's cell values with the same
					// pair.
					m_min = min2;
					m_max = max2;
					for (int i = 0; i < arrayInOneDimension.length; i++) {
						// Scaled in floating point: min2 gives 0 and max2 65535; if all values are
						// equal they all give 0.
						arrayInOneDimension[i] = (short) ((inData2.readInt() - (double) min2) / Math.max(1, (double) max2 - min2) * 65535);
						if (hasNewValue == true) {
							if ((i + 1) % totalBandNumber == 0) {
								for (int j = 0; j < m_nodataMapping.size(); j++) {
									NodataMapping obj = (NodataMapping) m_nodataMapping
											.elementAt(j);
									for (int l = totalBandNumber - 1; l >= 0; l--) {
										// Maps the index back to an approximate original value,
										// rounded for matching; 32767 gives 200 in the 100 to 300
										// example.
										double tempv = Math.round((arrayInOneDimension[i - l] & 0xFFFF) * ((double) max2 - min2) / 65535 + min2);
										if (obj.m_isRange && tempv >= obj.m_nodata_start
												&& tempv < obj.m_nodata_end) {
											// A replacement is scaled into the same 16-bit index
											// range as the cells.
											if (obj.m_new_value != null)
												arrayInOneDimension[i - l] = (short) (((obj.m_new_value
													.doubleValue() - min2)
													/ Math.max(1, (double) max2 - min2) * 65535));
										}

										if (obj.m_isRange == false&& tempv == obj.m_nodata_start) {
											// the condition is a list
											if (obj.m_new_value != null)
												arrayInOneDimension[i - l] = (short) (((obj.m_new_value
														.doubleValue() - min2)
														/ Math.max(1, (double) max2 - min2) * 65535));
										}

									}
								}
							}
						}
					}
					inData2.close();
					inData.close();
					inBytes.close();
					return (arrayInOneDimension);
				} else if (cellDepth.equals("32BIT_U")) {
					short[] arrayInOneDimension = new short[bytes.length / 4];
					// Unsigned 32-bit cells are read as signed ints, so values above the int range
					// compare as negative here.
					int c2 = inData.readInt();
					int min2 = c2;
					int max2 = min2;
					for (int i = 1; i < arrayInOneDimension.length; i++) {
						c2 = inData.readInt();
						if (c2 < min2)
							min2 = c2;
						if (c2 > max2)
							max2 = c2;
					}
					inData.close();
					inBytes.reset();
					DataInputStream inData2 = new DataInputStream(inBytes);
					m_min = min2;
					m_max = max2;
					for (int i = 0; i < arrayInOneDimension.length; i++) {
						// Same scaling as the signed case: min gives 0, max 65535.
						arrayInOneDimension[i] = (short) ((inData2.readInt() - (double) min2) / Math.max(1, (double) max2 - min2) * 65535);
						if (hasNewValue == true) {
							if ((i + 1) % (totalBandNumber) == 0) {
								for (int j = 0; j < m_nodataMapping.size(); j++) {
									NodataMapping obj = (NodataMapping) m_nodataMapping
											.elementAt(j);
									for (int l = totalBandNumber - 1; l >= 0; l--) {
										double tempv = Math.round((arrayInOneDimension[i - l] & 0xFFFF) * ((double) max2 - min2) / 65535 + min2);
										if (obj.m_isRange && tempv >= obj.m_nodata_start
												&& tempv < obj.m_nodata_end) {
											if (obj.m_new_value != null)
												arrayInOneDimension[i - l] = (short) (((obj.m_new_value
													.doubleValue() - min2)
													/ Math.max(1, (double) max2 - min2) * 65535));
										}

										if (!obj.m_isRange && tempv == obj.m_nodata_start) {
											// the condition is a list
											if (obj.m_new_value != null)
												arrayInOneDimension[i - l] = (short) (((obj.m_new_value
														.doubleValue() - min2)
														/ Math.max(1, (double) max2 - min2) * 65535));
										}
									}
								}
							}
						}
					}
					inData2.close();
					inData.close();
					inBytes.close();

					return (arrayInOneDimension);
				} else if (cellDepth.equals("32BIT_REAL")) {
					short[] arrayInOneDimension = new short[bytes.length / 4];
					float c2 = inData.readFloat();
					float min2 = c2;
					float max2 = min2;
					for (int i = 1; i < arrayInOneDimension.length; i++) {
						c2 = inData.readFloat();
						if (c2 < min2)
							min2 = c2;
						if (c2 > max2)
							max2 = c2;
					}

					inData.close();
					inBytes.reset();
					DataInputStream inData2 = new DataInputStream(inBytes);
					m_min = min2;
					m_max = max2;
					for (int i = 0; i < arrayInOneDimension.length; i++) {
						arrayInOneDimension[i] = (short) ((inData2.readFloat() - min2)
								/ (max2 - min2) * 65535);

						if (hasNewValue == true) {
							if ((i + 1) % (totalBandNumber) == 0) {
								for (int j = 0; j < m_nodataMapping.size(); j++) {
									NodataMapping obj = (NodataMapping) m_nodataMapping
											.elementAt(j);
									for (int l = totalBandNumber - 1; l >= 0; l--) {
										double tempv = (arrayInOneDimension[i - l] * (max2 - min2)
												/ 65535.0F + min2 + 65536.0) % 65536.0;
										if (obj.m_isRange && tempv >= obj.m_nodata_start
												&& tempv < obj.m_nodata_end) {
											if (obj.m_new_value != null)
												arrayInOneDimension[i - l] = (short) (((obj.m_new_value
													.shortValue() - min2)
													/ (max2 - min2) * 65535));
										}

										if (!obj.m_isRange && tempv == obj.m_nodata_start) {
											// the condition is a list
											if (obj.m_new_value != null)
												arrayInOneDimension[i - l] = (short) (((obj.m_new_value
														.shortValue() - min2)
														/ (max2 - min2) * 65535));
										}
									}
								}
							}
						}
					}
					inData2.close();
					inData.close();
					inBytes.close();
					return (arrayInOneDimension);
				}
			} else {// not has color table
				if (cellDepth.equals("32BIT_U")) {
					// Without a table, unsigned 32-bit cells keep their raw bit pattern in an int
					// array.
					int[] arrayInOneDimension = new int[bytes.length / 4];

					for (int i = 0; i < arrayInOneDimension.length; i++) {
						arrayInOneDimension[i] = inData.readInt();

						if (transparency == true || hasNewValue == true) {
							if ((i + 1) % (totalBandNumber) == 0) {
								if (transparency == true) {
									// A kept pixel's alpha is 1 and a transparent one's 0.
									arrayInOneDimension[i] = 1;
									// check if the new alpha and bands exist
									for (int j = 0; j < m_nodataMapping.size(); j++) {
										NodataMapping obj = (NodataMapping) m_nodataMapping
												.elementAt(j);
										// Colour bands only; the alpha value at i is not compared.
										for (int l = totalBandNumber - 1; l > 0; l--) {
											int tempv = arrayInOneDimension[i - l];
											// the condition is a range
											if (obj.m_isRange && tempv >= obj.m_nodata_start
													&& tempv < obj.m_nodata_end) {
												if (obj.m_isTransparent == true) {
													arrayInOneDimension[i] = 0;
												}
												// new value specified.
												if (obj.m_new_value != null) {
													arrayInOneDimension[i - l] = obj.m_new_value
															.intValue();
												}
											}
											// the condition is a list
											if (!obj.m_isRange && tempv == obj.m_nodata_start) {
												if (obj.m_isTransparent == true) {
													arrayInOneDimension[i] = 0;
												}
												if (obj.m_new_value != null) {
													arrayInOneDimension[i - l] = obj.m_new_value
															.intValue();
												}
											}
										}
									}
								} else if (hasNewValue == true) {
									for (int j = 0; j < m_nodataMapping.size(); j++) {
										NodataMapping obj = (NodataMapping) m_nodataMapping
												.elementAt(j);
										// Without transparency all values of the group are
										// compared and replaced.
										for (int l = totalBandNumber - 1; l >= 0; l--) {
											int tempv = arrayInOneDimension[i - l];
											if (obj.m_isRange && tempv >= obj.m_nodata_start
													&& tempv < obj.m_nodata_end) {
												// new value specified.
												if (obj.m_new_value != null) {
													arrayInOneDimension[i - l] = obj.m_new_value
															.intValue();
												}
											}

											// the condition is a list
											if (!obj.m_isRange && tempv == obj.m_nodata_start) {
												if (obj.m_new_value != null) {
													arrayInOneDimension[i - l] = obj.m_new_value
															.intValue();
												}
											}
										}
									}
								}
							}
						}
					}
					inData.close();
					inBytes.close();
					return (arrayInOneDimension);
				} else if (cellDepth.equals("32BIT_S")) {
					// Signed 32-bit cells are read the same way, as big-endian ints.
					int[] arrayInOneDimension = new int[bytes.length / 4];

					for (int i = 0; i < arrayInOneDimension.length; i++) {
						arrayInOneDimension[i] = inData.readInt();

						if (transparency == true || hasNewValue == true) {
							if ((i + 1) % (totalBandNumber) == 0) {
								if (transparency == true) {
									arrayInOneDimension[i] = 1;
									// check if the new alpha and bands exist
									for (int j = 0; j < m_nodataMapping.size(); j++) {
										NodataMapping obj = (NodataMapping) m_nodataMapping
												.elementAt(j);
										for (int l = totalBandNumber - 1; l > 0; l--) {
											int tempv = arrayInOneDimension[i - l];
											// the condition is a range
											if (obj.m_isRange && tempv >= obj.m_nodata_start
													&& tempv < obj.m_nodata_end) {
												if (obj.m_isTransparent == true) {
													arrayInOneDimension[i] = 0;
												}
												// new value specified.
												if (obj.m_new_value != null) {
													arrayInOneDimension[i - l] = obj.m_new_value
															.intValue();
												}
											}
											// the condition is a list
											if (!obj.m_isRange && tempv == obj.m_nodata_start) {
												if (obj.m_isTransparent == true) {
													arrayInOneDimension[i] = 0;
												}
												if (obj.m_new_value != null) {
													arrayInOneDimension[i - l] = obj.m_new_value
															.intValue();
												}
											}
										}
									}
								} else if (hasNewValue == true) {
									for (int j = 0; j < m_nodataMapping.size(); j++) {
										NodataMapping obj = (NodataMapping) m_nodataMapping
												.elementAt(j);
										for (int l = totalBandNumber - 1; l >= 0; l--) {
											int tempv = arrayInOneDimension[i - l];
											if (obj.m_isRange && tempv >= obj.m_nodata_start
													&& tempv < obj.m_nodata_end) {
												// new value specified.
												if (obj.m_new_value != null) {
													arrayInOneDimension[i - l] = obj.m_new_value
															.intValue();
												}
											}

											// the condition is a list
											if (!obj.m_isRange && tempv == obj.m_nodata_start) {
												if (obj.m_new_value != null) {
													arrayInOneDimension[i - l] = obj.m_new_value
															.intValue();
												}
											}
										}
									}
								}
							}
						}
					}
					inData.close();
					inBytes.close();
					return (arrayInOneDimension);

				} else if (cellDepth.equals("32BIT_REAL")) {
					// Floating-point cells come as big-endian floats, one per four bytes.
					float[] arrayInOneDimension = new float[bytes.length / 4];
					for (int i = 0; i < arrayInOneDimension.length; i++) {
						arrayInOneDimension[i] = inData.readFloat();

						if (transparency == true || hasNewValue == true) {
							if ((i + 1) % (totalBandNumber) == 0) {
								if (transparency == true) {
									// As for integers, a kept pixel's alpha is 1 and a transparent
									// one's 0.
									arrayInOneDimension[i] = 1;
									// check if the new alpha and bands exist
									for (int j = 0; j < m_nodataMapping.size(); j++) {
										NodataMapping obj = (NodataMapping) m_nodataMapping
												.elementAt(j);
										for (int l = totalBandNumber - 1; l > 0; l--) {
											float tempv = arrayInOneDimension[i - l];
											// the condition is a range
											if (obj.m_isRange && tempv >= obj.m_nodata_start
													&& tempv < obj.m_nodata_end) {
												if (obj.m_isTransparent == true) {
													arrayInOneDimension[i] = 0;
												}
												// new value specified.
												if (obj.m_new_value != null) {
													arrayInOneDimension[i - l] = obj.m_new_value
															.floatValue();
												}
											}
											// the condition is a list
											if (!obj.m_isRange && tempv == obj.m_nodata_start) {
												if (obj.m_isTransparent == true) {
													arrayInOneDimension[i] = 0;
												}
												if (obj.m_new_value != null) {
													arrayInOneDimension[i - l] = obj.m_new_value
															.floatValue();
												}
											}
										}
									}
								} else if (hasNewValue == true) {
									for (int j = 0; j < m_nodataMapping.size(); j++) {
										NodataMapping obj = (NodataMapping) m_nodataMapping
												.elementAt(j);
										for (int l = totalBandNumber - 1; l >= 0; l--) {
											// Values and bounds are compared as floats widened to
											// double.
											float tempv = arrayInOneDimension[i - l];
											if (obj.m_isRange && tempv >= obj.m_nodata_start
													&& tempv < obj.m_nodata_end) {
												// new value specified.
												if (obj.m_new_value != null) {
													arrayInOneDimension[i - l] = obj.m_new_value
															.floatValue();
												}
											}

											// the condition is a list
											if (!obj.m_isRange && tempv == obj.m_nodata_start) {
												if (obj.m_new_value != null) {
													arrayInOneDimension[i - l] = obj.m_new_value
															.floatValue();
												}
											}
										}
									}
								}
							}
						}
					}

					inData.close();
					inBytes.close();
					return (arrayInOneDimension);
				}
			}
			// Other 32-bit depth names fall out of the switch to the double code below.
			break;

		case 64:
			break;

		default:
			inData.close();
			inBytes.close();
			throw new GeoRasterException(
					"-13467; The celldepth \"" + cellDepth + "\" is not supported for this operation.");
		}

		// 64 bit cells, and 32 bit cells of another cell depth
		if (!hasColormap() && !hasGrayscale()) {
			// Eight bytes per cell, read as big-endian doubles.
			double[] arrayInOneDimension = new double[bytes.length / 8];
			for (int j = 0; j < arrayInOneDimension.length; j++) {
				arrayInOneDimension[j] = inData.readDouble();
				if (transparency == true || hasNewValue == true) {
					if ((j + 1) % (totalBandNumber) == 0) {
						if (transparency == true) {
							// The last value of each pixel is the alpha, 1 unless a transparent
							// mapping matches.
							arrayInOneDimension[j] = 1;
							// check if the new alpha and bands exist
							for (int i2 = 0; i2 < m_nodataMapping.size(); i2++) {
								NodataMapping obj = (NodataMapping) m_nodataMapping
										.elementAt(i2);
								for (int k = totalBandNumber - 1; k > 0; k--) {
									double tempv = arrayInOneDimension[j - k];
									// the condition is a range
									if (obj.m_isRange && tempv >= obj.m_nodata_start
											&& tempv < obj.m_nodata_end) {
										if (obj.m_isTransparent == true) {
											arrayInOneDimension[j] = 0;
										}
										// new value specified.
										if (obj.m_new_value != null) {
											arrayInOneDimension[j - k] = obj.m_new_value
													.doubleValue();
										}
									}
									// the condition is a list
									if (!obj.m_isRange && tempv == obj.m_nodata_start) {
										if (obj.m_isTransparent == true) {
											arrayInOneDimension[j] = 0;
										}
										// new value specified.
										if (obj.m_new_value != null) {
											arrayInOneDimension[j - k] = obj.m_new_value
													.doubleValue();
										}
									}
								}
							}
						} else if (hasNewValue == true) { // no transparency, only replace the value
							for (int i2 = 0; i2 < m_nodataMapping.size(); i2++) {
								NodataMapping obj = (NodataMapping) m_nodataMapping
										.elementAt(i2);
								// Only replacement: every value of the group is checked.
								for (int k = totalBandNumber - 1; k >= 0; k--) {
									double tempv = arrayInOneDimension[j - k];
									if (obj.m_isRange && tempv >= obj.m_nodata_start
											&& tempv < obj.m_nodata_end) {
										// if no new value is specified, don't do anything.
										if (obj.m_new_value != null)
											arrayInOneDimension[j - k] = obj.m_new_value
													.doubleValue();
									}
									if (!obj.m_isRange && tempv == obj.m_nodata_start) {
										if (obj.m_new_value != null)
											arrayInOneDimension[j - k] = obj.m_new_value
													.doubleValue();
									}
								}
							}
						}
					}
				}
			}
			inData.close();
			inBytes.close();
			return (arrayInOneDimension);
		}

		// values are scaled to 16 bit for the color table
		short[] arrayInOneDimension = new short[bytes.length / 8];
		// The table path scales doubles to 16-bit indexes in two passes, like the 32-bit integer
		// cases.
		double c = inData.readDouble();
		double min = c;
		double max = min;
		for (int i = 1; i < arrayInOneDimension.length; i++) {
			c = inData.readDouble();
			if (c < min)
				min = c;
			if (c > max)
				max = c;
		}

		inData.close();
		inBytes.reset();
		DataInputStream inData2 = new DataInputStream(inBytes);
		m_min = min;
		m_max = max;
		// If all values are equal, 0 divided by 0 gives NaN, which the short cast turns into 0.
		for (int i = 0; i < arrayInOneDimension.length; i++) {
			arrayInOneDimension[i] = (short) ((inData2.readDouble() - min)
					/ (max - min) * 65535.0);
			if (hasNewValue == true) {
				if ((i + 1) % (totalBandNumber) == 0) {
					for (int j = 0; j < m_nodataMapping.size(); j++) {
						NodataMapping obj = (NodataMapping) m_nodataMapping
								.elementAt(j);
						for (int l2 = totalBandNumber - 1; l2 >= 0; l2--) {
							// Back to an approximate original value, without rounding, for
							// matching against the mapping bounds.
							double tempv = (arrayInOneDimension[i - l2] & 0xFFFF) * (max - min) / 65535.0 + min;
							if (obj.m_isRange && tempv >= obj.m_nodata_start
									&& tempv < obj.m_nodata_end) {
								if (obj.m_new_value != null)
									arrayInOneDimension[i - l2] = (short) (((obj.m_new_value
										.doubleValue() - min)
										/ (max - min) * 65535.0));
							}

							if (!obj.m_isRange && tempv == obj.m_nodata_start) {
								// the condition is a list
								if (obj.m_new_value != null)
									arrayInOneDimension[i - l2] = (short) (((obj.m_new_value
										.doubleValue() - min)
										/ (max - min) * 65535.0));
							}
						}
					}
				}
			}
		}
		inData2.close();
		inBytes.close();
		return (arrayInOneDimension);
	}

	/*
	 * Get the width and height of the image
	 * 
	 * @return the dimension of the image
	 */
	private Dimension getDimension() {
		// Width is the size of dimension 1, the columns, and height the size of dimension 0, the
		// rows.
		long width = m_georaster.getMetadataObject().getRasterInfo()
				.getDimensionSize(1);
		long height = m_georaster.getMetadataObject().getRasterInfo()
				.getDimensionSize(0);
		// A negative size yields an empty 0 by 0 dimension.
		if (width >= 0 && height >= 0)
			return (new Dimension((int) (width), (int) (height)));
		else
			return (new Dimension(0, 0));
	}

	/*
	 * Get the number of bands from a band string such as "0,2-4". The string
	 * won't be null at this time.
	 * 
	 * @return Number of bands.
	 */
	private int getBandsNumber(String pBandString) throws GeoRasterException {
		String bandItem = null;
		int number = 0;
		try {
			// Splits at the first comma and counts the rest recursively: 0,2-4 gives 1 plus 3, so
			// 4.
			if (pBandString.indexOf(",") >= 0) {
				bandItem = pBandString.substring(0, pBandString.indexOf(","))
						.trim();
				pBandString = pBandString.substring(pBandString.indexOf(",") + 1)
						.trim();
			} else {
				bandItem = pBandString;
				pBandString = null;
			}

			if (bandItem == null)
				throw new GeoRasterException("Invalid bands specification.");

			// A single number adds one. Duplicates count again, so 1,1 gives 2.
			if (bandItem.indexOf("-") == -1
					&& Integer.parseInt(bandItem) >= 0) {
				++number;
			} else if (bandItem.indexOf("-") != -1) {
				String min = bandItem.substring(0,
						bandItem.indexOf("-")).trim();
				String max = bandItem.substring(
						bandItem.indexOf("-") + 1).trim();
				int minBand = Integer.parseInt(min);
				int maxBand = Integer.parseInt(max);
				// A reversed range such as 4-2 is rejected.
				if (maxBand < minBand)
					throw new GeoRasterException("Invalid bands specification.");
				// A range counts both ends: 2-4 adds 3.
				number = number + maxBand - minBand + 1;
			}

		} catch (Exception e) {
			// Any parse failure, such as a trailing comma, an empty item or text, becomes this
			// single exception.
			throw new GeoRasterException("Invalid bands specification.");
		}

		if (pBandString == null)
			return number;
		else
			return number + getBandsNumber(pBandString);
	}

	/*
	 * The interleaving of the cells asked for: BIP when a transparent nodata mapping fills the
	 * alpha band, which convertArrayType does pixel by pixel; else the raster's own.
	 */
	private String getInterleaving() {
		boolean hasTransparent = false;
		for (int i = 0; i < m_nodataMapping.size() && !hasTransparent; i++)
			hasTransparent = ((NodataMapping) m_nodataMapping.elementAt(i)).m_isTransparent;
		// The BIP override only applies without a table, matching when convertArrayType adds
		// alpha.
		if (hasTransparent && !hasColormap() && !hasGrayscale())
			return "BIP";
		return m_georaster.getMetadataObject().getRasterInfo().getInterleaving();
	}

	/*
	 * Get a comma separated String of the red, green, blue (and alpha) band
	 * indexes, starting from 0.
	 * 
	 * @return String of red, green, blue trips.
	 */
	private String getBandsString() {
		// Builds zero-based bands in red, green, blue, alpha order; its entry count must equal
		// getTotalBandNumber.
		boolean hasTransparent = false;
		for (int i = 0; i < m_nodataMapping.size()
				&& (hasTransparent == false); i++) {
			hasTransparent = ((NodataMapping) m_nodataMapping.elementAt(i)).m_isTransparent;
		}

		if (m_georaster.getMetadataObject().getRasterInfo().getCellDepth() != null
				&& (m_georaster.getMetadataObject().getRasterInfo().getCellDepth()
						.equals("32BIT_REAL"))) {
			// Reads as (no alpha and no transparency) or table present; the single bar evaluates
			// both table checks.
			if ((getAlpha() < 1)
					&& (hasTransparent == false) || hasColormap() | hasGrayscale()) {
				return ((m_red - 1) + "," + (m_green - 1) + "," + (m_blue - 1));

			} else if (getAlpha() > 0) {
				// Red 3, green 2, blue 1 and alpha 4 give 2,1,0,3.
				return ((m_red - 1) + ","
						+ (m_green - 1) + "," + (m_blue - 1) + "," + (getAlpha() - 1));
			} else {
				// With transparency but no alpha band, band 0 fills the alpha slot, and
				// convertArrayType overwrites those values with alpha.
				return ((m_red - 1) + ","
						+ (m_green - 1) + "," + (m_blue - 1) + ",0");
			}

		}

		if ((m_red != m_green) || (m_red != m_blue)) {
			if ((getAlpha() < 1)
					&& (hasTransparent == false) || hasColormap() | hasGrayscale()) {
				return ((m_red - 1) + "," + (m_green - 1) + "," + (m_blue - 1));

			} else if (getAlpha() > 0) {
				return ((m_red - 1) + ","
						+ (m_green - 1) + "," + (m_blue - 1) + "," + (getAlpha() - 1));
			} else {
				return ((m_red - 1) + ","
						+ (m_green - 1) + "," + (m_blue - 1) + ",0");
			}
		} else {
			if ((getAlpha() < 1)
					&& (hasTransparent == false) || hasColormap() | hasGrayscale()) {
				// Red, green and blue 2 with no alpha give 1.
				return (new Integer(m_red - 1).toString());
			} else if (getAlpha() > 0) {
				return ((m_red - 1) + "," + (getAlpha() - 1));
			} else {
				// With red 1 and a transparent mapping the list is 0,0, the second entry filling
				// the alpha slot.
				return ((m_red - 1) + ",0");
			}
		}
	}

	private byte[] decompressDataJPEG(String mode, byte[] hBuffer,
			int totalbandNumber, String strInterleaveMethod, int quality) {

		int i = 0;
		InputStream inStream = null;
		ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
		ImageInputStream iis = null;
		Raster raster = null;
		byte[] data = null;

		try {

			int rasterBufferSize = 512;

			ImageWriter wr = null;
			Iterator wrIterator = ImageIO.getImageWritersByFormatName("jpeg");
			while (wrIterator.hasNext()) {
				wr = (javax.imageio.ImageWriter) wrIterator.next();
			}
			// Takes the first JPEG reader; without one, next throws, and the catch returns null.
			ImageReader rd = ImageIO
					.getImageReadersByFormatName("jpeg").next();
			ImageReadParam param = rd.getDefaultReadParam();

			// from byteArray to inputStream
			inStream = new ByteArrayInputStream(hBuffer);
			iis = ImageIO.createImageInputStream(inStream);
			// The reader may only seek forward in this stream.
			rd.setInput(iis, true);

			float imageQuality;
			JPEGQTable[] qt = new JPEGQTable[totalbandNumber];
			JPEGHuffmanTable[] ht = new JPEGHuffmanTable[totalbandNumber];
			JPEGHuffmanTable[] acht = new JPEGHuffmanTable[totalbandNumber];

			// Quality 75 becomes 0.75, the factor used to scale the quantization table.
			imageQuality = (float) (quality / 100.0);
			if (mode.equals("JPEG-B")) {
				// abbreviated stream: the decoding tables are not in the data
				for (i = 0; i < totalbandNumber; i++) {
					// Every component gets the same scaled chrominance table and standard
					// chrominance Huffman tables.
					qt[i] = JPEGQTable.K2Chrominance
							.getScaledInstance(imageQuality, true);
					ht[i] = JPEGHuffmanTable.StdDCChrominance;
					acht[i] = JPEGHuffmanTable.StdACChrominance;
				}
				((JPEGImageReadParam) param).setDecodeTables(qt, ht, acht);
			}

			// three-band images are read in reverse band order
			int sourceBands[] = null;
			// Three bands are read in reverse order, 2, 1, 0; any other count keeps its order.
			sourceBands = new int[totalbandNumber];
			int r = totalbandNumber - 1;
			for (i = 0; i < totalbandNumber; i++) {
				if (totalbandNumber == 3) {
					sourceBands[i] = r--;
				} else {
					sourceBands[i] = i;
				}
			}

			((JPEGImageReadParam) param).setSourceBands(sourceBands);
			BufferedImage bimage = rd.read(0, param);
			raster = bimage.getData();

			long oheight = raster.getHeight();
			long owidth = raster.getWidth();

			DataBuffer decodedBuffer = raster.getDataBuffer();
			byte[] decoded = null;

			// Byte data is used as is and int data is turned into big-endian bytes; other types
			// are not converted.
			if (decodedBuffer.getDataType() == DataBuffer.TYPE_BYTE) {
				decoded = ((DataBufferByte) decodedBuffer).getData();
			} else if (decodedBuffer.getDataType() == DataBuffer.TYPE_INT) {
				decoded = convertIntToByteArray(((DataBufferInt) (raster.getDataBuffer()))
						.getData());
			}

			// The reader gives pixel-interleaved bytes; these are reordered for BIL or BSQ, and
			// BIP stays as it is.
			if (strInterleaveMethod.equals("BIL")) {
				decoded = cvtBIPtoBIL(decoded, owidth, totalbandNumber);
			} else if (strInterleaveMethod.equals("BSQ")) {
				decoded = cvtBIPtoBSQ(decoded, owidth, oheight, totalbandNumber);
			}

			// Copies in 512-byte chunks, so 1300 bytes become two full chunks and a 276-byte tail;
			// the output equals decoded.
			byte[] dataChunk = new byte[rasterBufferSize];
			i = 0;
			while (i <= (decoded.length - rasterBufferSize)) {
				System.arraycopy(decoded, i, dataChunk, 0, rasterBufferSize);
				byteOutputStream.write(dataChunk);
				i = i + rasterBufferSize;
			}

			if (i < decoded.length) {
				System.arraycopy(decoded, i, dataChunk, 0, decoded.length - i);
				byteOutputStream.write(dataChunk, 0, decoded.length - i);
			}

			data = byteOutputStream.toByteArray();

			decoded = null;
			dataChunk = null;

			// close all streams
			inStream.close();
			byteOutputStream.close();
			iis.close();
			wr.dispose();
			rd.dispose();

		} catch (Exception e) {
			try {
				inStream.close();
				byteOutputStream.close();
				iis.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return data;

	}

	private byte[] decompressDataDeflate(byte[] hBuffer) {
		// decompression buffer
		int rasterBufferSize = 512;
		byte[] rasterBuffer = new byte[rasterBufferSize];

		byte[] data = null;

		// decompressor
		Inflater decomp = null;

		// input and output streams
		InputStream inStream = null;
		ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
		InflaterInputStream decompressStream = null;

		// false means the data carries the zlib header and checksum.
		decomp = new Inflater(false);

		try {

			// from byteArray to inputStream
			inStream = new ByteArrayInputStream(hBuffer);
			decompressStream = new InflaterInputStream(inStream, decomp);
			int bytesRead = rasterBufferSize;
			int totalBytesRead = 0;
			bytesRead = decompressStream.read(rasterBuffer, 0, rasterBuffer.length);
			// Reads until the stream reports -1, its end.
			while (bytesRead != -1) {
				byteOutputStream.write(rasterBuffer, 0, bytesRead);
				totalBytesRead = totalBytesRead + bytesRead;
				bytesRead = decompressStream.read(rasterBuffer, 0, rasterBuffer.length);
			}

			data = byteOutputStream.toByteArray();

			// close all streams
			decompressStream.close();
			inStream.close();
			decomp.end();
			byteOutputStream.close();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// close all streams
				decompressStream.close();
				inStream.close();
				decomp.end();
				byteOutputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return data;
	}

	// Reorders band-interleaved-by-pixel bytes into band-sequential order.
	private byte[] cvtBIPtoBSQ(final byte[] src, final long width,
			final long height, final long numbands) {

		byte dst[] = new byte[src.length];
		int rowInc = 0;
		int bandInc = 0;
		int colInc = 0;
		int ctr = 0;

		for (int i = 0; i < src.length; i++) {
			// After width times numbands values a source row ends, so the next row begins.
			if (ctr == width * numbands) {
				ctr = 0;
				rowInc++;
				colInc = 0;
			}
			// The target is band times width times height plus row times width plus column. With
			// width 2, height 1 and three bands, r0 g0 b0 r1 g1 b1 becomes r0 r1 g0 g1 b0 b1.
			dst[(int) (bandInc * width * height + rowInc * width + colInc)] = src[i];
			bandInc++;
			ctr++;

			if (bandInc == numbands) {
				bandInc = 0;
				colInc++;
			}

		}

		return dst;
	}

	// Reorders band-interleaved-by-pixel bytes into band-interleaved-by-line order.
	private byte[] cvtBIPtoBIL(final byte[] src, final long width,
			final long numbands) {

		byte dst[] = new byte[src.length];
		int rowInc = 0;
		int bandInc = 0;
		int colInc = 0;
		int ctr = 0;

		for (int i = 0; i < src.length; i++) {
			if (ctr == width * numbands) {
				ctr = 0;
				// Each source row fills numbands target rows, one per band.
				rowInc += numbands;
				colInc = 0;
			}

			// Row r's band b lands at row r times numbands plus b. With width 2 and three bands,
			// source row 1 starts at 6.
			dst[(int) ((rowInc + bandInc) * width + colInc)] = src[i];

			bandInc++;
			ctr++;

			if (bandInc == numbands) {
				bandInc = 0;
				colInc++;
			}

		}

		return dst;
	}

	// Writes the ints as big-endian bytes.
	private byte[] convertIntToByteArray(int intArray[]) throws IOException {
		// Four bytes per int.
		ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(
				intArray.length * 4);
		DataOutputStream outDataStream = new DataOutputStream(byteOutputStream);
		for (int i = 0; i < intArray.length; i++) {
			// Big-endian: 0x01020304 becomes 01 02 03 04.
			outDataStream.writeInt(intArray[i]);
		}
		byte[] byteArray = byteOutputStream.toByteArray();

		// close all streams
		byteOutputStream.close();
		outDataStream.close();
		byteOutputStream = null;
		outDataStream = null;

		return byteArray;
	}

	/**
	 * Inner class, so an instance needs an enclosing GeoRasterImage. Its fields are public and
	 * read directly by convertArrayType and the removal methods.
	 */
	public class NodataMapping {// store the parameter for the nodata replacement
		public double m_nodata_start;
		public double m_nodata_end;
		public Double m_new_value;
		public boolean m_isTransparent;
		public boolean m_isRange;

		/**
		 * Nodata range
		 */
		public NodataMapping(double nodata_start, double nodata_end,
				Double new_value, boolean isTransparent) {
			m_nodata_start = nodata_start;
			// m_nodata_end is larger than m_nodata_start
			m_nodata_end = nodata_end;
			m_new_value = new_value;
			m_isTransparent = isTransparent;
			// Marks a range, so matching uses start inclusive and end exclusive.
			m_isRange = true;
		}

		/**
		 * Single nodata
		 */
		public NodataMapping(double nodata_single, Double new_value,
				boolean isTransparent) {
			m_nodata_start = nodata_single;
			m_new_value = new_value;
			m_isTransparent = isTransparent;
			// Marks a single value: matching tests equality with m_nodata_start, and m_nodata_end
			// is left at its default.
			m_isRange = false;
		}

	}
}
