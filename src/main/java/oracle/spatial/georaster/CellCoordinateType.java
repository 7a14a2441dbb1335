package oracle.spatial.georaster;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A cell coordinate (row, column, band, vertical, temporal) written as one element whose name is
 * given at construction, e.g. ULTCoordinate. Used by RasterInfo, which reads and writes the
 * fields directly; a null field is absent.
 */
class CellCoordinateType {

    Long m_row = null;
    Long m_column = null;
    Long m_band = null;
    Long m_vertical = null;
    Long m_temporal = null;

    private String m_elementName;

    CellCoordinateType(String elementName) {
        m_elementName = elementName;
    }

    /**
     * No checks are made here; every combination of ordinates is accepted.
     */
    boolean validate() throws GeoRasterException {
        return true;
    }

    /**
     * Writes the element with one child per non-null ordinate, in the order row, column, band,
     * vertical, temporal, each nested level indented two more spaces.
     */
    String getXMLString(String space) throws GeoRasterException {
        String result = "";

        result += space + "<" + m_elementName + ">\n";

        if (m_row != null) {
            result += space + "  " + "<row>" + m_row.longValue() + "</row>\n";
        }
        if (m_column != null) {
            result += space + "  " + "<column>" + m_column.longValue() + "</column>\n";
        }
        if (m_band != null) {
            result += space + "  " + "<band>" + m_band.longValue() + "</band>\n";
        }
        if (m_vertical != null) {
            result += space + "  " + "<vertical>" + m_vertical.longValue() + "</vertical>\n";
        }
        if (m_temporal != null) {
            result += space + "  " + "<temporal>" + m_temporal.longValue() + "</temporal>\n";
        }

        result += space + "</" + m_elementName + ">\n";

        return result;
    }

    /**
     * Child names are matched ignoring case and the text is taken from the first child node. A
     * value that fails to parse (including an empty element) is skipped; unknown names are
     * ignored.
     */
    void populateMetadata(Element parent) {
        Node child;
        String name, content;
        NodeList children;

        children = parent.getChildNodes();

        for (int x = 0; x < children.getLength(); x++) {
            child = children.item(x);

            if (!(child instanceof Element)) {
                continue;
            }

            name = ((Element) child).getNodeName();

            content = ((Element) child).getFirstChild() == null
                      ? null
                      : ((Element) child).getFirstChild().getNodeValue();

            try {
                if (name.equalsIgnoreCase("row")) {
                    m_row = Long.valueOf(content);
                } else if (name.equalsIgnoreCase("column")) {
                    m_column = Long.valueOf(content);
                } else if (name.equalsIgnoreCase("band")) {
                    m_band = Long.valueOf(content);
                } else if (name.equalsIgnoreCase("vertical")) {
                    m_vertical = Long.valueOf(content);
                } else if (name.equalsIgnoreCase("temporal")) {
                    m_temporal = Long.valueOf(content);
                }
            } catch (Exception e) {
                if (JGeoRaster.m_debug) e.printStackTrace();
            }
        }
    }
}
