/*
 * Tests JGeoRasterMeta in four groups: reading and writing the metadata XML, init from a
 * descriptor of space-separated key=value settings, conversion between cell and model coordinates
 * in SpatialReferenceInfo, and validate. Most tests start from EMPTY, a document that holds only
 * the root element, and fill it through init. The dim helper packs three RasterInfo getters for
 * one dimension, so each dimension is checked with a single array comparison. Index 0 is rows, 1
 * is columns and 2 is bands.
 */
package oracle.spatial.georaster;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import oracle.spatial.geometry.JGeometry;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

class JGeoRasterMetaTest {

    /**
     * Holds only the root element in the georaster namespace; the part getters still return
     * objects whose values are unset, as emptyDocumentGivesEmptyParts shows.
     */
    static final String EMPTY = "<?xml version = '1.0' encoding = 'UTF-8'?>"
        + "<georasterMetadata xmlns=\"http://xmlns.oracle.com/spatial/georaster\"/>";

    /**
     * Every descriptor in these tests ends each setting with a space, the last one included.
     */
    static JGeoRasterMeta init(int rasterType, String descriptor) throws GeoRasterException {
        JGeoRasterMeta meta = new JGeoRasterMeta(EMPTY, null);
        meta.init(rasterType, descriptor);
        return meta;
    }

    /** Row, column and band values of a RasterInfo getter, as {size, blockSize, totalBlocks}. */
    static long[] dim(RasterInfo ri, int d) {
        // The total block count is the size divided by the block size, rounded up: for example,
        // 300 rows in 256-row blocks give 2.
        return new long[] {ri.getDimensionSize(d), ri.getBlockSize(d), ri.getTotalBlockNumber(d)};
    }

    @Nested
    class Parsing {

        @Test
        void emptyDocumentGivesEmptyParts() throws Exception {
            JGeoRasterMeta meta = new JGeoRasterMeta(EMPTY, null);
            assertNotNull(meta.getRasterInfo());
            assertNull(meta.getRasterInfo().getCellDepth());
            assertNull(meta.getObjectInfo().getRasterType());
            assertNull(meta.getLayerInfo().getObjectLayer());
            assertEquals(0, meta.getLayerInfo().getSubLayers().size());
            assertNull(meta.getSpatialReferenceInfo().isReferenced());
            assertFalse(meta.hasBitmapMask(0));
        }

        @Test
        void notXmlIsRejected() {
            // Text that is not XML comes out as a GeoRasterException.
            assertThrows(GeoRasterException.class, () -> new JGeoRasterMeta("not xml", null));
        }

        @Test
        void writtenDocumentParsesBackToTheSameValues() throws Exception {
            JGeoRasterMeta meta = init(21001, "dimSize=(300,500,3) cellDepth=8BIT_U "
                + "ultCoord=(0,0,0) compression=NONE blocking=TRUE blocksize=(256,256,3) "
                + "interleaving=BIP rLevel=0 ");
            meta.getObjectInfo().setDefaultRed(Long.valueOf(3));
            meta.getObjectInfo().setDefaultGreen(Long.valueOf(2));
            meta.getObjectInfo().setDefaultBlue(Long.valueOf(1));
            SubLayerInfo sub = meta.getLayerInfo().initSubLayer();
            sub.setLayerNumber(Integer.valueOf(1));
            sub.setLayerDimensionOrdinate(Integer.valueOf(0));
            sub.setLayerID("subLayer1");
            sub.setBitmapMask(true);
            GeorColormap colormap = new GeorColormap();
            // The arrays are parallel: cell values, red, green, blue and alpha. The assertions
            // below read back the entry for cell value 0 first, even though it was given second.
            colormap.setColormapEntries(new double[] {1, 0}, new int[] {255, 0},
                new int[] {128, 0}, new int[] {0, 10}, new Double[] {255.0, 0.0});
            sub.setColormap(colormap);
            meta.getSpatialReferenceInfo().setModelSRID(Integer.valueOf(4326));
            // No rotation terms here, so x = 0.5·column + 10.25 and y = −0.5·row + 20.75.
            // Afterwards isReferenced reads TRUE with no separate call.
            meta.getSpatialReferenceInfo().setWorldFile(0.5, 0, 10.25, 0, -0.5, 20.75);
            meta.getRasterInfo().setCompressionQuality(Integer.valueOf(75));

            String xml = meta.getXMLString();
            JGeoRasterMeta back = new JGeoRasterMeta(xml, null);
            RasterInfo ri = back.getRasterInfo();

            // Writing the parsed document again gives the same text, so parsing and writing agree
            // on every value set above.
            assertEquals(xml, back.getXMLString());
            assertArrayEquals(new long[] {300, 256, 2}, dim(ri, 0));
            assertArrayEquals(new long[] {500, 256, 2}, dim(ri, 1));
            // Three bands in blocks of three bands give a single band block.
            assertArrayEquals(new long[] {3, 3, 1}, dim(ri, 2));
            // blocking=TRUE is stored as the blocking type REGULAR.
            assertEquals("REGULAR", ri.getBlockingType());
            assertEquals("BIP", ri.getInterleaving());
            assertEquals("8BIT_U", ri.getCellDepth());
            assertEquals(Integer.valueOf(75), ri.getCompressionQuality());
            assertEquals(Integer.valueOf(21001), back.getObjectInfo().getRasterType());
            assertEquals(Long.valueOf(3), back.getObjectInfo().getDefaultRed());
            assertEquals(Long.valueOf(2), back.getObjectInfo().getDefaultGreen());
            assertEquals(Long.valueOf(1), back.getObjectInfo().getDefaultBlue());
            SubLayerInfo backSub = back.getLayerInfo().getSubLayer(1);
            assertEquals("subLayer1", backSub.getLayerID());
            assertEquals(Integer.valueOf(0), backSub.getLayerDimensionOrdinate());
            assertTrue(back.hasBitmapMask(1));
            GeorColormapEntry[] entries = backSub.getColormap().getColormapEntries();
            assertEquals(2, entries.length);
            assertEquals(0.0, entries[0].getCellValue());
            assertEquals(10, entries[0].getBlue());
            assertEquals(255, entries[1].getRed());
            assertEquals(128, entries[1].getGreen());
            assertEquals(Double.valueOf(255.0), entries[1].getAlpha());
            SpatialReferenceInfo sr = back.getSpatialReferenceInfo();
            assertEquals(Boolean.TRUE, sr.isReferenced());
            assertEquals(Integer.valueOf(4326), sr.getModelSRID());
            // No call in this test sets the coordinate location, so CENTER is the value the
            // document holds after setWorldFile.
            assertEquals("CENTER", sr.getModelCoordinateLocation());
            assertArrayEquals(new double[] {0.5, 0, 10.25, 0, -0.5, 20.75}, sr.getWorldFile());
        }

        @Test
        void documentUsesTwoSpaceIndentation() throws Exception {
            String xml = init(21001, "dimSize=(2,2,3) cellDepth=8BIT_U ").getXMLString();
            // The output begins directly with the root element, with no XML declaration, and
            // indents each level by two spaces; rejectsDocumentWithoutCellDepth depends on that
            // indentation.
            assertTrue(xml.startsWith(
                "<georasterMetadata xmlns=\"http://xmlns.oracle.com/spatial/georaster\">\n"
                + "  <objectInfo>\n    <rasterType>21001</rasterType>\n"), xml);
            assertTrue(xml.contains("\n  <rasterInfo>\n    <cellRepresentation>"), xml);
            assertTrue(xml.endsWith("  </layerInfo>\n</georasterMetadata>\n"), xml);
        }
    }

    @Nested
    class Init {

        @Test
        void loaderUnblocked() throws Exception {
            RasterInfo ri = init(21001, "dimSize=(600,800,3) cellDepth=8BIT_U ultCoord=(0,0,0) "
                + "compression=NONE blocking=FALSE rLevel=0 ").getRasterInfo();
            // With blocking=FALSE, each dimension is one block as large as the dimension, and
            // interleaving becomes BSQ because the descriptor does not give one.
            assertEquals("NONE", ri.getBlockingType());
            assertArrayEquals(new long[] {600, 600, 1}, dim(ri, 0));
            assertArrayEquals(new long[] {800, 800, 1}, dim(ri, 1));
            assertArrayEquals(new long[] {3, 3, 1}, dim(ri, 2));
            assertEquals("BSQ", ri.getInterleaving());
            assertEquals(Integer.valueOf(3), ri.getTotalDimensions());
            // rLevel=0 gives no pyramid: type NONE and maximum level 0.
            assertEquals("NONE", ri.getPyramidType());
            assertEquals(Long.valueOf(0), ri.getPyramidMaxLevel());
            assertEquals("NONE", ri.getCompressionType());
            assertEquals(Long.valueOf(0), ri.getULTCoordinate(0));
            assertEquals(Long.valueOf(0), ri.getULTCoordinate(1));
        }

        @Test
        void loaderBlocked() throws Exception {
            RasterInfo ri = init(21001, "dimSize=(600,800,3) cellDepth=16BIT_S ultCoord=(5,7,0) "
                + "compression=NONE blocking=TRUE blocksize=(256,512,3) interleaving=BIP "
                + "rLevel=0 ").getRasterInfo();
            assertEquals("REGULAR", ri.getBlockingType());
            // 600 rows in 256-row blocks need 3 blocks (3×256 = 768 ≥ 600), and 800 columns in
            // 512-column blocks need 2.
            assertArrayEquals(new long[] {600, 256, 3}, dim(ri, 0));
            assertArrayEquals(new long[] {800, 512, 2}, dim(ri, 1));
            assertArrayEquals(new long[] {3, 3, 1}, dim(ri, 2));
            assertEquals("BIP", ri.getInterleaving());
            assertEquals("16BIT_S", ri.getCellDepth());
            // ultCoord=(5,7,0) becomes row 5 and column 7.
            assertEquals(Long.valueOf(5), ri.getULTCoordinate(0));
            assertEquals(Long.valueOf(7), ri.getULTCoordinate(1));
        }

        @Test
        void loaderEmptyCellDepthLeavesItUnset() throws Exception {
            JGeoRasterMeta meta = init(21001, "dimSize=(2,2,1) cellDepth= ultCoord=(0,0,0) "
                + "compression=NONE blocking=FALSE rLevel=0 ");
            // A key with nothing after the equals sign leaves the cell depth unset.
            assertNull(meta.getRasterInfo().getCellDepth());
        }

        @Test
        void adapterCreateUnblockedSingleBand() throws Exception {
            // Raster type 20001 with a single band gives two dimensions and no band size; with no
            // blocking key, each dimension is one block.
            JGeoRasterMeta meta = init(20001, "dimSize=(100,200,1) cellDepth=1BIT "
                + "ultCoord=(0,0,0) compression=NONE interleaving=BIP ");
            RasterInfo ri = meta.getRasterInfo();
            assertEquals(Integer.valueOf(20001), meta.getObjectInfo().getRasterType());
            assertEquals(Integer.valueOf(2), ri.getTotalDimensions());
            assertNull(ri.getDimensionSize(2));
            assertArrayEquals(new long[] {100, 100, 1}, dim(ri, 0));
            assertArrayEquals(new long[] {200, 200, 1}, dim(ri, 1));
            assertEquals("1BIT", ri.getCellDepth());
            meta.validate();
        }

        @Test
        void adapterCreateBlocked() throws Exception {
            // Lower-case true is accepted; 1000 and 800 cells in 256-cell blocks both need 4
            // blocks.
            RasterInfo ri = init(21001, "dimSize=(1000,800,3) cellDepth=8BIT_U "
                + "ultCoord=(0,0,0) compression=NONE blocking=true blocksize=(256,256,3) "
                + "interleaving=BIP ").getRasterInfo();
            assertEquals("REGULAR", ri.getBlockingType());
            assertArrayEquals(new long[] {1000, 256, 4}, dim(ri, 0));
            assertArrayEquals(new long[] {800, 256, 4}, dim(ri, 1));
        }

        @Test
        void adapterCreateFromStreamBlocked() throws Exception {
            // A band block size of 1 for 3 bands gives 3 band blocks. The blocking key comes after
            // blocksize here, so the order of the keys does not matter.
            RasterInfo ri = init(21001, "dimSize=(1000,800,3) cellDepth=32BIT_REAL "
                + "ultCoord=(0,0,0) compression=NONE blocksize=(512,256,1) blocking=TRUE "
                + "interleaving=BIP ").getRasterInfo();
            assertEquals("REGULAR", ri.getBlockingType());
            assertArrayEquals(new long[] {1000, 512, 2}, dim(ri, 0));
            assertArrayEquals(new long[] {800, 256, 4}, dim(ri, 1));
            assertArrayEquals(new long[] {3, 1, 3}, dim(ri, 2));
        }

        @Test
        void adapterCreateFromStreamWithoutBlockingIsOneBlock() throws Exception {
            // No blocking key, so the blocking type is NONE even though a blocksize is given.
            RasterInfo ri = init(21001, "dimSize=(100,80,3) cellDepth=8BIT_U "
                + "ultCoord=(0,0,0) compression=NONE blocksize=(100,80,3) "
                + "interleaving=BIP ").getRasterInfo();
            assertEquals("NONE", ri.getBlockingType());
            assertArrayEquals(new long[] {100, 100, 1}, dim(ri, 0));
            assertArrayEquals(new long[] {80, 80, 1}, dim(ri, 1));
        }

        @Test
        void keepsObjectAndLayerInfoSetBefore() throws Exception {
            JGeoRasterMeta meta = new JGeoRasterMeta(EMPTY, null);
            meta.getObjectInfo().setDefaultRed(Long.valueOf(2));
            meta.getLayerInfo().initSubLayer().setLayerNumber(Integer.valueOf(1));
            // init fills in raster information but leaves the default red band and the sub-layer
            // that were set beforehand.
            meta.init(21001, "dimSize=(2,2,3) cellDepth=8BIT_U interleaving=BIP ");
            assertEquals(Long.valueOf(2), meta.getObjectInfo().getDefaultRed());
            assertNotNull(meta.getLayerInfo().getSubLayer(1));
        }
    }

    @Nested
    class Georeference {

        /** 10-unit cells, upper-left cell centred at (1005, 1995): cell (r, c) spans
         *  x 1000+10c .. 1010+10c, y 2000-10r .. 1990-10r. */
        SpatialReferenceInfo referenced() throws Exception {
            SpatialReferenceInfo sr = new JGeoRasterMeta(EMPTY, null).getSpatialReferenceInfo();
            // The centre of cell (r, c) is at x = 1005 + 10c and y = 1995 − 10r.
            sr.setWorldFile(10, 0, 1005, 0, -10, 1995);
            return sr;
        }

        @Test
        void modelRectangleToCellsAtLevel0() throws Exception {
            JGeometry area = new JGeometry(1000, 1900, 1100, 2000, 0);
            // x 1000..1100 covers columns 0 to 9, and y 2000 down to 1900 covers rows 0 to 9.
            assertArrayEquals(new double[] {0, 0, 9, 9},
                referenced().getCellCoordinate(area, 0).getMBR());
            JGeometry inner = new JGeometry(1021, 1961, 1039, 1979, 0);
            // x 1021..1039 falls in columns 2 and 3 (1020..1040); y 1979 down to 1961 falls in
            // rows 2 and 3 (1980..1960).
            assertArrayEquals(new double[] {2, 2, 3, 3},
                referenced().getCellCoordinate(inner, 0).getMBR());
        }

        @Test
        void modelRectangleToCellsAtLevel1() throws Exception {
            JGeometry area = new JGeometry(1000, 1900, 1100, 2000, 0);
            // At level 1 each cell covers 2×2 level-0 cells, so 0..9 becomes 0..4 after rounding
            // down.
            assertArrayEquals(new double[] {0, 0, 4, 4},
                referenced().getCellCoordinate(area, 1).getMBR());
        }

        @Test
        void cellToModelAtLevel0And1() throws Exception {
            // The arguments are row then column: cell (2, 3) has its centre at x = 1005 + 30 and y
            // = 1995 − 20.
            assertArrayEquals(new double[] {1035, 1975}, referenced().getModelCoordinate(2, 3, 0L));
            // Level-1 cell (2, 3) maps to the centre of level-0 cell (4, 6): x = 1005 + 60 = 1065
            // and y = 1995 − 40 = 1955.
            assertArrayEquals(new double[] {1065, 1955},
                referenced().getModelCoordinate(2, 3, 1L, 0.0));
        }

        @Test
        void worldFileGivesOrderOnePolynomials() throws Exception {
            GeorFunctionalFittingModel model = referenced().getFunctionalFittingModel();
            // Element 1 of each polynomial holds 1, the order named in the test's name.
            assertEquals(Integer.valueOf(1), model.getRowNumerator().elementAt(1));
            assertEquals(Integer.valueOf(1), model.getColDenominator().elementAt(1));
            // row = (1995 - y) / 10
            assertArrayEquals(new double[] {199.5, 0, -0.1},
                (double[]) model.getRowNumerator().elementAt(2), 1e-12);
        }

        @Test
        void unreferencedMapsCellSpaceToItself() throws Exception {
            SpatialReferenceInfo sr = new JGeoRasterMeta(EMPTY, null).getSpatialReferenceInfo();
            JGeometry cells = new JGeometry(10, 20, 99, 199, 0);
            // Without georeferencing, model and cell space are the same at level 0; at level 1 the
            // values are halved and rounded down: 99 becomes 49 and 199 becomes 99.
            assertArrayEquals(new double[] {10, 20, 99, 199}, sr.getCellCoordinate(cells, 0).getMBR());
            assertArrayEquals(new double[] {5, 10, 49, 99}, sr.getCellCoordinate(cells, 1).getMBR());
            // The reverse direction doubles the values: level-1 cell (3, 4) becomes (6, 8).
            assertArrayEquals(new double[] {6, 8}, sr.getModelCoordinate(3, 4, 1L));
            assertNull(sr.getFunctionalFittingModel());
        }
    }

    @Nested
    class Validation {

        @Test
        void rejectsDocumentWithoutCellDepth() throws Exception {
            // The element is removed by exact text, which depends on the four-space indentation of
            // the written document.
            String xml = init(21001, "dimSize=(2,2,3) cellDepth=8BIT_U ").getXMLString()
                .replace("    <cellDepth>8BIT_U</cellDepth>\n", "");
            JGeoRasterMeta meta = new JGeoRasterMeta(xml, null);
            GeoRasterException e = assertThrows(GeoRasterException.class, meta::validate);
            // The message names the element that is missing.
            assertTrue(e.getMessage().contains("cellDepth"), e.getMessage());
        }

        @Test
        void rejectsUnknownCellDepth() throws Exception {
            // init stores any cell depth it is given; only validate rejects one that is not on its
            // list.
            JGeoRasterMeta meta = init(21001, "dimSize=(2,2,3) cellDepth=8BIT ");
            assertThrows(GeoRasterException.class, meta::validate);
        }

        @Test
        void acceptsInitializedMetadata() throws Exception {
            // validate returns true when the metadata passes its checks.
            assertTrue(init(21001, "dimSize=(2,2,3) cellDepth=8BIT_U ").validate());
        }
    }
}
