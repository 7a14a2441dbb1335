package oracle.spatial.georaster;

/**
 * GeoRaster metadata: the raster, object, layer and spatial reference information of one
 * GeoRaster object, read from and written to its XML metadata document.
 */
public class JGeoRasterMeta {

    private JGeoRaster m_owner = null;
    private RasterInfo m_rasterInfo = null;
    private ObjectInfo m_objectInfo = null;
    private LayerInfo m_layerInfo = null;
    private SpatialReferenceInfo m_spatialReferenceInfo = null;

    /**
     * Builds the metadata from the XML text of the metadata document. owner is the JGeoRaster
     * being built; only its connection, raster id and names may be used here.
     */
    public JGeoRasterMeta(String xml, JGeoRaster owner) throws GeoRasterException {
        m_owner = owner;
        m_rasterInfo = new RasterInfo(this);
        m_objectInfo = new ObjectInfo();
        m_layerInfo = new LayerInfo();
        m_spatialReferenceInfo = new SpatialReferenceInfo();
        // TODO(Metadata model: JGeoRasterMeta and its parts)
        m_rasterInfo.populateMetadata(null);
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
     * Returns the whole metadata document as XML text.
     */
    public String getXMLString() throws GeoRasterException {
        // TODO(Metadata model: JGeoRasterMeta and its parts)
        return "<georasterMetadata xmlns=\"http://xmlns.oracle.com/spatial/georaster\"/>";
    }

    /**
     * Checks the metadata; throws when it is not valid.
     */
    public boolean validate() throws GeoRasterException {
        // TODO(Metadata model: JGeoRasterMeta and its parts)
        return true;
    }

    /**
     * Initializes the raster information from a descriptor such as
     * "dimSize=(R,C,B) cellDepth=8BIT_U ultCoord=(0,0,0) compression=NONE interleaving=BIP "
     * and sets the raster type (21001 multi-band, 20001 single-band). Object and layer
     * information are kept.
     */
    public void init(int rasterType, String descriptor) throws GeoRasterException {
        m_objectInfo.setRasterType(Integer.valueOf(rasterType));
        // TODO(Metadata model: JGeoRasterMeta and its parts)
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
}
