package oracle.spatial.georaster;

/**
 * Checked exception for GeoRaster operations. Messages follow the convention
 * "-NNNNN; text" (an error code, a semicolon, then the text); some have no code.
 */
public class GeoRasterException extends Exception {

    private static final long serialVersionUID = 1L;

    public GeoRasterException(String message) {
        super(message);
    }

    /**
     * Returns (does not throw) the exception for an operation that the database version
     * dbVersion ("major.minor") does not support.
     */
    public static GeoRasterException getVersionException(String dbVersion) {
        return new GeoRasterException("-13499; The operation is not supported on database version "
                                      + dbVersion + ".");
    }
}
