package oracle.spatial.georaster;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Layer information of the GeoRaster metadata: the object layer (may be null) and the
 * sublayers, where sublayer k-1 in the Vector belongs to band k.
 * Written as the layerInfo element holding an objectLayer element and one subLayer element per
 * sublayer, in Vector order.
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

    String getXMLString(String space) {
        String result = space + "<layerInfo>\n";

        if (m_objectLayer != null) {
            result += m_objectLayer.getXMLString(space + "  ", "objectLayer");
        }
        for (int i = 0; i < m_subLayers.size(); i++) {
            result += m_subLayers.elementAt(i).getXMLString(space + "  ", "subLayer");
        }
        result += space + "</layerInfo>\n";
        return result;
    }

    /**
     * Child names are matched ignoring case; sublayers are appended in document order.
     */
    void populateMetadata(Element parent) {
        NodeList children = parent.getChildNodes();

        for (int x = 0; x < children.getLength(); x++) {
            Node child = children.item(x);
            if (!(child instanceof Element)) {
                continue;
            }
            String name = child.getNodeName();

            if (name.equalsIgnoreCase("objectLayer")) {
                m_objectLayer = new SubLayerInfo();
                m_objectLayer.populateMetadata((Element) child);
            } else if (name.equalsIgnoreCase("subLayer")) {
                initSubLayer().populateMetadata((Element) child);
            }
        }
    }
}
