package oracle.spatial.georaster.rasterio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import oracle.spatial.georaster.JGeoRasterMeta;

import org.junit.jupiter.api.Test;

class GeoRasterSRSAdapterTest {

    @Test
    void calcSrsGivesTheFlatMatrixForCornerBasedRasterSpace() {
        GeoRasterSRSAdapter srs = new GeoRasterSRSAdapter();
        assertArrayEquals(new double[] {1, 0, 0, 1, 0, 0}, srs.calcSRS(8, 6));

        srs.convertWorldFile(2, 0.5, 1000, 0.25, -3, 2000);
        srs.setModelCoordinateLocation("UPPERLEFT");
        assertArrayEquals(new double[] {2, 0.25, 0.5, -3, 1000, 2000}, srs.calcSRS(8, 6));

        // centre-based coefficients move to the corner of the first cell
        srs.setModelCoordinateLocation("CENTER");
        assertArrayEquals(new double[] {2, 0.25, 0.5, -3, 1000 - 1.25, 2000 + 1.375}, srs.calcSRS(8, 6));
    }

    @Test
    void setSrsWritesTheGeoreferenceIntoTheMetadata() throws Exception {
        JGeoRasterMeta meta = new JGeoRasterMeta("<georasterMetadata "
            + "xmlns=\"http://xmlns.oracle.com/spatial/georaster\"/>", null);
        GeoRasterSRSAdapter srs = new GeoRasterSRSAdapter();
        srs.setSRS(meta);
        assertNull(meta.getSpatialReferenceInfo().getModelSRID());

        srs.setSRID(32633);
        srs.setModelCoordinateLocation("CENTER");
        srs.convertWorldFile(30, 0, 500000, 0, -30, 4600000);
        srs.setSRS(meta);
        assertEquals(Integer.valueOf(32633), meta.getSpatialReferenceInfo().getModelSRID());
        assertEquals("CENTER", meta.getSpatialReferenceInfo().getModelCoordinateLocation());
        assertArrayEquals(new double[] {30, 0, 500000, 0, -30, 4600000}, meta.getSpatialReferenceInfo().getWorldFile());
    }
}
