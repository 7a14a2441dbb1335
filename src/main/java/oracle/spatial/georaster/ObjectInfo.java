/*
 * Holds the object-level part of the GeoRaster metadata as plain fields with getters and setters,
 * and converts it to and from XML. JGeoRasterMeta fills it with populateMetadata from the
 * objectInfo element of a parsed document, sets the raster type through setRasterType in init, and
 * writes it back with getXMLString as part of the whole document. Values read from XML overwrite
 * the field defaults, and a later duplicate element overwrites an earlier one.
 */
package oracle.spatial.georaster;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Object information of the GeoRaster metadata: raster type, default red/green/blue display
 * layers (1-based band numbers, null when not set) and the blank flag and value.
 * Written as the objectInfo element: rasterType, isBlank, blankCellValue, defaultRed,
 * defaultGreen, defaultBlue (null values are left out).
 */
public class ObjectInfo {

    private Integer m_rasterType = null;
    private Long m_defaultRed = null;
    private Long m_defaultGreen = null;
    private Long m_defaultBlue = null;
    /**
     * Unlike the nullable fields, the blank flag and value have primitive defaults (false, 0.0),
     * so getXMLString always writes them, even when they were never set.
     */
    private boolean m_blank = false;
    private double m_blankCellValue = 0.0;

    public Integer getRasterType() {
        return m_rasterType;
    }

    public void setRasterType(Integer rasterType) {
        m_rasterType = rasterType;
    }

    public Long getDefaultRed() {
        return m_defaultRed;
    }

    public void setDefaultRed(Long red) {
        m_defaultRed = red;
    }

    public Long getDefaultGreen() {
        return m_defaultGreen;
    }

    public void setDefaultGreen(Long green) {
        m_defaultGreen = green;
    }

    public Long getDefaultBlue() {
        return m_defaultBlue;
    }

    public void setDefaultBlue(Long blue) {
        m_defaultBlue = blue;
    }

    /**
     * Whether every cell equals the blank cell value.
     */
    public boolean isBlank() {
        return m_blank;
    }

    public void setBlank(boolean blank) {
        m_blank = blank;
    }

    public double getBlankCellValue() {
        return m_blankCellValue;
    }

    public void setBlankCellValue(double value) {
        m_blankCellValue = value;
    }

    String getXMLString(String space) {
        String result = space + "<objectInfo>\n";

        if (m_rasterType != null) {
            result += space + "  <rasterType>" + m_rasterType + "</rasterType>\n";
        }
        result += space + "  <isBlank>" + m_blank + "</isBlank>\n";
        // The double is written in Java's own notation, so 5 becomes "5.0", which
        // Double.parseDouble reads back in populateMetadata.
        result += space + "  <blankCellValue>" + m_blankCellValue + "</blankCellValue>\n";
        if (m_defaultRed != null) {
            result += space + "  <defaultRed>" + m_defaultRed + "</defaultRed>\n";
        }
        if (m_defaultGreen != null) {
            result += space + "  <defaultGreen>" + m_defaultGreen + "</defaultGreen>\n";
        }
        if (m_defaultBlue != null) {
            result += space + "  <defaultBlue>" + m_defaultBlue + "</defaultBlue>\n";
        }
        result += space + "</objectInfo>\n";
        return result;
    }

    /**
     * Child names are matched ignoring case; unknown names and empty elements are ignored.
     */
    void populateMetadata(Element parent) {
        NodeList children = parent.getChildNodes();

        for (int x = 0; x < children.getLength(); x++) {
            Node child = children.item(x);
            if (!(child instanceof Element)) {
                continue;
            }
            String name = child.getNodeName();
            // getContent returns trimmed text, or null for an empty or whitespace-only element;
            // skipping null keeps the field's current value.
            String content = JGeoRasterMeta.getContent(child);
            if (content == null) {
                continue;
            }

            if (name.equalsIgnoreCase("rasterType")) {
                // A non-numeric value throws NumberFormatException out of this method; inside the
                // JGeoRasterMeta constructor it is rethrown as a GeoRasterException starting
                // "Invalid metadata".
                m_rasterType = Integer.valueOf(content);
            } else if (name.equalsIgnoreCase("isBlank")) {
                // parseBoolean gives true only for "true" in any letter case; any other text, such
                // as "1", sets the flag to false.
                m_blank = Boolean.parseBoolean(content);
            } else if (name.equalsIgnoreCase("blankCellValue")) {
                m_blankCellValue = Double.parseDouble(content);
            } else if (name.equalsIgnoreCase("defaultRed")) {
                m_defaultRed = Long.valueOf(content);
            } else if (name.equalsIgnoreCase("defaultGreen")) {
                m_defaultGreen = Long.valueOf(content);
            } else if (name.equalsIgnoreCase("defaultBlue")) {
                m_defaultBlue = Long.valueOf(content);
            }
        }
    }
}
