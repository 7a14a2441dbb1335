package oracle.spatial.georaster.samples;

import java.awt.image.RenderedImage;
import java.io.File;
import java.sql.Connection;

import javax.imageio.ImageIO;

import oracle.jdbc.pool.OracleDataSource;
import oracle.spatial.georaster.JGeoRaster;
import oracle.sql.NUMBER;

/**
 * Opens a GeoRaster by its raster data table and raster id and writes one window of level 0
 * to a PNG file.
 * Arguments: host port database user password rdt rid startRow startColumn endRow endColumn file.png
 */
public class WindowToPng {

    public static void main(String[] args) throws Exception {
        if (args.length != 12) {
            System.err.println("usage: WindowToPng host port database user password rdt rid"
                + " startRow startColumn endRow endColumn file.png");
            System.exit(2);
        }
        OracleDataSource ds = new OracleDataSource();
        ds.setDriverType("thin");
        ds.setServerName(args[0]);
        ds.setPortNumber(Integer.parseInt(args[1]));
        ds.setDatabaseName(args[2]);
        ds.setUser(args[3]);
        ds.setPassword(args[4]);
        try (Connection conn = ds.getConnection()) {
            JGeoRaster georaster = new JGeoRaster(conn, args[5], new NUMBER(Long.parseLong(args[6])));
            long[] window = new long[4];
            RenderedImage image = georaster.getGeoRasterImageObject().getRasterImage(0,
                Long.parseLong(args[7]), Long.parseLong(args[8]),
                Long.parseLong(args[9]), Long.parseLong(args[10]), window);
            if (image == null) {
                throw new IllegalStateException("no cells in the window");
            }
            ImageIO.write(image, "png", new File(args[11]));
            System.out.println("rows " + window[0] + "-" + window[2] + ", columns " + window[1] + "-"
                + window[3] + " written to " + args[11]);
        }
    }
}
