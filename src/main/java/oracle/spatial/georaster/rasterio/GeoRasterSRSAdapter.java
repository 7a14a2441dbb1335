package oracle.spatial.georaster.rasterio;

import oracle.spatial.georaster.JGeoRasterMeta;
import oracle.spatial.georaster.SpatialReferenceInfo;

/**
 * The spatial reference of a raster on its way between a file and a GeoRaster object: the SRID
 * (0: none), the model coordinate location ("CENTER" or "UPPERLEFT", null: not given), whether a
 * cell is an area (GeoTIFF PixelIsArea) and the world-file coefficients of the affine
 * x = A*col + B*row + C, y = D*col + E*row + F (null: no georeference given).
 * The coefficients refer to cell coordinates at the model coordinate location.
 */
public class GeoRasterSRSAdapter {

    private int srid = 0;
    private String modelCoordinateLocation = null;
    private boolean pixelIsArea = false;
    private double[] worldFile = null;

    public int getSRID() {
        return srid;
    }

    public void setSRID(int srid) {
        this.srid = srid;
    }

    public String getModelCoordinateLocation() {
        return modelCoordinateLocation;
    }

    public void setModelCoordinateLocation(String location) {
        modelCoordinateLocation = location;
    }

    public boolean isPixelIsArea() {
        return pixelIsArea;
    }

    public void setPixelIsArea(boolean pixelIsArea) {
        this.pixelIsArea = pixelIsArea;
    }

    /** Sets the georeference from the affine x = A*col + B*row + C, y = D*col + E*row + F. */
    public void convertWorldFile(double A, double B, double C, double D, double E, double F) {
        worldFile = new double[] {A, B, C, D, E, F};
    }

    /** The coefficients {A, B, C, D, E, F} given to convertWorldFile, or null. */
    public double[] getWorldFile() {
        return worldFile == null ? null : worldFile.clone();
    }

    /**
     * The affine of a width x height image for a GeoTIFF, whose raster space puts (0,0) at the
     * upper-left corner of the first cell (PixelIsArea): the flat matrix
     * {m00, m10, m01, m11, m02, m12} with x = m00*col + m01*row + m02, y = m10*col + m11*row + m12.
     * Coefficients given for cell centres are moved by half a cell; without a georeference the
     * result is the identity. The affine is the same for every image size.
     */
    public double[] calcSRS(int width, int height) {
        if (worldFile == null) {
            return new double[] {1, 0, 0, 1, 0, 0};
        }
        double A = worldFile[0], B = worldFile[1], C = worldFile[2];
        double D = worldFile[3], E = worldFile[4], F = worldFile[5];
        if ("CENTER".equalsIgnoreCase(modelCoordinateLocation)) {
            C = C - 0.5 * A - 0.5 * B;
            F = F - 0.5 * D - 0.5 * E;
        }
        return new double[] {A, D, B, E, C, F};
    }

    /**
     * Writes the georeference into the metadata's spatial reference information: the SRID when
     * it is not 0, the model coordinate location when given and the world file when given.
     */
    public void setSRS(JGeoRasterMeta meta) {
        SpatialReferenceInfo sri = meta.getSpatialReferenceInfo();
        if (srid != 0) {
            sri.setModelSRID(Integer.valueOf(srid));
        }
        if (modelCoordinateLocation != null) {
            sri.setModelCoordinateLocation(modelCoordinateLocation);
        }
        if (worldFile != null) {
            sri.setWorldFile(worldFile[0], worldFile[1], worldFile[2], worldFile[3], worldFile[4], worldFile[5]);
        }
    }
}
