/*
 * Writes a JAI image into a GeoRaster object in the database and builds the SDO_GEORASTER struct
 * that describes it. The four-argument store first sets the raster type and metadata, then may
 * generate a spatial extent, then prepares the block statements. It cuts the image into blocks and
 * hands each one to storeTile, which inserts an empty SDO_RASTER row, reads it back and lets a
 * JRasterAdapter write the pixels. The statements, connection, raster id, cached table and column
 * names and metadata object are shared fields, so rasterId, rdt_name and, when an extent is made,
 * m_jgeor must be set beforehand. The two-argument store finally packs the collected fields into a
 * struct.
 */
package oracle.spatial.georaster.rasterio;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.ComponentSampleModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleTypes;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.georaster.GeoRasterException;
import oracle.spatial.georaster.JGeoRaster;
import oracle.spatial.georaster.JGeoRasterMeta;
import oracle.spatial.util.Logger;
import oracle.sql.CHAR;
import oracle.sql.CharacterSet;
import oracle.sql.NUMBER;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;
import oracle.xdb.XMLType;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JGeoRasterAdapter {
	private final Logger log = Logger.getLogger("oracle.rasterviewer.JGeoRaster");

	private static JAI jai=null;
	
	/**
	 * Block sizes along columns, rows and bands; -1 means not set, which makes store keep the
	 * image's own tiles (X or Y) or use the image's band count (B).
	 */
	private int blockSizeX = -1;
	private int blockSizeY = -1;
	private int blockSizeB = -1;
	/**
	 * When false, store writes the whole image as the single block at band 0, row 0, column 0.
	 */
	private boolean mustBlock = true;
	/**
	 * Coordinate system id; a spatial extent is generated only when it is positive and matches the
	 * srid of any R-tree index on the GeoRaster column.
	 */
	private int srid = 0;
	/**
	 * GeoRaster type code packed into the struct by store(Connection, STRUCT); store sets 20001
	 * for one band, 21001 when bands or band blocking exceed one.
	 */
	private int rasterType;
	private JGeometry spatialExtent = null;
	private String rasterDataTable;
	private String rdt_name;
	private String rdt_owner = "";
	/**
	 * Id of the target raster; nothing here assigns it, so it must be set before store or the
	 * registration lookups run.
	 */
	private NUMBER rasterId;
	/**
	 * Metadata XML written into the struct; refreshed from metaObj whenever metaObj is replaced.
	 */
	private String metadata;

	/**
	 * GeoRaster table and column, looked up once from all_sdo_geor_sysdata and then reused by
	 * isIndexSRID and generateSpatialExtent.
	 */
	String gTableName = null;
 	String gColName = null;
 
 	/**
 	 * Last connection passed to storeTile or storeTileStream, returned by getConnection.
 	 */
 	private Connection conn;

 	private JGeoRasterMeta metaObj = null;
 	
 	/**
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
 	private boolean wfonly = false;

	/**
	 * Descriptor for MDSYS.SDO_GEORASTER, created lazily by createDBDescriptors on the first
	 * struct build.
	 */
	StructDescriptor georDesc = null;
	private boolean serverside = false;
	/**
	 * Struct built by the last store call made without a template struct.
	 */
	public STRUCT thegeor = null;
	
	/**
	 * GeoRaster whose metadata is reloaded after a spatial extent is set, and read by
	 * setValsWFOnly.
	 */
	JGeoRaster m_jgeor = null;
    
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
	 * Stores every pixel of oop as GeoRaster blocks and returns the describing struct, built fresh
	 * when metadataSTRUCT is null or through the template overload otherwise. Three layouts exist:
	 * one block for the whole image, the image's own tiles, or blocks of blockSizeX by blockSizeY
	 * (with blockSizeB bands), either retiled through JAI or read directly when blocks are larger
	 * than the image tiles.
	 */
	public STRUCT store(Connection connection, RenderedOp oop, GeoRasterSRSAdapter geoSRSAdapter, STRUCT metadataSTRUCT) throws SQLException, GeoRasterException, Exception {

		int nXTiles = oop.getNumXTiles();
		int nYTiles = oop.getNumYTiles();
		int tileWidth = oop.getTileWidth();
		int tileHeight = oop.getTileHeight();
		int nbands;

		// a single band raster is of type 20001
		int tileRasterType = 20001;

		// if blockSizeB is > 1, or if the number of bands > 1, add 1000 to the
		// raster type number.
		if (oop.getNumBands() > 1 || blockSizeB > 1) {
			// Example: a three-band image gives 20001 + 1000 = 21001; a one-band image with
			// blockSizeB of -1 or 1 stays 20001.
			tileRasterType += 1000;
		}

		// set the raster type
		setRasterType(tileRasterType);
		rasterType = tileRasterType;
		
		//set metadata
		setMetadata(oop, geoSRSAdapter, connection);
		if (metaObj != null) {
			this.metadata = metaObj.getXMLString();
		}

		// regardless of whether we're doing a create or an update, want to
		// generate the spatial extent
		genSpatialExtent(connection, oop.getHeight(), oop.getWidth());

		int bandCount = 0;
		Raster tile = null;
		STRUCT gtypeStruct = null;

		// These must precede every storeTile call below, since each binds into insertReturn.
		initInsertReturn(connection);
		initInsertAEmptyRasterBlock(connection);
		initQueryARasterBlockUpdate(connection);

		if (!mustBlock) {
			// no blocking: the whole image is stored as a single tile
			Raster theRaster = oop.getData();
			oop.dispose();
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
						tile = oop.getTile(x,y);
		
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
		        	nbands = oop.getNumBands();
		        } else {
		        	nbands = blockSizeB;
		        }
		        
		        // Retile through JAI when blocks fit inside an image tile or when the bands per
		        // block differ from the image's bands; otherwise blocks are cut straight out of
		        // the image below. Example: 256x256 tiles with 128x128 blocks retile; 512x512
		        // blocks holding all bands are read directly.
		        if ((blockSizeX <= oop.getTileWidth() && blockSizeY <= oop.getTileHeight()) || nbands != oop.getNumBands()) {

		        	int band = 0;
		        	// Each pass writes one band block: band advances by nbands per pass (once per
		        	// matrix row, or all at once in the else branch), and bandCount counts passes
		        	// and becomes the block's band index.
		        	while (band < oop.getNumBands()) {

		        		RenderedImage theImage = null;

		        		// The band combine needs a ComponentSampleModel for its band offsets;
		        		// other sample models keep every band in one block per pass.
		        		if (nbands != oop.getNumBands() && (oop.getSampleModel() instanceof ComponentSampleModel)) {
		        		
		        			ComponentSampleModel csm = (ComponentSampleModel) oop.getSampleModel();

		        			int[] sourceBands = new int[oop.getNumBands()];
		        			// position of each band in the source pixel
		        			int[] bandPositions = new int[oop.getNumBands()];
		        			int[] bandOffsets = csm.getBandOffsets();

		        			for (int i=0; i<bandOffsets.length; i++) {
		        				// Inverts the offsets so bandPositions[o] holds the band stored at
		        				// offset o; offsets {2,1,0} give bandPositions {2,1,0}.
		        				bandPositions[bandOffsets[i]] = i;
		        			}
		        		
		        			// create the matrix, which will be used to extract
		        			// the listed bands into a new, blocked raster.
		        			double[][] bandMatrix = new double[nbands][oop.getNumBands() + 1];

		        			//create a separate array that will hold the new band
		        			// index for each of the listed bands
		        			int[] targetBands = new int[nbands];
		        			int zCount = 0;

		        			// create the matrix
		        			for (int i=0; i< bandMatrix.length; i++) {
		        				int k;
		        				int matchingBank = 0;
		        			
		        				for (k=0; k< oop.getNumBands(); k++) {
		        					// if we haven't reached the last band...
		        					if (band < oop.getNumBands()) {
		        					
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
		        			
		        				if (band >= oop.getNumBands()) {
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
		        		
		        			int pixelStride = ((ComponentSampleModel)oop.getSampleModel()).getPixelStride();
		        			int scanlineStride = ((ComponentSampleModel)oop.getSampleModel()).getScanlineStride();

		        			// if this is true, the band combine will create more
		        			//   bands than the source image has
		        			if (oop.getNumBands() < nbands) {
		        				// More output than source bands needs pixel-interleaved strides
		        				// for the wider pixel; 3 bands over a 256-wide model give pixel
		        				// stride 3 and scanline stride 768.
		        				pixelStride = nbands;
		        				scanlineStride = pixelStride * oop.getSampleModel().getWidth();
		        			}
		            	
		        			// create the new sample model
		        			ComponentSampleModel newSM = new ComponentSampleModel(oop.getSampleModel().getDataType(),
		        					oop.getSampleModel().getWidth(), oop.getSampleModel().getHeight(), 
		        					pixelStride,
		        					scanlineStride,
		        					targetBands);
		        		
		        			// set the new sample model to the image layout
		        			temp.setSampleModel(newSM);
		        		
		        			// create the parameter block
		        			ParameterBlock pb = new ParameterBlock();
		        			pb.addSource(oop);
		        			pb.add(bandMatrix);
		        		
		        			// set the image layout to the rendering hints
		        			RenderingHints renderHints = 
		        				new RenderingHints(JAI.KEY_IMAGE_LAYOUT, temp);
		        		
		        			// run it through the band combine
		        			theImage = JAI.create("bandcombine", pb, renderHints);

		        		} else {
		        			theImage = oop;
		        			// The unchanged image holds every band, so this single pass covers
		        			// them all.
		        			band += nbands;
		        		}
		        	
		        		// retile the image to the block size
		        		ImageLayout sdotile = new ImageLayout();
		        		// Format with an ImageLayout hint keeps the data type and sample model but
		        		// retiles to the block size, so each tile of pop becomes one block.
		        		sdotile.setTileWidth(blockSizeX).setTileHeight(blockSizeY);
		        		sdotile.setSampleModel(theImage.getSampleModel());
					
		        		// create the rendering hints
		        		RenderingHints hint = new RenderingHints(JAI.KEY_IMAGE_LAYOUT, sdotile);

		        		ParameterBlock pb = new ParameterBlock();
		        		pb.addSource(theImage);
		        		pb.add(theImage.getSampleModel().getDataType());

		        		PlanarImage pop = (PlanarImage) JAI.create("Format", pb, hint);

		        		for (int x = 0; x < pop.getNumXTiles(); x++) {
		        			for (int rb = 0; rb < pop.getNumYTiles(); rb++) {
		        				tile = pop.getTile(x,rb);
		        				// Width and height passed are the block size, not the tile's, so
		        				// every block footprint spans a full block even at the image edge.
		        				storeTile(tile, tile.getMinX(), tile.getMinY(), 
		        						blockSizeX, blockSizeY, bandCount, rb, x, 
		        						gtypeStruct, rasterId, 0, connection);
		        			}
		        		}
		        		
		        		// Releases the retiled image before the next band pass.
		        		pop.dispose();
		        		bandCount++;
		        	}
		        } else {
	        		
		        	/* The block size is larger than the image tiles:
		        	 * read each block straight from the image.
		        	 */
		        	int rWidth = oop.getWidth();
		        	int rHeight = oop.getHeight();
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
		        			tile = oop.getData(new Rectangle(x * blockSizeX, y * blockSizeY, blockSizeX, blockSizeY));
		        			storeTile(tile, tile.getMinX(), tile.getMinY(), 
		        					blockSizeX, blockSizeY, bandCount, y, x,
		        					gtypeStruct, rasterId, 0, connection);
		        		}
		        	}
		        }
			}
		}
		
		// close all the local objects.
		insertReturn.close();
		insertAEmptyRasterBlock.close();
		queryARasterBlockUpdate.close();
		

		oop.dispose();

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
				String _getGeoSRIDStmt = new String("select unique srid from all_sdo_geom_metadata where owner = ? and table_name = ? and column_name = ?");
				getGeoSRIDStmt = conn.prepareStatement(_getGeoSRIDStmt);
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
				
				// setting the spatial extent invalidates the metadata object,
				// so reload it
				this.setSpatialExtent(spatialExtent);
				m_jgeor.loadFromDB();
				metaObj = m_jgeor.getMetadataObject();
				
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
     * count and decompression_type. The footprint corners are built from y_start, x_start, width
     * and height; y_start 0, x_start 256, width 256, height 512 give (0, 256, 255, 767).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
	public void storeTileStream(ImageInputStream iis, ImageReader ir, long x_start, long y_start, long start_offset, long height, long width, long numBands, long band_number, long block_y, long block_x, STRUCT gtypeStruct, NUMBER rId, int level, Connection conn, boolean interleaved, String decompression_type) throws Exception {
        
		this.conn = conn;
		
		STRUCT sdo_raster;
		JRasterAdapter oradi = null;
		
		// first, get the geometry object
		STRUCT tgeometry = JGeometry.store(new JGeometry(y_start, x_start, y_start + width - 1, x_start + height - 1, 0), conn);
		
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
	        oradi = new JRasterAdapter();
	        // loadStruct's return value is kept, replacing the fresh adapter.
	        oradi = oradi.loadStruct(sdo_raster);

           if (interleaved) {
        	    oradi.storeRasterDataNoDecomp(iis);
        	} else {
				oradi.setJGeoRasterAdapter(this);
				
				// store the image data into the raster object
				oradi.storeRasterDataStream(iis, ir, x_start, y_start, start_offset, height, width, numBands, level, decompression_type, conn);        		
        	}
        } finally {
        	// Detaches this adapter even on failure; if oradi was never assigned, the
        	// NullPointerException is caught and logged.
        	try {
        		oradi.setJGeoRasterAdapter(null);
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
		JRasterAdapter oradi = null;
		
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
	        oradi = new JRasterAdapter();
	        oradi = oradi.loadStruct(sdo_raster);
	
		// store the image data into the raster object
		oradi.setRasterBlock(tile);
				
		// The adapter is attached only during storeRasterData and detached in finally.
		oradi.setJGeoRasterAdapter(this);
		
		oradi.storeRasterData();
        } finally {
        	try {
        		oradi.setJGeoRasterAdapter(null);
        	} catch (Exception e) {
        		log.warn(e);
        	}
        }
	}

	/**
	 * Packs rasterType, the spatial extent (null when none), the raster data table name, rasterId
	 * and the metadata XML, in that order, into a new SDO_GEORASTER struct. Only whether sgedoid
	 * is null matters: null stores the result in thegeor, otherwise thegeor is left alone; none of
	 * sgedoid's values are read.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public STRUCT store(Connection conn, STRUCT sgedoid) throws SQLException {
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
		if (sgedoid == null) {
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

}
