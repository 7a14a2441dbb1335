package oracle.spatial.georaster;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Description of one layer: a band's sublayer, or the object layer (layer number 0). Sublayer
 * k belongs to band k (1-based).
 * Written as an objectLayer or subLayer element: layerNumber, layerDimensionOrdinate, layerID,
 * colormap (colors with one cell element per entry: value, red, green, blue and, when set,
 * alpha attributes), grayscale (grays with one cell element per entry: value and gray
 * attributes) and bitmapMask (only when true).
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

    /**
     * Writes the layer as an element named elementName (objectLayer or subLayer).
     */
    String getXMLString(String space, String elementName) {
        String result = space + "<" + elementName + ">\n";

        if (m_layerNumber != null) {
            result += space + "  <layerNumber>" + m_layerNumber + "</layerNumber>\n";
        }
        if (m_layerDimensionOrdinate != null) {
            result += space + "  <layerDimensionOrdinate>" + m_layerDimensionOrdinate
                      + "</layerDimensionOrdinate>\n";
        }
        if (m_layerID != null) {
            result += space + "  <layerID>" + JGeoRasterMeta.escape(m_layerID) + "</layerID>\n";
        }
        if (m_colormap != null) {
            result += space + "  <colormap>\n";
            result += space + "    <colors>\n";
            for (GeorColormapEntry entry : m_colormap.getColormapEntries()) {
                result += space + "      <cell value=\"" + entry.getCellValue()
                          + "\" red=\"" + entry.getRed()
                          + "\" green=\"" + entry.getGreen()
                          + "\" blue=\"" + entry.getBlue() + "\"";
                if (entry.getAlpha() != null) {
                    result += " alpha=\"" + entry.getAlpha() + "\"";
                }
                result += "/>\n";
            }
            result += space + "    </colors>\n";
            result += space + "  </colormap>\n";
        }
        if (m_grayscale != null) {
            result += space + "  <grayscale>\n";
            result += space + "    <grays>\n";
            for (GeorGrayscaleEntry entry : m_grayscale.getGrayscale()) {
                result += space + "      <cell value=\"" + entry.getCellValue()
                          + "\" gray=\"" + entry.getGray() + "\"/>\n";
            }
            result += space + "    </grays>\n";
            result += space + "  </grayscale>\n";
        }
        if (m_bitmapMask) {
            result += space + "  <bitmapMask>true</bitmapMask>\n";
        }
        result += space + "</" + elementName + ">\n";
        return result;
    }

    /**
     * Child names are matched ignoring case; unknown names and empty values are ignored. A
     * colormap or grayscale element gives a table even when it has no cell elements.
     */
    void populateMetadata(Element parent) {
        NodeList children = parent.getChildNodes();

        for (int x = 0; x < children.getLength(); x++) {
            Node child = children.item(x);
            if (!(child instanceof Element)) {
                continue;
            }
            String name = child.getNodeName();
            String content = JGeoRasterMeta.getContent(child);

            if (name.equalsIgnoreCase("colormap")) {
                NodeList cells = ((Element) child).getElementsByTagName("cell");
                int n = cells.getLength();
                double[] values = new double[n];
                int[] red = new int[n];
                int[] green = new int[n];
                int[] blue = new int[n];
                Double[] alpha = new Double[n];
                for (int i = 0; i < n; i++) {
                    Element cell = (Element) cells.item(i);
                    values[i] = Double.parseDouble(cell.getAttribute("value"));
                    red[i] = Integer.parseInt(cell.getAttribute("red"));
                    green[i] = Integer.parseInt(cell.getAttribute("green"));
                    blue[i] = Integer.parseInt(cell.getAttribute("blue"));
                    if (cell.hasAttribute("alpha")) {
                        alpha[i] = Double.valueOf(cell.getAttribute("alpha"));
                    }
                }
                m_colormap = new GeorColormap();
                m_colormap.setColormapEntries(values, red, green, blue, alpha);
            } else if (name.equalsIgnoreCase("grayscale")) {
                NodeList cells = ((Element) child).getElementsByTagName("cell");
                int n = cells.getLength();
                double[] values = new double[n];
                int[] gray = new int[n];
                for (int i = 0; i < n; i++) {
                    Element cell = (Element) cells.item(i);
                    values[i] = Double.parseDouble(cell.getAttribute("value"));
                    gray[i] = Integer.parseInt(cell.getAttribute("gray"));
                }
                m_grayscale = new GeorGrayscale();
                m_grayscale.setGrayscaleEntries(values, gray);
            } else if (content == null) {
                continue;
            } else if (name.equalsIgnoreCase("layerNumber")) {
                m_layerNumber = Integer.valueOf(content);
            } else if (name.equalsIgnoreCase("layerDimensionOrdinate")) {
                m_layerDimensionOrdinate = Integer.valueOf(content);
            } else if (name.equalsIgnoreCase("layerID")) {
                m_layerID = content;
            } else if (name.equalsIgnoreCase("bitmapMask")) {
                m_bitmapMask = Boolean.parseBoolean(content);
            }
        }
    }
}
