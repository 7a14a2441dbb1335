package oracle.spatial.georaster;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * GeoRaster metadata: the raster, object, layer and spatial reference information of one
 * GeoRaster object, read from and written to its XML metadata document (root georasterMetadata
 * holding objectInfo, rasterInfo, spatialReferenceInfo and layerInfo).
 */
public class JGeoRasterMeta {

    static final String NAMESPACE = "http://xmlns.oracle.com/spatial/georaster";

    private JGeoRaster m_owner = null;
    private RasterInfo m_rasterInfo = null;
    private ObjectInfo m_objectInfo = null;
    private LayerInfo m_layerInfo = null;
    private SpatialReferenceInfo m_spatialReferenceInfo = null;

    /**
     * Builds the metadata from the XML text of the metadata document. owner is the JGeoRaster
     * being built (it may be null); only its connection, raster id and names may be used here.
     * A part missing from the document is left empty.
     */
    public JGeoRasterMeta(String xml, JGeoRaster owner) throws GeoRasterException {
        m_owner = owner;
        m_rasterInfo = new RasterInfo(this);
        m_objectInfo = new ObjectInfo();
        m_layerInfo = new LayerInfo();
        m_spatialReferenceInfo = new SpatialReferenceInfo(m_rasterInfo);

        Element rasterInfo = null;
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement();
            if (!root.getNodeName().equalsIgnoreCase("georasterMetadata")) {
                throw new GeoRasterException("Invalid metadata: root element " + root.getNodeName());
            }

            NodeList children = root.getChildNodes();
            for (int x = 0; x < children.getLength(); x++) {
                Node child = children.item(x);
                if (!(child instanceof Element)) {
                    continue;
                }
                String name = child.getNodeName();

                if (name.equalsIgnoreCase("objectInfo")) {
                    m_objectInfo.populateMetadata((Element) child);
                } else if (name.equalsIgnoreCase("rasterInfo")) {
                    rasterInfo = (Element) child;
                } else if (name.equalsIgnoreCase("spatialReferenceInfo")) {
                    m_spatialReferenceInfo.populateMetadata((Element) child);
                } else if (name.equalsIgnoreCase("layerInfo")) {
                    m_layerInfo.populateMetadata((Element) child);
                }
            }
        } catch (GeoRasterException e) {
            throw e;
        } catch (Exception e) {
            throw new GeoRasterException("Invalid metadata: " + e);
        }
        m_rasterInfo.populateMetadata(rasterInfo);
    }

    public RasterInfo getRasterInfo() {
        return m_rasterInfo;
    }

    public ObjectInfo getObjectInfo() {
        return m_objectInfo;
    }

    public LayerInfo getLayerInfo() {
        return m_layerInfo;
    }

    public SpatialReferenceInfo getSpatialReferenceInfo() {
        return m_spatialReferenceInfo;
    }

    /**
     * Returns the whole metadata document as XML text, two spaces of indentation per level;
     * throws when the raster information lacks a required value.
     */
    public String getXMLString() throws GeoRasterException {
        String result = "<georasterMetadata xmlns=\"" + NAMESPACE + "\">\n";

        result += m_objectInfo.getXMLString("  ");
        result += m_rasterInfo.getXMLString("  ");
        result += m_spatialReferenceInfo.getXMLString("  ");
        result += m_layerInfo.getXMLString("  ");
        result += "</georasterMetadata>\n";
        return result;
    }

    /**
     * Checks the raster information; throws when a required value is missing or not valid.
     */
    public boolean validate() throws GeoRasterException {
        m_rasterInfo.validate();
        String errors = m_rasterInfo.validateContent();
        if (errors.length() > 0) {
            throw new GeoRasterException(errors.trim());
        }
        return true;
    }

    /**
     * Initializes the raster information from a descriptor of space-separated key=value tokens
     * in any order, such as "dimSize=(R,C,B) cellDepth=8BIT_U ultCoord=(0,0,0) compression=NONE
     * blocking=TRUE blocksize=(r,c,b) interleaving=BIP rLevel=0 " (tuples in row, column, band
     * order), and sets the raster type (21001 multi-band, 20001 single-band). An absent
     * interleaving gives BSQ, an absent compression NONE, an absent ultCoord (0,0,0); without
     * blocking=TRUE the raster is one block. The pyramid type becomes NONE, with rLevel (or 0) as
     * its maximum level. Object, layer and spatial reference information are kept.
     */
    public void init(int rasterType, String descriptor) throws GeoRasterException {
        Map<String, String> tokens = new HashMap<String, String>();
        for (String token : descriptor.trim().split("\\s+")) {
            int equals = token.indexOf('=');
            if (equals > 0) {
                tokens.put(token.substring(0, equals).toLowerCase(), token.substring(equals + 1));
            }
        }

        long[] size = parseTuple(tokens.get("dimsize"));
        if (size == null || size.length < 2) {
            throw new GeoRasterException("Invalid descriptor: dimSize missing in " + descriptor);
        }
        long[] ult = parseTuple(tokens.get("ultcoord"));
        long[] block = parseTuple(tokens.get("blocksize"));
        boolean blocked = "TRUE".equalsIgnoreCase(tokens.get("blocking")) && block != null;
        int dimensions = (rasterType / 1000) % 10 > 0 ? 3 : 2;
        String cellDepth = tokens.get("celldepth");
        String compression = tokens.get("compression");
        String interleaving = tokens.get("interleaving");
        String level = tokens.get("rlevel");

        RasterInfo ri = m_rasterInfo;
        ri.populateMetadata(null);
        ri.setTotalDimensions(Integer.valueOf(dimensions));
        ri.setCellDepth(cellDepth == null || cellDepth.isEmpty() ? null : cellDepth);
        ri.setCompressionType(compression == null ? RasterInfo.COMPRESSION_NONE : compression);
        ri.setInterleaving(interleaving == null ? RasterInfo.CELL_INTERLEVING_BSQ : interleaving);
        ri.setBlockingType(blocked ? RasterInfo.BLOCKING_REGULAR : RasterInfo.BLOCKING_NONE);
        for (int d = 0; d < dimensions; d++) {
            long dimSize = d < size.length ? size[d] : 1;
            long blockSize = blocked && d < block.length ? block[d] : dimSize;
            ri.setDimensionSize(d, Long.valueOf(dimSize));
            ri.setULTCoordinate(d, Long.valueOf(ult != null && d < ult.length ? ult[d] : 0));
            ri.setBlocksSize(d, Long.valueOf(blockSize));
            ri.setTotalBlockNumber(d, Long.valueOf((dimSize + blockSize - 1) / blockSize));
        }
        ri.setPyramidType(RasterInfo.PYRAMID_NONE);
        ri.setPyramidMaxLevel(Long.valueOf(level == null || level.isEmpty() ? "0" : level));

        m_objectInfo.setRasterType(Integer.valueOf(rasterType));
        if (m_owner != null) {
            m_owner.setRasterType(rasterType);
        }
    }

    /**
     * Whether the metadata records a bitmap mask for the layer: 0 is the object layer, k is
     * band k (1-based).
     */
    public boolean hasBitmapMask(int layerNumber) {
        SubLayerInfo layer;

        if (layerNumber == 0) {
            layer = m_layerInfo.getObjectLayer();
        } else {
            layer = m_layerInfo.getSubLayer(layerNumber);
        }
        return layer != null && layer.hasBitmapMask();
    }

    /**
     * Parses "(a,b,c)" into its numbers; null gives null.
     */
    private static long[] parseTuple(String tuple) throws GeoRasterException {
        if (tuple == null) {
            return null;
        }
        try {
            String[] parts = tuple.replace("(", "").replace(")", "").split(",");
            long[] values = new long[parts.length];
            for (int i = 0; i < parts.length; i++) {
                values[i] = Long.parseLong(parts[i].trim());
            }
            return values;
        } catch (NumberFormatException e) {
            throw new GeoRasterException("Invalid descriptor tuple: " + tuple);
        }
    }

    /**
     * The text of an element, or null when it is empty.
     */
    static String getContent(Node element) {
        String content = element.getTextContent();
        return content == null || content.trim().isEmpty() ? null : content.trim();
    }

    /**
     * Escapes text for an XML element or attribute value.
     */
    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                   .replace("\"", "&quot;");
    }
}
