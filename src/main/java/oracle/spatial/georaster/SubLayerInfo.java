package oracle.spatial.georaster;

/**
 * Description of one layer: a band's sublayer, or the object layer (layer number 0). Sublayer
 * k belongs to band k (1-based).
 */
public class SubLayerInfo {

    private Integer m_layerNumber = null;
    private Integer m_layerDimensionOrdinate = null;
    private String m_layerID = null;
    private GeorColormap m_colormap = null;
    private GeorGrayscale m_grayscale = null;
    private boolean m_bitmapMask = false;

    public Integer getLayerNumber() {
        return m_layerNumber;
    }

    public void setLayerNumber(Integer layerNumber) {
        m_layerNumber = layerNumber;
    }

    public Integer getLayerDimensionOrdinate() {
        return m_layerDimensionOrdinate;
    }

    public void setLayerDimensionOrdinate(Integer ordinate) {
        m_layerDimensionOrdinate = ordinate;
    }

    public String getLayerID() {
        return m_layerID;
    }

    public void setLayerID(String layerID) {
        m_layerID = layerID;
    }

    /**
     * Returns the colormap, or null when the layer has none.
     */
    public GeorColormap getColormap() {
        return m_colormap;
    }

    public void setColormap(GeorColormap colormap) {
        m_colormap = colormap;
    }

    /**
     * Returns the grayscale table, or null when the layer has none.
     */
    public GeorGrayscale getGrayscale() {
        return m_grayscale;
    }

    public void setGrayscale(GeorGrayscale grayscale) {
        m_grayscale = grayscale;
    }

    /**
     * Whether the metadata records a bitmap mask for this layer.
     */
    public boolean hasBitmapMask() {
        return m_bitmapMask;
    }

    public void setBitmapMask(boolean bitmapMask) {
        m_bitmapMask = bitmapMask;
    }
}
