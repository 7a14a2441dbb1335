package oracle.spatial.georaster;

import java.util.Vector;

/**
 * Layer information of the GeoRaster metadata: the object layer (may be null) and the
 * sublayers, where sublayer k-1 in the Vector belongs to band k.
 */
public class LayerInfo {

    private SubLayerInfo m_objectLayer = null;
    private Vector<SubLayerInfo> m_subLayers = new Vector<SubLayerInfo>();

    /**
     * Returns the object layer, or null when there is none.
     */
    public SubLayerInfo getObjectLayer() {
        return m_objectLayer;
    }

    public void setObjectLayer(SubLayerInfo objectLayer) {
        m_objectLayer = objectLayer;
    }

    /**
     * Returns the sublayers; never null. Callers may change the Vector itself.
     */
    public Vector<SubLayerInfo> getSubLayers() {
        return m_subLayers;
    }

    /**
     * Returns the sublayer whose layer number is layerNumber, or null when there is none.
     */
    public SubLayerInfo getSubLayer(int layerNumber) {
        for (int i = 0; i < m_subLayers.size(); i++) {
            SubLayerInfo sub = m_subLayers.elementAt(i);
            if (sub.getLayerNumber() != null && sub.getLayerNumber().intValue() == layerNumber) {
                return sub;
            }
        }
        return null;
    }

    /**
     * Creates a new sublayer, appends it to the sublayers and returns it.
     */
    public SubLayerInfo initSubLayer() {
        SubLayerInfo sub = new SubLayerInfo();
        m_subLayers.addElement(sub);
        return sub;
    }
}
