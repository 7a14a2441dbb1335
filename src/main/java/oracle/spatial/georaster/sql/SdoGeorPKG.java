package oracle.spatial.georaster.sql;

import java.sql.Connection;

/**
 * SQL wrapper object of a JGeoRaster. It keeps the connection it was created with.
 */
public class SdoGeorPKG {

    private Connection m_connection = null;

    public SdoGeorPKG(Connection conn) {
        m_connection = conn;
    }
}
