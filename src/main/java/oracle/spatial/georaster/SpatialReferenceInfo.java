package oracle.spatial.georaster;

import oracle.spatial.geometry.JGeometry;

/**
 * Spatial reference information of the GeoRaster metadata: whether the raster is georeferenced,
 * the model SRID, the model coordinate location ("CENTER" or "UPPERLEFT") and the functional
 * fitting model, with the transforms between cell and model space.
 */
public class SpatialReferenceInfo {

    private Boolean m_referenced = null;
    private Integer m_modelSRID = null;
    private String m_modelCoordinateLocation = null;
    private GeorFunctionalFittingModel m_functionalFittingModel = null;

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
     * Returns the functional fitting model, or null when there is none.
     */
    public GeorFunctionalFittingModel getFunctionalFittingModel() {
        return m_functionalFittingModel;
    }

    public void setFunctionalFittingModel(GeorFunctionalFittingModel model) {
        m_functionalFittingModel = model;
    }

    /**
     * Sets the georeference from the affine x = A*col + B*row + C, y = D*col + E*row + F
     * (world-file lines 1, 3, 5, 2, 4, 6).
     */
    public void setWorldFile(double A, double B, double C, double D, double E, double F) {
        // TODO(Metadata model: JGeoRasterMeta and its parts)
    }

    /**
     * Converts a model-space geometry to cell space at the given pyramid level. The result's MBR
     * is [minRow, minCol, maxRow, maxCol], including the ULT offset.
     */
    public JGeometry getCellCoordinate(JGeometry modelGeometry, int pyramidLevel) {
        // TODO(Metadata model: JGeoRasterMeta and its parts)
        return modelGeometry;
    }

    /**
     * Converts a level-0 cell coordinate (row, col, including the ULT offset) to model space;
     * the result is {x, y}.
     */
    public double[] getModelCoordinate(double row, double col, long level) {
        // TODO(Metadata model: JGeoRasterMeta and its parts)
        return new double[] {col, row};
    }

    /**
     * Same as getModelCoordinate(row, col, level) with a height, for functional fitting models
     * of order above 2.
     */
    public double[] getModelCoordinate(double row, double col, long level, double height) {
        // TODO(Metadata model: JGeoRasterMeta and its parts)
        return new double[] {col, row};
    }
}
