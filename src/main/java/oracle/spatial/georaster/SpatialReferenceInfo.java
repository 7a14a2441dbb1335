package oracle.spatial.georaster;

import java.util.Vector;

import oracle.spatial.geometry.JGeometry;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Spatial reference information of the GeoRaster metadata: whether the raster is georeferenced,
 * the model SRID, the model coordinate location ("CENTER" or "UPPERLEFT") and the georeference,
 * an affine x = A*col + B*row + C, y = D*col + E*row + F over absolute level-0 cell coordinates
 * (ULT included), with the transforms between cell and model space.
 * Written as the spatialReferenceInfo element: isReferenced, SRID, modelCoordinateLocation and
 * polynomialModel holding the six coefficients as elements A to F (null values are left out).
 * A raster that is not referenced maps cell space to itself, with (row, column) as (x, y).
 */
public class SpatialReferenceInfo {

    private Boolean m_referenced = null;
    private Integer m_modelSRID = null;
    private String m_modelCoordinateLocation = null;
    private double[] m_worldFile = null;
    private RasterInfo m_rasterInfo = null;

    /** rasterInfo gives the ULT, the origin of the cell coordinates at every pyramid level. */
    SpatialReferenceInfo(RasterInfo rasterInfo) {
        m_rasterInfo = rasterInfo;
    }

    public Boolean isReferenced() {
        return m_referenced;
    }

    public void setReferenced(Boolean referenced) {
        m_referenced = referenced;
    }

    public Integer getModelSRID() {
        return m_modelSRID;
    }

    public void setModelSRID(Integer srid) {
        m_modelSRID = srid;
    }

    public String getModelCoordinateLocation() {
        return m_modelCoordinateLocation;
    }

    public void setModelCoordinateLocation(String location) {
        m_modelCoordinateLocation = location;
    }

    /**
     * Sets the georeference from the affine x = A*col + B*row + C, y = D*col + E*row + F
     * (world-file lines 1, 3, 5, 2, 4, 6) and marks the raster referenced. A world file gives
     * the centre of the upper-left cell, so an unset model coordinate location becomes CENTER.
     */
    public void setWorldFile(double A, double B, double C, double D, double E, double F) {
        m_worldFile = new double[] {A, B, C, D, E, F};
        m_referenced = Boolean.TRUE;
        if (m_modelCoordinateLocation == null) {
            m_modelCoordinateLocation = "CENTER";
        }
    }

    /**
     * Returns the affine coefficients {A, B, C, D, E, F} of setWorldFile, or null when none are
     * set.
     */
    public double[] getWorldFile() {
        return m_worldFile == null ? null : m_worldFile.clone();
    }

    /**
     * Returns the functional fitting model (cell coordinates as polynomials of the model
     * coordinates X, Y), or null when the raster is not referenced. Each polynomial Vector holds
     * the number of variables (Integer 2), the order (Integer 1) and the coefficients of 1, X, Y
     * (double[]); the denominators are the constant 1.
     */
    public GeorFunctionalFittingModel getFunctionalFittingModel() {
        if (!isGeoreferenced()) {
            return null;
        }
        double[] w = m_worldFile;
        double det = w[0] * w[4] - w[1] * w[3];
        double[] row = {(w[3] * w[2] - w[0] * w[5]) / det, -w[3] / det, w[0] / det};
        double[] col = {(w[1] * w[5] - w[4] * w[2]) / det, w[4] / det, -w[1] / det};
        double[] one = {1.0, 0.0, 0.0};
        return new GeorFunctionalFittingModel(polynomial(row), polynomial(one),
                                              polynomial(col), polynomial(one));
    }

    /**
     * Converts a model-space geometry to the cells it covers at the given pyramid level. The
     * result's MBR is [minRow, minCol, maxRow, maxCol], inclusive, including the ULT offset.
     * When the raster is not referenced, the geometry's MBR is taken as level-0 cells.
     */
    public JGeometry getCellCoordinate(JGeometry modelGeometry, int pyramidLevel) {
        double[] mbr = modelGeometry.getMBR();
        double factor = Math.pow(2, pyramidLevel);

        if (!isGeoreferenced()) {
            return toLevel(mbr[0], mbr[1], mbr[2], mbr[3], factor);
        }

        double minRow = Double.POSITIVE_INFINITY, minCol = Double.POSITIVE_INFINITY;
        double maxRow = Double.NEGATIVE_INFINITY, maxCol = Double.NEGATIVE_INFINITY;
        double[] w = m_worldFile;
        double det = w[0] * w[4] - w[1] * w[3];
        for (int i = 0; i < 4; i++) {
            double dx = mbr[i < 2 ? 0 : 2] - w[2];
            double dy = mbr[i % 2 == 0 ? 1 : 3] - w[5];
            double col = (w[4] * dx - w[1] * dy) / det;
            double row = (w[0] * dy - w[3] * dx) / det;
            minRow = Math.min(minRow, row);
            maxRow = Math.max(maxRow, row);
            minCol = Math.min(minCol, col);
            maxCol = Math.max(maxCol, col);
        }

        // Cell i spans [i - 0.5, i + 0.5] when coordinates address cell centres, else [i, i + 1].
        double shift = isCenter() ? 0.5 : 0.0;
        double row0 = Math.floor(minRow + shift);
        double col0 = Math.floor(minCol + shift);
        double row1 = Math.max(row0, Math.ceil(maxRow + shift) - 1);
        double col1 = Math.max(col0, Math.ceil(maxCol + shift) - 1);
        return toLevel(row0, col0, row1, col1, factor);
    }

    /** Level-0 cells to the level whose cell i is ULT + i, as JRaster's window calls count. */
    private JGeometry toLevel(double row0, double col0, double row1, double col1, double factor) {
        Long ultRow = m_rasterInfo.getULTCoordinate(RasterInfo.ROW_DIMENSION);
        Long ultCol = m_rasterInfo.getULTCoordinate(RasterInfo.COLUMN_DIMENSION);
        double r = ultRow == null ? 0 : ultRow, c = ultCol == null ? 0 : ultCol;
        return new JGeometry(r + Math.floor((row0 - r) / factor), c + Math.floor((col0 - c) / factor),
                             r + Math.floor((row1 - r) / factor), c + Math.floor((col1 - c) / factor), 0);
    }

    /**
     * Converts a cell coordinate at the given pyramid level (row, col, including the ULT offset)
     * to model space; cell (r, c) at level L is level-0 cell (r*2^L, c*2^L). The result is
     * {x, y}.
     */
    public double[] getModelCoordinate(double row, double col, long level) {
        double factor = Math.pow(2, level);
        double r = row * factor;
        double c = col * factor;

        if (!isGeoreferenced()) {
            return new double[] {r, c};
        }
        double[] w = m_worldFile;
        return new double[] {w[0] * c + w[1] * r + w[2], w[3] * c + w[4] * r + w[5]};
    }

    /**
     * Same as getModelCoordinate(row, col, level); the affine georeference has no height term,
     * so the height does not change the result.
     */
    public double[] getModelCoordinate(double row, double col, long level, double height) {
        return getModelCoordinate(row, col, level);
    }

    String getXMLString(String space) {
        String result = space + "<spatialReferenceInfo>\n";

        if (m_referenced != null) {
            result += space + "  <isReferenced>" + m_referenced + "</isReferenced>\n";
        }
        if (m_modelSRID != null) {
            result += space + "  <SRID>" + m_modelSRID + "</SRID>\n";
        }
        if (m_modelCoordinateLocation != null) {
            result += space + "  <modelCoordinateLocation>"
                      + JGeoRasterMeta.escape(m_modelCoordinateLocation)
                      + "</modelCoordinateLocation>\n";
        }
        if (m_worldFile != null) {
            result += space + "  <polynomialModel>\n";
            for (int i = 0; i < 6; i++) {
                String name = String.valueOf((char) ('A' + i));
                result += space + "    <" + name + ">" + m_worldFile[i] + "</" + name + ">\n";
            }
            result += space + "  </polynomialModel>\n";
        }
        result += space + "</spatialReferenceInfo>\n";
        return result;
    }

    /**
     * Child names are matched ignoring case; unknown names and empty values are ignored. A
     * polynomialModel element sets the coefficients it holds, the others being 0.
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

            if (name.equalsIgnoreCase("polynomialModel")) {
                m_worldFile = new double[6];
                NodeList terms = child.getChildNodes();
                for (int i = 0; i < terms.getLength(); i++) {
                    Node term = terms.item(i);
                    String value = JGeoRasterMeta.getContent(term);
                    if (term instanceof Element && term.getNodeName().length() == 1
                        && value != null) {
                        int index = Character.toUpperCase(term.getNodeName().charAt(0)) - 'A';
                        if (index >= 0 && index < 6) {
                            m_worldFile[index] = Double.parseDouble(value);
                        }
                    }
                }
            } else if (content == null) {
                continue;
            } else if (name.equalsIgnoreCase("isReferenced")) {
                m_referenced = Boolean.valueOf(content);
            } else if (name.equalsIgnoreCase("SRID")) {
                m_modelSRID = Integer.valueOf(content);
            } else if (name.equalsIgnoreCase("modelCoordinateLocation")) {
                m_modelCoordinateLocation = content;
            }
        }
    }

    private boolean isGeoreferenced() {
        return m_referenced != null && m_referenced.booleanValue() && m_worldFile != null;
    }

    private boolean isCenter() {
        return m_modelCoordinateLocation != null
               && m_modelCoordinateLocation.trim().equalsIgnoreCase("CENTER");
    }

    private static Vector<Object> polynomial(double[] coefficients) {
        Vector<Object> polynomial = new Vector<Object>();
        polynomial.addElement(Integer.valueOf(2));
        polynomial.addElement(Integer.valueOf(1));
        polynomial.addElement(coefficients);
        return polynomial;
    }
}
